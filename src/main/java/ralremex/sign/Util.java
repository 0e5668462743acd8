/*
 * Turns the key entries of a KeyStore into data for a certificate picker. Each key entry that
 * passes the filters becomes a row of subject CN, issuer CN, serial number and expiry date, and
 * its alias is appended to a parallel list in the same order, so a chosen row index maps to an
 * alias. The public getTableEntries filters by validity, issuer-name prefix and key usage. The
 * package-private overload matches the whole issuer CN as a regex and also filters on a
 * certificate class taken from the first certificate policy or, without that extension, from the
 * issuer CN. Both pad the model to at least six rows and return model and aliases together in a
 * TableEntriesBean.
 */
package ralremex.sign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;

/**
 * Containing utility methods used in the project. 
 * 
 */
public class Util {

    /**
     * Builds a one-row, one-column model whose header is messageTitle and whose only cell is
     * message.
     */
    public static TableModel getMessageDefaultTableModel(String messageTitle, String message) {
        return new DefaultTableModel(new String[][]{{message}}, new String[]{messageTitle});
    }

    /**
     * The class loader lookup takes a classpath path without a leading slash; a missing resource
     * is logged and null is returned, so callers must handle null.
     */
    public static ImageIcon getImageIcon(String filename, String description) {
        URL resource = Util.class.getClassLoader().getResource(filename);
        if (resource == null) {
            System.err.println("Util getImage : resource not found:" + filename);
            return null;
        }
        return new ImageIcon(resource, description);
    }

    /**
     * Returns the tabular information entries for the KeyStore entries.
     * @param keystore
     * @param enableExpiryCheck
     * @param regexFilterIssuerName only those certificates whose issuer name starts with this text are displayed
     * @param certificateType   any one of ALL,DSC, ENC
     * @return TableEntriesBean holding the aliases and a table model with the columns Common Name, Issuer Name, Serial No, Expiry date
     * @throws java.security.KeyStoreException
     */
    public static TableEntriesBean getTableEntries(KeyStore keystore, boolean enableExpiryCheck, String regexFilterIssuerName, String certificateType) throws KeyStoreException {
        // Stays null only if aliases() returns null; an uninitialised keystore makes aliases()
        // throw KeyStoreException to the caller.
        List<String> aliasesList = null;
        Enumeration<String> aliases = keystore.aliases();
        // Overriding isCellEditable makes every cell read-only, including the blank padding rows.
        DefaultTableModel tableModel = new DefaultTableModel() {

            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        List<String> columnNames = new ArrayList<String>();
        columnNames.add("Common Name");
        columnNames.add("Issuer Name");
        columnNames.add("Serial No");
        columnNames.add("Expiry date");
        for (String string : columnNames) {
            tableModel.addColumn(string);
        }
        if (aliases != null) {
            if (aliasesList == null) {
                aliasesList = new ArrayList<String>();
            }
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Only key entries are listed, so trusted-certificate entries are skipped, and a
                // key entry with no certificate, such as a secret key, hits the null check below.
                if (keystore.isKeyEntry(alias)) {
                    // The cast assumes X.509; any other certificate type throws
                    // ClassCastException, which this loop does not catch.
                    X509Certificate certificate =
                            (X509Certificate) keystore.getCertificate(alias);
                    if (certificate == null) {
                        continue;
                    }
                    List<String> certificateVector = new ArrayList<String>();
                    // The row is built before the filters run and is added only if the alias
                    // passes them.
                    String subjectCN = new X500Parser(certificate.getSubjectX500Principal()).getCN();
                    certificateVector.add(subjectCN);
                    String issuerCN = new X500Parser(certificate.getIssuerX500Principal()).getCN();
                    certificateVector.add(issuerCN);
                    certificateVector.add(certificate.getSerialNumber().toString());
                    // Formatted in the default time zone as day-month-year with a four-digit year.
                    String expiryDate = new SimpleDateFormat("dd-MM-yyyy").format(certificate.getNotAfter());
                    certificateVector.add(expiryDate);
                    try {
                        if (enableExpiryCheck) {
                            // An expired or not-yet-valid certificate throws here and is caught
                            // below, so its alias is left out with a log line.
                            certificate.checkValidity(new Date());
                        }
                        // This is a prefix test, not a regex: a filter "ABC" keeps an issuer CN
                        // "ABC CA" but not "XY ABC".
                        if (regexFilterIssuerName != null && (!issuerCN.startsWith(regexFilterIssuerName))) {
                            continue;
                        }
                        boolean[] keyUsage = null;
                        // getKeyUsage returns null when the certificate has no key usage
                        // extension; the resulting NullPointerException reaches the generic catch,
                        // so such an alias is left out of ENC and DSC lists.
                        if (certificateType != null && certificateType.equalsIgnoreCase("ENC")) {
                            keyUsage = certificate.getKeyUsage();
                            // keyEncipherment or keyAgreement
                            if (keyUsage[2] || keyUsage[3]) {
                                aliasesList.add(alias);
                                tableModel.addRow(certificateVector.toArray());
                            }
                        } else if (certificateType != null && certificateType.equalsIgnoreCase("DSC")) {
                            keyUsage = certificate.getKeyUsage();
                            // digitalSignature or nonRepudiation
                            if (keyUsage[0] || keyUsage[1]) {
                                aliasesList.add(alias);
                                tableModel.addRow(certificateVector.toArray());
                            }
                        } else {
                            // Any other type, including null and ALL, keeps every alias that
                            // passed the checks above.
                            aliasesList.add(alias);
                            tableModel.addRow(certificateVector.toArray());
                        }
                    } catch (CertificateExpiredException ex) {
                        System.out.println("Certificate Expired :: alias is " + alias);
                    } catch (CertificateNotYetValidException ex) {
                        System.out.println("Certificate is not yet valid :: alias is " + alias);
                    } catch (Exception ex) {
                        System.out.println(ex.getLocalizedMessage());
                    }
                }
            }
        }
        TableEntriesBean tableEntries = new TableEntriesBean();
        int rowCount = 0;
        // Pads to six rows with empty cells, but the alias list is not padded: with 2 matches the
        // table has rows 0 to 5 and aliases only 0 and 1, so row indexes past the alias count are
        // blanks.
        int minVisibleRows = 6;
        if ((rowCount = tableModel.getRowCount()) < minVisibleRows) {
            for (int i = rowCount; i < minVisibleRows; i++) {
                tableModel.addRow(new String[tableModel.getColumnCount()]);
            }
        }
        tableEntries.setTableModel(tableModel);
        // Row i of the data part and aliasesList.get(i) describe the same certificate, because
        // both are appended together.
        tableEntries.setAliases(aliasesList);
        return tableEntries;
    }

    /**
     * Returns the tabular information entries for the KeyStore entries.
     * @param keystore
     * @param enableExpiryCheck
     * @param regexFilterIssuerName only those certificates whose issuer name matches this regular expression are displayed
     * @param certificateType   any one of ALL,DSC, ENC
     * @param certClass  "0" for all classes, otherwise a pattern matched against the class 1, 2 or 3
     * @return TableEntriesBean holding the aliases and a table model with the columns Common Name, Issuer Name, Serial No, Expiry Date
     * @throws java.security.KeyStoreException
     */
    static TableEntriesBean getTableEntries(KeyStore keystore, boolean enableExpiryCheck, String regexFilterIssuerName, String certificateType, String certClass) throws KeyStoreException {
        // Only issuers whose whole CN matches the regex are kept. A null type or one other than ENC, DSC or ALL lists nothing.
        // certClass must be non-null for those three types. Only expiry exceptions are caught, so
        // others propagate to the caller.
        List<String> aliasesList = null;
        Enumeration<String> aliases = keystore.aliases();
        DefaultTableModel tableModel = new DefaultTableModel() {

            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        List<String> columnNames = new ArrayList<String>();
        columnNames.add("Common Name");
        columnNames.add("Issuer Name");
        columnNames.add("Serial No");
        columnNames.add("Expiry Date");
        for (String string : columnNames) {
            tableModel.addColumn(string);
        }
        if (aliases != null) {
            if (aliasesList == null) {
                aliasesList = new ArrayList<String>();
            }
            while (aliases.hasMoreElements()) {

                String alias = aliases.nextElement();
                if (keystore.isKeyEntry(alias)) {
                    X509Certificate certificate = (X509Certificate) keystore.getCertificate(alias);
                    if (certificate == null) {
                        continue;
                    }
                    // Row values come first; the class and the filters below decide whether they
                    // are added.
                    List<String> certificateVector = new ArrayList<String>();
                    String subjectCN = new X500Parser(certificate.getSubjectX500Principal()).getCN();
                    certificateVector.add(subjectCN);
                    String issuerCN = new X500Parser(certificate.getIssuerX500Principal()).getCN();
                    certificateVector.add(issuerCN);
                    certificateVector.add(certificate.getSerialNumber().toString());
                    String expiryDate = new SimpleDateFormat("dd-MM-yyyy").format(certificate.getNotAfter());
                    certificateVector.add(expiryDate);

                    // Set for each alias. A policy identifier ending in a digit other than 1 to 3
                    // leaves it empty.
                    String certificateClass = "";
                    // getExtensionValue returns the extension still wrapped in a DER OCTET STRING,
                    // so two decoding steps follow: unwrap the octets, then read the policies
                    // sequence.
                    byte[] extvalue = certificate.getExtensionValue(X509Extensions.CertificatePolicies.getId());
                    if (extvalue != null) {
                        try {
                            DEROctetString oct = (DEROctetString) (new ASN1InputStream(
                                    new ByteArrayInputStream(extvalue)).readObject());

                            ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(
                                    new ByteArrayInputStream(oct.getOctets())).readObject();

                            int pos = 0;
                            if (seq.size() < 1 + pos) {
                                System.out.println("NULL AGAIN");
                            }

                            // The class is taken from the last digit of the first policy identifier
                            PolicyInformation pol = new PolicyInformation(
                                    (ASN1Sequence) seq.getObjectAt(pos));
                            // The identifier is the dotted OID string of the first
                            // PolicyInformation.
                            String id = pol.getPolicyIdentifier().getId();
                            System.out.println("id::" + id);
                            // Takes only the last character, so "1.2.3.4.2" and "1.2.3.4.12" both
                            // give "2".
                            String lastDigit = id.substring(id.length() - 1, id.length());

                            // The three tests are independent, but a single character can match at
                            // most one of them.
                            if (lastDigit.equals("1")) {

                                certificateClass = "1";
                            }
                            if (lastDigit.equals("2")) {

                                certificateClass = "2";
                            }
                            if (lastDigit.equals("3")) {

                                certificateClass = "3";
                            }


                        } catch (IOException ex) {
                            // A decoding failure is printed and leaves the class empty; a
                            // certClass other than "0" then keeps this alias only if its pattern
                            // matches the empty string.
                            ex.printStackTrace();
                        }



                    } // No Certificate policies extension for this certificate
                    else {

                        // Without the policies extension, the class comes from the issuer CN.
                        // Checks run in order, longest names first so that "Class II" is not read
                        // as "Class I", the first match wins, and an unmatched issuer counts as
                        // class 3.
                        if (issuerCN.contains("Class 3") || issuerCN.contains("Class III")) {
                            certificateClass = "3";
                        } else if (issuerCN.contains("Class 2") || issuerCN.contains("Class II")) {
                            certificateClass = "2";
                        } else if (issuerCN.contains("Class 1") || issuerCN.contains("Class I")) {
                            certificateClass = "1";
                        } else {
                            certificateClass = "3";
                        }

                    }


                    try {
                        if (enableExpiryCheck) {
                            // Validity is checked after the class is derived, so an expired
                            // certificate still goes through the policy decoding and its prints
                            // before being skipped.
                            certificate.checkValidity(new Date());
                        }
                        // With regex "ABC.*" an issuer CN "ABC CA" is kept, while a bare "ABC"
                        // would reject it because matches needs the whole string.
                        if (regexFilterIssuerName != null && !issuerCN.matches(regexFilterIssuerName)) {
                            continue;
                        }

                        boolean[] keyUsage = null;
                        if (certificateType != null) {
                            if (certificateType.equalsIgnoreCase("ENC")) {
                                keyUsage = certificate.getKeyUsage();
                                // A certificate with no key usage extension gives null and is left
                                // out of ENC and DSC lists, though ALL still keeps it.
                                if (keyUsage != null) {
                                    // keyEncipherment or keyAgreement
                                    if (keyUsage[2] || keyUsage[3]) {

                                        // certClass "0" keeps every class; anything else is a
                                        // regex over "1", "2", "3" or "", so "[23]" keeps classes
                                        // 2 and 3 and "2" keeps only class 2.
                                        if (!certClass.equals("0")) {
                                            if (certificateClass.matches(certClass)) {
                                                aliasesList.add(alias);
                                                tableModel.addRow(certificateVector.toArray());
                                            }
                                        } else {

                                            aliasesList.add(alias);
                                            tableModel.addRow(certificateVector.toArray());
                                        }
                                    }
                                }
                            } else if (certificateType.equalsIgnoreCase("DSC")) {
                                keyUsage = certificate.getKeyUsage();
                                if (keyUsage != null) {
                                    // digitalSignature or nonRepudiation
                                    if (keyUsage[0] || keyUsage[1]) {
                                        if (!certClass.equals("0")) {
                                            if (certificateClass.matches(certClass)) {
                                                aliasesList.add(alias);
                                                tableModel.addRow(certificateVector.toArray());

                                            }
                                        } else {

                                            aliasesList.add(alias);
                                            tableModel.addRow(certificateVector.toArray());
                                        }
                                    }
                                }

                            } else if (certificateType.equalsIgnoreCase("ALL")) {
                                // ALL skips the key usage test and applies only the class filter.
                                if (!certClass.equals("0")) {
                                    if (certificateClass.matches(certClass)) {
                                        aliasesList.add(alias);
                                        tableModel.addRow(certificateVector.toArray());

                                    }
                                } else {

                                    aliasesList.add(alias);
                                    tableModel.addRow(certificateVector.toArray());
                                }
                            }
                        }
                    } catch (CertificateExpiredException ex) {
                        System.out.println("Certificate Expired :: alias is " + alias);
                    } catch (CertificateNotYetValidException ex) {
                        System.out.println("Certificate is not yet valid :: alias is " + alias);
                    }
                }
            }
        }
        TableEntriesBean tableEntries = new TableEntriesBean();
        int rowCount = 0;
        int minVisibleRows = 6;
        // Padding works as in the other overload, so aliases again covers only the non-blank rows.
        if ((rowCount = tableModel.getRowCount()) < minVisibleRows) {
            for (int i = rowCount; i < minVisibleRows; i++) {
                tableModel.addRow(new String[tableModel.getColumnCount()]);
            }
        }
        tableEntries.setTableModel(tableModel);
        tableEntries.setAliases(aliasesList);
        return tableEntries;
    }
}

/*
 * Tests the certificate filters of Util.getTableEntries through its four-argument form and its
 * five-argument form, which adds a certificate class. Each check builds a small key store with
 * Certs and compares the common names listed in the table with the expected ones. The helper also
 * checks that every listed row shows the CN of the certificate whose alias sits at the same index,
 * so a mismatch between the table model and the alias list fails too. The filters covered are
 * validity, issuer, key-usage type, certificate class, and the padding of the table to six rows.
 */
package ralremex.sign;

import static org.junit.Assert.assertEquals;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ralremex.Certs;

/** The certificate filters behind the signer's list. */
public class UtilTest {

    /**
     * The tests treat this policy identifier as class 2: a certificate that carries it is listed
     * for class "2".
     */
    static final String CLASS2 = "2.16.356.100.2.2";

    /** The common names listed, row by row, checked against the aliases. */
    static List<String> names(KeyStore store, TableEntriesBean entries) throws Exception {
        List<String> names = new ArrayList<String>();
        // Only rows that have an alias are read; padding rows beyond them hold no name.
        for (int row = 0; row < entries.getAliases().size(); row++) {
            // Column 0 of the table model holds the common name; getValueAt returns Object, hence
            // the cast.
            String cn = (String) entries.getTableModel().getValueAt(row, 0);
            // Every certificate made by Certs is X.509, so the cast holds for each alias.
            assertEquals(new X500Parser(((java.security.cert.X509Certificate) store.getCertificate(entries.getAliases().get(row)))
                    .getSubjectX500Principal()).getCN(), cn);
            names.add(cn);
        }
        return names;
    }

    /**
     * Four-argument form: issuer prefix and type, with no class filter.
     */
    static List<String> list(KeyStore store, boolean expiry, String issuer, String type) throws Exception {
        return names(store, Util.getTableEntries(store, expiry, issuer, type));
    }

    /**
     * Five-argument form: certClass is a class such as "1", an alternation such as "1|2", or "0".
     */
    static List<String> list(KeyStore store, boolean expiry, String issuer, String type, String certClass) throws Exception {
        return names(store, Util.getTableEntries(store, expiry, issuer, type, certClass));
    }

    @Test
    public void expiryCheckDropsExpiredAndNotYetValidCertificates() throws Exception {
        // The last two numbers are validity start and end offsets from now; negative values lie in
        // the past.
        KeyStore store = Certs.store(
                Certs.cert("CN=Valid", "CA", Certs.DSC, CLASS2, -1, 10),
                Certs.cert("CN=Expired", "CA", Certs.DSC, CLASS2, -20, -10),
                Certs.cert("CN=Future", "CA", Certs.DSC, CLASS2, 10, 20));
        // Only the certificate valid now survives the expiry check, in both forms. Class "0"
        // filters nothing out.
        assertEquals("[Valid]", list(store, true, null, "ALL").toString());
        assertEquals("[Valid, Expired, Future]", list(store, false, null, "ALL").toString());
        assertEquals("[Valid]", list(store, true, null, "DSC", "0").toString());
        assertEquals("[Valid, Expired, Future]", list(store, false, null, "DSC", "0").toString());
    }

    @Test
    public void issuerFilterIsAPrefixForTheStoresAndAPatternWithClass() throws Exception {
        KeyStore store = Certs.store(
                Certs.cert("A", "Sample CA", Certs.DSC),
                Certs.cert("B", "Other CA", Certs.DSC),
                Certs.cert("C", "Sample CA 2014", Certs.DSC));
        // In the four-argument form the issuer is a prefix, so "Sample" matches "Sample CA" and
        // "Sample CA 2014".
        assertEquals("[A, C]", list(store, false, "Sample", null).toString());
        // In the class form the issuer is a pattern that must match the whole name: "Sample.*"
        // takes both, while "Sample CA" takes only the issuer of exactly that name.
        assertEquals("[A, C]", list(store, false, "Sample.*", "DSC", "0").toString());
        assertEquals("[A]", list(store, false, "Sample CA", "DSC", "0").toString());
        assertEquals("[A, B, C]", list(store, false, null, "DSC", "0").toString());
    }

    @Test
    public void typeFiltersByKeyUsageAndACertificateWithoutOneIsOnlyListedForAll() throws Exception {
        KeyStore store = Certs.store(
                Certs.cert("Sig", "CA", Certs.DSC),
                Certs.cert("Enc", "CA", Certs.ENC),
                Certs.cert("NoUsage", "CA", Certs.NONE));
        // DSC and ENC select by key usage. NoUsage appears only under "ALL" or a null type.
        assertEquals("[Sig]", list(store, false, null, "DSC").toString());
        assertEquals("[Enc]", list(store, false, null, "ENC").toString());
        assertEquals("[Sig, Enc, NoUsage]", list(store, false, null, "ALL").toString());
        assertEquals("[Sig, Enc, NoUsage]", list(store, false, null, null).toString());
        assertEquals("[Sig]", list(store, false, null, "DSC", "0").toString());
        assertEquals("[Enc]", list(store, false, null, "ENC", "0").toString());
        assertEquals("[Sig, Enc, NoUsage]", list(store, false, null, "ALL", "0").toString());
        // A null type gives an empty list in the class form, whereas the four-argument form lists
        // everything for null.
        assertEquals("[]", list(store, false, null, null, "0").toString());
    }

    @Test
    public void classComesFromThePolicyIdentifierElseFromTheIssuerName() throws Exception {
        KeyStore store = Certs.store(
                Certs.cert("CN=P1", "CA", Certs.DSC, "2.16.356.100.2.1", -1, 10),
                Certs.cert("CN=P3", "CA", Certs.DSC, "2.16.356.100.2.3", -1, 10),
                Certs.cert("N1", "Sample CA Class I", Certs.DSC),
                Certs.cert("N2", "Sample CA Class II", Certs.DSC),
                Certs.cert("N3", "Sample CA Class III", Certs.DSC),
                Certs.cert("Plain", "Sample CA", Certs.DSC));
        // P1 gets class 1 from its policy identifier and N1 from "Class I" in its issuer name.
        // "Class II" does not count as class 1.
        assertEquals("[P1, N1]", list(store, false, null, "DSC", "1").toString());
        assertEquals("[N2]", list(store, false, null, "DSC", "2").toString());
        // Plain has neither a policy nor a class in its issuer name, and it is listed with class
        // 3.
        assertEquals("[P3, N3, Plain]", list(store, false, null, "ALL", "3").toString());
        // "1|2" lists the certificates of both classes.
        assertEquals("[P1, N1, N2]", list(store, false, null, "DSC", "1|2").toString());
        KeyStore unknown = Certs.store(
                Certs.cert("CN=P5", "CA", Certs.DSC, "2.16.356.100.2.5", -1, 10),
                Certs.cert("CN=P2", "CA", Certs.DSC, CLASS2, -1, 10),
                Certs.cert("CN=P7", "CA", Certs.DSC, "2.16.356.100.2.7", -1, 10));
        // Of these three policies, only the class-2 identifier puts a certificate under class "2".
        assertEquals("[P2]", list(unknown, false, null, "DSC", "2").toString());
    }

    @Test
    public void theTableIsPaddedToSixRowsWithoutAliases() throws Exception {
        // One certificate gives one alias, but the table model always shows six rows.
        TableEntriesBean entries = Util.getTableEntries(Certs.store(Certs.cert("A", "CA", Certs.DSC)), false, null, "DSC", "0");
        assertEquals(1, entries.getAliases().size());
        assertEquals(6, entries.getTableModel().getRowCount());
        // Padding rows beyond the aliases are empty cells.
        assertEquals(null, entries.getTableModel().getValueAt(1, 0));
    }
}

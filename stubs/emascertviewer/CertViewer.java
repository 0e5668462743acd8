/*
 * Stand-in for the emascertviewer certificate viewer library, which no registry serves: a plain
 * modal dialog that lists the certificate's details. Not the library itself.
 */
package emascertviewer;

import java.awt.Frame;
import java.security.cert.X509Certificate;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class CertViewer extends JDialog {

    private static final String[] KEY_USAGES = {"digitalSignature", "nonRepudiation", "keyEncipherment",
        "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};

    public CertViewer(Frame owner, X509Certificate certificate) {
        super(owner, "Certificate", true);
        StringBuilder text = new StringBuilder();
        text.append("Subject: ").append(certificate.getSubjectX500Principal()).append('\n');
        text.append("Issuer: ").append(certificate.getIssuerX500Principal()).append('\n');
        text.append("Serial number: ").append(certificate.getSerialNumber().toString(16)).append('\n');
        text.append("Valid from: ").append(certificate.getNotBefore()).append('\n');
        text.append("Valid to: ").append(certificate.getNotAfter()).append('\n');
        text.append("Key usage:");
        boolean[] keyUsage = certificate.getKeyUsage();
        for (int i = 0; keyUsage != null && i < keyUsage.length && i < KEY_USAGES.length; i++) {
            if (keyUsage[i]) {
                text.append(' ').append(KEY_USAGES[i]);
            }
        }
        JTextArea area = new JTextArea(text.toString());
        area.setEditable(false);
        getContentPane().add(new JScrollPane(area));
        setSize(520, 200);
        setLocationRelativeTo(null);
    }
}

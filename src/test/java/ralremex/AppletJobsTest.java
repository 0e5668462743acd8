package ralremex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.itextpdf.text.pdf.PdfReader;

/** The jobs as the web page starts them: open(...), then the dialogs, then the getters. */
public class AppletJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static WebsignerAppletPdf applet() {
        WebsignerAppletPdf applet = new WebsignerAppletPdf();
        applet.init();
        return applet;
    }

    @Test
    public void job01SignsALocalFileWithTheChosenCertificate() throws Throwable {
        File in = Pdfs.file(tmp.getRoot(), 2);
        File out = new File(tmp.getRoot(), "out.pdf");
        String[] cn = new String[1];
        Ui ui = Ui.start(u -> {
            u.pin("1234");
            cn[0] = (String) Ui.find(u.signer(), javax.swing.JTable.class, t -> true).getValueAt(1, 0);
            u.press(1, "Sign");
        });
        WebsignerAppletPdf applet = applet();
        applet.open(in.getPath(), "1", out.getPath(), "sign", "100,100,200,160", "all", false, "", "DSC", "0", true);
        ui.done();
        byte[] signed = Files.readAllBytes(out.toPath());
        PdfReader reader = new PdfReader(signed);
        X509Certificate signer = Pdfs.verify(reader);
        assertEquals(Arrays.asList(1, 2), Arrays.asList(Pdfs.boxPages(reader).toArray()));
        assertEquals(Base64.encodeBase64String(signed), applet.getGeneratedSignature());
        assertEquals(cn[0], applet.getCommonName());
        assertTrue(signer.getSubjectX500Principal().getName().contains("CN=" + cn[0]));
        assertEquals(signer.getSerialNumber().toString(), applet.getSerialNumber());
        assertTrue(applet.getSubjectDN().contains(cn[0]));
        assertEquals("Sample Trust CA Class 2", applet.getIssuerCommonName());
        assertEquals("IN", applet.getCountry());
        assertTrue(applet.getEmail().endsWith("signer@example.com"));
        assertTrue(applet.getExpiryDate().matches("\\d\\d-\\w{3}-\\d{4}"));
        assertTrue(applet.getIssuedDate().matches("\\d\\d-\\w{3}-\\d{4}"));
        assertTrue(applet.getCertificateClass().length() > 0);
    }
}

/*
 * Drives WebsignerAppletPdf from start to finish. Each test starts a Ui script on its own thread,
 * which answers the PIN prompt, the signer table and the message boxes. The test thread then calls
 * open and blocks in those modal dialogs until the script has dealt with them. ui.done() rethrows
 * any failure from the script and returns the message texts it saw, and the tests then check the
 * written PDF with Pdfs and the applet's getters.
 */
package ralremex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextArea;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.sun.net.httpserver.HttpServer;

import emascertviewer.CertViewer;
import windowsmy.WindowsMyProvider;

/** The jobs as the web page starts them: open(...), then the dialogs, then the getters. */
public class AppletJobsTest {

    /**
     * The signature box as left,bottom,right,top in PDF points; job06 reads these four values back
     * from the widget's position.
     */
    static final String BOX = "100,100,200,160";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void removeTokenProviders() {
        // Without this, a SunPKCS11 provider registered in one test would still be present in the
        // next.
        Ui.removeTokenProviders();
    }

    static WebsignerAppletPdf applet() {
        WebsignerAppletPdf applet = new WebsignerAppletPdf();
        applet.init();
        return applet;
    }

    /** Opens the document in the mode given, enters the PIN and signs with the row given. */
    WebsignerAppletPdf sign(String tbs, String mode, File out, String pages, int row, boolean cosign) throws Throwable {
        // The script starts first so that it is already waiting when open shows the PIN prompt;
        // after Sign it checks that the signer dialog really closed.
        Ui ui = Ui.start(u -> {
            u.pin("1234");
            u.press(row, "Sign");
            u.signerClosed();
        });
        WebsignerAppletPdf applet = applet();
        // Every call here uses signType "sign", no expiry check, an empty issuer filter, type
        // "DSC" and class "0"; only the document, mode, output, pages and cosign vary.
        applet.open(tbs, mode, out.getPath(), "sign", BOX, pages, false, "", "DSC", "0", cosign);
        ui.done();
        return applet;
    }

    File out() {
        return new File(tmp.getRoot(), "out.pdf");
    }

    @Test
    public void job01SignsALocalFileWithTheChosenCertificate() throws Throwable {
        File in = Pdfs.file(tmp.getRoot(), 2);
        // A one-slot array lets the lambda hand back the names it read from the table.
        List<String>[] names = new List[1];
        Ui ui = Ui.start(u -> {
            u.pin("1234");
            names[0] = u.names();
            // Row 1 is the second listed certificate, so its common name, names[0].get(1), must be
            // what the getters report.
            u.press(1, "Sign");
        });
        WebsignerAppletPdf applet = applet();
        // Mode "1" reads tbs as a local path; empty pages still puts the box on both pages, as the
        // [1, 2] check below shows.
        applet.open(in.getPath(), "1", out().getPath(), "sign", BOX, "", false, "", "DSC", "0", true);
        ui.done();
        byte[] signed = Files.readAllBytes(out().toPath());
        PdfReader reader = new PdfReader(signed);
        X509Certificate signer = Pdfs.verify(reader);
        assertEquals("[1, 2]", Pdfs.boxPages(reader).toString());
        // The generated signature is the whole signed PDF in Base64, not a detached signature.
        assertEquals(Base64.encodeBase64String(signed), applet.getGeneratedSignature());
        assertEquals(names[0].get(1), applet.getCommonName());
        assertTrue(signer.getSubjectX500Principal().getName().contains("CN=" + names[0].get(1)));
        assertEquals(signer.getSerialNumber().toString(), applet.getSerialNumber());
        assertTrue(applet.getSubjectDN().contains(names[0].get(1)));
        assertEquals("Sample Trust CA Class 2", applet.getIssuerCommonName());
        assertEquals("IN", applet.getCountry());
        assertTrue(applet.getEmail().endsWith("signer@example.com"));
        // Dates come back as a two-digit day, a three-letter month and a four-digit year, for
        // example 05-Jan-2030.
        assertTrue(applet.getExpiryDate().matches("\\d\\d-\\w{3}-\\d{4}"));
        assertTrue(applet.getIssuedDate().matches("\\d\\d-\\w{3}-\\d{4}"));
        assertTrue(applet.getCertificateClass().length() > 0);
        File upper = new File("LOCAL.PDF"); // a bare name is read as a file by its extension, in either case
        Files.write(upper.toPath(), Pdfs.make(1));
        // This signing uses row 0 and pages "first"; the file sits in the working directory, so
        // only its bare name is passed.
        sign(upper.getName(), "1", out(), "first", 0, true);
        Pdfs.verify(new PdfReader(out().getPath()));
    }

    @Test
    public void job02SignsAPdfFetchedFromAUrl() throws Throwable {
        byte[] pdf = Pdfs.make(1);
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/x.pdf", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/pdf");
            exchange.sendResponseHeaders(200, pdf.length);
            exchange.getResponseBody().write(pdf);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x.pdf";
            // The server is stopped in finally even when signing fails, so its port is released.
            sign(url, "2", out(), "first", 0, true);
        } finally {
            server.stop(0);
        }
        Pdfs.verify(new PdfReader(out().getPath()));
    }

    @Test
    public void job03SignsAPdfGivenAsBase64() throws Throwable {
        File in = Pdfs.file(tmp.getRoot(), 1);
        // getbytes returns the file Base64-encoded, as job12 also checks, which is the form mode
        // "3" takes.
        sign(WebsignerAppletPdf.getbytes(in.getPath()), "3", out(), "first", 0, true);
        Pdfs.verify(new PdfReader(out().getPath()));
    }

    @Test
    public void job04SignsAPdfGivenAsHex() throws Throwable {
        sign(new String(Hex.encode(Pdfs.make(1))), "4", out(), "first", 0, true);
        Pdfs.verify(new PdfReader(out().getPath()));
    }

    @Test
    public void job05RefusesToSignWithoutADocument() throws Throwable {
        // The expected order is the PIN, Sign with no document, the error box, then Cancel and
        // confirming the exit.
        Ui ui = Ui.start(u -> {
            u.pin("1234");
            u.press(0, "Sign");
            u.answer("OK");
            u.press(0, "Cancel");
            u.answer("Yes");
        });
        WebsignerAppletPdf applet = applet();
        // An empty tbs with mode "5" gives no document, so Sign only shows an error and the signer
        // stays open for Cancel.
        applet.open("", "5", out().getPath(), "sign", BOX, "all", false, "", "DSC", "0", true);
        assertEquals(Arrays.asList("Please select valid PDF file.", "Do you want to exit from Web Signer?"), ui.done());
        assertFalse(out().exists());
        assertEquals("canceled", applet.getfinalStatus());
    }

    @Test
    public void job06PlacesTheBoxOnTheChosenPages() throws Throwable {
        File in = Pdfs.file(tmp.getRoot(), 3);
        // Pages "2,3" puts the box on just those two of the three pages.
        sign(in.getPath(), "1", out(), "2,3", 0, true);
        PdfReader reader = new PdfReader(out().getPath());
        Pdfs.verify(reader);
        assertEquals("[2, 3]", Pdfs.boxPages(reader).toString());
        // The field's first position is on page 2, the first page listed, at exactly the BOX
        // coordinates as floats.
        String field = reader.getAcroFields().getSignatureNames().get(0);
        AcroFields.FieldPosition box = reader.getAcroFields().getFieldPositions(field).get(0);
        assertEquals(2, box.page);
        assertEquals("100.0,100.0,200.0,160.0", box.position.getLeft() + "," + box.position.getBottom() + ","
                + box.position.getRight() + "," + box.position.getTop());
    }

    @Test
    public void job07CosignedDocumentTakesASecondSignature() throws Throwable {
        File in = Pdfs.file(tmp.getRoot(), 1);
        File first = new File(tmp.getRoot(), "first.pdf");
        // With cosign true, the first signature must come out uncertified before row 1 signs the
        // result again.
        sign(in.getPath(), "1", first, "first", 0, true);
        assertEquals(PdfSignatureAppearance.NOT_CERTIFIED, new PdfReader(first.getPath()).getCertificationLevel());
        sign(first.getPath(), "1", out(), "first", 1, true);
        PdfReader reader = new PdfReader(out().getPath());
        Pdfs.verify(reader);
        // Two signature fields show that both signings remain; verify also checks that the later
        // one covers the whole file.
        assertEquals(2, reader.getAcroFields().getSignatureNames().size());
    }

    @Test
    public void job08AsksAgainAfterAWrongOrEmptyPinAndStopsWhenThePromptIsClosed() throws Throwable {
        // A wrong PIN is retried with Yes, an empty PIN gets a plain OK, and closing the prompt
        // window with its close box cancels the whole job.
        Ui ui = Ui.start(u -> {
            u.pin("9999");
            u.answer("Yes");
            u.pin("");
            u.answer("OK");
            u.close(u.await(w -> w instanceof ralremex.sign.PasswordDialog, "PIN prompt"));
            u.answer("OK");
        });
        WebsignerAppletPdf applet = applet();
        applet.open(Pdfs.file(tmp.getRoot(), 1).getPath(), "1", out().getPath(), "sign", BOX, "all", false, "", "DSC", "0", true);
        assertEquals(Arrays.asList("Wrong password. Please enter correct password.", "Password cannot be empty.",
                "Password prompt canceled."), ui.done());
        assertEquals("canceled", applet.getfinalStatus());
    }

    @Test
    public void job09ListsTheFilteredCertificatesAndRowISignsWithAliasI() throws Throwable {
        List<String>[] names = new List[1];
        Ui ui = Ui.start(u -> {
            u.pin("1234");
            names[0] = u.names();
            u.press(0, "Sign");
        });
        WebsignerAppletPdf applet = applet();
        // The expiry check is on and only issuers matching "Sample Trust" are listed; exactly two
        // rows must show, and row 0's name becomes the signer's.
        applet.open(Pdfs.file(tmp.getRoot(), 1).getPath(), "1", out().getPath(), "sign", BOX, "first", true, "Sample Trust", "DSC", "0", true);
        ui.done();
        assertEquals(2, names[0].size());
        assertEquals(names[0].get(0), applet.getCommonName());
    }

    @Test
    public void job10ShowsTheSelectedCertificate() throws Throwable {
        String[] shown = new String[2];
        Ui ui = Ui.start(u -> {
            u.pin("1234");
            shown[0] = u.names().get(1);
            // View Certificate opens a CertViewer for the selected row without signing; its text
            // must show that row's subject and the nonRepudiation key usage.
            u.press(1, "View Certificate");
            CertViewer viewer = (CertViewer) u.await(w -> w instanceof CertViewer, "certificate viewer");
            shown[1] = Ui.find(viewer, JTextArea.class, t -> true).getText();
            u.close(viewer);
            u.press(1, "Cancel");
            u.answer("Yes");
        });
        applet().open(Pdfs.file(tmp.getRoot(), 1).getPath(), "1", out().getPath(), "sign", BOX, "all", false, "", "DSC", "0", true);
        ui.done();
        assertTrue(shown[1], shown[1].contains("CN=" + shown[0]) && shown[1].contains("nonRepudiation"));
    }

    @Test
    public void job11ClosingTheSignerCancelsAndLogsOutOfTheToken() throws Throwable {
        Ui ui = Ui.start(u -> {
            u.pin("1234");
            // Closing the signer window asks whether to exit, and Yes ends the job.
            u.close(u.signer());
            u.answer("Yes");
        });
        WebsignerAppletPdf applet = applet();
        applet.open(Pdfs.file(tmp.getRoot(), 1).getPath(), "1", out().getPath(), "sign", BOX, "all", false, "", "DSC", "0", true);
        ui.done();
        assertEquals("canceled", applet.getfinalStatus());
        // The token's provider must already be gone before the @After hook runs, so closing the
        // signer has removed it.
        assertNull(Security.getProvider("SunPKCS11-SmartCard"));
    }

    @Test
    public void job12PageHelpers() throws Throwable {
        File text = tmp.newFile("a.txt");
        // The non-ASCII é checks that the text survives both reads; the bytes are written in the
        // platform's default charset.
        Files.write(text.toPath(), "héllo".getBytes());
        WebsignerAppletPdf applet = applet();
        assertEquals("héllo", applet.getFilecontent(text.getPath()));
        assertEquals("héllo", new String(Base64.decodeBase64(WebsignerAppletPdf.getbytes(text.getPath()))));
        assertFalse(applet.SimpleDateCheck());
    }

    @Test
    public void job14SignsFromTheWindowsStoreWithTypeAndClassFilters() throws Throwable {
        // There are four certificates, and three of them differ from the expected one in key
        // usage, policy or issuer; only Class Two Signer must pass the type "DSC", issuer
        // "Sample.*" and class "2" filters.
        KeyStore store = Certs.store(
                Certs.cert("CN=Encryption Only, C=IN", "Sample CA", Certs.ENC, "2.16.356.100.2.2", -1, 365),
                Certs.cert("CN=Class Two Signer, C=IN", "Sample CA", Certs.DSC, "2.16.356.100.2.2", -1, 365),
                Certs.cert("CN=Class Three Signer, C=IN", "Sample CA", Certs.DSC, "2.16.356.100.2.3", -1, 365),
                Certs.cert("CN=Other Issuer, C=IN", "Other CA", Certs.DSC, "2.16.356.100.2.2", -1, 365));
        System.setProperty("windowsmy.file", Certs.file(tmp.getRoot(), store).getPath());
        System.setProperty("windowsmy.password", new String(Certs.PASSWORD));
        Security.addProvider(new WindowsMyProvider());
        java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(); // loads the fonts as Linux
        String os = System.getProperty("os.name");
        // The real os.name is saved above and restored in finally, so later tests see the actual
        // system.
        System.setProperty("os.name", "Windows 10");
        try {
            List<String>[] names = new List[1];
            // The script enters no PIN here, only reading the listed names and signing with row 0.
            Ui ui = Ui.start(u -> {
                names[0] = u.names();
                u.press(0, "Sign");
            });
            WebsignerAppletPdf applet = applet();
            applet.open(Pdfs.file(tmp.getRoot(), 1).getPath(), "1", out().getPath(), "sign", BOX, "first", false, "Sample.*", "DSC", "2", true);
            ui.done();
            assertEquals(Arrays.asList("Class Two Signer"), names[0]);
            assertEquals("Class Two Signer", applet.getCommonName());
            Pdfs.verify(new PdfReader(out().getPath()));
        } finally {
            System.setProperty("os.name", os);
            Security.removeProvider("WindowsMyStandIn");
        }
    }

    @Test
    public void job15DevelopersRunSignsTheSampleFile() throws Throwable {
        // main is given no arguments, so the test prepares the input and output paths that main
        // signs between, deleting any earlier output first.
        File in = new File("D:/Tester/Correct/Sample1.PDF");
        File out = new File("D:/Tester/Output/Sample1.PDF");
        in.getParentFile().mkdirs();
        out.getParentFile().mkdirs();
        out.delete();
        Files.write(in.toPath(), Pdfs.make(2));
        Ui ui = Ui.start(u -> {
            u.pin("1234");
            u.press(0, "Sign");
        });
        WebsignerAppletPdf.main(new String[0]);
        ui.done();
        PdfReader reader = new PdfReader(out.getPath());
        Pdfs.verify(reader);
        assertEquals("[1, 2]", Pdfs.boxPages(reader).toString());
    }
}

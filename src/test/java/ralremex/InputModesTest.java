/*
 * Checks the failure paths of the document modes. open is called directly on a new applet, and a
 * Ui script answers the boxes that each failure shows, recording their texts in order. Every test
 * also confirms that no output file was written.
 */
package ralremex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The document modes' error paths: each tells the user and signs nothing. */
public class InputModesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void removeTokenProviders() {
        Ui.removeTokenProviders();
    }

    File open(String tbs, String mode) {
        File out = new File(tmp.getRoot(), "out.pdf");
        // Pages "all", no expiry check and an empty filter; only tbs and mode vary from test to
        // test.
        new WebsignerAppletPdf().open(tbs, mode, out.getPath(), "sign", "100,100,200,160", "all", false, "", "DSC", "0", true);
        return out;
    }

    @Test
    public void anUnreadableFileIsReportedBeforeThePinPrompt() throws Throwable {
        Ui ui = Ui.start(u -> {
            u.answer("OK");
            // A file that cannot be read still leads on to the PIN prompt, which the script closes
            // to end the job.
            u.close(u.await(w -> w instanceof ralremex.sign.PasswordDialog, "PIN prompt"));
            u.answer("OK");
        });
        File out = open(new File(tmp.getRoot(), "missing.pdf").getPath(), "1");
        assertEquals(Arrays.asList("Error in reading pdf file", "Password prompt canceled."), ui.done());
        assertFalse(out.exists());
    }

    @Test
    public void aUrlThatIsNotHttpIsRefusedWithoutASigner() throws Throwable {
        Ui ui = Ui.start(u -> u.answer("OK"));
        // A scheme other than http is refused with one message, and no PIN prompt or signer
        // follows.
        File out = open("ftp://127.0.0.1/x.pdf", "2");
        assertEquals(Arrays.asList("PDF url is not valid"), ui.done());
        assertFalse(out.exists());
    }

    @Test
    public void aUrlThatCannotBeReadCannotBeSigned() throws Throwable {
        Ui ui = Ui.start(u -> {
            u.answer("OK");
            u.pin("1234");
            u.press(0, "Sign");
            u.answer("OK");
            u.press(0, "Cancel");
            u.answer("Yes");
        });
        // Port 1 on the loopback address is expected to refuse the connection, yet the signer
        // still opens with no document.
        File out = open("http://127.0.0.1:1/x.pdf", "2");
        assertEquals(Arrays.asList("Error in reading pdf file", "Please select valid PDF file.",
                "Do you want to exit from Web Signer?"), ui.done());
        assertFalse(out.exists());
    }
}

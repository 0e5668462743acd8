/*
 * Tests P12Store, which reads a PKCS#12 file that Certs writes into a temporary folder, and
 * LinuxStore, which logs in to a token with a PIN. Answers to password dialogs are scripted with
 * Ui.start before the call that opens the prompt, and ui.done() is called after that call returns
 * or throws. Token providers are removed after each test, so no test starts with providers that
 * another test left behind.
 */
package ralremex.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralremex.Certs;
import ralremex.Ui;

/** The PKCS#12 file store and the token store. */
public class StoresTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void removeTokenProviders() {
        Ui.removeTokenProviders();
    }

    @Test
    public void job13P12StoreAsksTheKeyPasswordAgainUntilRightAndCancelThrows() throws Throwable {
        X509Certificate cert = Certs.cert("Holder", "Sample CA", Certs.DSC);
        KeyStore file = Certs.store(cert, Certs.cert("Enc", "Sample CA", Certs.ENC));
        P12Store store = new P12Store();
        // init answers with the status string "success" rather than a boolean.
        assertEquals("success", store.init(Certs.file(tmp.getRoot(), file).getPath(), Certs.PASSWORD));
        // The issuer prefix "Sample" matches both certificates, but type DSC keeps only the
        // signing one.
        TableEntriesBean entries = store.getTableEntries(false, "Sample", "DSC");
        assertEquals("[alias0]", entries.getAliases().toString());
        // The first answer is wrong, so the store must prompt again and accept the second.
        Ui ui = Ui.start(u -> {
            u.pin("wrong");
            u.pin(new String(Certs.PASSWORD));
        });
        KeystoreEntry entry = store.getKeyStoreEntry("alias0", null);
        ui.done();
        assertTrue(entry.isReady());
        // Signing three bytes with the returned key and verifying them with the stored certificate
        // proves that the key belongs to that certificate.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(entry.getPrivateKey());
        signature.update(new byte[]{1, 2, 3});
        byte[] signed = signature.sign();
        signature.initVerify(store.getCertificate("alias0"));
        signature.update(new byte[]{1, 2, 3});
        assertTrue(signature.verify(signed));

        // Pressing Cancel in the password dialog ends the key lookup with CancelException.
        ui = Ui.start(u -> u.click(u.await(w -> w instanceof PasswordDialog, "password prompt"), "Cancel"));
        try {
            store.getKeyStoreEntry("alias0", null);
            fail("no CancelException");
        } catch (CancelException expected) {
            ui.done();
        }

        // Closing the dialog window counts as a cancel too.
        ui = Ui.start(u -> u.close(u.await(w -> w instanceof PasswordDialog, "password prompt")));
        try {
            store.getKeyStoreEntry("alias0", null);
            fail("no CancelException after the close box");
        } catch (CancelException expected) {
            ui.done();
        }
    }

    @Test
    public void tokenLoginAnswersLoadFailedForAWrongPin() {
        // A wrong PIN is reported by the string "load failed", not by an exception.
        assertEquals("load failed", new LinuxStore().init("0000".toCharArray()));
        // The providers from the failed login are removed before the second store logs in with the
        // right PIN.
        Ui.removeTokenProviders();
        LinuxStore store = new LinuxStore();
        assertEquals("success", store.init("1234".toCharArray()));
        assertNotNull(store.getTableEntries(false, null, null));
        assertEquals(2, store.getAliasesList().size());
    }
}

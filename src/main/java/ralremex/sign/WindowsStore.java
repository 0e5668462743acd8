/*
 * Serves the Windows personal certificate store through the WebsignerKeystore calls. init loads
 * the store into loadedKeyStore, and the table, entry and certificate lookups only work after
 * that, since each reads that field. Building the table also records the listed aliases, so
 * getAliasesList answers with the last list built, or null before any list has been built.
 */
package ralremex.sign;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;

/**
 * The Windows personal certificate store ("Windows-MY" of the SunMSCAPI provider).
 */
public class WindowsStore implements WebsignerKeystore {
    private List<String> aliasesList = null;
    /**
     * Stays null until init succeeds, and every lookup below reads it.
     */
    private KeyStore loadedKeyStore = null;

    @Override
    public List<String> getAliasesList() {
        return aliasesList;
    }

    @Override
    public TableEntriesBean getTableEntries(boolean enableExpiryCheck, String regexFilterIssuerName, String certificateType) {
        try {
            TableEntriesBean tableEntries = Util.getTableEntries(loadedKeyStore, enableExpiryCheck, regexFilterIssuerName, certificateType);
            // Kept so that a table row index can be turned back into its alias.
            aliasesList = tableEntries.getAliases();
            return tableEntries;
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Adds certClass to the filters handed to Util. A KeyStoreException again yields null and
     * leaves aliasesList as it was.
     */
    public TableEntriesBean getTableEntries(boolean enableExpiryCheck, String regexFilterIssuerName, String certificateType, String certClass) {
        try {
            TableEntriesBean tableEntries = Util.getTableEntries(loadedKeyStore, enableExpiryCheck, regexFilterIssuerName, certificateType, certClass);
            aliasesList = tableEntries.getAliases();
            return tableEntries;
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Loads the personal store; the path and password are not used. Returns "success", or null
     * when the store can't be loaded.
     */
    @Override
    public String init(String absolutePath, char[] password) {
        try {
            KeyStore keystore = KeyStore.getInstance("Windows-MY");
            // A null stream and a null password load the system store itself rather than reading a
            // file.
            keystore.load(null, null);
            loadedKeyStore = keystore;
            return "success";
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The store itself guards its keys, so no password is asked here.
     */
    @Override
    public KeystoreEntry getKeyStoreEntry(String alias, JDialog parentFrame) {
        KeystoreEntry keystoreEntry = new KeystoreEntry(loadedKeyStore, alias);
        try {
            // Any failure is only logged, so the entry is returned without a key and its isReady
            // answers false.
            keystoreEntry.setPrivateKey((PrivateKey) loadedKeyStore.getKey(alias, null));
        } catch (Exception ex) {
            Logger.getLogger(WindowsStore.class.getName()).log(Level.SEVERE, null, ex);
        }
        return keystoreEntry;
    }

    public Certificate getCertificate(String alias) {
        Certificate certificate = null;
        try {
            certificate = loadedKeyStore.getCertificate(alias);
        } catch (KeyStoreException ex) {
            Logger.getLogger(WindowsStore.class.getName()).log(Level.SEVERE, null, ex);
        }
        return certificate;
    }
}

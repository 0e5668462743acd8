/*
 * Opens a PKCS#12 file as a keystore and serves its certificates and private keys, asking the user
 * for the key password through a dialog. init must succeed first, since getTableEntries,
 * getKeyStoreEntry and getCertificate all read the loadedKeyStore it sets. Private keys are
 * recovered by prompting again and again until a password unlocks the key, the user cancels, or
 * the dialog returns no password.
 */
package ralremex.sign;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;

public class P12Store implements WebsignerKeystore {
    private List<String> aliasesList = null;
    private KeyStore loadedKeyStore = null;

    @Override
    public List<String> getAliasesList() {
        return aliasesList;
    }

    /**
     * Builds entries from the keystore loaded by init and records their aliases for
     * getAliasesList; a KeyStoreException gives null.
     */
    @Override
    public TableEntriesBean getTableEntries(boolean enableExpiryCheck, String regexFilterIssuerName, String certificateType) {
        try {
            TableEntriesBean tableEntries = Util.getTableEntries(loadedKeyStore, enableExpiryCheck, regexFilterIssuerName, certificateType);
            aliasesList = tableEntries.getAliases();
            return tableEntries;
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Shows the dialog, then reads the chosen option: OK returns the typed password, CANCEL throws
     * CancelException, and any other option returns null.
     */
    public static char[] askPassword(JDialog parentFrame, String message) throws CancelException {
        PasswordDialog passwordDialog = new PasswordDialog(parentFrame, message);
        passwordDialog.setVisible(true);
        char[] pass = null;
        if (passwordDialog.getSelectedOption().equalsIgnoreCase("OK")) {
            pass = passwordDialog.getPassword();
            passwordDialog.dispose();
        } else if (passwordDialog.getSelectedOption().equalsIgnoreCase("CANCEL")) {
            passwordDialog.dispose();
            throw new CancelException();
        }
        return pass;
    }

    /**
     * Returns "success" with loadedKeyStore replaced, or null when the file is missing or cannot
     * be loaded, leaving any earlier keystore in place.
     */
    @Override
    public String init(String absolutePath, char [] password) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(absolutePath);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return null;
        }

       
        try {
            KeyStore keystore = KeyStore.getInstance("PKCS12");            
            // The same password unlocks the file; a wrong one makes load throw, which the catch
            // below handles by closing the stream and returning null.
            keystore.load(fis, password);
            fis.close();
            loadedKeyStore = keystore;
            return "success";
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                fis.close();            
            } catch (IOException ex1) {
                ex1.printStackTrace();
                fis = null;
            }              
            return null;
        }              
    }

    @Override
    public KeystoreEntry getKeyStoreEntry(String alias, JDialog parentFrame) throws CancelException {   
        KeystoreEntry keystoreEntry = new KeystoreEntry(loadedKeyStore, alias);
        if(keystoreEntry!=null){
           keystoreEntry.setPrivateKey(getPrivateKey(alias, parentFrame)); 
            return keystoreEntry;
        }
        return null;
    }

    /**
     * Loops until a password recovers the key: a wrong password, once logged, prompts again, as
     * does an alias with no key; a null password ends with null, and CANCEL propagates
     * CancelException to the caller.
     */
    private PrivateKey getPrivateKey(String alias, JDialog parentFrame) throws CancelException {
        PrivateKey privateKey = null;
        char[] password = null;      
        while(privateKey == null){          
            password = askPassword(parentFrame,"Password Required");
            if(password==null){
                System.out.println("Retry..");
                break;
            }
            try {
                privateKey  = (PrivateKey) loadedKeyStore.getKey(alias, password);
            } catch (KeyStoreException ex) {
                Logger.getLogger(P12Store.class.getName()).log(Level.SEVERE, null, ex);
            } catch (NoSuchAlgorithmException ex) {
                Logger.getLogger(P12Store.class.getName()).log(Level.SEVERE, null, ex);
            } catch (UnrecoverableKeyException ex) {
                Logger.getLogger(P12Store.class.getName()).log(Level.SEVERE, null, ex);
            }        
             if(privateKey != null){
                return privateKey;
                }
             System.out.println("Retrying to get password...");
        }
        return null;
    }

    /**
     * Null when the alias has no certificate; a KeyStoreException is logged at SEVERE and also
     * gives null.
     */
    public Certificate getCertificate(String alias){
        Certificate certificate = null;
        try {
            certificate = loadedKeyStore.getCertificate(alias);
        } catch (KeyStoreException ex) {
            Logger.getLogger(WindowsStore.class.getName()).log(Level.SEVERE, null, ex);
        }
        return certificate;
    }


}

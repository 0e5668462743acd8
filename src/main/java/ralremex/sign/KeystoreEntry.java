/*
 * Looks up one alias's certificate, chain and provider in a shared key store on every call. The
 * private key is kept apart until a caller that has unlocked it sets it. The certificate getters
 * print a KeyStoreException and return null instead of throwing.
 */
package ralremex.sign;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * One alias of a loaded key store: its certificate and chain from the store, and the private key
 * once the store has unlocked it.
 */
public class KeystoreEntry {

    private final KeyStore keystore;
    private final String alias;
    private PrivateKey privateKey;

    public KeystoreEntry(KeyStore keystore, String alias) {
        this.keystore = keystore;
        this.alias = alias;
    }

    public X509Certificate getCertificate() {
        try {
            // The cast fails with ClassCastException for a certificate that is not X.509, and an
            // absent alias gives null.
            return (X509Certificate) keystore.getCertificate(alias);
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public Certificate[] getCertificateChain() {
        try {
            return keystore.getCertificateChain(alias);
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public Provider getProvider() {
        return keystore.getProvider();
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public boolean isReady() {
        // This is false until setPrivateKey has been given a non-null key.
        return privateKey != null && getCertificate() != null;
    }
}

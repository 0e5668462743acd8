/*
 * Stand-in for SunMSCAPI's "Windows-MY" key store: loads the PKCS#12 file named by the system
 * properties windowsmy.file and windowsmy.password, whatever load() is given, and hands out its
 * keys without a password, as the Windows store does. See WindowsMyProvider.
 */
package windowsmy;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class WindowsMyKeyStore extends KeyStoreSpi {

    private KeyStore file;
    private char[] password;

    @Override
    public void engineLoad(InputStream stream, char[] ignored) throws IOException, NoSuchAlgorithmException, CertificateException {
        String path = System.getProperty("windowsmy.file");
        if (path == null) {
            throw new IOException("windowsmy.file is not set");
        }
        password = System.getProperty("windowsmy.password", "").toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            file = KeyStore.getInstance("PKCS12");
            file.load(in, password);
        } catch (KeyStoreException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] ignored) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return file.getKey(alias, password);
        } catch (KeyStoreException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        try {
            return file.getCertificateChain(alias);
        } catch (KeyStoreException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        try {
            return file.getCertificate(alias);
        } catch (KeyStoreException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        try {
            return file.getCreationDate(alias);
        } catch (KeyStoreException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        try {
            return file.aliases();
        } catch (KeyStoreException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        try {
            return file.containsAlias(alias);
        } catch (KeyStoreException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public int engineSize() {
        try {
            return file.size();
        } catch (KeyStoreException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        try {
            return file.isKeyEntry(alias);
        } catch (KeyStoreException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        try {
            return file.isCertificateEntry(alias);
        } catch (KeyStoreException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        try {
            return file.getCertificateAlias(cert);
        } catch (KeyStoreException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] ignored, Certificate[] chain) {
        // This stub's write operations all throw UnsupportedOperationException. SunMSCAPI can add
        // and remove entries in the Windows store.
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public void engineStore(OutputStream stream, char[] ignored) {
        throw new UnsupportedOperationException("read-only stand-in");
    }
}

/*
 * Builds certificates and PKCS#12 stores for the tests. Every certificate carries the one RSA key
 * pair KEYS and is signed by its private key, so each key entry pairs that same key with its
 * certificate. store builds the key store in memory, and file saves it under PASSWORD.
 */
package ralremex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/** Certificates and PKCS#12 stores made for the tests. */
public class Certs {

    public static final int DSC = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
    public static final int ENC = KeyUsage.keyEncipherment;
    /**
     * Means no key usage for cert; it cannot clash with a combination of KeyUsage bits, which are
     * all non-negative.
     */
    public static final int NONE = -1;
    public static final char[] PASSWORD = "secret".toCharArray();
    public static final KeyPair KEYS;
    private static long serial = 1;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // One pair is generated when the class loads and is reused by every certificate and
            // key entry.
            generator.initialize(1024);
            KEYS = generator.generateKeyPair();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** keyUsage NONE leaves the extension out, a null policy too; validity in days from today. */
    public static X509Certificate cert(String subject, String issuerCN, int keyUsage, String policy, int fromDay, int toDay) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        // Each call takes the next serial, so certificates made one after another get distinct
        // serials, starting at 1.
        generator.setSerialNumber(BigInteger.valueOf(serial++));
        generator.setSubjectDN(new X500Principal(subject));
        generator.setIssuerDN(new X500Principal("CN=" + issuerCN + ", C=IN"));
        // Days become milliseconds at 86400000 per day; the long literal keeps the product from
        // overflowing int, so 365 days gives 31536000000 ms.
        generator.setNotBefore(new Date(System.currentTimeMillis() + fromDay * 86400000L));
        generator.setNotAfter(new Date(System.currentTimeMillis() + toDay * 86400000L));
        generator.setPublicKey(KEYS.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        if (keyUsage != NONE) {
            // Key usage is marked critical; the policy below is not.
            generator.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(keyUsage));
        }
        if (policy != null) {
            generator.addExtension(X509Extensions.CertificatePolicies, false,
                    new DERSequence(new PolicyInformation(new DERObjectIdentifier(policy))));
        }
        // The encoding is parsed back through CertificateFactory, so callers get the platform's
        // certificate object rather than the generator's.
        byte[] der = generator.generate(KEYS.getPrivate()).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    public static X509Certificate cert(String cn, String issuerCN, int keyUsage) throws Exception {
        // A shorthand for subject "CN=<cn>, C=IN" with no policy, valid from yesterday until a
        // year ahead.
        return cert("CN=" + cn + ", C=IN", issuerCN, keyUsage, null, -1, 365);
    }

    /** A PKCS#12 store holding each certificate as a key entry under the alias alias0, alias1, ... */
    public static KeyStore store(X509Certificate... certs) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        for (int i = 0; i < certs.length; i++) {
            // Every entry shares the private key and PASSWORD, and holds a chain of one
            // certificate.
            store.setKeyEntry("alias" + i, KEYS.getPrivate(), PASSWORD, new Certificate[]{certs[i]});
        }
        return store;
    }

    public static File file(File dir, KeyStore store) throws Exception {
        File f = new File(dir, "store.p12");
        try (OutputStream out = new FileOutputStream(f)) {
            // The same PASSWORD protects the saved file.
            store.store(out, PASSWORD);
        }
        return f;
    }
}

/*
 * Stand-in for the Windows personal certificate store (key store type "Windows-MY" of the JDK's
 * SunMSCAPI provider, which only a Windows JDK has). It serves "Windows-MY" from a PKCS#12 file:
 * its path in the system property windowsmy.file, its password (also the keys' password) in
 * windowsmy.password. Install it with Security.addProvider(new WindowsMyProvider()), or with a
 * line security.provider.N=windowsmy.WindowsMyProvider in a java.security.properties file.
 */
package windowsmy;

import java.security.Provider;

public class WindowsMyProvider extends Provider {

    public WindowsMyProvider() {
        super("WindowsMyStandIn", "1.0", "Windows-MY key store served from a PKCS#12 file");
        put("KeyStore.Windows-MY", WindowsMyKeyStore.class.getName());
    }
}

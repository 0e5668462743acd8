/*
 * Finds a PKCS#11 smart-card token on Linux by configuring the SunPKCS11 provider with a series of
 * inline library configurations, and keeps the first keystore that loads with the supplied PIN.
 * init must run first because it sets pkcs11Provider, pin and loadedKeyStore, which
 * getTableEntries, getPrivateKey, getKeyStoreEntry and getCertificate then read. getTableEntries
 * loads a fresh keystore from the same provider, replaces loadedKeyStore and records the aliases
 * it lists. The tokenpresent flag carries over between calls: once a probe has succeeded it stays
 * true, so a later init does no probing.
 */
package ralremex.sign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;

public class LinuxStore {
    /**
     * Keystore type requested from each configured provider, which is how SunPKCS11 exposes the
     * token's objects.
     */
    private static String keyStoreType = "PKCS11";
    private List<String> aliasesList = null;
    private KeyStore loadedKeyStore = null;
    KeyStore keystore = null;
    char [] pin = null;
    /**
     * Set before each probe and cleared when that probe fails, so it is true only once a token has
     * loaded; nothing resets it after success.
     */
    boolean tokenpresent = false;
    Provider initProvider =  null;
    String pkcs11ConfigSettings,pkcs11ConfigSettingsWs;
    byte[] pkcs11ConfigBytes;
    ByteArrayInputStream confStream;
    byte[] pkcs11ConfigBytesWs;
    ByteArrayInputStream confStreamWs;
    /**
     * Provider from the latest probe: null when configure threw, and non-null even when configure
     * worked but the keystore load failed.
     */
    Provider pkcs11Provider = null;
    String status = null;

    /**
     * Returns the provider set by init's latest probe, so it is null before init runs.
     */
    public Provider getInitProvider() {    
        return pkcs11Provider;
    }
    
    public TableEntriesBean getTableEntries(boolean enableExpiryCheck, String regexFilterIssuerName, String filterData) {
        try {
            System.out.println("++++++++++++++ Added provider - "+pkcs11Provider+" ++++++++++++++");
            // Registers the provider globally; the reload below opens a second keystore over the
            // token instead of reusing the one init loaded.
            Security.addProvider(pkcs11Provider); 
            keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);  
            try {
            // A null stream with the PIN as password logs into the token; a certificate error
            // gives null without printing the trace that other failures print.
            keystore.load(null, pin);
            } catch (CertificateException ex) {
            return null;
            }
            TableEntriesBean tableEntries = Util.getTableEntries(keystore, enableExpiryCheck, regexFilterIssuerName, filterData);
            aliasesList = tableEntries.getAliases();
            // From here on, getPrivateKey and getCertificate read this freshly loaded keystore.
            loadedKeyStore = keystore;
            return tableEntries;            
            
         } catch (IOException ex) {
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
        } catch(Exception e) {
             e.printStackTrace();
        }       
        // Reached on any caught failure, including the case where init never produced a provider.
        return null;
    }
    
    public PrivateKey getPrivateKey(String alias) {
        try {
            // Token keys need no per-key password once the keystore is logged in with the PIN, so
            // null is passed.
            Key key = loadedKeyStore.getKey(alias, null);
            if(key == null) {
                return null;
            }
            // A key that is not a PrivateKey makes this cast throw, and the catch turns that into
            // null, as it does when no keystore has been loaded.
            return (PrivateKey) key;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
     
    /**
     * Probes one configuration after another and returns status at the end: "success" after a
     * probe loads, and null when every probe fails.
     */
    public String init(char[] password) { 
         System.out.println("inside init");
         // The PIN is kept for getTableEntries, which logs in again with it; it is replaced even
         // when no probing happens.
         pin = password;
         // This local shadows the keystore field, so init fills only loadedKeyStore.
         KeyStore keystore = null;
         // Holds the message of the most recent failed probe; each failure overwrites it.
         String errormsg = null;

         System.out.println("Loading inside Linux Store....");
         // First probe; each later block runs only while tokenpresent is false, so the first
         // library that loads wins.
         if(!tokenpresent){
            tokenpresent = true;

            System.out.println("Loading windows store inside Linux for watchdata...");
            pkcs11ConfigSettings = "name = SmartCard\nlibrary =/usr/lib/WatchData/eMudhra_3.4.3/lib/libwdpkcs_eMudhra_343.so";
           
            System.out.println("Configuration settings. \n"+ pkcs11ConfigSettings);

            pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
            confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
           pkcs11Provider = null;

           try {
           // The leading "--" makes configure treat the argument as the configuration text itself
           // instead of a file name.
           pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
           
           keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);                      
           // Loading with the PIN performs the token login; a missing library, an absent token or
           // a rejected PIN throws and lands in the catch.
           keystore.load(null,pin);

           loadedKeyStore = keystore;
           status = "success";

              } catch (Exception e) {
               status = null;
               // Clearing the flag lets the next block try another library.
               tokenpresent = false;
               System.out.println("Failed for Watchdata check in Linux - "+ e); 
               errormsg = e.getMessage();
              }
            
          }

          if(errormsg == "load failed"){
             return errormsg;
          } 

          
          if(!tokenpresent){
            // Second probe, the same steps with a different library.
            tokenpresent = true;

            System.out.println("Loading windows store inside Linux for trustkey...");
            pkcs11ConfigSettings = "name = SmartCard\nlibrary =/usr/lib/WatchData/TRUSTKEY/lib/libwdpkcs_TRUSTKEY.so";
            
            System.out.println("Configuration settings. \n"+ pkcs11ConfigSettings);

            pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
            confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
           pkcs11Provider = null;

              try {
              pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
              
              keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);                      
              keystore.load(null,pin);

              loadedKeyStore = keystore;
              status = "success";

                 } catch (Exception e) {
                  status = null;
                  tokenpresent = false;
                  System.out.println("Failed for Watchdata check in Linux - "+ e); 
                  errormsg = e.getMessage();
                 }
          }

          if(errormsg == "load failed"){
             return errormsg;
          }

          // Third probe builds its configuration from parts, with a fixed slot and a
          // default-attributes section.
          if(!tokenpresent){
            tokenpresent = true;
          
           System.out.println("Loading windows store inside Ubuntu for epass2003..."); 
           String pkcs11LibName = "libcastle.so.1.0.0";
           String name = "ePass2003";
           String pkcs11Library = "/usr/lib/redist/" + pkcs11LibName;
           // Default attributes CKA_TOKEN and CKA_LOCAL set to true for any operation, object
           // class and key type ("*,*,*").
           String ext = "attributes(*,*,*)=\n{\nCKA_TOKEN=true\nCKA_LOCAL=true\n}";
           // Spaces in the name become underscores because the provider's name is derived from
           // this entry.
           pkcs11ConfigSettings = "name = "+ name.replace(' ', '_') + "\n"+"library = "+pkcs11Library+"\n slot = 1 "+"\n attributes = compatibility \n"+ext; 
                
           pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
           confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
           pkcs11Provider = null;

                 try {
                 pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);                                                
                 
                 keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);                      
                 keystore.load(null,pin);
                 loadedKeyStore = keystore;
                 status = "success";                                            
                 
                    } catch (Exception e) {
                     status = null;
                     tokenpresent = false;
                     System.out.println("Failed for epass2003 check in Ubuntu 12 - "+ e); 
                     errormsg = e.getMessage(); 
                    }     
            }

          if(errormsg == "load failed"){
             return errormsg;
          }

          // Last probe tries one library on slots 0 to 3; the local alpresent flag drives this
          // inner sequence the way tokenpresent drives the outer one.
          if(!tokenpresent){
            tokenpresent = true;
            boolean alpresent = true;
            pkcs11ConfigSettings = "name = eToken\nlibrary = /usr/lib/libeTPkcs11.so\nattributes = compatibility\nattributes(*, *, *) = {\nCKA_TOKEN = true\n}\nslot = 0";
            System.out.println("Loading windows store inside Linux for Aladdin slot 0 ...");
           
            pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
            confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
            pkcs11Provider = null;

                try {
                pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                
                keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);    
            
                keystore.load(null,pin);
                
                loadedKeyStore = keystore;
                status = "success";
            
                   } catch (Exception e) {
                       System.out.println("Exception inside windowsstore..."+e);
                       // Both flags are cleared, so the next slot is tried and a later init call
                       // would probe again.
                       alpresent = false;
                       tokenpresent = false;
                       status = null;
                       errormsg = e.getMessage();                     
                   
                   }

                  if(errormsg == "load failed"){
                     return errormsg;
                  }

                  // Runs only when slot 0 failed; alpresent is set first so that a success here
                  // ends the slot sequence.
                  if(!alpresent){
                   alpresent = true;

                    pkcs11ConfigSettings = "name = eToken\nlibrary = /usr/lib/libeTPkcs11.so\nattributes = compatibility\nattributes(*, *, *) = {\nCKA_TOKEN = true\n}\nslot = 1";
                    System.out.println("Loading windows store inside Linux for Aladdin slot 1 ...");
                   
                    pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
                    confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
                    pkcs11Provider = null;

                        try {
                        pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                        
                        keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);    
                    
                        keystore.load(null,pin);
                    
                        loadedKeyStore = keystore;
                        status = "success";
                    
                           } catch (Exception e) {
                               System.out.println("Exception inside windowsstore..."+e);
                               alpresent = false;
                               tokenpresent = false;
                               status = null;
                               errormsg = e.getMessage();
                            }
                   }

                   
                   System.out.println("check===========>>>>>>>>>>>>>>>>>");

                   if(errormsg == "load failed"){
                     return errormsg;
                   }

                   // Slot 2 is tried only after slots 0 and 1 have failed.
                   if(!alpresent){
                   alpresent = true;

                    pkcs11ConfigSettings = "name = eToken\nlibrary = /usr/lib/libeTPkcs11.so\nattributes = compatibility\nattributes(*, *, *) = {\nCKA_TOKEN = true\n}\nslot = 2";
                    System.out.println("Loading windows store inside Linux for Aladdin slot 2 ...");
                   
                    pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
                    confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
                    pkcs11Provider = null;

                        try {
                        pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                        
                        keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);    
                    
                        keystore.load(null,pin);
                    
                        loadedKeyStore = keystore;
                        status = "success";
                    
                           } catch (Exception e) {
                               System.out.println("Exception inside windowsstore..."+e);
                               alpresent = false;
                               tokenpresent = false;
                               status = null;
                               errormsg = e.getMessage();
                            }
                   }


                   if(errormsg == "load failed"){
                     return errormsg;
                   }

                   // Slot 3 is the final attempt; if it fails, status stays null.
                   if(!alpresent){
                   alpresent = true;
                    pkcs11ConfigSettings = "name = eToken\nlibrary = /usr/lib/libeTPkcs11.so\nattributes = compatibility\nattributes(*, *, *) = {\nCKA_TOKEN = true\n}\nslot = 3";
                    System.out.println("Loading windows store inside Linux for Aladdin slot 3 ...");
                   
                    pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
                    confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
                    pkcs11Provider = null;

                    try {
                        pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                        
                        keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);    
                    
                        keystore.load(null,pin);
                    
                        loadedKeyStore = keystore;
                        status = "success";
                    
                           } catch (Exception e) {
                               System.out.println("Exception inside windowsstore..."+e);
                               alpresent = false;
                               tokenpresent = false;
                               status = null;
                               errormsg = e.getMessage();
                            }
                   }          
       
            }  
          
        // "success" if some probe loaded and null if all failed; when an earlier call already
        // found a token, this returns that call's status unchanged.
        return status;
    }

    /**
     * Null until getTableEntries has succeeded.
     */
    public List<String> getAliasesList() {
        return aliasesList;
    }

    /**
     * Wraps loadedKeyStore and the alias, then attaches the private key, which is null when the
     * alias has no private key or the lookup fails.
     */
    public KeystoreEntry getKeyStoreEntry(String password, String alias,JDialog parentFrame) {     
        KeystoreEntry keystoreEntry = new KeystoreEntry(loadedKeyStore, alias);
        if(keystoreEntry!=null){
            keystoreEntry.setPrivateKey(getPrivateKey(alias));                 
            return keystoreEntry;
        }
        return null;
    }

    /**
     * Gives the same result as the three-argument overload.
     */
    public KeystoreEntry getKeyStoreEntry(String alias) { 
        KeystoreEntry keystoreEntry = new KeystoreEntry(loadedKeyStore, alias);
        if(keystoreEntry!=null){
            keystoreEntry.setPrivateKey(getPrivateKey(alias));                 
            return keystoreEntry;
        }
        return null;
    }

    
    /**
     * Null when the alias has no certificate; a KeyStoreException is logged at SEVERE and also
     * yields null.
     */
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

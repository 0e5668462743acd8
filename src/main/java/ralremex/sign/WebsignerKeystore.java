package ralremex.sign;

import java.util.List;

import javax.swing.JDialog;

/**
 * A certificate store the signer can list and sign from.
 */
public interface WebsignerKeystore {

    List<String> getAliasesList();

    TableEntriesBean getTableEntries(boolean enableExpiryCheck, String regexFilterIssuerName, String certificateType);

    String init(String absolutePath, char[] password);

    KeystoreEntry getKeyStoreEntry(String alias, JDialog parentFrame) throws CancelException;
}

package ralremex.sign;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Reads attributes of an X.500 name.
 */
public class X500Parser {

    private final X500Principal principal;

    public X500Parser(X500Principal principal) {
        this.principal = principal;
    }

    /**
     * The name's most specific common name, or null when it has none.
     */
    public String getCN() {
        try {
            String cn = null;
            for (Rdn rdn : new LdapName(principal.getName()).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    cn = rdn.getValue().toString();
                }
            }
            return cn;
        } catch (InvalidNameException ex) {
            return null;
        }
    }
}

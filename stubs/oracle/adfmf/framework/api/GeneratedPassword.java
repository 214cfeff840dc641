/*
 * Stand-in for the host framework's credential store: passwords are kept in memory for the life
 * of the process.
 */
package oracle.adfmf.framework.api;

import java.util.HashMap;
import java.util.Map;

public class GeneratedPassword {
    private static final Map passwords = new HashMap();

    public static synchronized char[] getPassword(String key) {
        String password = (String) passwords.get(key);
        return password == null ? null : password.toCharArray();
    }

    public static synchronized void setPassword(String key, String password) {
        passwords.put(key, password);
    }
}

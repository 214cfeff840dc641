/*
 * Stand-in for the host framework's utility class: only its framework logger, a plain
 * java.util.logging.Logger.
 */
package oracle.adfmf.util;

import java.util.logging.Logger;

public class Utility {
    public static final Logger FrameworkLogger = Logger.getLogger("oracle.adfmf.framework");
}

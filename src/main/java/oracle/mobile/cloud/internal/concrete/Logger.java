package oracle.mobile.cloud.internal.concrete;

import java.util.logging.Level;

import oracle.adfmf.util.Utility;

/**
 * It's for writing the message into the local log file.
 * There are four levels of the message: INFO, DEBUG, ERROR, WARN.
 */
public class Logger {
    /**
     * Prefix placed at the start of every line this class writes.
     */
    private static String mAppLogTag = "SyncClient";

    /**
     * The App level must be DEBUG in order to write the message at debug
     * level.
     * INFO, DEBUG, ERROR, WARN
     */
    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int ERROR = 2;
    public static final int WARN = 3;

    /**
     * Maps this class's level constants onto java.util.logging levels, with DEBUG checked as FINE.
     * Any other value returns false.
     */
    public static boolean isLoaggable(int level) {
        boolean isLoggable = false;
        switch (level) {
        case DEBUG:
            isLoggable = Utility.FrameworkLogger.isLoggable(Level.FINE);
            break;
        case INFO:
            isLoggable = Utility.FrameworkLogger.isLoggable(Level.INFO);
            break;
        case ERROR:
            isLoggable = Utility.FrameworkLogger.isLoggable(Level.SEVERE);
            break;
        case WARN:
            isLoggable = Utility.FrameworkLogger.isLoggable(Level.WARNING);
            break;
        default:
            break;
        }
        return isLoggable;
    }

    public static void debug(String tag, String message) {
        message = formatMessage(tag, message);
        Utility.FrameworkLogger.log(Level.FINE, mAppLogTag + " " + message); // Logging at the DEBUG level
    }

    public static void info(String tag, String message) {
        message = formatMessage(tag, message);
        Utility.FrameworkLogger.log(Level.INFO, mAppLogTag + " " + message); // Logging at the INFO level
    }

    public static void error(String tag, String error) {
        String message = formatMessage(tag, error);
        Utility.FrameworkLogger.log(Level.SEVERE, mAppLogTag + " " + message); // Logging at the ERROR level
    }

    public static void error(String tag, String error, Throwable throwable) {
        String message = formatMessage(tag, error);
        Utility.FrameworkLogger.log(Level.SEVERE, mAppLogTag + " " + message,
                                    throwable); // Logging at the ERROR level
    }

    public static void warn(String tag, String message) {
        message = formatMessage(tag, message);
        Utility.FrameworkLogger.log(Level.WARNING, mAppLogTag + " " +
                                    message); // Logging at the WARN level
    }

    /**
     * Tags longer than 20 characters keep only their first 20, and the message follows the bracket
     * with no space. For example, tag "Platform" and message "text" give "[Platform]text". A null
     * tag throws NullPointerException.
     */
    private static String formatMessage(String tag, String message) {
        if (tag.length() > 20) {
            tag = tag.substring(0, 20);
        }
        return "[" + tag + "]" + message;
    }
}

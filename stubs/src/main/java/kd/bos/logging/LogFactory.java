/*
 * Stand-in for the host platform's log factory: writes to java.util.logging.
 */
package kd.bos.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            private void log(Level level, String message, Object... args) {
                logger.log(level, message + (args.length == 0 ? "" : " " + Arrays.toString(args)));
            }

            public void info(String message, Object... args) {
                log(Level.INFO, message, args);
            }

            public void warn(String message, Object... args) {
                log(Level.WARNING, message, args);
            }

            public void error(String message, Object... args) {
                log(Level.SEVERE, message, args);
            }

            public void debug(String message, Object... args) {
                // FINE is below the INFO level java.util.logging uses by default, so debug output
                // is normally hidden.
                log(Level.FINE, message, args);
            }
        };
    }
}

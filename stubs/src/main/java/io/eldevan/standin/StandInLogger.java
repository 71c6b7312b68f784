// Stand-in for the Paper server API: the bootstrap context's logger (info/warn/error over java.util.logging).
package io.eldevan.standin;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class StandInLogger {
    private final Logger logger;

    public StandInLogger(Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void error(String message, Throwable thrown) {
        logger.log(Level.SEVERE, message, thrown);
    }
}

/*
 * Stand-in for the platform's logger: logs catalogue messages by id through java.util.logging.
 */
package jeus.util.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jeus.util.ErrorMsgManager;

public class JeusLogger {
    private final Logger logger;

    private JeusLogger(Logger logger) {
        this.logger = logger;
    }

    public static JeusLogger getLogger(Class<?> type) {
        return new JeusLogger(Logger.getLogger(type.getName()));
    }

    public boolean isLoggable(Level level) {
        return logger.isLoggable(level);
    }

    /**
     * Writes the catalogue text of the id with the args filled in. A trailing Throwable is logged
     * as the cause.
     */
    public void log(Level level, int id, Object... args) {
        LogRecord record = new LogRecord(level, ErrorMsgManager.getLocalizedString(id, args));
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            record.setThrown((Throwable) args[args.length - 1]);
        }
        record.setLoggerName(logger.getName());
        record.setSourceClassName(logger.getName());
        logger.log(record);
    }
}

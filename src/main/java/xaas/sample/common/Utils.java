/*
 * Small diagnostics helpers: one turns a throwable's stack trace into a string, and the other sets
 * up a named java.util.logging logger that writes to a file and to the console.
 */
package xaas.sample.common;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Utils {

    public static String StackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Every level goes to the log file, INFO and up to the console as well.
     */
    public static Logger GetLogger(String name, String logFile) throws IOException {
        Logger logger = Logger.getLogger(name);
        // Removing and closing the earlier handlers lets this be called again for the same name
        // without duplicate lines or an old file left open.
        for (Handler h : logger.getHandlers()) {
            logger.removeHandler(h);
            h.close();
        }
        // Parent handlers are turned off so the root console handler does not print each line a
        // second time.
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        // true appends to an existing log file rather than truncating it.
        FileHandler file = new FileHandler(logFile, true);
        file.setFormatter(new SimpleFormatter());
        file.setLevel(Level.ALL);
        logger.addHandler(file);
        ConsoleHandler console = new ConsoleHandler();
        console.setLevel(Level.INFO);
        logger.addHandler(console);
        return logger;
    }
}

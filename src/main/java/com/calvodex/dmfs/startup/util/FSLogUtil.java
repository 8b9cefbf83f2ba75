/*
 * Sets up file logging: a rotating file handler is attached to the root logger, so records from
 * every logger also go to a file in the server home's logs folder. Any failure is only logged as a
 * warning.
 */
package com.calvodex.dmfs.startup.util;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Sends the configurators' logging to &lt;server.home&gt;/logs/&lt;logName&gt;N.txt, next to the service logs.
 */
public class FSLogUtil {

    private static final Logger LOGGER = Logger.getLogger(FSLogUtil.class.getName());

    private FSLogUtil() {
    }

    public static void initLogger(String logName) {
        try {
            File logsFolder = new File(SGSConfigurationUtil.getServerHomeCanonicalPath(), "logs");
            logsFolder.mkdirs();
            // %g is the generation number, so there are up to 5 files of about 5,000,000 bytes
            // each, name0.txt to name4.txt. With append true, a restart continues the current
            // file.
            FileHandler fileHandler = new FileHandler(logsFolder.getPath() + File.separator + logName + "%g.txt", 5000000, 5, true);
            fileHandler.setFormatter(new SimpleFormatter());
            // Logger.getLogger("") returns the root logger, which receives records from loggers
            // that propagate to it.
            Logger.getLogger("").addHandler(fileHandler);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to initialise the log file " + logName, e);
        }
    }
}

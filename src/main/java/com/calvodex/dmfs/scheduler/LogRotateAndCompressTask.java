/*
 * Rotates the Nginx access log, signals Nginx to reopen its log files, and then compresses rotated
 * logs into a half-month archive under logs_backup in the server home. A single timestamp taken at
 * the start drives both the rotation script's argument and the archive name.
 */
package com.calvodex.dmfs.scheduler;

import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.me.sgs.factory.SGSFactoryProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogRotateAndCompressTask implements Runnable {

    /**
     * Resolved once at class load, so both paths stay fixed for the life of the class.
     */
    private static final String SERVER_HOME = SGSConfigurationUtil.getServerHomeCanonicalPath();
    private static final String BACKUP_LOGS_PATH = SERVER_HOME + File.separator + "logs_backup";
    private static final Logger LOGGER = Logger.getLogger("SchedulerLogger");

    @Override
    public void run() {

        try {
            // The substring offsets below depend on this exact day-month-year layout; changing the
            // pattern breaks the archive name.
            String pattern = "dd-MM-yyyy__HH-mm-ss";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            String date = simpleDateFormat.format(new Date());

            // Access Log Rotation
            String processResponse = WebServerUtil.executeProcess(SGSFactoryProvider.getStatusSyncTaskImpl().getAccessLogRotateExecutableFilePath(), date);
            LOGGER.log(Level.INFO, "Access Log Rotation Result - {0}", processResponse);

            // Reopen makes Nginx write to fresh files after rotation, so it has to follow the
            // rotate script.
            processResponse = WebServerUtil.executeProcess(SGSFactoryProvider.getWebServerUtil().getNginxExecutablePath(), "-p", SERVER_HOME + File.separator + "nginx", "-s", "reopen");
            LOGGER.log(Level.INFO, "Access Log Rotation Result for Nginx Reopen - {0}", processResponse);

            //Access log compression
            LOGGER.log(Level.INFO, "Access Log Compression Starting ....");
            if (!Files.exists(Paths.get(BACKUP_LOGS_PATH))) {
                Files.createDirectories(Paths.get(BACKUP_LOGS_PATH));
            }
            int day = Integer.parseInt(date.substring(0, 2));
            String dayPart = "01";
            // Days 1 to 15 map to part 01 and days 16 to 31 to part 02; day 17 of month 03 gives
            // year_03_part_02, and day 15 gives year_03_part_01.
            if (day > 15) {
                dayPart = "02";
            }
            String month = date.substring(3, 5);
            String year = date.substring(6, 10);
            String zipFileName = year + "_" + month + "_part_" + dayPart;
            processResponse = WebServerUtil.executeProcess(SGSFactoryProvider.getStatusSyncTaskImpl().getAccessLogCompressExecutableFilePath(), zipFileName);

            LOGGER.log(Level.INFO, "Access Log Compression Completed. Result - {0}", processResponse);
        } catch (IOException ex) {
            LOGGER.log(Level.INFO, "Exception on rotating and compressing nginx access Log {0}", ex);
        }

    }
}

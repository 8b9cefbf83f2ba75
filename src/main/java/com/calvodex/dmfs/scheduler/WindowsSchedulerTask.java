/*
 * Windows implementation of SchedulerTaskService. Stopping launches stopSGS.bat from the bin
 * folder under server.home, and the access-log methods return batch file paths from PathConstants.
 */
package com.calvodex.dmfs.scheduler;

import com.me.sgs.constants.PathConstants;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WindowsSchedulerTask implements SchedulerTaskService  {

    private static final Logger LOGGER = Logger.getLogger("SchedulerLogger");

    @Override
    public boolean stopSGSBasedOnResponse() {
        try {
            // If server.home is unset, new File(null) throws NullPointerException, which the catch
            // turns into false. start does not wait, so true means only that the script was
            // launched.
            String binPath = new File(System.getProperty("server.home")).getCanonicalPath()+File.separator+"bin";
            String exePath = binPath+File.separator+"stopSGS.bat";
            ProcessBuilder pb = new ProcessBuilder(exePath);
            pb.directory(new File(binPath));
            pb.start();
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while stopping SGS : {0}", ex);
            return false;
        }
    }

    @Override
    public String getAccessLogRotateExecutableFilePath() {
        return PathConstants.ACCESS_LOG_ROTATE_BAT_PATH;
    }

    @Override
    public String getAccessLogCompressExecutableFilePath() {
        return PathConstants.ACCESS_LOG_COMPRESS_BAT_PATH;
    }
}

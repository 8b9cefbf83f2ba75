package com.calvodex.dmfs.scheduler;

import com.me.sgs.constants.PathConstants;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LinuxSchedulerTask implements SchedulerTaskService {

    private static final Logger LOGGER = Logger.getLogger("SchedulerLogger");

    /**
     * Starts the service script (bin/SecureGatewayServer) with "stop", with bin as the working directory,
     * and returns true as soon as it starts: the script stops this very JVM.
     */
    @Override
    public boolean stopSGSBasedOnResponse() {
        try {
            ProcessBuilder pb = new ProcessBuilder(PathConstants.SGS_SERVICE, "stop");
            pb.directory(new File(PathConstants.SGS_SERVICE).getParentFile());
            pb.start();
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while stopping SGS : {0}", ex);
            return false;
        }
    }

    @Override
    public String getAccessLogRotateExecutableFilePath() {
        return PathConstants.ACCESS_LOG_ROTATE_SH_PATH;
    }

    @Override
    public String getAccessLogCompressExecutableFilePath() {
        return PathConstants.ACCESS_LOG_COMPRESS_SH_PATH;
    }
}

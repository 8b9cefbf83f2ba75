package com.calvodex.dmfs.scheduler;

import com.me.sgs.constants.PathConstants;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LinuxSchedulerTask implements SchedulerTaskService {

    private static final Logger LOGGER = Logger.getLogger("SchedulerLogger");

    /**
     * Starts "bin/SecureGatewayServer stop" under server.home, with bin as the working directory,
     * and returns true as soon as it starts: the script stops this very JVM.
     */
    @Override
    public boolean stopSGSBasedOnResponse() {
        try {
            String binPath = new File(System.getProperty("server.home")).getCanonicalPath() + File.separator + "bin";
            ProcessBuilder pb = new ProcessBuilder(binPath + File.separator + "SecureGatewayServer", "stop");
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
        return PathConstants.ACCESS_LOG_ROTATE_SH_PATH;
    }

    @Override
    public String getAccessLogCompressExecutableFilePath() {
        return PathConstants.ACCESS_LOG_COMPRESS_SH_PATH;
    }
}

package com.calvodex.dmfs.startup.util;

import com.me.sgs.constants.PathConstants;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LinuxNginxStarter implements NginxInterface {

    private static final Logger LOGGER = Logger.getLogger(NginxStarter.class.getName());

    /**
     * The master process of this home's nginx, named by the pid file nginx writes under its
     * prefix (nginx/logs/nginx.pid); other nginx instances on the machine are left alone.
     */
    private static Optional<ProcessHandle> getNginxMasterProcess() {
        return ProcessHandle.of(WebServerUtil.getNginxMasterPID())
                .filter(process -> process.info().command().map(command -> command.endsWith("nginx")).orElse(false));
    }

    /**
     * Fast shutdown (TERM) of the master and its workers, forced after 10 seconds, as taskkill /F
     * does on Windows.
     */
    private static void killNginxProcess(ProcessHandle master) throws InterruptedException {
        master.destroy();
        try {
            master.onExit().get(10, TimeUnit.SECONDS);
        } catch (TimeoutException | ExecutionException e) {
            LOGGER.log(Level.WARNING, "Nginx did not stop in time, killing it. {0}", e);
            master.descendants().forEach(ProcessHandle::destroyForcibly);
            master.destroyForcibly();
            master.onExit().join();
        }
        LOGGER.log(Level.INFO, "Killing existing process.! Result : {0}", !master.isAlive());
    }

    @Override
    public void stopNginx() {
        try {
            Optional<ProcessHandle> master = getNginxMasterProcess();
            if (master.isPresent()) {
                killNginxProcess(master.get());
            }
        } catch (InterruptedException e) {
            LOGGER.log(Level.SEVERE, "Exception while killing existing process! {0}", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void checkAndKillNginxProcess() throws InterruptedException {
        Optional<ProcessHandle> master = getNginxMasterProcess();
        if (master.isPresent() && master.get().isAlive()) {
            killNginxProcess(master.get());
        }
    }

    /**
     * Bare script names, joined to PathConstants.TOMCAT_BIN by the caller.
     */
    @Override
    public String getStartTomcatExecutablePath() {
        return PathConstants.LINUX_START_TOMCAT;
    }

    @Override
    public String getStopTomcatExecutablePath() {
        return PathConstants.LINUX_STOP_TOMCAT;
    }

    @Override
    public boolean isNginxProcessRunning() {
        return getNginxMasterProcess().map(ProcessHandle::isAlive).orElse(false);
    }
}

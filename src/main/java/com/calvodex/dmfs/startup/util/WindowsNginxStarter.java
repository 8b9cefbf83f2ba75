/*
 * Controls nginx on Windows through the task-list and task-kill commands, matching the image name
 * fs_nginx.exe, and supplies the tomcat start and stop script names. stopNginx kills
 * unconditionally and wraps failures in RuntimeException. checkAndKillNginxProcess kills only when
 * the name shows in the task list and lets exceptions propagate. isNginxProcessRunning turns any
 * check failure into false.
 */
package com.calvodex.dmfs.startup.util;

import com.me.sgs.constants.FileConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WindowsNginxStarter implements NginxInterface{

    /**
     * The logger is named after NginxStarter, so records from this class appear under that name.
     */
    private static final Logger LOGGER = Logger.getLogger(NginxStarter.class.getName());

    @Override
    public void stopNginx() {
        Process p = null;
        try {
            // /F /IM ask for a forced kill of every process with that image name; the exit value
            // is logged but not checked, so a non-zero result still returns normally.
            ProcessBuilder processBuilder = new ProcessBuilder(FileConstants.TASK_KILL_EXE, "/F", "/IM", "fs_nginx.exe");
            processBuilder.environment().put("OPENSSL_CONF", NginxConfigurator.getNginxConfDirPath());
            p = processBuilder.start();
            p.waitFor();
            LOGGER.log(Level.INFO, "Killing existing process.! Result : {0}", p.exitValue());
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "IO exception while killing existing process!");
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            LOGGER.log(Level.SEVERE, "Exception while killing existing process! {0}", e);
            throw new RuntimeException(e);
        } finally {
            if (p != null && p.isAlive()) {
                p.destroy();
                LOGGER.log(Level.WARNING, "Process destroyed Successfully:- {0}", !p.isAlive());
            }
        }
    }

    /**
     * Reads the full task listing and tests whether processName occurs anywhere in it as a
     * substring, so any listed text containing it counts as a match.
     */
    public static boolean isProcessRunning(String processName) throws IOException, InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder(FileConstants.TASK_LIST_EXE);
        Process process = processBuilder.start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append(System.lineSeparator());
            }
            String tasksList = stringBuilder.toString().trim();
            return tasksList.contains(processName);
        }
    }

    @Override
    public void checkAndKillNginxProcess() throws IOException, InterruptedException {
        // The listing is checked first, so the kill only runs when the image name is present; if
        // waitFor is interrupted, finally still destroys a live process.
        if (isProcessRunning("fs_nginx.exe")) {
            ProcessBuilder processBuilder = new ProcessBuilder(FileConstants.TASK_KILL_EXE, "/F", "/IM", "fs_nginx.exe");
            processBuilder.environment().put("OPENSSL_CONF", NginxConfigurator.getNginxConfDirPath());
            Process p = processBuilder.start();
            try {
                p.waitFor();
                LOGGER.log(Level.INFO, "Killing existing process.! Result : {0}", p.exitValue());
            } finally {
                if (p.isAlive()) {
                    p.destroy();
                    LOGGER.log(Level.WARNING, "Process destroyed Successfully:- {0}", !p.isAlive());
                }
            }
        }
    }

    /**
     * Bare script names, with no directory.
     */
    @Override
    public String getStartTomcatExecutablePath() {
        return "startup.bat";
    }

    @Override
    public String getStopTomcatExecutablePath() {
        return "shutdown.bat";
    }

    /**
     * A failed check reads as not running.
     */
    @Override
    public boolean isNginxProcessRunning() {
        try {
            return isProcessRunning("fs_nginx.exe");
        } catch (IOException | InterruptedException e) {
            LOGGER.log(Level.SEVERE, "Exception while checking Nginx process running status! {0}", e);
            return false;
        }
    }
}

/*
 * Declares operations that callers reach through an implementation; the process-running methods
 * wrapperInvoke, killProcessTree and getProcessesByProcessName declare IOException and
 * InterruptedException, so callers must handle both.
 */
package com.calvodex.dmfs.startup.util;

import java.io.IOException;

/**
 * Platform-specific operations on processes and services for the web server components.
 */
public interface WebServerComponentsUtilInterface {
    String wrapperInvoke(String serverHome, String operation) throws IOException, InterruptedException;
    String getFolderPermissionsExecutableFileName(boolean fromScheduler);
    String getNginxExecutablePath();
    /**
     * The process id is a boxed Integer, so null can be passed.
     */
    void killProcessTree(Integer processId) throws IOException, InterruptedException;
    String getProcessesByProcessName(String processName) throws IOException, InterruptedException;
    String getServiceStatus();
    String getServiceAndComponentsRunningStatus();
}

/*
 * Declares NGINX stop, kill and running checks, plus lookups of the Tomcat start and stop
 * executable paths.
 */
package com.calvodex.dmfs.startup.util;

import java.io.IOException;

public interface NginxInterface {
    void  stopNginx();
    void checkAndKillNginxProcess() throws IOException, InterruptedException;
    String getStartTomcatExecutablePath();
    String getStopTomcatExecutablePath();
    boolean isNginxProcessRunning();

}

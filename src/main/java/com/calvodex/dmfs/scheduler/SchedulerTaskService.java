/*
 * Declares the shutdown check and the log rotate and compress script paths.
 */
package com.calvodex.dmfs.scheduler;

public interface SchedulerTaskService {
    boolean stopSGSBasedOnResponse();

    String getAccessLogRotateExecutableFilePath();

    String getAccessLogCompressExecutableFilePath();
}

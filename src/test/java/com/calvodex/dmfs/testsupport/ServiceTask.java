package com.calvodex.dmfs.testsupport;

import com.calvodex.dmfs.scheduler.StatusSyncTask;

import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * Runs one scheduled task as the service runs it: in a JVM of its own on the given home, working in
 * its bin folder; returns once the task and what it handed on (data sync, log template sync and
 * upload) have ended. The task's log is appended to logs/tasks.log.
 */
public final class ServiceTask {

    private ServiceTask() {
    }

    public static void run(Path home, Class<? extends Runnable> task) throws Exception {
        Process service = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home, ServiceTask.class.getName(), task.getName())
                .directory(home.resolve("bin").toFile()).redirectErrorStream(true)
                .redirectOutput(Redirect.appendTo(home.resolve("logs/tasks.log").toFile())).start();
        if (!service.waitFor(60, TimeUnit.SECONDS)) {
            service.destroyForcibly();
            throw new AssertionError(task.getSimpleName() + " did not end");
        }
    }

    public static void main(String[] args) throws Exception {
        ((Runnable) Class.forName(args[0]).getDeclaredConstructor().newInstance()).run();
        StatusSyncTask.shutdownLogSyncExecutor();
    }
}

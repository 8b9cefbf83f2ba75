/*
 * Configures two servers, localhost and this machine's host name, marks the home as updated with
 * bin/multiServerPPM.lock, and runs the nested Configurator in a separate JVM with the home passed
 * as server.home. Once that process exits, the test checks that the lock has moved from bin into
 * each server's folder and that the partial reconfiguration lock is there. It then polls
 * serversettings.conf until the configurator that was started again sets restart_needed. The
 * finally block ends the child and every other process whose command line names this home.
 */
package com.calvodex.dmfs.serverconfig;

import com.calvodex.dmfs.startup.util.ForwardingServerConfiguratorImpl;
import com.calvodex.dmfs.startup.util.MultiServerConfiguratorImpl;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.calvodex.dmfs.testsupport.ConfiguredServer;
import com.calvodex.dmfs.testsupport.SwingWindows;
import com.calvodex.dmfs.testsupport.TestHome;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.FileAccessUtil;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * After an update of a home with two central servers (bin/multiServerPPM.lock), the configurator
 * asks to reconfigure every server, marks each for it and starts itself again through
 * bin/FSConfigure.sh, which takes the first server still marked. Needs a display (Xvfb).
 */
class MultiServerReconfigurationIT {

    private static final Path HOME = TestHome.create();

    @Test
    void configuratorMarksEveryServerForReconfigurationAndStartsAgain() throws Exception {
        // The host name gives a second server name, distinct from localhost, on the same machine.
        String second = InetAddress.getLocalHost().getHostName();
        WebServerUtil.addSGSProperty("fs.port.range", "45200-45299");
        ConfiguredServer.configure("localhost", 45001, 45002);
        MultiServerConfiguratorImpl.main(new String[0]);
        // Ports 45003 and 45004 keep the second server apart from the first's 45001 and 45002.
        ConfiguredServer.configure(second, 45003, 45004);
        Files.createFile(HOME.resolve("bin/multiServerPPM.lock"));

        // The child runs on the same Java executable and class path as the test, from the bin
        // folder. Its output is discarded so that full pipe buffers cannot block it.
        Process configurator = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + HOME, Configurator.class.getName())
                .directory(HOME.resolve("bin").toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // waitFor returns false if the child is still running after 60 seconds.
            assertTrue(configurator.waitFor(60, TimeUnit.SECONDS));
            assertFalse(Files.exists(HOME.resolve("bin/multiServerPPM.lock")));
            assertTrue(Files.exists(HOME.resolve("bin/multiServerPartialPPMReconf.lock")));
            assertTrue(Files.exists(HOME.resolve("conf/servers/localhost/multiServerPPM.lock")));
            assertTrue(Files.exists(HOME.resolve("conf/servers/" + second + "/multiServerPPM.lock")));
            // the configurator started again takes the first server still marked, and asks for a restart
            for (int waited = 0; waited < 60 && !restartNeeded(); waited++) {
                Thread.sleep(1000);
            }
            assertTrue(restartNeeded());
            // meanwhile the service keeps nginx down
            assertFalse(SGSFactoryProvider.getServerConfigurationMode().isPostPPMReconfCompleted());
        } finally {
            configurator.destroy();
            // The configurator started again is not a child this test holds, so it is found by its
            // command line. The space after the home keeps a home whose path merely starts with
            // this one from matching.
            ProcessHandle.allProcesses().filter(process -> process.info().commandLine()
                    .filter(line -> line.contains("-Dserver.home=" + HOME + " ")).isPresent()).forEach(ProcessHandle::destroy);
        }
    }

    private static boolean restartNeeded() throws Exception {
        // An absent restart_needed, or any value but "true", counts as false.
        return "true".equals(FileAccessUtil.getProperties(HOME.resolve("conf/serversettings.conf").toString()).getProperty("restart_needed"));
    }

    /**
     * The configurator as bin/FSConfigure.sh starts it, its user answering OK.
     */
    public static final class Configurator {
        public static void main(String[] args) throws Exception {
            // The click runs on its own thread so it can answer the dialog while main runs the
            // configurator; on interruption the interrupt flag is set again.
            new Thread(() -> {
                try {
                    SwingWindows.click("OK");
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }).start();
            ForwardingServerConfiguratorImpl.main(args);
        }
    }
}

/*
 * Installs a build 90125 patch over a home registered at build 90119 in a child JVM and then
 * checks the files the plug-ins leave behind. The child's output goes to a temporary file.
 * CentralServerStandIn accepts the same API key that the fixtures write to auth.json, and it is
 * stopped before any file is checked.
 */
package com.calvodex.update;

import com.calvodex.dmfs.testsupport.DialogDismisser;
import com.calvodex.dmfs.testsupport.TestHome;
import org.junit.jupiter.api.Test;
import standin.centralserver.CentralServerStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static com.calvodex.update.UpdateFixtures.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A patch applied through the update manager stand-in in a child JVM, since the post-install
 * plug-in ends the JVM.
 */
class ApplyUpdateTest {

    private static final Path HOME = TestHome.create();

    private static String read(String file) throws Exception {
        return Files.readString(HOME.resolve(file));
    }

    @Test
    void aNewerPatchIsAppliedAndMigratesTheSettings() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("port", "0");
        settings.setProperty("apiKey", UpdateFixtures.API_KEY);
        CentralServerStandIn centralServer = CentralServerStandIn.start(settings);
        try {
            // The keytool start date "-1d" makes server.crt valid from a day ago for 30 days, so
            // the certificate is current.
            UpdateFixtures.registerServer(HOME, 90119, centralServer.port(), "-1d");
            // The script writes its marker one folder above its working folder, and the check at
            // the end looks for it in the home itself.
            write(HOME.resolve("bin/FSPostPPMConfigure.sh"), "echo reconfigured > ../reconfigured\n");
            Path patch = UpdateFixtures.patch(Files.createTempDirectory("patch"), 90125, 100100);
            Path output = Files.createTempFile("update", ".out");
            // The child gets this JVM's class path and the same server.home. Its main class is
            // DialogDismisser, which receives the update manager's class name and the patch folder
            // as arguments. Standard error is merged into the output file, so the exit-code
            // assertion can show all the child printed.
            Process update = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dserver.home=" + HOME, "-cp", System.getProperty("java.class.path"), DialogDismisser.class.getName(),
                    "standin.updatemanager.UpdateManager", patch.toString()).redirectErrorStream(true).redirectOutput(output.toFile()).start();
            try {
                assertTrue(update.waitFor(2, TimeUnit.MINUTES));
                assertEquals(0, update.exitValue(), Files.readString(output));
            } finally {
                // Ends the child even when the wait timed out or an assertion failed.
                update.destroyForcibly();
            }
        } finally {
            centralServer.stop();
        }
        assertTrue(read("conf/product.conf").contains("buildnumber=90125"));
        // jre_new/bin/java comes from the jre/bin/java entry of the patch's JRE zip, and
        // tomcat/conf/web.xml comes from fs_tomcat_modified/conf/web.xml in tomcat_resources.zip.
        assertTrue(Files.exists(HOME.resolve("jre_new/bin/java")));
        assertTrue(Files.exists(HOME.resolve("tomcat/conf/web.xml")));
        String sgsSettings = read("conf/serversettings.conf");
        assertTrue(sgsSettings.contains("enable.support.log.upload=true"));
        assertTrue(sgsSettings.contains("restart_needed=true"));
        assertFalse(read("conf/servers/" + UpdateFixtures.SERVER + "/websettings.conf").contains("fs.tomcat.connector.port"));
        assertTrue(read("conf/nginxSettings.conf").contains("INCLUDE_WS_CONF="));
        assertTrue(Files.exists(HOME.resolve("ppm.lock")));
        // The marker may appear only after the child has exited, so the test polls for it for at
        // most 50 × 100 ms, which is 5 seconds.
        for (int i = 0; i < 50 && !Files.exists(HOME.resolve("reconfigured")); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(HOME.resolve("reconfigured")));
    }
}

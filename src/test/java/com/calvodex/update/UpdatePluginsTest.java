/*
 * Calls the pre-install plug-ins FSPreImpl, JREUpdator and TomcatUpdator, and
 * ForwardingServerVersioningComponent, directly in this JVM on one home registered at build 90120.
 * Child processes play nginx and Tomcat. In these tests install returns 1 on success and 9 when
 * the JRE archive is missing or cannot be unpacked. Each test builds its patch under its own build
 * number, 90125 to 90130, so the patch folders under Patch/ never collide.
 */
package com.calvodex.update;

import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.calvodex.dmfs.testsupport.TestHome;
import com.calvodex.versioning.ForwardingServerVersioningComponent;
import com.zoho.versioning.PatchType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.centralserver.CentralServerStandIn;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static com.calvodex.update.UpdateFixtures.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdatePluginsTest {

    private static final Path HOME = TestHome.create();
    private static CentralServerStandIn centralServer;

    @BeforeAll
    static void registerServer() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("port", "0");
        // This key differs from the one registerServer writes to auth.json, so the central server
        // refuses the server's key, which the FSPreImpl test relies on.
        settings.setProperty("apiKey", "another-key");
        centralServer = CentralServerStandIn.start(settings);
        UpdateFixtures.registerServer(HOME, 90120, centralServer.port(), "-1d");
    }

    @AfterAll
    static void stopCentralServer() throws Exception {
        centralServer.stop();
    }

    /**
     * Listens on the port given, as a running Tomcat would.
     */
    public static void main(String[] args) throws Exception {
        try (ServerSocket socket = new ServerSocket(Integer.parseInt(args[0]))) {
            Thread.sleep(60000);
        }
    }

    private static Process start(String... command) throws Exception {
        // inheritIO shows the children's output within the test's own.
        return new ProcessBuilder(command).inheritIO().start();
    }

    private static Properties patch(int build) throws IOException {
        // The installed build is reset to 90120 on each call, because the versioning test writes
        // 90124 into the same file and JUnit does not fix the test order.
        write(HOME.resolve("conf/product.conf"), "buildnumber=90120\n");
        write(HOME.resolve("Patch/tmp/product.conf"), "buildnumber=" + build + "\n");
        UpdateFixtures.patch(HOME.resolve("Patch/" + build + "/sgs"), build, 100100);
        Properties props = new Properties();
        props.setProperty("home", HOME.toString());
        props.setProperty("patchversion", String.valueOf(build));
        props.setProperty("context", "sgs");
        return props;
    }

    @Test
    void preInstallStopsNginxAndForgetsServersWhoseKeyIsRefused() throws Exception {
        // A sleep of 60 seconds plays nginx. Its pid goes into nginx.pid, and the test passes only
        // if the process ends within 10 seconds, which it would not do by itself.
        Process nginx = start("sleep", "60");
        try {
            write(HOME.resolve("nginx/logs/nginx.pid"), nginx.pid() + "\n");
            assertEquals(1, new FSPreImpl().install(patch(90125)));
            assertTrue(nginx.waitFor(10, TimeUnit.SECONDS));
            // The central server refused the registered key, so configuredServers is emptied
            // instead of still naming the server.
            assertEquals("", WebServerUtil.getSGSProperty("configuredServers"));
        } finally {
            nginx.destroyForcibly();
        }
    }

    @Test
    void jreUpdatorUnpacksTheBundledJreAndFailsWithoutIt() throws Exception {
        Properties props = patch(90126);
        // The zip's jre/bin/java entry lands as jre_new/bin/java. With the zip deleted, the same
        // call returns 9.
        assertEquals(1, new JREUpdator().install(props));
        assertTrue(Files.exists(HOME.resolve("jre_new/bin/java")));
        Files.delete(HOME.resolve("Patch/90126/sgs/PreInstall/jre_new/jre_win_64.zip"));
        assertEquals(9, new JREUpdator().install(props));
    }

    @Test
    void tomcatUpdatorStopsTomcatAndReplacesIt() throws Exception {
        // Set again in each Tomcat test, since system properties last for the whole JVM and the
        // test order is not fixed.
        System.setProperty("build_before_ppm", "90120");
        write(HOME.resolve("tomcat/conf/old.xml"), "old");
        // 30102 is the fs.tomcat.connector.port that registerServer writes, so this child is the
        // process TomcatUpdator has to stop.
        Process tomcat = start(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), UpdatePluginsTest.class.getName(), "30102");
        try {
            // Waits up to 5 seconds (50 × 100 ms) for the child to accept connections before the
            // plug-in runs.
            for (int i = 0; i < 50 && !listening(30102); i++) {
                Thread.sleep(100);
            }
            assertEquals(1, new TomcatUpdator().install(patch(90127)));
            assertTrue(tomcat.waitFor(10, TimeUnit.SECONDS));
            assertTrue(Files.exists(HOME.resolve("tomcat/bin/catalina.sh")));
            assertTrue(Files.exists(HOME.resolve("tomcat/conf/web.xml")));
            // Because old.xml is gone, the tomcat folder was replaced, not merged into.
            assertFalse(Files.exists(HOME.resolve("tomcat/conf/old.xml")));
        } finally {
            tomcat.destroyForcibly();
        }
    }

    @Test
    void jreUpdatorLeavesNoScriptBehindWhenUnpackingFails() throws Exception {
        Properties props = patch(90128);
        Path zip = HOME.resolve("Patch/90128/sgs/PreInstall/jre_new/jre_win_64.zip");
        byte[] archive = Files.readAllBytes(zip);
        // Cut short of its end record, as an interrupted download would be
        Files.write(zip, Arrays.copyOf(archive, archive.length - 22));
        // With no jre_new from an earlier run, the script ends in failure
        FSUpdateUtil.deleteDir(HOME.resolve("jre_new").toFile());
        // Unpacking the cut archive fails, and the call must return 9 without leaving ext.sh in
        // the home.
        assertEquals(9, new JREUpdator().install(props));
        assertFalse(Files.exists(HOME.resolve("ext.sh")));
    }

    @Test
    void archivesWithoutFolderEntriesAreUnpacked() throws Exception {
        System.setProperty("build_before_ppm", "90120");
        Properties props = patch(90129);
        Path preInstall = HOME.resolve("Patch/90129/sgs/PreInstall");
        // zipWithoutFolders creates no folders, so it writes into the PreInstall folders that
        // patch() already made. The plug-ins must then create jre_new/lib and tomcat/conf from the
        // entries' paths alone.
        UpdateFixtures.zipWithoutFolders(preInstall.resolve("jre_new/jre_win_64.zip"), "jre/lib/modules");
        UpdateFixtures.zipWithoutFolders(preInstall.resolve("tomcat_resources.zip"), "fs_tomcat_modified/conf/patch.txt");
        assertEquals(1, new JREUpdator().install(props));
        assertTrue(Files.exists(HOME.resolve("jre_new/lib/modules")));
        assertEquals(1, new TomcatUpdator().install(props));
        assertTrue(Files.exists(HOME.resolve("tomcat/conf/patch.txt")));
    }

    @Test
    void tomcatUpdatorLeavesAProcessWhosePortOnlyBeginsWithTomcatsPort() throws Exception {
        System.setProperty("build_before_ppm", "90120");
        // As text, 2417 is a prefix of 24170, so matching on the port's digits alone would also
        // stop the other process. The finally restores 30102 for the other Tomcat test.
        WebServerUtil.addSGSProperty("fs.tomcat.connector.port", "2417");
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // On IPv4, so ss lists it before the Tomcat
        Process other = start(java, "-Djava.net.preferIPv4Stack=true", "-cp", System.getProperty("java.class.path"), UpdatePluginsTest.class.getName(), "24170");
        Process tomcat = start(java, "-cp", System.getProperty("java.class.path"), UpdatePluginsTest.class.getName(), "2417");
        try {
            for (int i = 0; i < 50 && !(listening(2417) && listening(24170)); i++) {
                Thread.sleep(100);
            }
            assertEquals(1, new TomcatUpdator().install(patch(90130)));
            assertTrue(tomcat.waitFor(10, TimeUnit.SECONDS));
            assertTrue(other.isAlive());
        } finally {
            WebServerUtil.addSGSProperty("fs.tomcat.connector.port", "30102");
            other.destroyForcibly();
            tomcat.destroyForcibly();
        }
    }

    private static boolean listening(int port) {
        // A successful connect counts as listening, and any IOException, such as a refused
        // connection, counts as not listening yet.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    void versioningComponentOrdersVersionsAndNamesThePatchType() throws Exception {
        // getPatchType is judged against this installed build, 90124, so it is written first and
        // replaces the 90120 that other tests leave.
        write(HOME.resolve("conf/product.conf"), "buildnumber=90124\n");
        ForwardingServerVersioningComponent component = new ForwardingServerVersioningComponent();
        assertTrue(component.compare("90119", "90124") < 0);
        assertTrue(component.compare("90125", "90124") > 0);
        assertEquals(PatchType.SAME, component.getPatchType("90124"));
        assertEquals(PatchType.MAJOR, component.getPatchType("91000"));
        assertEquals(PatchType.LOWER, component.getPatchType("90120"));
        assertEquals(PatchType.MAINTENANCE, component.getPatchType("90125"));
        assertEquals(PatchType.MINOR, component.getPatchType("90200"));
        assertEquals(PatchType.LOWER, component.getPatchType("90025"));
    }
}

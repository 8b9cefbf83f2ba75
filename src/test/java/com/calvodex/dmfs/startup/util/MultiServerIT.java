/*
 * The ordered tests share one home and the static fields the first test fills, so each later test
 * assumes the state the previous one left. That state runs from two servers configured, to the
 * service installed and running, to one server removed. Checks look at files under the home, live
 * ports, nginx's own configuration test and the Tomcat processes found by their command line.
 */
package com.calvodex.dmfs.startup.util;

import com.calvodex.dmfs.startup.ui.About;
import com.calvodex.dmfs.testsupport.ConfiguredServer;
import com.calvodex.dmfs.testsupport.SwingWindows;
import com.calvodex.dmfs.testsupport.TestHome;
import com.me.sgs.factory.SGSFactoryProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Several central servers on one laid-out home, in the order a user meets them: a second server is
 * added (the switch to multi-server, then the configuration behind the licence check), the service
 * generates the multi-server nginx configuration, About shows both, and the removal window takes one
 * away. Needs a display (Xvfb).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MultiServerIT {

    private static final Path HOME = TestHome.create();
    private static final String FIRST = "localhost";
    /**
     * Static because JUnit creates a new test instance for each method; these values are set in
     * the first test and read by the later ones.
     */
    private static String second;
    private static int firstPort;
    private static int secondPort;

    @Test
    @Order(1)
    void addingAServerSwitchesToMultiServerFiles() throws Exception {
        // a host name nginx resolves, as it does localhost
        second = InetAddress.getLocalHost().getHostName();
        firstPort = freePort();
        secondPort = freePort();
        WebServerUtil.addSGSProperty("fs.port.range", "45100-45199");
        // 45001 and 45003 are the central servers' ports, which only end up in the upstream lines;
        // nginx's configuration test resolves the host names but needs nothing listening there.
        ConfiguredServer.configure(FIRST, 45001, firstPort);
        assertFalse(read("nginx/conf/nginx-server.conf").contains("map $host"));

        // Run with the first server alone, the switch is expected to leave that server's name in
        // conf/multiServerDetails and a lock file under bin, both checked next.
        MultiServerConfiguratorImpl.main(new String[0]);
        assertEquals(FIRST, read("conf/multiServerDetails"));
        assertTrue(Files.exists(HOME.resolve("bin/multiServerFile.lock")));
        ConfiguredServer.configure(second, 45003, secondPort);

        assertEquals(List.of(FIRST, second), List.of(ServerDetailsUtil.getRegisteredServerNames()));
        assertFalse(Files.exists(HOME.resolve("bin/multiServerFile.lock")));
        assertEquals(FIRST + " " + second, WebServerUtil.getSGSProperty("configuredServers"));
        assertMultiServerConfiguration();
        // With several servers, the proxy file points at the $centralserver variable set by the
        // host map. A single server's proxy file points at the fixed upstream instead, as the last
        // test checks.
        assertTrue(read("nginx/conf/servers/" + second + "/nginx-proxy.conf").contains("proxy_pass  https://$centralserver;"));
        assertEquals(0, nginxTest());
    }

    @Test
    @Order(2)
    void serviceGeneratesTheMultiServerConfiguration() throws Exception {
        // Deleting both generated files means the check after starting can pass only if the
        // service writes them again.
        Files.delete(HOME.resolve("nginx/conf/nginx.conf"));
        Files.delete(HOME.resolve("nginx/conf/nginx-server.conf"));
        SGSFactoryProvider.getWebServerUtil().wrapperInvoke(HOME.toString(), "i");
        SGSFactoryProvider.getWebServerUtil().wrapperInvoke(HOME.toString(), "t");
        awaitListening(firstPort);
        awaitListening(secondPort);
        assertMultiServerConfiguration();
    }

    @Test
    @Order(3)
    void aboutShowsTheBuildAndEachServer() throws Exception {
        About.main(new String[0]);
        JFrame about = SwingWindows.find(About.class, frame -> true);
        JComboBox<?> servers = SwingWindows.find(JComboBox.class, box -> true);
        assertEquals(List.of(FIRST, second), List.of(servers.getItemAt(0), servers.getItemAt(1)));
        // Values come in caption order; Server Port shows the central server's port passed to
        // configure, 45001, not the gateway's.
        assertEquals(List.of("90124", "Central Server", "support@central.example", FIRST, "45001"), values(about));

        SwingUtilities.invokeAndWait(() -> servers.setSelectedItem(second));
        assertEquals(List.of("90124", "Central Server", "support@central.example", second, "45003"), values(about));
        // Disposed so its combo box, which also holds two entries, is no longer showing when the
        // removal test searches for one with two.
        SwingUtilities.invokeAndWait(about::dispose);
    }

    @Test
    @Order(4)
    void removingAServerThroughTheWindowLeavesSingleServerFiles() throws Exception {
        int tomcatPort = Integer.parseInt(WebServerUtil.getSGSProperty("fs.tomcat.connector.port"));
        awaitListening(tomcatPort);
        List<ProcessHandle> tomcatsBefore = tomcats();
        assertFalse(tomcatsBefore.isEmpty());
        // Run on its own thread so the test thread stays free to find and click in the window it
        // opens.
        Thread removal = new Thread(() -> ServerDisIntegrationUtil.main(new String[0]));
        removal.start();
        JComboBox<?> servers = SwingWindows.find(JComboBox.class, box -> box.getItemCount() == 2);
        SwingUtilities.invokeAndWait(() -> servers.setSelectedItem(second));
        SwingWindows.click("Proceed");
        SwingWindows.find(JLabel.class, label -> label.getText().equals("Proceed disIntegrating " + second + " ?"));
        SwingWindows.click("Dis-Integrate");
        removal.join(30000);
        // the removal runs on the event thread after the window closes
        SwingUtilities.invokeAndWait(() -> { });

        assertFalse(Files.exists(HOME.resolve("conf/multiServerDetails")));
        assertEquals(List.of(FIRST), ServerDetailsUtil.getRegisteredServersFromConf());
        assertFalse(Files.exists(HOME.resolve("nginx/conf/servers/" + second)));
        assertEquals(FIRST, WebServerUtil.getSGSProperty("configuredServers"));
        String conf = read("nginx/conf/nginx-server.conf");
        assertTrue(conf.contains("upstream centralserver {") && conf.contains("listen       " + firstPort + " ssl;"), conf);
        assertFalse(conf.contains("map $host") || conf.contains(second + ":45003"), conf);
        assertTrue(read("nginx/conf/servers/" + FIRST + "/nginx-proxy.conf").contains("proxy_pass  https://centralserver;"));
        assertEquals(0, nginxTest());
        // the service, restarted, serves the server left
        awaitListening(firstPort);
        assertFalse(PortControllerUtil.isPortReachableOnLocalhost(secondPort));
        // the Tomcat that ran before took the stop: one Tomcat, the restarted service's, serves
        for (ProcessHandle tomcat : tomcatsBefore) {
            // get throws TimeoutException if a process is still alive after 60 seconds, which
            // fails the test.
            tomcat.onExit().get(60, TimeUnit.SECONDS);
        }
        awaitListening(Integer.parseInt(WebServerUtil.getSGSProperty("fs.tomcat.connector.port")));
        assertEquals(1, tomcats().size());

        SGSFactoryProvider.getWebServerUtil().wrapperInvoke(HOME.toString(), "p");
        for (ProcessHandle tomcat : tomcats()) {
            tomcat.onExit().get(60, TimeUnit.SECONDS);
        }
    }

    @AfterAll
    static void removeService() throws Exception {
        // Runs even when a test failed, so the service installed in the second test does not stay
        // behind.
        SGSFactoryProvider.getWebServerUtil().wrapperInvoke(HOME.toString(), "r");
    }

    /**
     * One server block per server, and the map that picks the central server by the host name asked for.
     */
    private static void assertMultiServerConfiguration() throws Exception {
        String conf = read("nginx/conf/nginx-server.conf");
        // Upstreams are numbered in registration order, 1 for localhost and 2 for the second host,
        // and matched with their exact newlines and indentation.
        assertTrue(conf.contains("upstream centralserver1 {\n    server  " + FIRST + ":45001;"), conf);
        assertTrue(conf.contains("upstream centralserver2 {\n    server  " + second + ":45003;"), conf);
        assertTrue(conf.contains("listen       " + firstPort + " ssl;") && conf.contains("listen       " + secondPort + " ssl;"), conf);
        assertTrue(conf.contains("map $host $centralserver {\n    " + FIRST + " centralserver1;\n" + second + " centralserver2;\n}"), conf);
    }

    /**
     * Each value is taken as the label directly after its caption, in the order SwingWindows.all
     * returns them; orElseThrow fails the test when a caption is missing.
     */
    private static List<String> values(JFrame about) {
        List<JLabel> labels = SwingWindows.all(about.getContentPane(), JLabel.class);
        // the labels right of the captions
        return Stream.of("SGS Version", "Product Name", "Support Mail", "Server Name", "Server Port")
                .map(caption -> labels.get(labels.indexOf(labels.stream().filter(l -> caption.equals(l.getText())).findFirst().orElseThrow()) + 1).getText())
                .collect(Collectors.toList());
    }

    private static void awaitListening(int port) throws Exception {
        // Polls once a second for up to 90 tries, about a minute and a half, then asserts once
        // more so a timeout reports the port.
        for (int waited = 0; waited < 90 && !PortControllerUtil.isPortReachableOnLocalhost(port); waited++) {
            Thread.sleep(1000);
        }
        assertTrue(PortControllerUtil.isPortReachableOnLocalhost(port), "listening on " + port);
    }

    /**
     * The Tomcat processes of this home.
     */
    private static List<ProcessHandle> tomcats() {
        // commandLine is empty when the OS does not reveal a process's command line, and such
        // processes are left out. The space after the tomcat path keeps a longer path that merely
        // starts with it from matching.
        return ProcessHandle.allProcesses().filter(process -> process.info().commandLine()
                .filter(line -> line.contains("-Dcatalina.base=" + HOME.resolve("tomcat") + " ")).isPresent()).collect(Collectors.toList());
    }

    private static int nginxTest() throws Exception {
        // Runs nginx -t with the home's nginx directory as prefix, which checks the generated
        // configuration without starting nginx. Output goes to the test's console, and the exit
        // code, 0 when valid, is returned.
        return new ProcessBuilder(HOME.resolve("nginx/sgs_nginx").toString(), "-p", HOME.resolve("nginx") + "/", "-t").inheritIO().start().waitFor();
    }

    private static String read(String file) throws Exception {
        return Files.readString(HOME.resolve(file)).trim();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}

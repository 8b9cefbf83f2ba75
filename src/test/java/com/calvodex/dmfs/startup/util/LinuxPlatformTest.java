/*
 * Checks, on one test home shared by all its tests, that the Linux implementations are wired in
 * and that nginx configuration and port choice follow the server settings. Most tests set
 * fs.port.range and configure localhost through ConfiguredServer, then act through WebServerUtil,
 * ServiceUtil or PortControllerUtil and check files, flags or live sockets. The settings and SGS
 * properties are static state, so each test sets what it relies on rather than counting on another
 * test's leftovers.
 */
package com.calvodex.dmfs.startup.util;

import com.calvodex.dmfs.scheduler.LinuxSchedulerTask;
import com.calvodex.dmfs.testsupport.ConfiguredServer;
import com.calvodex.dmfs.testsupport.TestHome;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.LinuxOSUtilsImpl;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LinuxPlatformTest {

    private static final Path HOME = TestHome.create();

    @Test
    void factoryGivesTheLinuxClasses() {
        assertInstanceOf(LinuxNginxConfigurationHelper.class, SGSFactoryProvider.getNginxConfigurationHelper());
        assertInstanceOf(LinuxNginxStarter.class, SGSFactoryProvider.getNginxStarterImpl());
        assertInstanceOf(LinuxWebServerComponentsUtil.class, SGSFactoryProvider.getWebServerUtil());
        assertInstanceOf(LinuxOSUtilsImpl.class, SGSFactoryProvider.getOSUtilsAPI());
        assertInstanceOf(LinuxSchedulerTask.class, SGSFactoryProvider.getStatusSyncTaskImpl());
    }

    @Test
    void nginxStartsOnTheGeneratedConfigurationReloadsItAndStops() throws Exception {
        WebServerUtil.addSGSProperty("fs.port.range", "21000-21099");
        // The central server's port is given as 1. Below, connections are opened only to the
        // gateway's own HTTPS port, a free one, so nothing has to listen on the central side.
        ConfiguredServer.configure("localhost", 1, freePort());
        Files.createDirectories(HOME.resolve("nginx/logs"));
        Files.createDirectories(HOME.resolve("logs"));
        NginxInterface nginx = SGSFactoryProvider.getNginxStarterImpl();
        try {
            ServiceUtil.startNginxProcess();
            assertTrue(nginx.isNginxProcessRunning());
            // Connecting and closing at once proves nginx listens on the fs.https.port that
            // configure stored; a refused connection throws and fails the test.
            new Socket("localhost", Integer.parseInt(WebServerUtil.getWebServerProperty("localhost", "fs.https.port"))).close();
            // a reload regenerates the configuration from the settings and applies it
            int movedPort = freePort();
            // Only the in-memory settings of localhost change here; the new port reaches nginx
            // only through the reload below.
            WebServerUtil.getWebServerSettings("localhost").setProperty("fs.https.port", String.valueOf(movedPort));
            ServiceUtil.reloadNginxServer();
            Thread.sleep(1000);
            new Socket("localhost", movedPort).close();
        } finally {
            nginx.stopNginx();
        }
        assertFalse(nginx.isNginxProcessRunning());
    }

    @Test
    void aKeptConnectorPortAndTheOneFreePortOfTheRangeMakeThePair() throws Exception {
        int connector;
        int server;
        // Both sockets are open at the same time, so the two ports differ; closing them frees both
        // before getAvailablePorts probes them.
        try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(0)) {
            connector = first.getLocalPort();
            server = second.getLocalPort();
        }
        Properties ports = new Properties();
        ports.setProperty("fs.port.range", server + "-" + server);
        ports.setProperty("fs.tomcat.connector.port", String.valueOf(connector));
        PortControllerUtil.getAvailablePorts(ports);
        assertEquals(String.valueOf(server), WebServerUtil.getSGSProperty("fs.tomcat.server.port"));
        assertEquals(String.valueOf(connector), WebServerUtil.getSGSProperty("fs.tomcat.connector.port"));
    }

    @Test
    void aUIAddressEndingInASlashIsSkippedAndTheOthersAreAllowed() throws Exception {
        WebServerUtil.addSGSProperty("fs.port.range", "21000-21099");
        ConfiguredServer.configure("localhost", 1, freePort());
        WebServerUtil.getWebServerSettings("localhost").setProperty("ui.enabled", "true");
        // Of the two entries, only the plain address is expected to become an allow line; the one
        // ending in a slash produces none.
        WebServerUtil.getWebServerSettings("localhost").setProperty("allow.ui.ip.list", "10.0.0.0/,192.168.1.5");
        WebServerUtil.generateWebServerConfFiles("localhost");
        assertTrue(SGSConfigurationUtil.getInstance().isSGSConfigured());
        assertTrue(Files.readString(HOME.resolve("nginx/conf/servers/localhost/nginx-ws-ui.conf")).contains("allow 192.168.1.5; deny all;"));
    }

    @Test
    void aTemplateThatCannotBeReadLeavesTheGatewayUnconfigured() throws Exception {
        WebServerUtil.addSGSProperty("fs.port.range", "21000-21099");
        ConfiguredServer.configure("localhost", 1, freePort());
        Path template = HOME.resolve("nginx/conf/templates/nginx.conf.template");
        Path moved = Files.move(template, template.resolveSibling("nginx.conf.moved"));
        try {
            WebServerUtil.generateWebServerConfFiles("localhost");
            // No exception is expected from the generation; the unreadable template shows only as
            // the configured flag turning false.
            assertFalse(SGSConfigurationUtil.getInstance().isSGSConfigured());
        } finally {
            Files.move(moved, template);
        }
    }

    /**
     * Binding port 0 lets the OS pick an unused port, which is closed again and returned for the
     * test to bind.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}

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
        ConfiguredServer.configure("localhost", 1, freePort());
        Files.createDirectories(HOME.resolve("nginx/logs"));
        Files.createDirectories(HOME.resolve("logs"));
        NginxInterface nginx = SGSFactoryProvider.getNginxStarterImpl();
        try {
            ServiceUtil.startNginxProcess();
            assertTrue(nginx.isNginxProcessRunning());
            new Socket("localhost", Integer.parseInt(WebServerUtil.getWebServerProperty("localhost", "fs.https.port"))).close();
            // a reload regenerates the configuration from the settings and applies it
            int movedPort = freePort();
            WebServerUtil.getWebServerSettings("localhost").setProperty("fs.https.port", String.valueOf(movedPort));
            ServiceUtil.reloadNginxServer();
            Thread.sleep(1000);
            new Socket("localhost", movedPort).close();
        } finally {
            nginx.stopNginx();
        }
        assertFalse(nginx.isNginxProcessRunning());
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}

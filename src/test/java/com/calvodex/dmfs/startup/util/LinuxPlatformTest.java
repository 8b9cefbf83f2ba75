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
    void nginxStartsOnTheGeneratedConfigurationAndStops() throws Exception {
        int httpsPort;
        try (ServerSocket free = new ServerSocket(0)) {
            httpsPort = free.getLocalPort();
        }
        WebServerUtil.addSGSProperty("fs.port.range", "21000-21099");
        ConfiguredServer.configure("localhost", 1, httpsPort);
        Files.createDirectories(HOME.resolve("nginx/logs"));
        NginxInterface nginx = SGSFactoryProvider.getNginxStarterImpl();
        try {
            ServiceUtil.startNginxProcess();
            assertTrue(nginx.isNginxProcessRunning());
            new Socket("localhost", httpsPort).close();
        } finally {
            nginx.stopNginx();
        }
        assertFalse(nginx.isNginxProcessRunning());
    }
}

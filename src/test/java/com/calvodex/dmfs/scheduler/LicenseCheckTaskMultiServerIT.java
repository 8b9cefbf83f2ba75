package com.calvodex.dmfs.scheduler;

import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.startup.util.ServiceUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.calvodex.dmfs.testsupport.ConfiguredServer;
import com.calvodex.dmfs.testsupport.ServiceTask;
import com.calvodex.dmfs.testsupport.TestHome;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.AuthEncryptUtil;
import org.junit.jupiter.api.Test;
import standin.centralserver.CentralServerStandIn;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The licence check in multi-server mode, against the always-refusing stand-in: the refused server is
 * dis-integrated and nginx restarted on the configuration of the one left. An integration test: the
 * reconfiguration needs the laid-out home's cacerts.
 */
class LicenseCheckTaskMultiServerIT {

    /**
     * Every path the test writes or checks is resolved against this home.
     */
    private static final Path HOME = TestHome.create();

    @Test
    void refusedLicenceDisIntegratesTheServerAndReloadsNginx() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("apiKey", "licence-key");
        CentralServerStandIn centralServer = CentralServerStandIn.start(settings);
        try {
            // The range is kept clear of the fixed ports 40101, 40102 and 40103 used below.
            WebServerUtil.addSGSProperty("fs.port.range", "40110-40119");
            ConfiguredServer.configure("localhost", centralServer.port(), 40101);
            // The same key as the central server's apiKey setting.
            AuthEncryptUtil.writeInAuthConf("serverAPIKeyV2", "licence-key");
            // a second server, like the first but for a central server that does not answer
            for (String folder : new String[]{"conf/servers/", "nginx/conf/servers/"}) {
                // The external cp copies each folder whole, so this needs a Unix-like system;
                // waitFor makes sure the copy is complete before its settings are edited below.
                new ProcessBuilder("cp", "-r", HOME.resolve(folder + "localhost").toString(), HOME.resolve(folder + "127.0.0.1").toString()).start().waitFor();
            }
            // The copy still names localhost and its ports, so it is renamed and moved to ports
            // 40102 and 40103 so that both servers' nginx configurations do not claim the same
            // ports.
            ServerDetailsUtil.updateServerDetailsProperty("127.0.0.1", "serverName", "127.0.0.1");
            ServerDetailsUtil.updateServerDetailsProperty("127.0.0.1", "httpsPort", "40102");
            Properties webSettings = WebServerUtil.getWebServerSettings("127.0.0.1");
            webSettings.setProperty("internal.servername", "127.0.0.1");
            webSettings.setProperty("fs.https.port", "40103");
            WebServerUtil.updateWebServerProperties("127.0.0.1", webSettings);
            WebServerUtil.addSGSProperty("configuredServers", "localhost 127.0.0.1");
            Files.writeString(HOME.resolve("conf/multiServerDetails"), "localhost\n127.0.0.1");
            // Both log folders are created before nginx starts and before the task runs.
            Files.createDirectories(HOME.resolve("nginx/logs"));
            Files.createDirectories(HOME.resolve("logs"));
            ServiceUtil.startNginxProcess();
            // Taken before the task so the restart can be told apart from an nginx left running.
            int nginx = WebServerUtil.getNginxMasterPID();
            ServiceTask.run(HOME, LicenseCheckTask.class);

            // Non-null only once the task has posted to the license endpoint.
            assertTrue(centralServer.told("/api/1.4/fwserver/license") != null);
            assertFalse(Files.exists(HOME.resolve("conf/servers/localhost")));
            assertFalse(Files.exists(HOME.resolve("nginx/conf/servers/localhost")));
            assertTrue(Files.exists(HOME.resolve("conf/servers/127.0.0.1")));
            assertFalse(Files.exists(HOME.resolve("conf/multiServerDetails")));
            // A different master PID shows that nginx was stopped and started again, not just left
            // running.
            assertNotEquals(nginx, (int) WebServerUtil.getNginxMasterPID());
            assertTrue(SGSFactoryProvider.getNginxStarterImpl().isNginxProcessRunning());
            // The Socket constructor throws if nothing listens, so this proves the restarted nginx
            // serves the remaining server's https port.
            new Socket("127.0.0.1", 40103).close();
        } finally {
            SGSFactoryProvider.getNginxStarterImpl().stopNginx();
            centralServer.stop();
        }
    }
}

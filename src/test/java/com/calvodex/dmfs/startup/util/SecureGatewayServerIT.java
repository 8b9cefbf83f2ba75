/*
 * One test walks the service through its life on a configured localhost: it starts the service and
 * checks that Tomcat and the gateway answer. It then stops it and checks that the status, nginx
 * and Tomcat all show it down. Last, it makes the service uninstall itself through the licence
 * check and confirms a start no longer brings it up. Waits go through Screens.await, which retries
 * a condition for about 90 seconds and treats an exception as not yet.
 */
package com.calvodex.dmfs.startup.util;

import com.calvodex.dmfs.serverconfig.SingleServerConfigurationMode;
import com.calvodex.dmfs.testsupport.ConfiguredServer;
import com.calvodex.dmfs.testsupport.TestHome;
import com.me.sgs.factory.SGSFactoryProvider;
import org.junit.jupiter.api.Test;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import static com.calvodex.dmfs.testsupport.Screens.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The service of a configured home, driven through the service script as the program drives it.
 */
class SecureGatewayServerIT {

    private static final Path HOME = TestHome.create();

    @Test
    void serviceRunsTheGatewayAndStopsIt() throws Exception {
        int httpsPort = freePort();
        WebServerUtil.addSGSProperty("fs.port.range", "21100-21199");
        ConfiguredServer.configure("localhost", freePort(), httpsPort);
        // Deleting the generated nginx files makes the later existence check prove that the
        // service start wrote them again.
        Files.delete(HOME.resolve("nginx/conf/nginx.conf"));
        Files.delete(HOME.resolve("nginx/conf/nginx-server.conf"));
        int tomcatPort = Integer.parseInt(WebServerUtil.getSGSProperty("fs.tomcat.connector.port"));
        WebServerComponentsUtilInterface service = SGSFactoryProvider.getWebServerUtil();
        String home = HOME.toString();
        try {
            service.wrapperInvoke(home, "i");
            service.wrapperInvoke(home, "t");
            // Tomcat serves the web application, which wants the gateway's token
            await(() -> status(new URL("http://127.0.0.1:" + tomcatPort + "/checkStatus")) == 401);
            assertEquals("RUNNING", service.getServiceAndComponentsRunningStatus());
            // The same 401 comes through the gateway's HTTPS port, reached with the trust set up
            // in status.
            assertEquals(401, status(new URL("https://localhost:" + httpsPort + "/checkStatus")));
            assertTrue(Files.exists(HOME.resolve("nginx/conf/nginx-server.conf")));
            await(() -> Files.readString(HOME.resolve("logs/SchedulerFileHandler0.txt")).contains("License Check task ended"));

            service.wrapperInvoke(home, "p");
            // Once stopped, the status reads UNKNOWN; shutdown_completed, a stopped nginx and an
            // unreachable Tomcat port confirm that each part ended.
            assertEquals("UNKNOWN", service.getServiceAndComponentsRunningStatus());
            assertTrue(Files.exists(HOME.resolve("conf/shutdown_completed")));
            assertFalse(SGSFactoryProvider.getNginxStarterImpl().isNginxProcessRunning());
            assertFalse(PortControllerUtil.isPortReachableOnLocalhost(tomcatPort));

            // An invalid licence removes the service: it does not start until installed again
            new SingleServerConfigurationMode().checkAndActOnInvalidLicense(Logger.getLogger("test"), "localhost");
            // The installed marker disappears some time after the call returns, hence the wait.
            await(() -> !Files.exists(HOME.resolve("conf/SecureGatewayServer.installed")));
            service.wrapperInvoke(home, "t");
            assertEquals("UNKNOWN", service.getServiceStatus());
        } finally {
            // Stops the service whichever step failed, so it does not keep running after the test.
            service.wrapperInvoke(home, "p");
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static int status(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // HTTPS connections use the trust managers WebServerUtil supplies, so the handshake can
        // accept the self-signed certificate ConfiguredServer placed. getResponseCode returns a
        // 401 as a code rather than throwing, while a refused connection throws.
        if (connection instanceof HttpsURLConnection) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, WebServerUtil.getTrustManager(), null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
        }
        return connection.getResponseCode();
    }
}

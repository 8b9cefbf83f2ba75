/*
 * Starts a central server with TCP and WebSocket ports on "auto", configures the localhost gateway
 * against it, launches the gateway's nginx and an embedded Tomcat serving the home's ROOT webapp,
 * then calls the servlets through nginx over HTTPS. start must run before any test: it sets the
 * shared gateway URL and token that call uses. stop shuts down Tomcat, then nginx, then the
 * central server. Every request goes through call, which returns the status and body as one
 * string, and json makes JSON answers comparable whatever the order of their members.
 */
package com.calvodex.dmfs.servlets;

import com.calvodex.dmfs.startup.dao.ExternalPortsDao;
import com.calvodex.dmfs.startup.util.NginxInterface;
import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsMeta;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.startup.util.ServiceUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.calvodex.dmfs.testsupport.ConfiguredServer;
import com.calvodex.dmfs.testsupport.TestHome;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.AuthEncryptUtil;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.centralserver.CentralServerStandIn;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The web application as the central server calls it: Tomcat with the home's web.xml on the
 * connector port of the configuration, behind the gateway's nginx, for a server configured against
 * the central server stand-in with TCP and WebSocket forwarding.
 */
class WebApplicationTest {

    private static final Path HOME = TestHome.create();
    private static final String SERVER = "localhost";
    private static CentralServerStandIn standIn;
    private static Tomcat tomcat;
    /**
     * Base HTTPS URL of the gateway's nginx, built from the port handed to
     * ConfiguredServer.configure.
     */
    private static String gateway;
    /**
     * Static token of SERVER, sent as the bare Authorization header value with no scheme prefix.
     */
    private static String token;

    @BeforeAll
    static void start() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("apiKey", "web-test-api-key");
        settings.setProperty("nsPort", "auto");
        settings.setProperty("wssPort", "auto");
        settings.setProperty("syncdata.uiEnable", "{\"enable.ui\":true}");
        // An nginx location block; the syncData test later reaches it at /synced once nginx has
        // reloaded.
        settings.setProperty("syncdata.proxyFileData", "location = /synced { return 200 \"synced\"; }");
        standIn = CentralServerStandIn.start(settings);
        WebServerUtil.addSGSProperty("fs.port.range", "35100-35199");
        // the ports page with forwarding on: the central server's ports, the gateway's own
        Thread.currentThread().setName(SERVER);
        ServerDetailsMeta meta = ServerDetailsUtil.fetchServerSpecificDetails(SERVER);
        // parseInt only succeeds because setting gives back the number the central server settled
        // on in place of "auto".
        meta.tcpPort = Integer.parseInt(standIn.setting("nsPort"));
        meta.websocketPort = Integer.parseInt(standIn.setting("wssPort"));
        SGSConfigurationUtil.getInstance().setTcpForwardingEnabled(true);
        SGSConfigurationUtil.getInstance().setWebsocketForwardingEnabled(true);
        ExternalPortsDao.getInstance().setNsPort(freePort());
        ExternalPortsDao.getInstance().setWsPort(freePort());
        // Port for the gateway's nginx; it is both passed to configure and used in the gateway
        // URL.
        int httpsPort = freePort();
        AuthEncryptUtil.writeInAuthConf(AuthEncryptUtil.APIKEY_NAME_V2, "web-test-api-key");
        ConfiguredServer.configure(SERVER, standIn.port(), httpsPort);
        gateway = "https://localhost:" + httpsPort;
        // Read only after the API key is written and the server configured.
        token = AuthEncryptUtil.getSGSStaticToken(SERVER);
        // Created before nginx starts so it has directories to write its logs to.
        Files.createDirectories(HOME.resolve("nginx/logs"));
        Files.createDirectories(HOME.resolve("logs"));
        ServiceUtil.startNginxProcess();

        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        // Tomcat listens on the connector port from the SGS properties, the one the gateway's
        // nginx sits in front of.
        tomcat.setPort(Integer.parseInt(WebServerUtil.getSGSProperty("fs.tomcat.connector.port")));
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // Without the default web.xml, only the home's own web.xml declares the servlets and
        // filter.
        tomcat.setAddDefaultWebXmlToWebapp(false);
        // Empty context path, so /checkStatus and the other servlets map straight under the root.
        tomcat.addWebapp("", HOME.resolve("tomcat/webapps/ROOT").toString());
        tomcat.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // Skipped when start failed before Tomcat was created.
        if (tomcat != null) {
            tomcat.stop();
            tomcat.destroy();
        }
        SGSFactoryProvider.getNginxStarterImpl().stopNginx();
        standIn.stop();
    }

    @Test
    void checkStatusTellsWhetherTheCentralServersForwardingPortsAnswer() throws Exception {
        assertEquals(json("200 {\"wssPort\":true,\"tcpPort\":true}"), json(call("/checkStatus", token)));
    }

    @Test
    void getCertificateGivesTheGatewaysCertificate() throws Exception {
        String crt = Files.readString(HOME.resolve("nginx/conf/servers/" + SERVER + "/server.crt"));
        assertEquals("200 " + crt, call("/getCertificate", token));
    }

    @Test
    void syncDataAppliesTheCentralServersSettingsAndReloadsNginx() throws Exception {
        assertEquals(json("200 {\"uiEnabled\":\"true\",\"proxyFile\":\"true\"}"), json(call("/syncData", token)));
        assertTrue(Files.readString(HOME.resolve("conf/servers/" + SERVER + "/websettings.conf")).contains("ui.enabled=true"));
        // Gives nginx time to finish its reload before /synced is requested; that location answers
        // without any token.
        Thread.sleep(1000);
        assertEquals("200 synced", call("/synced", null));
    }

    @Test
    void filterAnswers401WithoutTheTokenAnd500WithoutAStoredOne() throws Exception {
        assertTrue(call("/checkStatus", null).startsWith("401 "));
        // The filter wants the token alone, so the same token with a "Bearer " prefix is refused.
        assertTrue(call("/getCertificate", "Bearer " + token).startsWith("401 "));
        Path auth = HOME.resolve("conf/servers/" + SERVER + "/auth.json");
        // With auth.json moved aside there is no stored token to compare against, giving 500;
        // finally puts it back so the other tests still pass the filter.
        Path aside = Files.move(auth, auth.resolveSibling("auth.json.aside"));
        try {
            assertTrue(call("/syncData", token).startsWith("500 "));
        } finally {
            Files.move(aside, auth);
        }
    }

    /**
     * The status and body of a call through the gateway's nginx.
     */
    private static String call(String path, String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(gateway + path).openConnection();
        // A fresh TLS context per call, trusting through WebServerUtil's trust managers, so
        // nginx's certificate is accepted.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, WebServerUtil.getTrustManager(), null);
        ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        int status = connection.getResponseCode();
        // Bodies of 400 and above come from the error stream, which can be null; then the body is
        // empty, e.g. "401 ".
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * A status and JSON body in a form that does not depend on the order of the members.
     */
    private static String json(String answer) {
        // Assumes a three-digit status and a space, e.g. "200 ". Both expected and actual answers
        // go through the same parse and print, so "200 {\"a\":1,\"b\":2}" and "200
        // {\"b\":2,\"a\":1}" come out equal.
        return answer.substring(0, 4) + new JSONObject(answer.substring(4));
    }

    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed and only the number
     * returned.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}

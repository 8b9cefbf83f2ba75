package com.calvodex.dmfs.testsupport;

import com.calvodex.dmfs.startup.dao.ExternalPortsDao;
import com.calvodex.dmfs.startup.util.ForwardingServerConfiguratorImpl;
import com.calvodex.dmfs.startup.util.InstallUtil;
import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsMeta;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.AuthEncryptUtil;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

/**
 * One central server configured on the test home through the program's own steps, as the wizard
 * takes them once the central server's reply has passed the licence check: the reply's details
 * and ports as the ports page keeps them (central server insecure, no forwarding besides HTTPS),
 * saveServerDetails, writeComponentsEnabledDetails, doConfiguration(true), the certificate files
 * (a self-signed pair for the server name), the server added to configuredServers and
 * doFinalConfiguration. Runs on the calling thread, which it names after the server.
 */
public final class ConfiguredServer {

    private ConfiguredServer() {
    }

    public static void configure(String serverName, int centralHttpsPort, int gatewayHttpsPort) throws Exception {
        Thread.currentThread().setName(serverName);
        SGSConfigurationUtil.setServerInConfiguration(serverName);
        SGSConfigurationUtil.getInstance().setSGSConfigured(false);
        InstallUtil.setInstallationPropertiesWhileStartup();
        SGSConfigurationUtil.generateWebSettingsConfFromTemplate();
        AuthEncryptUtil.generateSGSStaticToken();
        ServerDetailsMeta meta = keepServerDetails(serverName, new JSONObject().put("BuildNumber", "100138").put("ProductCode", "DCEE")
                .put("ProductName", "Central Server").put("support_mail", "support@central.example").put("fsHelpLink", "https://central.example/help"),
                centralHttpsPort, gatewayHttpsPort);
        meta.disableStrictHttps = true;
        meta.httpPort = centralHttpsPort;
        ForwardingServerConfiguratorImpl configurator = SGSFactoryProvider.getForwardingServerConfiguratorImpl();
        configurator.saveServerDetails();
        SGSConfigurationUtil.getInstance().writeComponentsEnabledDetails();
        configurator.doConfiguration(true);
        WebServerUtil.placeCertificateFiles(serverName, selfSignedCertificate(serverName));
        WebServerUtil.addSGSProperty("configuredServers", (WebServerUtil.getSGSProperty("configuredServers") + " " + serverName).trim());
        WebServerUtil.doFinalConfiguration(serverName);
    }

    /**
     * What the wizard and the command line keep of the central server's getServerDetails reply once it
     * has passed the licence check, forwarding HTTPS alone: the product details and the gateway's HTTPS
     * port. The gateway takes the port the reply announces, and so does the central server; on one
     * machine they cannot share it, so the central server keeps its own.
     */
    public static ServerDetailsMeta keepServerDetails(String serverName, JSONObject reply, int centralHttpsPort, int gatewayHttpsPort) {
        ServerDetailsMeta meta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
        meta.httpsPort = centralHttpsPort;
        meta.serverBuildNumber = reply.getString("BuildNumber");
        meta.productCode = reply.getString("ProductCode");
        meta.productName = reply.getString("ProductName");
        meta.mailId = reply.getString("support_mail");
        meta.helpLink = reply.getString("fsHelpLink");
        SGSConfigurationUtil.getInstance().setTcpForwardingEnabled(false);
        SGSConfigurationUtil.getInstance().setWebsocketForwardingEnabled(false);
        SGSConfigurationUtil.getInstance().setMonForwardingEnabled(false);
        ExternalPortsDao.getInstance().setHttpsPort(gatewayHttpsPort);
        ExternalPortsDao.getInstance().setConfigured(true);
        return meta;
    }

    /**
     * server.crt and server.key (PEM) of a new self-signed certificate, made with the JDK's keytool.
     */
    private static JSONObject selfSignedCertificate(String serverName) throws Exception {
        Path keystore = Files.createTempFile("sgs-cert", ".p12");
        Files.delete(keystore);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + serverName,
                "-ext", "SAN=dns:" + serverName, "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "changeit")
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, "changeit".toCharArray());
        }
        Files.delete(keystore);
        return new JSONObject()
                .put("server.crt", pem("CERTIFICATE", store.getCertificate("server").getEncoded()))
                .put("server.key", pem("PRIVATE KEY", store.getKey("server", "changeit".toCharArray()).getEncoded()));
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END " + type + "-----\n";
    }
}

/*
 * Runs several scheduled tasks of one configured server, localhost, each once through ServiceTask
 * against a CentralServerStandIn, with nginx serving the gateway on port 40001. It checks what the
 * task posted to the central server and what it changed in the home. Before a run a test sets the
 * central server's answers with set(key, value), and afterwards it reads what the task posted with
 * told(path). All tests share one home, one central server and one nginx, started in configure and
 * stopped in stop, so files and settings left by one test are seen by the next. That is why
 * several tests first delete or reset the files they depend on. The HTTPS helpers at the end reach
 * nginx through the gateway's own trust manager.
 */
package com.calvodex.dmfs.scheduler;

import com.calvodex.dmfs.startup.util.ServiceUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.calvodex.dmfs.testsupport.ConfiguredServer;
import com.calvodex.dmfs.testsupport.ServiceTask;
import com.calvodex.dmfs.testsupport.TestHome;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.AuthEncryptUtil;
import com.me.sgs.utils.FileAccessUtil;
import com.me.sgs.utils.filehandlers.ConfFileUtil;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.centralserver.CentralServerStandIn;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import static com.calvodex.dmfs.testsupport.Screens.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The scheduled tasks of a configured server whose central server is the stand-in, each run as the
 * service runs it (ServiceTask), with the gateway's nginx running.
 */
class ScheduledTasksTest {

    private static final Path HOME = TestHome.create();
    private static final int GATEWAY_PORT = 40001;
    private static final String UPLOAD = "/emsapi/secure-gateway-server/supportLogUpload";
    /**
     * Shared by every test; set once in configure and stopped in stop.
     */
    private static CentralServerStandIn centralServer;

    @BeforeAll
    static void configure() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("apiKey", "scheduler-key");
        // The upload test checks that uploaded zips land under this folder, through uploadsDir().
        settings.setProperty("uploads.dir", HOME.resolve("uploads").toString());
        centralServer = CentralServerStandIn.start(settings);
        WebServerUtil.addSGSProperty("fs.port.range", "40010-40019");
        ConfiguredServer.configure("localhost", centralServer.port(), GATEWAY_PORT);
        AuthEncryptUtil.writeInAuthConf("serverAPIKeyV2", "scheduler-key");
        // Enabled in localhost's websettings.conf for the certificate sync that the status sync
        // test awaits.
        ConfFileUtil.getInstance().addOrUpdateProperty(WebServerUtil.getWebSettingsConfPath("localhost"), "synccert.enable", "true");
        Files.createDirectories(HOME.resolve("nginx/logs"));
        Files.createDirectories(HOME.resolve("logs"));
        // Started once for all tests; stop() stops it.
        ServiceUtil.startNginxProcess();
    }

    @AfterAll
    static void stop() throws Exception {
        SGSFactoryProvider.getNginxStarterImpl().stopNginx();
        centralServer.stop();
    }

    @Test
    void statusSyncPostsTheStatusSyncsTheCertificateAndStopsOnRequest() throws Exception {
        // The next syncstatus answer carries status cert_async.
        centralServer.set("syncstatus.status", "cert_async");
        ServiceTask.run(HOME, StatusSyncTask.class);

        JSONObject status = centralServer.told("/api/1.4/fwserver/syncstatus");
        // The message argument prints the posted body if the check fails.
        assertTrue(status.has("serverCertificate") && status.has("portStatus"), status.toString());
        // the certificate the central server handed out is placed and served after the reload
        await(() -> gatewayCertificate().getSubjectX500Principal().getName().contains("central server stand-in"));

        // A sleep process whose PID is written as the service's PID file gives the stop request a
        // live process to end. The await then sees it die well before its 60 seconds are up.
        Process service = new ProcessBuilder("sleep", "60").start();
        Files.writeString(HOME.resolve("logs/SecureGatewayServer.pid"), String.valueOf(service.pid()));
        // The next syncstatus answer asks for the service to stop.
        centralServer.set("syncstatus.IS_SGS_STOP_REQUIRED", "true");
        try {
            ServiceTask.run(HOME, StatusSyncTask.class);
            await(() -> !service.isAlive());
        } finally {
            // Reset in finally so that later tests' status syncs are not told to stop. destroy
            // ends the sleep if the stop did not.
            centralServer.set("syncstatus.IS_SGS_STOP_REQUIRED", "false");
            service.destroy();
        }
    }

    @Test
    void dataSyncUpdatesWebSettingsAndTemplatesAndReloadsNginx() throws Exception {
        // The task is expected to turn this into ui.enabled=false in websettings.conf.
        centralServer.set("syncdata.uiEnable", "{\"enable.ui\":false,\"enable.mobile.app.access\":true}");
        // The ciphers are expected to reach nginx.sslciphersuite.
        centralServer.set("syncdata.securityConfig", "{\"isTLSV2Enabled\":true,\"ciphers\":\"HIGH:!aNULL\",\"isSSLStaplingEnabled\":\"false\"}");
        // This nginx location replaces the proxy template, and backup/ keeps the previous
        // template, which still contains proxy_pass.
        centralServer.set("syncdata.proxyFileData", "location /synced { return 200 'synced'; }");
        ServiceTask.run(HOME, SyncDataRunnableTask.class);

        // The posted syncdata body carries syncFrequency 60.
        assertEquals(60, centralServer.told("/api/1.4/fwserver/syncdata").getInt("syncFrequency"));
        Properties webSettings = FileAccessUtil.readProperties(HOME.resolve("conf/servers/localhost/websettings.conf").toString());
        assertEquals("false", webSettings.getProperty("ui.enabled"));
        assertEquals("HIGH:!aNULL", webSettings.getProperty("nginx.sslciphersuite"));
        Path templates = HOME.resolve("nginx/conf/servers/localhost/templates");
        assertTrue(Files.readString(templates.resolve("nginx-proxy.conf.template")).contains("/synced"));
        assertTrue(Files.readString(templates.resolve("backup/nginx-proxy.conf.template")).contains("proxy_pass"));
        // get returns an empty string on any non-200 answer, so await keeps asking until the
        // reloaded nginx serves the new location.
        await(() -> get("/synced").equals("synced"));
    }

    @Test
    void refusedLicenceRemovesTheService() throws Exception {
        // Installing the service with "i" creates the SecureGatewayServer.installed marker; the
        // license check is expected to remove it.
        SGSFactoryProvider.getWebServerUtil().wrapperInvoke(HOME.toString(), "i");
        assertTrue(Files.exists(HOME.resolve("conf/SecureGatewayServer.installed")));
        ServiceTask.run(HOME, LicenseCheckTask.class);

        assertTrue(centralServer.told("/api/1.4/fwserver/license") != null);
        assertFalse(Files.exists(HOME.resolve("conf/SecureGatewayServer.installed")));
    }

    @Test
    void accessLogsAreRotatedAndCompressedAndNginxReopensItsLog() throws Exception {
        get("/before-rotation");
        // The request made just before this lands in the access.log that gets rotated.
        ServiceTask.run(HOME, LogRotateAndCompressTask.class);

        // logs_backup is walked at any depth for a gzipped access_*.log.gz.
        try (Stream<Path> files = Files.walk(HOME.resolve("logs_backup"))) {
            assertTrue(files.anyMatch(file -> file.getFileName().toString().matches("access_.*\\.log\\.gz")));
        }
        get("/after-rotation");
        // nginx writes to the fresh access.log only after it reopens its log. The line from before
        // rotation must be missing, which shows the file was really replaced and not just appended
        // to.
        await(() -> Files.readString(HOME.resolve("nginx/logs/access.log")).contains("/after-rotation"));
        assertFalse(Files.readString(HOME.resolve("nginx/logs/access.log")).contains("/before-rotation"));
    }

    @Test
    void supportLogsReachTheCentralServerOrTheDirectUploadUrl() throws Exception {
        // One log in each sub-component folder, named so that template T1's "support" entries
        // select them.
        Files.writeString(HOME.resolve("logs/support-a.log"), "a");
        Files.writeString(HOME.resolve("nginx/logs/support-b.log"), "b");
        // Without local upload settings, the task uses the ones the central server sends.
        Files.deleteIfExists(HOME.resolve("conf/servers/localhost/log_templates/log-upload-settings.json"));
        centralServer.set("syncstatus.status", "up_to_date");
        // The meta maps each sub-component to a folder under the home, and template T1 to the
        // files of each sub-component.
        centralServer.set("logtemplates.sgs-meta.json", "{\"subComponents\":{\"gateway\":{\"folderPath\":\"logs\"},\"nginx\":{\"folderPath\":\"nginx/logs\"}},"
                + "\"templates\":{\"T1\":{\"files\":{\"gateway\":[\"support\"],\"nginx\":[\"support\"]}}}}");
        // The %s is filled with false for the first run and true for the second, which switches
        // direct upload off and on.
        String uploadSettings = "{\"isRetryConfigured\":\"true\",\"retryConfig\":{\"totalRetries\":\"2\"},\"componentFileSizeLimits\":{\"2002\":10485760},"
                + "\"allowDirectUploadToBonitas\":%s}";
        centralServer.set("logtemplates.log-upload-settings.json", String.format(uploadSettings, false));
        // Task I1 uploads the logs that template T1 selects.
        centralServer.set("logtemplates.sgs-task-list.json", "{\"I1\":{\"ticketId\":\"T1\",\"issueTemplateId\":\"T1\",\"maxTimeAllowedToUploadLogs\":86400000}}");
        ServiceTask.run(HOME, StatusSyncTask.class);

        Path logTemplates = HOME.resolve("conf/servers/localhost/log_templates");
        // The first run goes through the central server: the zip is stored in its uploads folder
        // and holds both logs under home-relative paths.
        JSONObject upload = centralServer.told(UPLOAD);
        assertEquals("logUploadedToServer", upload.getString("status"));
        assertTrue(upload.getString("file").startsWith(centralServer.uploadsDir().toString()));
        assertEquals(Set.of("logs/support-a.log", "nginx/logs/support-b.log"), entries(upload.getString("file")));
        // After a successful upload, I1 is recorded as not applicable for retry.
        assertFalse(new JSONObject(Files.readString(logTemplates.resolve("retry-log-upload.json"))).getJSONObject("I1").getBoolean("isRetryApplicable"));

        // new upload settings reach a gateway that has none: direct upload, of every log of the chosen sub-components
        Files.delete(logTemplates.resolve("log-upload-settings.json"));
        // This time no bonitasAPIUrl is given, and the direct upload arrives at the central
        // server's /directLogUpload path.
        centralServer.set("logtemplates.log-upload-settings.json", String.format(uploadSettings, true));
        centralServer.set("logtemplates.sgs-task-list.json", "{\"I2\":{\"ticketId\":\"T2\",\"issueTemplateId\":\"OTHER_ISSUES\","
                + "\"subComponents\":[\"gateway\",\"nginx\"],\"contactEmailId\":\"user@localhost\",\"maxTimeAllowedToUploadLogs\":86400000}}");
        ServiceTask.run(HOME, StatusSyncTask.class);

        JSONObject direct = centralServer.told("/directLogUpload");
        assertEquals("user@localhost", direct.getString("fromaddress"));
        // containsAll rather than equals, since logs left in the same folders by other tests are
        // included as well.
        assertTrue(entries(direct.getString("file")).containsAll(Set.of("logs/support-a.log", "nginx/logs/support-b.log")));
        // After the direct upload, the central server is told its status as logUploadToBonitas.
        assertEquals("logUploadToBonitas", centralServer.told(UPLOAD).getString("status"));
        JSONObject retry = new JSONObject(Files.readString(logTemplates.resolve("retry-log-upload.json")));
        // The retry file now holds only I2; I1's entry is gone.
        assertEquals(Set.of("I2"), retry.keySet());
    }

    @Test
    void aRefusedDirectUploadIsSentAgainThenGoesThroughTheCentralServer() throws Exception {
        // Counts how many uploads the handler receives.
        AtomicInteger attempts = new AtomicInteger();
        // an upload service that refuses every upload it is sent
        HttpServer uploadService = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The body is read in full before answering. The answer is HTTP 200, but its JSON status
        // is FAILED, with the attempt number in the message.
        uploadService.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] answer = ("{\"status\":\"FAILED\",\"message\":\"attempt " + attempts.incrementAndGet() + " refused\"}").getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        // Port 0 lets the system pick a free port, which is read back for bonitasAPIUrl.
        uploadService.start();
        Files.writeString(HOME.resolve("logs/direct.log"), "d");
        Files.deleteIfExists(HOME.resolve("conf/servers/localhost/log_templates/log-upload-settings.json"));
        centralServer.set("syncstatus.status", "up_to_date");
        centralServer.set("logtemplates.sgs-meta.json", "{\"subComponents\":{\"gateway\":{\"folderPath\":\"logs\"}},\"templates\":{\"T4\":{\"files\":{\"gateway\":[\"direct\"]}}}}");
        centralServer.set("logtemplates.log-upload-settings.json", "{\"isRetryConfigured\":\"true\",\"retryConfig\":{\"totalRetries\":\"2\"},\"componentFileSizeLimits\":{\"2002\":10485760},"
                + "\"allowDirectUploadToBonitas\":true,\"bonitasAPIUrl\":\"http://localhost:" + uploadService.getAddress().getPort() + "/\"}");
        // Task I4 uploads the logs that template T4 selects, here only direct.log.
        centralServer.set("logtemplates.sgs-task-list.json", "{\"I4\":{\"ticketId\":\"T4\",\"issueTemplateId\":\"T4\",\"maxTimeAllowedToUploadLogs\":86400000}}");
        try {
            ServiceTask.run(HOME, StatusSyncTask.class);
        } finally {
            // Stopped in finally so the upload service does not outlive a failed run.
            uploadService.stop(0);
        }

        // Two refused attempts match totalRetries 2. After them the upload goes through the
        // central server, which is told logUploadedToServer.
        assertEquals(2, attempts.get());
        assertEquals("logUploadedToServer", centralServer.told(UPLOAD).getString("status"));
    }

    @Test
    void aManualRetryListWithoutATaskListUploadsTheStoredTasksLogs() throws Exception {
        Path logTemplates = HOME.resolve("conf/servers/localhost/log_templates");
        Files.createDirectories(logTemplates);
        // The task list exists only on disk, since the central server sends none in this test.
        Files.writeString(logTemplates.resolve("sgs-task-list.json"), "{\"I3\":{\"ticketId\":\"T3\",\"issueTemplateId\":\"T3\"}}");
        Files.deleteIfExists(logTemplates.resolve("log-upload-settings.json"));
        Files.writeString(HOME.resolve("logs/manual.log"), "m");
        centralServer.set("syncstatus.status", "up_to_date");
        centralServer.set("logtemplates.sgs-meta.json", "{\"subComponents\":{\"gateway\":{\"folderPath\":\"logs\"}},\"templates\":{\"T3\":{\"files\":{\"gateway\":[\"manual\"]}}}}");
        centralServer.set("logtemplates.log-upload-settings.json", "{\"isRetryConfigured\":\"true\",\"retryConfig\":{\"totalRetries\":\"2\"},\"componentFileSizeLimits\":{\"2002\":10485760}}");
        // null clears the key, so the central server sends no task list.
        centralServer.set("logtemplates.sgs-task-list.json", null);
        // The manual retry list names I3, whose ticket and template come from the stored task
        // list.
        centralServer.set("logtemplates.sgs-manual-retry.json", "[\"I3\"]");
        try {
            ServiceTask.run(HOME, StatusSyncTask.class);
        } finally {
            // Cleared in finally so that later syncs are not asked to retry I3.
            centralServer.set("logtemplates.sgs-manual-retry.json", null);
        }

        JSONObject upload = centralServer.told(UPLOAD);
        assertEquals("I3", upload.getString("issueId"));
        // Only manual.log is uploaded even though other logs sit in logs/, because template T3
        // selects "manual" alone.
        assertEquals(Set.of("logs/manual.log"), entries(upload.getString("file")));
    }

    /**
     * Returns the names of all entries in a zip, so they can be compared with the expected
     * home-relative paths.
     */
    private static Set<String> entries(String zipFile) throws Exception {
        try (ZipFile zip = new ZipFile(zipFile)) {
            return zip.stream().map(entry -> entry.getName()).collect(Collectors.toSet());
        }
    }

    /**
     * Opens an HTTPS connection to nginx on the gateway port, trusting what
     * WebServerUtil.getTrustManager trusts rather than the JVM's default trust store.
     */
    private static HttpsURLConnection open(String path) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + GATEWAY_PORT + path).openConnection();
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, WebServerUtil.getTrustManager(), null);
        connection.setSSLSocketFactory(context.getSocketFactory());
        return connection;
    }

    private static String get(String path) throws Exception {
        HttpsURLConnection connection = open(path);
        // A non-200 answer yields an empty string, which no await condition matches.
        return connection.getResponseCode() == 200 ? new String(connection.getInputStream().readAllBytes()) : "";
    }

    /**
     * connect completes the TLS handshake, and the first of the server certificates is the one
     * nginx presents for itself.
     */
    private static X509Certificate gatewayCertificate() throws Exception {
        HttpsURLConnection connection = open("/");
        connection.connect();
        return (X509Certificate) connection.getServerCertificates()[0];
    }
}

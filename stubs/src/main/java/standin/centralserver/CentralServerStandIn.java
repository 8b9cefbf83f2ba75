package standin.centralserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the central management server that the gateway is configured against and reports to;
 * the real server is another program and cannot be had here. It serves the gateway's calls over HTTPS
 * on 127.0.0.1 only, with a self-signed certificate for localhost and 127.0.0.1 that the JDK's keytool
 * makes at start, and answers from its settings and from what it is sent. Its licence answers always
 * refuse. Settings (see stubs/central-server.properties): port, user.&lt;name&gt;.password / .otp /
 * .domain / .roles, apiKey, buildNumber, productCode, productName, supportMail, notSupported, helpLink,
 * checkUpdateURL, the announced httpsPort / nsPort / wssPort / monPort (a number, 0 for none, or auto),
 * syncstatus.status, syncstatus.IS_SGS_STOP_REQUIRED, syncdata.&lt;member&gt;,
 * logtemplates.&lt;file name&gt;, uploads.dir, directUploadPort, certificateStartDate.
 */
public final class CentralServerStandIn {

    public static final String LICENCE_MESSAGE = "No licence: this central server is a stand-in and grants none.";
    private static final String DEFAULTS = "port=0\nbuildNumber=100200\nproductCode=DCEE\nproductName=Central Server Stand-in\n"
            + "supportMail=support@localhost\nnotSupported=false\nhttpsPort=auto\nnsPort=0\nwssPort=0\nmonPort=0\nsyncstatus.status=up_to_date\n"
            + "uploads.dir=target/standin-uploads\ndirectUploadPort=0\ncertificateStartDate=+0d\n";
    private static final String AUTH_URL = "/api/1.4/fwserver/authentication";

    private final Properties settings = new Properties();
    private final Map<String, JSONObject> told = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> otpLogins = new ConcurrentHashMap<>();
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpsServer server;
    private HttpServer directUpload;
    private Path work;
    private String gatewayCrt;
    private String gatewayKey;
    private volatile String sgsToken;
    private volatile boolean syncPending;

    private CentralServerStandIn() {
    }

    /**
     * Arguments are settings files or key=value pairs, later ones winning. Runs until killed.
     */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        for (String arg : args) {
            if (arg.contains("=")) {
                settings.setProperty(arg.substring(0, arg.indexOf('=')).trim(), arg.substring(arg.indexOf('=') + 1).trim());
            } else {
                try (Reader reader = Files.newBufferedReader(Paths.get(arg))) {
                    settings.load(reader);
                }
            }
        }
        CentralServerStandIn standIn = start(settings);
        System.out.println("Central server stand-in on https://localhost:" + standIn.port() + "/, announcing httpsPort "
                + standIn.setting("httpsPort") + ", direct log upload " + standIn.directUploadUrl()
                + ", uploads in " + standIn.uploadsDir());
    }

    public static CentralServerStandIn start(Properties given) throws Exception {
        CentralServerStandIn standIn = new CentralServerStandIn();
        standIn.settings.load(new java.io.StringReader(DEFAULTS));
        standIn.settings.putAll(given);
        standIn.open();
        return standIn;
    }

    private void open() throws Exception {
        work = Files.createTempDirectory("central-server-standin");
        String password = Long.toHexString(random.nextLong());
        Path keystore = work.resolve("keys.p12");
        keytool(keystore, password, "server", "CN=localhost, O=Central server stand-in", setting("certificateStartDate"));
        keytool(keystore, password, "gateway", "CN=localhost, O=Gateway issued by the central server stand-in", "+0d");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, password.toCharArray());
        }
        gatewayCrt = pem("CERTIFICATE", keys.getCertificate("gateway").getEncoded());
        gatewayKey = pem("PRIVATE KEY", keys.getKey("gateway", password.toCharArray()).getEncoded());
        keys.deleteEntry("gateway");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = HttpsServer.create(new InetSocketAddress(loopback, Integer.parseInt(setting("port"))), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        directUpload = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(setting("directUploadPort"))), 50);
        directUpload.createContext("/directLogUpload", this::handleDirectUpload);
        directUpload.setExecutor(executor);
        for (String key : new String[]{"httpsPort", "nsPort", "wssPort", "monPort"}) {
            if (setting(key).equals("auto")) {
                try (ServerSocket free = new ServerSocket(0, 1, loopback)) {
                    settings.setProperty(key, String.valueOf(free.getLocalPort()));
                }
            }
            // The gateway probes the forwarding ports on the central server; the https port is left
            // to the gateway's own nginx.
            if (!key.equals("httpsPort") && Integer.parseInt(setting(key)) != 0) {
                listen(new ServerSocket(Integer.parseInt(setting(key)), 50, loopback));
            }
        }
        syncPending = isSyncStatus(setting("syncstatus.status"));
        Files.createDirectories(uploadsDir());
        server.start();
        directUpload.start();
    }

    private static void keytool(Path keystore, String password, String alias, String name, String startDate) throws Exception {
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", password,
                "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-startdate", startDate, "-validity", "30", "-dname", name,
                "-ext", "SAN=dns:localhost,ip:127.0.0.1").redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private void listen(ServerSocket socket) {
        listeners.add(socket);
        executor.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    socket.accept().close();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public void stop() throws IOException {
        server.stop(0);
        directUpload.stop(0);
        for (ServerSocket socket : listeners) {
            socket.close();
        }
        executor.shutdownNow();
        try (var files = Files.walk(work)) {
            files.sorted((a, b) -> b.compareTo(a)).forEach(file -> file.toFile().delete());
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String setting(String key) {
        return settings.getProperty(key);
    }

    /**
     * Changes a setting while running, or removes it when the value is null; a new
     * syncstatus.status is answered until the next syncdata. Ports stay as they were at start.
     */
    public void set(String key, String value) {
        if (value == null) {
            settings.remove(key);
            return;
        }
        settings.setProperty(key, value);
        if (key.equals("syncstatus.status")) {
            syncPending = isSyncStatus(value);
        }
    }

    /**
     * The last request body the gateway sent to the path (multipart uploads as their fields and the
     * stored file), or null.
     */
    public JSONObject told(String path) {
        return told.get(path);
    }

    /**
     * The raw gateway token, Base64-decoded from the sgskey of the last getServerDetails call.
     */
    public String sgsToken() {
        return sgsToken;
    }

    public Path uploadsDir() {
        return Paths.get(setting("uploads.dir")).toAbsolutePath();
    }

    public String directUploadUrl() {
        return "http://localhost:" + directUpload.getAddress().getPort() + "/directLogUpload";
    }

    /**
     * Calls one of the gateway's servlets as the central server does, with the gateway's token, and
     * gives back the body of a 200 answer. The gateway's certificate is not checked.
     */
    public String callGateway(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            SSLContext trustAll = SSLContext.getInstance("TLS");
            trustAll.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(trustAll.getSocketFactory());
            ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
        }
        connection.setRequestProperty("Authorization", sgsToken);
        if (connection.getResponseCode() != 200) {
            throw new IOException(url + " answered " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            JSONObject request = body.length > 0 && !path.endsWith("/supportLogUpload") ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
            if (path.equals("/forwardingserverStatusUpdate") && query.contains("action=getServerDetails")) {
                String apiKey = settings.getProperty("apiKey", "");
                if (auth == null || !(apiKey.isEmpty() ? tokens.containsKey(auth) : apiKey.equals(auth))) {
                    reply(exchange, 401, new JSONObject().put("status", "error").put("error_description", "Unauthorized"));
                    return;
                }
                told.put(path, request);
                if (request.has("sgskey")) {
                    sgsToken = new String(Base64.getDecoder().decode(request.getString("sgskey")));
                }
                reply(exchange, 200, serverDetails());
                return;
            }
            if (!path.equals("/") && !path.equals("/emsapi/login/loginMeta") && !path.equals(AUTH_URL)
                    && !path.equals("/api/1.4/desktop/authentication/otpValidate") && !isAuthorised(auth)) {
                reply(exchange, 401, new JSONObject().put("status", "error").put("error_description", "Unauthorized"));
                return;
            }
            told.put(path, path.endsWith("/supportLogUpload") ? storeUpload(exchange, body, "data") : request);
            reply(exchange, 200, answer(path, request));
        } catch (Exception e) {
            reply(exchange, 400, new JSONObject().put("status", "error").put("error_description", String.valueOf(e)));
        }
    }

    private boolean isAuthorised(String auth) {
        return auth != null && (tokens.containsKey(auth) || auth.equals(settings.getProperty("apiKey")));
    }

    private JSONObject answer(String path, JSONObject request) throws Exception {
        switch (path) {
            case "/":
                return new JSONObject().put("status", "success").put("message", "central server stand-in");
            case "/emsapi/login/loginMeta":
                TreeSet<String> domains = new TreeSet<>();
                for (String user : users()) {
                    if (setting("user." + user + ".domain") != null) {
                        domains.add(setting("user." + user + ".domain"));
                    }
                }
                return new JSONObject().put("productDetails", new JSONObject().put("isSAKSupported", !settings.getProperty("apiKey", "").isEmpty())
                        .put("productCode", setting("productCode"))).put("showTextFieldForDomainName", domains.isEmpty()).put("domainList", new JSONArray(domains));
            case AUTH_URL:
                return authenticate(request);
            case "/api/1.4/desktop/authentication/otpValidate":
                String user = otpLogins.get(request.optString("uid"));
                if (user == null || !request.optString("otp").equals(setting("user." + user + ".otp"))) {
                    return new JSONObject().put("status", "error").put("error_code", "100106").put("error_description", "Invalid One Time Password.");
                }
                otpLogins.remove(request.getString("uid"));
                return loggedIn(user, null);
            case "/api/1.4/fwserver/certificate":
                return success("certificate", gatewayCertificate());
            case "/api/1.4/fwserver/license":
                return success("license", new JSONObject().put("isValid", false));
            case "/api/1.4/fwserver/syncstatus":
                return success("syncstatus", syncStatus(request));
            case "/api/1.4/fwserver/syncdata":
                return success("syncdata", syncData());
            case "/api/1.4/fwserver/sgsdata":
                return new JSONObject().put("status", "success");
            case "/emsapi/secure-gateway-server/supportLogUpload":
                JSONObject upload = told.get(path);
                boolean stored = !"logUploadedToServer".equals(upload.optString("status")) || upload.has("file");
                return new JSONObject().put("uploadStatus", stored ? "success" : "failed");
            case "/emsapi/secure-gateway-server/syncLogTemplates":
                return logTemplates();
            case "/emsapi/secure-gateway-server/metadetails":
                return new JSONObject().put("buildNumber", setting("buildNumber"));
            default:
                throw new IllegalArgumentException("no such endpoint " + path);
        }
    }

    private JSONObject serverDetails() {
        JSONObject details = new JSONObject().put("BuildNumber", setting("buildNumber")).put("ProductCode", setting("productCode"))
                .put("ProductName", setting("productName")).put("support_mail", setting("supportMail"))
                .put("not_supported", Boolean.parseBoolean(setting("notSupported")))
                .put("fsHelpLink", settings.getProperty("helpLink", "https://localhost:" + port() + "/"))
                .put("httpsPort", setting("httpsPort")).put("nsPort", Integer.parseInt(setting("nsPort")))
                .put("wssPort", Integer.parseInt(setting("wssPort"))).put("monPort", Integer.parseInt(setting("monPort")))
                .put("isSGSAPIKeyAuthenticationEnabled", !settings.getProperty("apiKey", "").isEmpty())
                .put("isLicenseValid", false).put("licenseErrorMsg", LICENCE_MESSAGE);
        if (setting("checkUpdateURL") != null) {
            details.put("checkUpdateURL", setting("checkUpdateURL"));
        }
        return details;
    }

    private List<String> users() {
        List<String> users = new ArrayList<>();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("user.") && key.endsWith(".password")) {
                users.add(key.substring("user.".length(), key.length() - ".password".length()));
            }
        }
        return users;
    }

    private JSONObject authenticate(JSONObject request) {
        String user = request.optString("username");
        String password = new String(Base64.getDecoder().decode(request.optString("password")), StandardCharsets.UTF_8);
        String domain = setting("user." + user + ".domain");
        boolean adLogin = request.optString("auth_type").equals("ad_authentication");
        if (!password.equals(setting("user." + user + ".password")) || adLogin != (domain != null)
                || (adLogin && !domain.equalsIgnoreCase(request.optString("domainName")))) {
            return new JSONObject().put("status", "error").put("error_description", "Invalid username or password.");
        }
        if (setting("user." + user + ".otp") != null) {
            String uid = Long.toHexString(random.nextLong());
            otpLogins.put(uid, user);
            return loggedIn(null, new JSONObject().put("is_TwoFactor_Enabled", true).put("unique_userID", uid)
                    .put("message", "Enter the one-time password of " + user + "."));
        }
        return loggedIn(user, null);
    }

    /**
     * A login answer: with a user it carries a new token and the user's roles, with two-factor data
     * it asks for the one-time password first.
     */
    private JSONObject loggedIn(String user, JSONObject twoFactorData) {
        JSONObject authentication = new JSONObject();
        if (user != null) {
            String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            tokens.put(token, user);
            authentication.put("auth_data", new JSONObject().put("auth_token", token)).put("user_permissions",
                    new JSONObject().put("admin", new JSONArray(Arrays.asList(settings.getProperty("user." + user + ".roles", "Common_Admin").split(",")))));
        }
        authentication.put("two_factor_data", twoFactorData);
        return success("authentication", authentication);
    }

    private static JSONObject success(String member, Object value) {
        return new JSONObject().put("status", "success").put("message_response", new JSONObject().put(member, value));
    }

    private JSONObject gatewayCertificate() {
        return new JSONObject().put("server.crt", gatewayCrt).put("server.key", gatewayKey);
    }

    private static boolean isSyncStatus(String status) {
        return status.equals("data_sync") || status.equals("cert_async");
    }

    /**
     * data_sync or cert_async is answered until the gateway fetches syncdata; log templates are
     * offered when the gateway says it has none and there are some to give.
     */
    private JSONObject syncStatus(JSONObject request) {
        JSONObject status = new JSONObject().put("status", syncPending ? setting("syncstatus.status") : "up_to_date")
                .put("syncLogTemplates", "true".equals(request.optString("isLogTemplatesSyncNeeded")) && !logTemplates().isEmpty());
        if (setting("syncstatus.IS_SGS_STOP_REQUIRED") != null) {
            status.put("IS_SGS_STOP_REQUIRED", setting("syncstatus.IS_SGS_STOP_REQUIRED"));
        }
        return status;
    }

    private JSONObject syncData() {
        JSONObject data = new JSONObject().put("serverBuildNumber", setting("buildNumber"));
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("syncdata.")) {
                String value = setting(key);
                data.put(key.substring("syncdata.".length()), value.trim().startsWith("{") ? new JSONObject(value) : value);
            }
        }
        if (syncPending && setting("syncstatus.status").equals("cert_async")) {
            data.put("certificate", gatewayCertificate());
        }
        syncPending = false;
        return data;
    }

    /**
     * The log upload files from the settings, each as JSON text; the upload settings point the direct
     * upload at this stand-in unless they name another URL, and tasks without a creation time are
     * created now.
     */
    private JSONObject logTemplates() {
        JSONObject files = new JSONObject();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("logtemplates.")) {
                files.put(key.substring("logtemplates.".length()), setting(key));
            }
        }
        if (files.has("log-upload-settings.json")) {
            JSONObject uploadSettings = new JSONObject(files.getString("log-upload-settings.json"));
            files.put("log-upload-settings.json", uploadSettings.put("bonitasAPIUrl", uploadSettings.optString("bonitasAPIUrl", directUploadUrl())).toString());
        }
        if (files.has("sgs-task-list.json")) {
            JSONObject tasks = new JSONObject(files.getString("sgs-task-list.json"));
            for (String issue : tasks.keySet()) {
                JSONObject task = tasks.getJSONObject(issue);
                task.put("issueCreatedOn", task.optLong("issueCreatedOn", System.currentTimeMillis()));
            }
            files.put("sgs-task-list.json", tasks.toString());
        }
        return files;
    }

    private void handleDirectUpload(HttpExchange exchange) throws IOException {
        try {
            JSONObject upload = storeUpload(exchange, exchange.getRequestBody().readAllBytes(), "uploadfile");
            told.put("/directLogUpload", upload);
            reply(exchange, 200, upload.has("file") ? new JSONObject().put("status", "SUCCESS").put("message", "Logs received for ticket " + upload.optString("ticketId"))
                    : new JSONObject().put("status", "FAILED").put("message", "No log file received"));
        } catch (Exception e) {
            reply(exchange, 400, new JSONObject().put("status", "FAILED").put("message", String.valueOf(e)));
        }
    }

    /**
     * Reads a multipart/form-data body: text fields go into the answer, the file field is stored in
     * the uploads folder under its own file name and named by "file".
     */
    private JSONObject storeUpload(HttpExchange exchange, byte[] body, String fileField) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] delimiter = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length())).getBytes(StandardCharsets.UTF_8);
        JSONObject fields = new JSONObject();
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), headersStart);
            int end = indexOf(data, delimiter, headersStart);
            if (headersEnd < 0 || end < 0) {
                break;
            }
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String name = headers.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
            byte[] content = Arrays.copyOfRange(data, headersEnd + 4, end);
            if (name.equals(fileField) && headers.contains("filename=\"")) {
                Path file = uploadsDir().resolve(Paths.get(headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1")).getFileName());
                Files.write(file, content);
                fields.put("file", file.toString());
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = end;
        }
        return fields;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
                return i;
            }
        }
        return -1;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

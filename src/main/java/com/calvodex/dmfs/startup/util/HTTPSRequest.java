/*
 * Sends one HTTP or HTTPS request, with an optional JSON body, to a primary host and, after some
 * connection failures, to backup servers. The Builder gathers the settings, and serverDetailsMeta
 * can fill in host and port. send() first tries the primary host through constructAndSend, which
 * builds the URL, sets headers, the SSL factory and host-based timeouts, writes the body and reads
 * the reply. A retryable IOException, when the meta's isFosEnabled flag is set, leads to the
 * backup loop. The loop shares a set of tried hosts and records a successful backup in the shared
 * ServerDetailsMeta.
 */
package com.calvodex.dmfs.startup.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class HTTPSRequest {
    private static final Logger LOGGER=Logger.getLogger(HTTPSRequest.class.getName());
    private final String hostName;
    private final int port;
    private final String url;
    private final Protocol protocol;
    private final Method method;
    private final JsonSupport body;
    private final Map<String, String> headers;
    /**
     * The same object passed to the Builder, and it is changed when a backup server succeeds.
     * Backups are only reached when it is non-null, because shouldAttemptFailover checks it first.
     */
    private final ServerDetailsMeta serverDetailsMeta;


    public enum Protocol {HTTP, HTTPS}
    public enum Method {GET, POST, PUT, DELETE, PATCH}

    private HTTPSRequest(Builder builder) {
        this.hostName = builder.hostName;
        this.port = builder.port;
        this.url = builder.url;
        this.protocol = builder.protocol;
        this.method = builder.method;
        this.body = builder.body;
        this.headers = builder.headers;
        this.serverDetailsMeta = builder.serverDetailsMeta;
    }

    public static class Builder {
        private String hostName;
        private int port;
        private String url;
        /**
         * HTTPS unless protocol() overrides it; constructAndSend also falls back to "https" when
         * this is set to null.
         */
        private Protocol protocol = Protocol.HTTPS;
        private Method method;
        private JsonSupport body;
        private Map<String, String> headers;
        private ServerDetailsMeta serverDetailsMeta;

        /**
         * Takes the host from lastContactServerIP, or from serverName when that is empty, and the
         * port from httpsPort. Later calls to hostName() or port() override these, and a later
         * call to this method overwrites earlier ones. Passing null stores null and leaves host
         * and port unchanged.
         */
        public Builder serverDetailsMeta(ServerDetailsMeta serverDetailsMeta) {
            this.serverDetailsMeta = serverDetailsMeta;
            if (serverDetailsMeta != null) {
                this.hostName = serverDetailsMeta.lastContactServerIP;
                if (hostName.isEmpty()) {
                    this.hostName = serverDetailsMeta.serverName;
                }
                this.port = serverDetailsMeta.httpsPort;
            }
            return this;
        }
        public Builder url(String url){
            this.url = url;
            return this;
        }
        public Builder hostName(String hostName) {
            this.hostName = hostName;
            return this;
        }
        public Builder port(int port) {
            this.port = port;
            return this;
        }
        public Builder protocol(Protocol protocol) {
            this.protocol = protocol;
            return this;
        }
        public Builder method(Method method) {
            this.method = method;
            return this;
        }
        public Builder body(JsonSupport body) {
            this.body = body;
            return this;
        }
        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }
        /**
         * Nothing is checked here. send() needs a non-null hostName because tryPrimaryServer
         * lowercases it.
         */
        public HTTPSRequest build() {
            return new HTTPSRequest(this);
        }
    }

    public String getUrl() {
        return url;
    }
    public String getHostName() { return hostName; }
    public int getPort() { return port; }
    public Protocol getProtocol() { return protocol; }
    public Method getMethod() { return method; }
    public JsonSupport getBody() { return body; }
    public Map<String, String> getHeaders() { return headers; }
    public ServerDetailsMeta getServerDetailsMeta() { return serverDetailsMeta; }

    public static class HTTPResponse {
        private final int statusCode;
        private final String responseMessage;

        public HTTPResponse(int statusCode, String responseMessage) {
            this.statusCode = statusCode;
            this.responseMessage = responseMessage;
        }

        public int getStatusCode() { return statusCode; }
        public String getResponseMessage() { return responseMessage; }

        @Override
        public String toString() {
            return "HTTPResponse{statusCode=" + statusCode + ", responseMessage='" + responseMessage + "'}";
        }
    }

    private HTTPResponse constructAndSend(String targetHost) throws Exception {
        String fullUrl = (protocol != null ? protocol.name().toLowerCase() : "https") + "://" +
                targetHost + (port > 0 ? ":" + port : "") + url;
        URL urlObj = new URL(fullUrl);
        HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();

        try {
            // A null method defaults to GET.
            conn.setRequestMethod(method != null ? method.name() : "GET");

            // Set headers if provided
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            conn.setDoInput(true);
            // Plain HTTP connections skip the custom SSL socket factory.
            if (conn instanceof HttpsURLConnection) {
                WebServerUtil.setSSLSocketFactory((HttpsURLConnection) conn);
            }
            // Must run before the body is written and before getResponseCode, so the limits apply
            // to both connecting and reading.
            setTimeout(conn, targetHost);

            // Handle request body if present
            if (body != null && (method == Method.POST || method == Method.PUT || method == Method.PATCH)) {
                conn.setDoOutput(true);
                byte[] out = body.jsonString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(out);
                }
            }

            // This sends the request if the body write has not already done so. Connect and read
            // failures surface here as IOException, which the callers classify for failover.
            int status = conn.getResponseCode();
            StringBuilder response = readResponseBody(status, conn);
            return new HTTPResponse(status, response.toString());

        } finally {
            // Runs on every path, including exceptions, so each attempt releases its connection.
            conn.disconnect();
        }
    }

    /**
     * Uses 55000 ms by default, or 29000 ms when the details looked up for this host have
     * isFosEnabled false. If the lookup throws, the 55000 ms default stays. The same value is used
     * for both connect and read.
     */
    public static void setTimeout(HttpURLConnection conn, String hostname){
        int timeout = 55000;
        try {
            if(!ServerDetailsUtil.fetchServerSpecificDetails(hostname).isFosEnabled){
                timeout = 29000;
            }
        }catch (Exception e){
            LOGGER.log(Level.WARNING, "Error fetching server details for timeout configuration host : "+hostname, e);
        }
        conn.setReadTimeout(timeout);
        conn.setConnectTimeout(timeout);
    }

    private static StringBuilder readResponseBody(int status, HttpURLConnection conn) throws IOException {
        // A 2xx or 3xx status reads the normal stream, and any other status reads the error
        // stream. If that stream is null, the body is empty.
        InputStream is = (status >= 200 && status < 400) ? conn.getInputStream() : conn.getErrorStream();
        StringBuilder response = new StringBuilder();
        if (is != null) {
            try {
                // Collect all bytes first so multi-byte characters are not split between reads
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // read returns -1 at end of stream, which ends the loop.
                while ((n = is.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                response.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                is.close();
            }
        }
        return response;
    }

    /**
     * Never throws. Every failure comes back as an HTTPResponse with status 0 and a message
     * describing the error.
     */
    public HTTPResponse send() {
        Set<String> triedServers = new HashSet<>();

        // A null result means the primary failed in a way that allows failover.
        HTTPResponse primaryResponse = tryPrimaryServer(triedServers);
        if (primaryResponse != null) {
            return primaryResponse;
        }

        return tryBackupServers(triedServers);
    }

    private HTTPResponse tryPrimaryServer(Set<String> triedServers) {
        // Recording the primary lowercased lets a backup entry that names the same host, in any
        // case, be skipped.
        triedServers.add(hostName.toLowerCase());

        try {
            return constructAndSend(hostName);

        } catch (MalformedURLException e) {
            LOGGER.log(Level.SEVERE, "MalformedURLException in send()", e);
            // Status 0 marks that no HTTP status was received.
            return new HTTPResponse(0, "Invalid URL: " + e.getMessage());
        } catch (ProtocolException e) {
            LOGGER.log(Level.SEVERE, "ProtocolException in send()", e);
            return new HTTPResponse(0, "Protocol error: " + e.getMessage());
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "IOException in send() for host: " + hostName, e);
            // Returning null here is the only path that reaches the backup servers.
            if (shouldAttemptFailover(e)) {
                return null;
            }
            return new HTTPResponse(0, "Connection error: " + e.getMessage());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in send() due to SSL factory or other error", e);
            return new HTTPResponse(0, "Unexpected error: " + e.getMessage());
        }
    }

    private HTTPResponse tryBackupServers(Set<String> triedServers) {
        LOGGER.log(Level.INFO, "Attempting failover to backup servers");

        // Can only be reached with a non-null serverDetailsMeta, because shouldAttemptFailover
        // required it.
        if (serverDetailsMeta.backupServer == null) {
            LOGGER.log(Level.SEVERE, "No backup servers configured");
            return new HTTPResponse(0, "Connection error: No backup servers available");
        }

        // Backups are tried in iteration order. The first non-null result ends the loop, and that
        // result can be a non-retryable error as well as a success.
        for (String backupIp : serverDetailsMeta.backupServer) {
            HTTPResponse backupResponse = tryBackupServer(backupIp, triedServers);
            if (backupResponse != null) {
                return backupResponse;
            }
        }

        LOGGER.log(Level.SEVERE, "All backup servers failed. Tried servers: " + triedServers);
        return new HTTPResponse(0, "Connection error: All servers failed");
    }

    /**
     * All three conditions are needed: details present, the isFosEnabled flag set, and an error of
     * a retryable kind.
     */
    private boolean shouldAttemptFailover(IOException e) {
        return serverDetailsMeta != null &&
                serverDetailsMeta.isFosEnabled &&
                isRetryableError(e);
    }

    private HTTPResponse tryBackupServer(String backupIp, Set<String> triedServers) {
        String backupIpLower = backupIp.toLowerCase();

        // Matching is case-insensitive, so duplicate entries and the primary host are each
        // attempted only once.
        if (triedServers.contains(backupIpLower)) {
            LOGGER.log(Level.INFO, "Skipping already tried server: " + backupIp);
            return null;
        }

        triedServers.add(backupIpLower);

        try {
            LOGGER.log(Level.INFO, "Trying backup server: " + backupIp);
            HTTPResponse response = constructAndSend(backupIp);

            // A non-2xx/3xx reply, for example 503, is not returned. Returning null instead moves
            // the loop on to the next backup.
            if (isSuccessfulResponse(response)) {
                updateLastContactServer(backupIp);
                LOGGER.log(Level.INFO, "Successfully connected to backup server: " + backupIp);
                return response;
            }

            LOGGER.log(Level.WARNING, "Backup server " + backupIp + " returned status: " + response.getStatusCode());
            return null;

        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "IOException while connecting to backup server: " + backupIp, ex);
            // A non-null error response here stops the whole backup loop, while a retryable error
            // falls through to null and continues it.
            if (!isRetryableError(ex)) {
                LOGGER.log(Level.SEVERE, "Non-retryable error encountered, stopping failover attempts");
                return new HTTPResponse(0, "Connection error: " + ex.getMessage());
            }
        } catch (Exception ex) {
            // Exceptions other than IOException never stop failover.
            LOGGER.log(Level.WARNING, "Exception while connecting to backup server: " + backupIp, ex);
        }

        return null;
    }

    private boolean isSuccessfulResponse(HTTPResponse response) {
        return response.getStatusCode() >= 200 && response.getStatusCode() < 400;
    }

    private void updateLastContactServer(String serverIp) {
        // Writes into the shared meta object. Builders that later read the same meta start from
        // this server.
        this.serverDetailsMeta.lastContactServerIP = serverIp;
    }

    /**
     * Only a refused or timed-out connect, an unknown host and a read timeout count as retryable.
     * Any other I/O error, or one with a null message, stops failover.
     */
    private boolean isRetryableError(Exception e) {
        if (e == null || e.getMessage() == null) {
            return false;
        }

        // toString begins with the exception's class name, so the UnknownHostException check
        // matches by name, and "Read timed out" matches message text.
        String exceptionString = e.toString();

        return e instanceof ConnectException ||
                e instanceof SocketTimeoutException ||
                exceptionString.contains("java.net.UnknownHostException") ||
                exceptionString.contains("Read timed out");
    }

}

/*
 * Static helpers for the gateway's configuration files, external processes and TLS setup. Property
 * reads and writes go through the ConfFileUtil cache keyed by file path, so a value written by one
 * accessor is seen by the next read. Configuration generation reads a server's web settings,
 * overlays the SGS settings for Tomcat, hands both sets to the platform loader, then copies the
 * settings file to a backup. placeCertificateFiles and loadServerRootCA update the settings and
 * refresh that same backup, which restoreWebSettingsConf copies back. Platform-specific commands
 * and file names come from SGSFactoryProvider.getWebServerUtil().
 */
package com.calvodex.dmfs.startup.util;

import com.me.sgs.constants.FileConstants;
import com.me.sgs.constants.PathConstants;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.AuthEncryptUtil;
import com.me.sgs.utils.FileAccessUtil;
import com.me.sgs.utils.filehandlers.ConfFileUtil;
import org.json.JSONObject;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings, processes, configuration generation and certificates of the gateway. SGS properties live in
 * conf/serversettings.conf and each server's web settings in conf/servers/&lt;server&gt;/websettings.conf,
 * both read and written through the ConfFileUtil cache; platform work goes through
 * SGSFactoryProvider.getWebServerUtil().
 */
public class WebServerUtil {

    /**
     * The Windows components helper logs under this same logger name, so its messages appear
     * alongside this class's.
     */
    private static final Logger LOGGER = Logger.getLogger(WebServerUtil.class.getName());
    /**
     * Members placeCertificateFiles looks for in the central server's JSON, written in this order;
     * the first two are required, the others are written only when present.
     */
    private static final String[] CERTIFICATE_FILES = {FileConstants.SERVER_CRT, FileConstants.SERVER_KEY, FileConstants.INTERMEDIATE_CRT,
            FileConstants.SERVER_ROOT_CA_CRT, FileConstants.CLIENT_ROOT_CA_CRT, FileConstants.SGS_CLIENT_CRT, FileConstants.SGS_CLIENT_KEY};

    /**
     * Every member is static, so instances are never needed; protected still allows subclasses and
     * same-package code.
     */
    protected WebServerUtil() {
    }

    public static String getSGSProperty(String key) {
        return ConfFileUtil.getInstance().getPropertyValue(PathConstants.SGS_SERVER_SETTINGS_CONF_PATH, key);
    }

    public static void addSGSProperty(String key, String value) {
        ConfFileUtil.getInstance().addOrUpdateProperty(PathConstants.SGS_SERVER_SETTINGS_CONF_PATH, key, value);
    }

    public static void removeSGSProperty(String key) {
        ConfFileUtil.getInstance().removeProperty(PathConstants.SGS_SERVER_SETTINGS_CONF_PATH, key);
    }

    /**
     * Entries are copied into a new Properties, so changes a caller makes to the result do not
     * reach the cached SGS settings.
     */
    public static Properties getTomCatProperties() {
        Properties properties = new Properties();
        properties.putAll(ConfFileUtil.getInstance().getProperties(PathConstants.SGS_SERVER_SETTINGS_CONF_PATH));
        return properties;
    }

    public static String getWebSettingsConfPath(String serverName) {
        return SGSConfigurationUtil.getConfFilePathForServer(serverName, PathConstants.WEBSETTINGS_CONF);
    }

    /**
     * The cached set itself, so that keys a caller removes are gone when it is written back.
     */
    public static Properties getWebServerProperties(String serverName) {
        return ConfFileUtil.getInstance().getProperties(getWebSettingsConfPath(serverName));
    }

    /**
     * Declares IOException although the call it wraps does not throw it, so callers must still
     * handle it.
     */
    public static Properties getWebServerSettings(String serverName) throws IOException {
        return getWebServerProperties(serverName);
    }

    public static void updateWebServerProperties(String serverName, Properties properties) {
        ConfFileUtil.getInstance().addOrUpdateProperty(getWebSettingsConfPath(serverName), properties);
    }

    public static String getWebServerProperty(String serverName, String key) {
        return ConfFileUtil.getInstance().getPropertyValue(getWebSettingsConfPath(serverName), key);
    }

    public static void removeWebServerProperty(String serverName, String key) {
        ConfFileUtil.getInstance().removeProperty(getWebSettingsConfPath(serverName), key);
    }

    /**
     * Takes a conf file path directly, unlike the neighbouring methods, which take a server name.
     */
    public static void removeWebServerProperties(String confFilePath, List<String> keys) {
        ConfFileUtil.getInstance().removeProperties(confFilePath, keys);
    }

    public static void removeWebServerPropertyFromTemplate(String key) {
        ConfFileUtil.getInstance().removeProperty(PathConstants.WEBSETTINGS_CONF_TEMPLATE_PATH, key);
    }

    public static void copyWebServerProperties(String sourcePath, String destinationPath) throws IOException {
        FileAccessUtil.copyFile(sourcePath, destinationPath);
        // Reloading refreshes the cache from the copied file; without it, later reads would keep
        // returning the values cached before the copy.
        ConfFileUtil.getInstance().reloadProperties(destinationPath);
    }

    /**
     * Puts back the web settings of the configuration last generated, undoing changes made since.
     */
    public static void restoreWebSettingsConf(String serverName) {
        // A null name returns quietly; when no backup exists yet, because neither generation nor
        // certificate placing has run, nothing is changed.
        if (serverName == null) {
            return;
        }
        String backup = SGSConfigurationUtil.getConfBackupFileForServer(serverName, PathConstants.WEBSETTINGS_CONF);
        try {
            if (FileAccessUtil.isFileExists(backup)) {
                copyWebServerProperties(backup, getWebSettingsConfPath(serverName));
                LOGGER.log(Level.INFO, "Web settings restored for {0}", serverName);
            }
        } catch (IOException e) {
            // The failure is only logged, so the caller cannot tell whether the restore took
            // place.
            LOGGER.log(Level.WARNING, "Unable to restore web settings for " + serverName, e);
        }
    }

    public static Properties getProductProperties() {
        return FileAccessUtil.readProperties(PathConstants.PRODUCT_CONF_PATH);
    }

    public static Integer getCompatibleDCBuildNumber() {
        // This default is used when the key is absent or its value does not parse.
        return getBuildNumber("dc.buildnumber", 100138);
    }

    public static Integer getCompatibleMDMPBuildNumber() {
        return getBuildNumber("mdmp.buildnumber", 0);
    }

    private static Integer getBuildNumber(String key, int defaultValue) {
        try {
            // The value is trimmed before parsing, so " 100200 " gives 100200; any exception, such
            // as a parse failure on "abc", falls back to the default.
            return Integer.parseInt(getProductProperties().getProperty(key, String.valueOf(defaultValue)).trim());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Invalid {0} in product.conf", key);
            return defaultValue;
        }
    }

    public static Properties getCompatibleProductDetails() {
        return getProductProperties();
    }

    /**
     * The central server's licence answer is always checked.
     */
    public static boolean isLicenseCheckNeeded() {
        return true;
    }

    public static boolean enableSupportLogUpload(ServerDetailsMeta serverDetails) {
        // The passed details are not consulted; only the SGS property decides, and an absent key
        // or any value other than "true", ignoring case, gives false.
        return Boolean.parseBoolean(getSGSProperty("enable.support.log.upload"));
    }

    /**
     * Runs the command, waits for it and gives back its output, stdout and stderr together.
     */
    public static String executeProcess(String... command) throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        processBuilder.redirectErrorStream(true);
        // A bare name such as "cmd" has no parent, so the process keeps the JVM's working
        // directory; a full path runs it from the executable's own folder.
        File executable = new File(command[0]);
        if (executable.getParentFile() != null) {
            processBuilder.directory(executable.getParentFile());
        }
        Process process = processBuilder.start();
        StringBuilder output = new StringBuilder();
        // Output is read to the end before waitFor, so a child that fills its output pipe is not
        // left blocked while this thread waits for it to exit.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                output.append(line).append("\n");
            }
        }
        try {
            // The exit code is only logged; a non-zero exit does not throw, and the caller gets
            // the output either way.
            LOGGER.log(Level.INFO, "{0} exited with {1}", new Object[]{command[0], process.waitFor()});
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the output read so far is still returned.
            Thread.currentThread().interrupt();
        }
        return output.toString();
    }

    /**
     * Declares InterruptedException, but executeProcess never throws it.
     */
    public static String executeComponentProcess(String... command) throws IOException, InterruptedException {
        return executeProcess(command);
    }

    /**
     * install, reinstall, start, stop and remove of the gateway service, through the platform's
     * service wrapper.
     */
    public static void webServerAction(String operation, boolean fromUpdate) throws Exception {
        // Each action maps to a one-letter wrapper argument; the Windows helper passes it with a
        // "-" prefix, so "start" runs the wrapper with "-t". Reinstall is a removal followed by an
        // install.
        WebServerComponentsUtilInterface webServerUtil = SGSFactoryProvider.getWebServerUtil();
        String serverHome = SGSConfigurationUtil.getServerHomeCanonicalPath();
        LOGGER.log(Level.INFO, "Service action {0}", operation);
        switch (operation) {
            case "install":
                LOGGER.log(Level.INFO, webServerUtil.wrapperInvoke(serverHome, "i"));
                break;
            case "reinstall":
                LOGGER.log(Level.INFO, webServerUtil.wrapperInvoke(serverHome, "r"));
                LOGGER.log(Level.INFO, webServerUtil.wrapperInvoke(serverHome, "i"));
                break;
            case "start":
                LOGGER.log(Level.INFO, webServerUtil.wrapperInvoke(serverHome, "t"));
                break;
            case "stop":
                LOGGER.log(Level.INFO, webServerUtil.wrapperInvoke(serverHome, "p"));
                break;
            case "remove":
                LOGGER.log(Level.INFO, webServerUtil.wrapperInvoke(serverHome, "r"));
                break;
            default:
                // A null operation throws NullPointerException from the string switch before this
                // branch is reached.
                throw new IllegalArgumentException("Unknown service action " + operation);
        }
    }

    public static void executeSetFolderPermissions(String serverHome, boolean fromScheduler) throws IOException {
        // The platform picks the script; serverHome is its only argument and its combined output
        // is logged.
        String script = SGSFactoryProvider.getWebServerUtil().getFolderPermissionsExecutableFileName(fromScheduler);
        LOGGER.log(Level.INFO, "Folder permissions: {0}", executeProcess(script, serverHome));
    }

    /**
     * The pid nginx writes into nginx/logs/nginx.pid, or -1 when it is not running.
     */
    public static Integer getNginxMasterPID() {
        try {
            // Trimming drops the trailing newline of the pid file; a missing file or non-numeric
            // content ends in the catch and gives -1.
            return Integer.parseInt(FileAccessUtil.readFileAsString(PathConstants.NGINX_DIRECTORY + "logs" + File.separator + "nginx.pid").trim());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "nginx master pid not found");
            return -1;
        }
    }

    /**
     * nginx and Tomcat configuration of the server from the current web settings, through the
     * single- or multi-server loader (which take the server from the thread name); the settings
     * used are kept as the backup that restoreWebSettingsConf puts back.
     */
    public static void generateWebServerConfFiles(String serverName) throws Exception {
        ConfigurationsLoaderImpl loader = SGSFactoryProvider.getConfigurationsLoaderImpl();
        Properties nginxProperties = new Properties();
        // nginx receives only the server's web settings.
        nginxProperties.putAll(getWebServerSettings(serverName));
        Properties tomcatProperties = new Properties();
        tomcatProperties.putAll(nginxProperties);
        // SGS settings are put after the web settings, so for a key present in both, Tomcat gets
        // the SGS value.
        tomcatProperties.putAll(getTomCatProperties());
        loader.generateTomcatConfFiles(tomcatProperties);
        loader.generateNginxConfFiles(nginxProperties);
        // Runs only after both generators return, so a failure in either leaves the previous
        // backup in place.
        backupWebSettingsConf(serverName);
    }

    /**
     * The backup restoreWebSettingsConf puts back: the settings of the configuration generated, with
     * the certificate files placed for it.
     */
    private static void backupWebSettingsConf(String serverName) throws IOException {
        // Overwrites any earlier backup, so restoreWebSettingsConf always returns to the most
        // recent saved state.
        FileAccessUtil.copyFile(getWebSettingsConfPath(serverName), SGSConfigurationUtil.getConfBackupFileForServer(serverName, PathConstants.WEBSETTINGS_CONF));
    }

    /**
     * Sends the gateway's details to the central server and marks the configuration complete, which
     * the service waits for.
     */
    public static void doFinalConfiguration(String serverName) throws Exception {
        // The details are sent before the completion flag is written, so if sending throws, the
        // configuration is not marked complete.
        InstallUtil.sendSGSDetailsToServer();
        InstallUtil.addInstallationProperty(FileConstants.IS_SGS_CONFIGURATION_COMPLETED, "true");
        LOGGER.log(Level.INFO, "Configuration finalized for {0}", serverName);
    }

    public static void sendSGSMetaToServerAndStoreProperties(String serverName) {
        InstallUtil.sendSGSDetailsToServer();
        new ForwardingServerConfiguratorImpl().saveServerDetails();
    }

    /**
     * Writes the certificate files the central server sends (members named after the files) into
     * the server's nginx folder. Both server.crt and server.key are needed.
     */
    public static boolean placeCertificateFiles(String serverName, JSONObject certificate) throws Exception {
        // Nothing is written when either required member is missing, and false is returned.
        if (certificate == null || !certificate.has(FileConstants.SERVER_CRT) || !certificate.has(FileConstants.SERVER_KEY)) {
            LOGGER.log(Level.WARNING, "Certificate or key missing for {0}", serverName);
            return false;
        }
        String folder = NginxConfigurationUtil.getNginxConfFolder(serverName);
        FileAccessUtil.createDirectory(folder);
        for (String fileName : CERTIFICATE_FILES) {
            // Stops at the first failed write, leaving files already written in place and the web
            // settings unchanged.
            if (certificate.has(fileName) && !FileAccessUtil.writeDataInFile(folder + fileName, certificate.getString(fileName))) {
                return false;
            }
        }
        Properties properties = getWebServerSettings(serverName);
        // Only the three client-side files are named in the web settings here; server.crt and
        // server.key are written but not recorded.
        setCertificateProperty(certificate, properties, FileConstants.CLIENT_ROOT_CA_CRT, FileConstants.CLIENT_ROOT_CA_CERTIFICATE);
        setCertificateProperty(certificate, properties, FileConstants.SGS_CLIENT_CRT, FileConstants.SGS_CLIENT_CERT);
        setCertificateProperty(certificate, properties, FileConstants.SGS_CLIENT_KEY, FileConstants.SGS_CLIENT_PRIVATE_KEY);
        updateWebServerProperties(serverName, properties);
        backupWebSettingsConf(serverName);
        LOGGER.log(Level.INFO, "Certificate files placed for {0}", serverName);
        return true;
    }

    /**
     * The property stores the file name, not the certificate content, and only when that member
     * was sent.
     */
    private static void setCertificateProperty(JSONObject certificate, Properties properties, String fileName, String key) {
        if (certificate.has(fileName)) {
            properties.setProperty(key, fileName);
        }
    }

    /**
     * Writes the root of the central server's certificate chain as ServerRootCA.crt, which the web
     * settings then name as the trusted root.
     */
    public static boolean loadServerRootCA(String serverName, X509Certificate[] chain) throws Exception {
        if (chain == null || chain.length == 0) {
            return false;
        }
        // The last element is taken as the root; for a chain [leaf, intermediate, root] that is
        // index 2. It must be self-issued, so a chain ending at an intermediate is rejected.
        X509Certificate rootCA = chain[chain.length - 1];
        if (!rootCA.getIssuerX500Principal().equals(rootCA.getSubjectX500Principal())) {
            LOGGER.log(Level.WARNING, "Root CA not in the chain of {0}", serverName);
            return false;
        }
        // PEM text: the DER encoding in Base64, split into 64-character lines by the MIME encoder,
        // between the standard header and footer.
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(rootCA.getEncoded()) + "\n-----END CERTIFICATE-----\n";
        String folder = NginxConfigurationUtil.getNginxConfFolder(serverName);
        FileAccessUtil.createDirectory(folder);
        if (!FileAccessUtil.writeDataInFile(folder + FileConstants.SERVER_ROOT_CA_CRT, pem)) {
            return false;
        }
        Properties properties = getWebServerSettings(serverName);
        properties.setProperty(FileConstants.SERVER_ROOT_CA_CERTIFICATE, FileConstants.SERVER_ROOT_CA_CRT);
        updateWebServerProperties(serverName, properties);
        backupWebSettingsConf(serverName);
        return true;
    }

    /**
     * Trusts any certificate: used only to read a server's certificate chain.
     */
    public static TrustManager[] getTrustManager() {
        return new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
    }

    /**
     * With strict HTTPS the central server must be trusted by the server's keystore
     * (conf/servers/&lt;server&gt;/server.keystore); with it disabled, any certificate and host name
     * is accepted.
     */
    public static void setSSLSocketFactory(HttpsURLConnection connection) throws Exception {
        // The server is identified by the current thread's name, so callers must run on a thread
        // named after that server.
        String serverName = Thread.currentThread().getName();
        ServerDetailsMeta serverDetailsMeta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
        String keystorePath = SGSConfigurationUtil.getConfFilePathForServer(serverName, PathConstants.SERVER_KEYSTORE);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // When the server's details cannot be fetched, the null check sends control to the
        // keystore branch.
        if (serverDetailsMeta != null && serverDetailsMeta.disableStrictHttps) {
            sslContext.init(null, getTrustManager(), new SecureRandom());
            connection.setHostnameVerifier((hostname, session) -> true);
        } else if (FileAccessUtil.isFileExists(keystorePath)) {
            String password = AuthEncryptUtil.getFromAuthConfWithDefaultValue(PathConstants.KEYSTORE_PASS_KEY);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = Files.newInputStream(Paths.get(keystorePath))) {
                // An empty stored password falls back to the default keystore password.
                keyStore.load(in, (password.isEmpty() ? PathConstants.DEFAULT_KEYSTORE_PASSWORD : password).toCharArray());
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
        } else {
            // Strict mode without a keystore leaves the connection on the JVM's default socket
            // factory.
            return;
        }
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
    }

    public static void setDefaultHttpsProperties() {
        // System properties apply JVM-wide, to later HTTPS connections of every server, not just
        // one.
        System.setProperty("https.protocols", "TLSv1.2,TLSv1.3");
        System.setProperty("jdk.tls.client.protocols", "TLSv1.2,TLSv1.3");
    }

    /**
     * On Linux, nginx is given the folder it serves from (nginx.publish.dir in nginxSettings.conf).
     */
    public static void updateNginxPublishDirForLinux() {
        // The check compares the platform's nginx executable path with the Linux constant; on
        // other platforms nothing is written.
        if (PathConstants.LINUX_NGINX.equals(SGSFactoryProvider.getWebServerUtil().getNginxExecutablePath())) {
            // File separators become forward slashes for the path written into the nginx settings.
            NginxConfigurator.updateNginxConfigurationProps(FileConstants.NGINX_PUBLISH_DIR, PathConstants.NGINX_DIRECTORY.replace(File.separator, "/"));
        }
    }

    /**
     * The backup goes to the server's template backup location under templateName; a missing
     * source file is skipped.
     */
    protected static void backupExistingFile(String filePath, String serverName, String templateName) throws IOException {
        if (FileAccessUtil.isFileExists(filePath)) {
            FileAccessUtil.copyFile(filePath, NginxConfigurationUtil.getNginxTemplateBackupForServer(serverName, templateName));
        }
    }

    protected static void backupExistingFile(String filePath) throws IOException {
        if (FileAccessUtil.isFileExists(filePath)) {
            // Copies into the shared template backup folder under the source file's own name,
            // replacing an earlier backup of the same name.
            FileAccessUtil.copyFile(filePath, NginxConfigurationUtil.getNginxTemplateBackupFolder() + new File(filePath).getName());
        }
    }

    protected static void detectJVMCPUUsage() {
        java.lang.management.OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        // The CPU load is logged only when the JVM's bean implements the com.sun.management
        // interface; otherwise nothing is logged.
        if (bean instanceof com.sun.management.OperatingSystemMXBean) {
            LOGGER.log(Level.INFO, "JVM CPU load: {0}", ((com.sun.management.OperatingSystemMXBean) bean).getProcessCpuLoad());
        }
    }
}

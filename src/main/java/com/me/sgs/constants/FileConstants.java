/*
 * Holds the string keys, file names, default values and executable paths that the rest of the code
 * shares. Most entries are compile-time constants, which Java copies into each class that uses
 * them, so changing one means recompiling those classes. The two executable paths are the
 * exception: resolveSystem32Exe computes them once, from the Windows environment, when the class
 * is initialised. Values mix several spellings: dotted lower-case property names, camelCase keys,
 * upper-case values equal to the constant name, and plain file names. Each must be matched exactly
 * where it is read or written.
 */
package com.me.sgs.constants;

import java.io.File;

public class FileConstants
{
	public static final String DEFAULT_TEXT = "--";
	/**
	 * A plain int; like the strings, it is copied into callers at compile time.
	 */
	public static final int MAX_RETRY_COUNT = 5;
	/**
	 * The four forwarding keys use camelCase, unlike the dotted property keys that begin at
	 * AD_AUTH_ENABLED.
	 */
	public static final String HTTPS_FORWARDING  = "httpsForwarding";
	public static final String MON_FORWARDING = "monForwarding";
	public static final String TCP_FORWARDING = "tcpForwarding";
	public static final String WEBSOCKET_FORWARDING = "websocketForwarding";
	public static final String AD_AUTH_ENABLED = "adauth.enabled";
	public static final String ALLOW_UI_IP_LIST = "allow.ui.ip.list";
	public static final String BACKUP_CENTRAL_SERVER = "backup.central.server";
	/**
	 * Value equals the constant's own name, as with the INCLUDE_* keys other than the two _STRING
	 * ones, PROXY_RATE_LIMIT_CONFIG and SERVER_HOST_NAME.
	 */
	public static final String BACKUP_UI_ENABLED = "BACKUP_UI_ENABLED";
	public static final String CLIENT_CERT_AUTH_ENABLED = "client.cert.auth.enabled";
	public static final String CLIENT_CERT_AUTH_LEVEL = "client.cert.auth.level";
	public static final String CLIENT_CERT_SERIAL_NUMBER_HEADER_NAME = "client.cert.serialnumber.headername";
	public static final String CLIENT_ROOT_CA_CERTIFICATE = "client.rootca.certificate";
	public static final String CONTENT_ALLOW_SPECIFIC_ADDRESS = "content.allow.specific.address";
	public static final String DISABLE_CLIENT_CERT_VERIFY = "disable.clientcert.verify";
	public static final String DISABLE_INTEG_ACCESS = "disable.integ.access";
	public static final String DISABLE_MOBILE_APP_ACCESS = "disable.mobileapp.access";
	public static final String DISABLE_STRICT_HTTPS_COMM = "disable.strict.https.comm";
	public static final String ENABLE_NGINX_SSL_STAPLING = "enable.nginx.ssl.stapling";
	public static final String ENABLE_STAPLING_SPECIAL_CASE = "enable.stapling.special.case";
	public static final String EXTERNAL_API_ACCESS_ENABLED = "external.api.access.enabled";
	public static final String EXTERNAL_API_DISABLED_MESSAGE = "external.api.disabled.message";
	public static final String FORCE_DISABLE_CLIENT_CERT_AUTH = "force.disable.client.cert.auth";
	/**
	 * The value isFosEnabled differs from the name FOS_ENABLED, so searching by value and
	 * searching by name give different hits.
	 */
	public static final String FOS_ENABLED = "isFosEnabled";
	public static final String FQDN = "fqdn";
	public static final String FQDN_SYNC_ENABLE = "fqdn.sync.enable";
	public static final String FS_HTTPS_PORT = "fs.https.port";
	public static final String FS_TCP_PORT = "fs.tcp.port";
	public static final String FS_WS_PORT = "fs.ws.port";
	public static final String INTERNAL_MON_PORT = "internal.monPort";
	/**
	 * Built from the three fs.*.port keys in the order https, ws, tcp, which is not their
	 * declaration order, and code walking this array sees that order; the array is created once at
	 * class initialisation.
	 */
	public static final String[] REQUIRED_PORT_KEYS = {FS_HTTPS_PORT,FS_WS_PORT,FS_TCP_PORT};
	public static final String HOSTNAME_CHECK_DISABLE = "hostname.check.disable";
	public static final String INCLUDE_ADVANCED_PROXY_CONF = "INCLUDE_ADVANCED_PROXY_CONF";
	public static final String INCLUDE_CUSTOM_PROXY_CONF = "INCLUDE_CUSTOM_PROXY_CONF";
	public static final String INCLUDE_STREAM_CONF = "INCLUDE_STREAM_CONF";
	/**
	 * Holds a literal nginx include directive, trailing semicolon included, while
	 * INCLUDE_STREAM_CONF just above holds only its own name.
	 */
	public static final String INCLUDE_STREAM_CONF_STRING = "include nginx-stream.conf;";
	public static final String INCLUDE_UI_DISABLED_PROXY_CONF = "INCLUDE_UI_DISABLED_PROXY_CONF";
	public static final String INCLUDE_WS_CONF = "INCLUDE_WS_CONF";
	/**
	 * Same pattern as INCLUDE_STREAM_CONF_STRING, for nginx-ws.conf.
	 */
	public static final String INCLUDE_WS_CONF_STRING = "include nginx-ws.conf;";
	public static final String INCLUDE_WS_UI_PROXY_CONF = "INCLUDE_WS_UI_PROXY_CONF";
	public static final String INTEG_API_ACCESS_DISABLED = "integ.api.access.disabled";
	public static final String INTERNAL_HTTPS_PORT = "internal.httpsport";
	public static final String INTERNAL_HTTP_PORT = "internal.httpport";
	public static final String INTERNAL_SERVER_NAME = "internal.servername";
	public static final String INTERNAL_TCP_PORT = "internal.tcpPort";
	public static final String INTERNAL_WEBSOCKET_PORT = "internal.websocketPort";
	public static final String IS_WS_ENABLED = "isWsEnabled";
	public static final String MOBILEAPP_ACCESS_DISABLED = "mobileapp.access.disabled";
	public static final String MOBILE_APP_COMM_ENABLED = "mobile.app.comm.enabled";
	public static final String MOBILE_APP_PROXY_HEADERS = "mobile.app.proxy.headers";
	public static final String MOBILE_APP_USER_AGENT_VERIFY = "mobileapp.useragent.verify";
	public static final String NGINX_ACCESS_LOG_VERSION = "nginx.accesslog.version";
	public static final String NGINX_DEV_MODE = "nginx.dev.mode";
	public static final String NGINX_LOG_LEVEL = "nginx.log.level";
	public static final String NGINX_PROXY_SSL_NAME = "nginx.proxy.ssl.name";
	public static final String NGINX_SSL_CIPHER_SUITE = "nginx.sslciphersuite";
	public static final String NGINX_SSL_PROTOCOL = "nginx.sslprotocol";
	public static final String NGINX_STRICT_HTTPS_COMM = "nginx.strict.https.comm";
	public static final String NGINX_PUBLISH_DIR = "nginx.publish.dir";
	public static final String OVERRIDDEN_MOBILE_APP_COMM_ENABLED = "overridden.mobile.app.comm.enabled";
	public static final String PROXY_CLIENT_IP_HEADER = "proxy.client.ip.header";
	public static final String PROXY_RATE_LIMIT_CONFIG = "PROXY_RATE_LIMIT_CONFIG";
	public static final String PROXY_SERVER_IP = "proxy.server.ip";
	public static final String SERVER_HOST_NAME = "SERVER_HOST_NAME";
	public static final String SERVER_REDIRECT_HOSTNAME = "server.redirect.hostname";
	public static final String SERVER_ROOT_CA_CERTIFICATE = "server.rootca.certificate";
	public static final String SGS_CLIENT_CERT = "sgs.client.certificate";
	public static final String SGS_CLIENT_PRIVATE_KEY = "sgs.client.privatekey";
	public static final String SSL_VERIFY_CLIENT = "ssl.verify.client";
	public static final String SYNC_CERT_ENABLE = "synccert.enable";
	public static final String SYNC_ENABLED = "sync.enabled";
	public static final String UI_ENABLED = "ui.enabled";
	public static final String UNIDIR_SUPPORTED_BUILD = "unidir.supported.build";
	public static final String UNIDIR_SUPPORTED_MDM_BUILD = "unidir.supported.mdm.build";
	/**
	 * From here to SERVER_WEBSOCKET_PORT the values are mostly camelCase, with buildnumber,
	 * ProductCode, ProductName and support_mail spelled differently.
	 */
	public static final String IS_SGS_CONFIGURATION_COMPLETED = "isSGSConfigurationCompleted";
	public static final String SGS_BUILD_NUMBER = "buildnumber";
	public static final String SERVER_BUILD_NUMBER = "serverBuildNumber";
	public static final String SERVER_CHECK_UPDATE_URL = "checkUpdateURL";
	public static final String SERVER_HELP_LINK = "fsHelpLink";
	public static final String SERVER_HTTPS_PORT = "httpsPort";
	public static final String SERVER_HTTP_PORT = "httpPort";
	public static final String SERVER_MAIL_ID = "mailId";
	public static final String SERVER_NAME = "serverName";
	public static final String SERVER_PRODUCT_CODE = "ProductCode";
	public static final String SERVER_PRODUCT_NAME = "ProductName";
	public static final String SERVER_SUPPORT_MAIL = "support_mail";
	public static final String SERVER_TCP_PORT = "tcpPort";
	public static final String SERVER_WEBSOCKET_PORT = "websocketPort";
	public static final String ALLOW_32_BIT_UPGRADE = "allow.32bit.upgrade";
	public static final String CONFIGURED_SERVERS = "configuredServers";
	public static final String FS_PORT_RANGE = "fs.port.range";
	public static final String FS_TOMCAT_CONNECTOR_PORT = "fs.tomcat.connector.port";
	public static final String FS_TOMCAT_SERVER_PORT = "fs.tomcat.server.port";
	/**
	 * These values are nginx hash bucket directive names, each paired with a _multiServer variant.
	 */
	public static final String MAP_HASH_BUCKET_SIZE = "map_hash_bucket_size";
	public static final String MAP_HASH_BUCKET_SIZE_MULTISERVER = "map_hash_bucket_size_multiServer";
	public static final String RESTART_NEEDED = "restart_needed";
	public static final String SERVER_NAMES_HASH_BUCKET_SIZE = "server_names_hash_bucket_size";
	public static final String SERVER_NAMES_HASH_BUCKET_SIZE_MULTISERVER = "server_names_hash_bucket_size_multiServer";
	/**
	 * Plain file names without folders; GetCertificateServlet writes the literal server.crt
	 * instead of reading SERVER_CRT.
	 */
	public static final String CLIENT_ROOT_CA_CRT = "ClientRootCA.crt";
	public static final String INTERMEDIATE_CRT = "intermediate.crt";
	public static final String SERVER_CRT = "server.crt";
	public static final String SERVER_KEY = "server.key";
	public static final String SERVER_ROOT_CA_CRT = "ServerRootCA.crt";
	public static final String SGS_CLIENT_CRT = "sgsclient.crt";
	public static final String SGS_CLIENT_KEY = "sgsclient.key";
	public static final String SCHEDULER_COUNT = "scheduler_count";
	// Builds the System32 path from SystemRoot, then WINDIR, then C:\Windows
	public static String resolveSystem32Exe(final String exeName)
	{
		// Each environment variable is read at call time, and a null or empty value falls through
		// to the next source.
		String systemRoot = System.getenv("SystemRoot");
		if (systemRoot == null || systemRoot.isEmpty())
		{
			systemRoot = System.getenv("WINDIR");
		}
		if (systemRoot == null || systemRoot.isEmpty())
		{
			// Last resort when both variables are missing or empty; the separator is the running
			// platform's, so on Windows this gives C:\Windows.
			systemRoot = "C:" + File.separator + "Windows";
		}
		// Example on Windows: with SystemRoot unset and WINDIR set to D:\WIN, the call returns
		// D:\WIN\System32\taskkill.exe; the name is appended unchanged and the file's existence is
		// not checked.
		return systemRoot + File.separator + "System32" + File.separator + exeName;
	}
	/**
	 * Static initializers run in textual order, but resolveSystem32Exe reads no fields, so these
	 * two lines could sit anywhere; they are computed once per class load and never refreshed.
	 */
	public static final String TASK_KILL_EXE = resolveSystem32Exe("taskkill.exe");
	public static final String TASK_LIST_EXE = resolveSystem32Exe("tasklist.exe");
	/**
	 * Each of these five values equals its constant's name, so one search finds both the
	 * identifier and the string.
	 */
	public static final String CERTIFICATE_TYPE = "CERTIFICATE_TYPE";
	public static final String ENTERPRISE_CA = "ENTERPRISE_CA";
	public static final String FQDN_PRESENT_IN_CERT = "FQDN_PRESENT_IN_CERT";
	public static final String MANAGE_ENGINE_CA = "MANAGE_ENGINE_CA";
	public static final String THIRD_PARTY_CA = "THIRD_PARTY_CA";

}

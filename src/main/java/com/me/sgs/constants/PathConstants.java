/*
 * Builds absolute file-system locations for the server install from the server.home system
 * property, which is resolved once to a canonical path when the class is first initialised. Every
 * directory and file path below is string concatenation off that root using the platform
 * File.separator. The plain-name constants hold only a file or folder name, which callers must
 * join to a directory themselves. Literal-only fields are compile-time constants copied into the
 * classes that use them, while the derived paths are computed at class initialisation in
 * declaration order.
 */
package com.me.sgs.constants;

import java.io.File;
import java.io.IOException;

public class PathConstants {

    /**
     * Must stay the first static field, because each derived path below concatenates it and static
     * initialisers run top to bottom. If server.home is unset, System.getProperty yields null and
     * new File(null) throws NullPointerException, so class initialisation fails and every later
     * use of this class errors out. Example: server.home=/opt/sgs/bin/.. canonicalises to
     * /opt/sgs, with no trailing separator, which is why each join below adds File.separator
     * itself.
     */
    public static final String      SERVER_HOME_PATH = getCanonicalPath(System.getProperty("server.home"));

    /**
     * A relative path is resolved against the process working directory, and . and .. segments and
     * symbolic links are resolved away. An IOException is rethrown unchecked because a static
     * field initialiser cannot throw a checked exception; thrown here, it surfaces as
     * ExceptionInInitializerError.
     */
    private static String getCanonicalPath(final String path) {
        try {
            return new File(path).getCanonicalPath();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * JRE and JRE_NEW are bare folder names. Of the two, only JRE_NEW gets a ready-made path, and
     * CA_CERTS_PATH below is built from JRE.
     */
    public static final String JRE = "jre";
    public static final String JRE_NEW = "jre_new";
    public static final String JRE_NEW_PATH = SERVER_HOME_PATH + File.separator + JRE_NEW;

    /**
     * Windows batch and Unix shell variants sit side by side, and nothing here checks the
     * operating system, so choosing between them is up to the caller.
     */
    public static final String ACCESS_LOG_ROTATE_BAT_PATH  = SERVER_HOME_PATH + File.separator + "bin" + File.separator + "AccessLogRotate.bat" ;
    public static final String ACCESS_LOG_COMPRESS_BAT_PATH  = SERVER_HOME_PATH + File.separator + "bin" + File.separator + "AccessLogCompress.bat" ;

    public static final String ACCESS_LOG_ROTATE_SH_PATH  = SERVER_HOME_PATH + File.separator + "bin" + File.separator + "AccessLogRotate.sh" ;
    public static final String ACCESS_LOG_COMPRESS_SH_PATH  = SERVER_HOME_PATH + File.separator + "bin" + File.separator + "AccessLogCompress.sh" ;

    /**
     * These runtime info files go in the logs folder directly under the home root, not under conf.
     */
    public static final String SERVER_INFO_PROPS_PATH = SERVER_HOME_PATH + File.separator + "logs" + File.separator + "server_info.props" ;

    public static final String SGS_INFO_PROPS_PATH = SERVER_HOME_PATH + File.separator + "logs" + File.separator + "sgs_info.props" ;

    /**
     * Ends with a separator so file names can be appended directly. For example, with home
     * /opt/sgs this is /opt/sgs/conf/ and COMPONENTS_CONF_PATH becomes
     * /opt/sgs/conf/components.conf; on Windows the separator is a backslash.
     */
    public static final String CONF_DIRECTORY = SERVER_HOME_PATH + File.separator + "conf" + File.separator;

    /**
     * Holds only a folder name and is not joined to any directory here.
     */
    public static final String CONF_BACKUP_FOLDER = "backup";

    public static final String SERVERS_CONF_DIRECTORY = CONF_DIRECTORY + "servers" + File.separator ;

    /**
     * AUTH_JSON, PRODUCT_CONF, SERVERDETAILS_PROPERTIES and the other bare names are compile-time
     * constants, so changing one requires recompiling the classes that reference it.
     */
    public static final String AUTH_JSON = "auth.json";

    public static final String PRODUCT_CONF = "product.conf";

    public static final String SERVERDETAILS_PROPERTIES = "ServerDetails.properties";

    public static final String COMPONENTS_CONF = "components.conf";
    public static final String COMPONENTS_CONF_PATH = CONF_DIRECTORY + COMPONENTS_CONF;

    /**
     * Only the template gets a full path here; the websettings.conf output name is left for the
     * caller to join.
     */
    public static final String WEBSETTINGS_CONF_TEMPLATE_PATH = CONF_DIRECTORY + "websettings.conf.template";
    public static final String WEBSETTINGS_CONF = "websettings.conf";

    public static final String SGS_SERVER_SETTINGS_CONF = "serversettings.conf";
    public static final String SGS_SERVER_SETTINGS_CONF_PATH = CONF_DIRECTORY + SGS_SERVER_SETTINGS_CONF;

    public static final String SCHEDULER_CONF = "scheduler.conf";

    public static final String INSTALL_CONF = "install.conf";

    /**
     * The file name ends in .json although the constant says CONF. SGS_SERVER_DETAILS_PATH below
     * joins it to the conf directory.
     */
    public static final String SGS_SERVER_DETAILS_CONF = "sgsserverdetails.json";
    public static final String KEYSTORE_PASS_KEY = "serverKeystorePassword";
    public static final String DEFAULT_KEYSTORE_PASSWORD = "changeit";
    public static final String SERVER_KEYSTORE = "server.keystore";
    /**
     * Built from JRE, not JRE_NEW, giving for example /opt/sgs/jre/lib/security/cacerts on Unix.
     */
    public static final String CA_CERTS_PATH = SERVER_HOME_PATH + File.separator + JRE + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";

    public static final String PRODUCT_CONF_PATH = CONF_DIRECTORY + PRODUCT_CONF;
    public static final String SCHEDULER_CONF_PATH = CONF_DIRECTORY+ SCHEDULER_CONF ;
    public static final String INSTALL_CONF_PATH = CONF_DIRECTORY + INSTALL_CONF ;

    public static final String SGS_SERVER_DETAILS_PATH = CONF_DIRECTORY+ SGS_SERVER_DETAILS_CONF;

    public static final String NGINX_SETTINGS_CONF_PATH = CONF_DIRECTORY + "nginxSettings.conf";

    public static final String UPGRADE_PROPERTIES_PATH = CONF_DIRECTORY + "upgrade.properties" ;

    public static final String OS_NAME_CONF_PATH = CONF_DIRECTORY + "os_details.conf";

    /**
     * These script names carry no directory. Since TOMCAT_BIN ends in a separator, joining them
     * gives for example /opt/sgs/tomcat/bin/startup.sh.
     */
    public static final String LINUX_START_TOMCAT = "startup.sh";
    public static final String LINUX_STOP_TOMCAT = "shutdown.sh";

    public static final String TOMCAT  = "tomcat";
    public static final String TOMCAT_DIRECTORY = SERVER_HOME_PATH + File.separator + TOMCAT + File.separator;
    public static final String TOMCAT_BIN = TOMCAT_DIRECTORY + "bin" + File.separator;
    /**
     * The live server.xml and its template both sit under tomcat/conf, with the template one level
     * deeper in templates.
     */
    public static final String TOMCAT_SERVER_XML_FILE = TOMCAT_DIRECTORY + "conf" + File.separator +"server.xml" ;
    public static final String TOMCAT_SERVER_XML_TEMPLATE_PATH = TOMCAT_DIRECTORY + "conf" + File.separator  + "templates" + File.separator + "server.xml.template" ;

    public static final String WINDOWS_START_TOMCAT = "startup.bat";
    public static final String WINDOWS_STOP_TOMCAT = "shutdown.bat";

    /**
     * NGINX_EXE_PATH and LINUX_NGINX below join these executable names to NGINX_DIRECTORY.
     */
    public static final String FS_NGINX_EXE = "fs_nginx.exe";
    public static final String FS_NGINX_LINUX = "sgs_nginx";

    public static final String NGINX_DIRECTORY = SERVER_HOME_PATH + File.separator + "nginx" + File.separator;
    public static final String NGINX_ERROR_LOG_PATH = NGINX_DIRECTORY + "logs" + File.separator + "error.log" ;
    /**
     * Unlike the neighbouring nginx paths, this one lives in the home bin folder and has no file
     * extension.
     */
    public static final String SGS_SERVICE = SERVER_HOME_PATH + File.separator + "bin" + File.separator + "SecureGatewayServer";
    public static final String NGINX_EXE_PATH = NGINX_DIRECTORY + FS_NGINX_EXE;
    public static final String LINUX_NGINX = NGINX_DIRECTORY + FS_NGINX_LINUX;
    public static final String NGINX_CONF_DIRECTORY = NGINX_DIRECTORY + "conf" + File.separator;
    /**
     * These subfolders of nginx/conf end in a separator, so names can be appended directly.
     */
    public static final String NGINX_BW_COMP_CONF_FILES_DIRECTORY = NGINX_CONF_DIRECTORY + "bwCompConfFiles" + File.separator;
    public static final String NGINX_CONF_SERVERS_DIRECTORY = NGINX_CONF_DIRECTORY + "servers" + File.separator ;
    /**
     * Only some of these nginx file names get a full path below; the advanced-proxy, custom,
     * proxy, ui-proxy-enabled, ws-ui and ws-ui-enabled names do not, so their users must join them
     * to a folder themselves.
     */
    public static final String NGINX_ADVANCED_PROXY_CONF = "nginx-advanced-proxy.conf";
    public static final String NGINX_CONF = "nginx.conf";
    public static final String NGINX_CUSTOM_CONF = "nginx-custom.conf";
    public static final String NGINX_PROXY_CONF = "nginx-proxy.conf";
    public static final String NGINX_SERVER_CONF = "nginx-server.conf";
    public static final String NGINX_STREAM_CONF = "nginx-stream.conf";
    public static final String NGINX_STREAM_SERVER_CONF = "nginx-stream-server.conf";
    public static final String NGINX_STREAM_UPSTREAM_SERVER_CONF = "nginx-stream-upstream-server.conf";
    public static final String NGINX_UI_DISABLED_CONF = "nginx-ui-disabled.conf";
    public static final String NGINX_UI_PROXY_ENABLED_CONF = "nginx-ui-proxy-enabled.conf";
    public static final String NGINX_WS_CONF = "nginx-ws.conf";
    public static final String NGINX_WS_UI_CONF = "nginx-ws-ui.conf";
    public static final String NGINX_WS_UI_DISABLED_CONF = "nginx-ws-ui-disabled.conf";
    public static final String NGINX_WS_UI_ENABLED_CONF = "nginx-ws-ui-enabled.conf";
    public static final String NGINX_CONF_PATH = NGINX_CONF_DIRECTORY + NGINX_CONF;
    public static final String NGINX_SERVER_CONF_PATH = NGINX_CONF_DIRECTORY + NGINX_SERVER_CONF;
    public static final String NGINX_STREAM_CONF_PATH = NGINX_CONF_DIRECTORY + NGINX_STREAM_CONF;
    public static final String NGINX_STREAM_SERVER_CONF_PATH = NGINX_CONF_DIRECTORY + NGINX_STREAM_SERVER_CONF;
    public static final String NGINX_STREAM_UPSTREAM_SERVER_CONF_PATH = NGINX_CONF_DIRECTORY + NGINX_STREAM_UPSTREAM_SERVER_CONF;
    public static final String NGINX_UI_DISABLED_FILE_PATH = NGINX_CONF_DIRECTORY + NGINX_UI_DISABLED_CONF;
    public static final String NGINX_WS_CONF_PATH = NGINX_CONF_DIRECTORY + NGINX_WS_CONF;
    public static final String NGINX_WS_UI_DISABLED_CONF_PATH = NGINX_CONF_DIRECTORY + NGINX_WS_UI_DISABLED_CONF;
    public static final String TEMPLATE = "templates";
    public static final String NGINX_BW_COMP_CONF_TEMPLATES_DIRECTORY = NGINX_CONF_DIRECTORY + "bwCompConfTemplates" + File.separator;
    /**
     * Most template names below are the output name with .template appended, and the
     * _TEMPLATE_PATH fields join them to this folder, for example
     * /opt/sgs/nginx/conf/templates/nginx.conf.template.
     */
    public static final String NGINX_CONF_TEMPLATES_DIRECTORY = NGINX_CONF_DIRECTORY + TEMPLATE + File.separator;
    public static final String NGINX_ADVANCED_PROXY_CONF_TEMPLATE = "nginx-advanced-proxy.conf.template";
    public static final String NGINX_CONF_TEMPLATE = "nginx.conf.template";
    public static final String NGINX_CUSTOM_CONF_TEMPLATE = "nginx-custom.conf.template";
    public static final String NGINX_PROXY_CONF_TEMPLATE = "nginx-proxy.conf.template";
    public static final String NGINX_PROXY_DEFAULT_CONF_TEMPLATE = "nginx-proxy-default.conf.template";
    public static final String NGINX_SERVER_CONF_TEMPLATE = "nginx-server.conf.template";
    public static final String NGINX_STREAM_CONF_TEMPLATE = "nginx-stream.conf.template";
    public static final String NGINX_STREAM_SERVER_CONF_TEMPLATE = "nginx-stream-server.conf.template";
    public static final String NGINX_STREAM_UPSTREAM_SERVER_CONF_TEMPLATE = "nginx-stream-upstream-server.conf.template";
    public static final String NGINX_UI_PROXY_ENABLED_CONF_TEMPLATE = "nginx-ui-proxy-enabled.conf.template";
    public static final String NGINX_WS_CONF_TEMPLATE = "nginx-ws.conf.template";
    public static final String NGINX_WS_UI_CONF_TEMPLATE = "nginx-ws-ui.conf.template";
    public static final String NGINX_WS_UI_ENABLED_CONF_TEMPLATE = "nginx-ws-ui-enabled.conf.template";
    public static final String NGINX_ADVANCED_PROXY_CONF_TEMPLATE_PATH = NGINX_CONF_TEMPLATES_DIRECTORY + NGINX_ADVANCED_PROXY_CONF_TEMPLATE;
    public static final String NGINX_CONF_TEMPLATE_PATH = NGINX_CONF_TEMPLATES_DIRECTORY + NGINX_CONF_TEMPLATE;
    public static final String NGINX_CUSTOM_CONF_TEMPLATE_PATH = NGINX_CONF_TEMPLATES_DIRECTORY + NGINX_CUSTOM_CONF_TEMPLATE;
    /**
     * The field name word order differs from its source: NGINX_PROXY_CONF_DEFAULT_TEMPLATE_PATH is
     * built from NGINX_PROXY_DEFAULT_CONF_TEMPLATE, which has no matching output name.
     */
    public static final String NGINX_PROXY_CONF_DEFAULT_TEMPLATE_PATH = NGINX_CONF_TEMPLATES_DIRECTORY + NGINX_PROXY_DEFAULT_CONF_TEMPLATE;
    public static final String NGINX_PROXY_CONF_TEMPLATE_PATH = NGINX_CONF_TEMPLATES_DIRECTORY + NGINX_PROXY_CONF_TEMPLATE;
    public static final String NGINX_SERVER_CONF_TEMPLATE_PATH = NGINX_CONF_TEMPLATES_DIRECTORY + NGINX_SERVER_CONF_TEMPLATE;
    public static final String NGINX_STREAM_CONF_TEMPLATE_PATH = NGINX_CONF_TEMPLATES_DIRECTORY + NGINX_STREAM_CONF_TEMPLATE;
    public static final String NGINX_STREAM_SERVER_CONF_TEMPLATE_PATH = NGINX_CONF_TEMPLATES_DIRECTORY + NGINX_STREAM_SERVER_CONF_TEMPLATE;
    public static final String NGINX_STREAM_UPSTREAM_SERVER_CONF_TEMPLATE_PATH = NGINX_CONF_TEMPLATES_DIRECTORY + NGINX_STREAM_UPSTREAM_SERVER_CONF_TEMPLATE;
    public static final String NGINX_WS_CONF_TEMPLATE_PATH = NGINX_CONF_TEMPLATES_DIRECTORY + NGINX_WS_CONF_TEMPLATE;
    public static final String NGINX_WS_UI_CONF_TEMPLATE_PATH = NGINX_CONF_TEMPLATES_DIRECTORY + NGINX_WS_UI_CONF_TEMPLATE;

    /**
     * Unlike the other conf entries, this name has no extension.
     */
    public static final String MULTI_SERVERDETAILS_FILE_PATH = CONF_DIRECTORY + "multiServerDetails";
    /**
     * The lock files live in the home bin folder, except PPM_LOCK_PATH, which sits directly in the
     * home root.
     */
    public static final String MULTI_SERVER_FAILURE_RECONF_LOCK = "multiServerFailureReconf.lock";
    public static final String MULTI_SERVER_FAILURE_RECONF_LOCK_PATH = SERVER_HOME_PATH + File.separator + "bin" + File.separator + MULTI_SERVER_FAILURE_RECONF_LOCK;
    public static final String MULTI_SERVER_FILE_LOCK_PATH = SERVER_HOME_PATH + File.separator + "bin" + File.separator + "multiServerFile.lock" ;
    public static final String MULTI_SERVER_TEMPLATES_DIRECTORY = NGINX_CONF_TEMPLATES_DIRECTORY + "multiserver" + File.separator ;
    /**
     * Reuses the nginx.conf.template name one folder deeper, so it resolves to
     * /opt/sgs/nginx/conf/templates/multiserver/nginx.conf.template and is distinct from
     * NGINX_CONF_TEMPLATE_PATH.
     */
    public static final String MULTI_SERVER_NGINX_CONF_TEMPLATE_PATH = MULTI_SERVER_TEMPLATES_DIRECTORY + NGINX_CONF_TEMPLATE;
    public static final String MULTI_SERVER_PARTIAL_RECONF_LOCK_PATH = SERVER_HOME_PATH + File.separator + "bin" + File.separator + "multiServerPartialPPMReconf.lock" ;
    public static final String MULTI_SERVER_PPM_LOCK = "multiServerPPM.lock";
    public static final String MULTI_SERVER_PPM_LOCK_PATH = SERVER_HOME_PATH + File.separator + "bin" + File.separator + MULTI_SERVER_PPM_LOCK;
    /**
     * Joined to the home root with a single separator, for example /opt/sgs/ppm.lock.
     */
    public static final String PPM_LOCK_PATH = SERVER_HOME_PATH + File.separator + "ppm.lock";

}

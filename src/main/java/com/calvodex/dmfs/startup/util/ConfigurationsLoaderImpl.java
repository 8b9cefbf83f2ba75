package com.calvodex.dmfs.startup.util;

import com.me.sgs.constants.PathConstants;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.FileAccessUtil;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ConfigurationsLoader implementation responsible for generating Tomcat and Nginx configuration files
 * used by the Secure Gateway Server.
 */
public class ConfigurationsLoaderImpl implements ConfigurationsLoader {

    private static final Logger LOGGER = Logger.getLogger(ConfigurationsLoaderImpl.class.getName());
    private static final String SERVER_HOME = "SERVER_HOME";
    private static final String SERVER_HOST_NAME = "SERVER_HOST_NAME";
    private static final String JRE_HOME = "JRE_HOME";
    /**
     * This delimiter is passed to every findAndReplaceStrings call in this class.
     */
    protected static final String KEY_PREFIX_SUFFIX = "%";

    /**
     * This is resolved once when the class loads and shared by all instances.
     */
    protected static String serverHome = SGSConfigurationUtil.getServerHomeCanonicalPath();

    /**
     * Generates the server.xml configuration file for Tomcat using the provided properties.
     *
     * @param properties The configuration properties to be used for generating the server.xml file.
     *                   These properties include various settings required for Tomcat's configuration.
     */
    @Override
    public void generateTomcatConfFiles(Properties properties) {
        // The work is delegated to a method synchronized on this instance, so generations through
        // one loader never overlap.
        generateSynchronisedTomcatConfFiles(properties);
    }

    /**
     * Generates Nginx configuration files (nginx.conf, nginx-ws.conf, nginx-ws-ui.conf, nginx-proxy.conf),
     * based on the provided properties. If the required conditions for generating these files are met,
     * the files will be created; otherwise, the corresponding files will not be generated.
     *
     * @param properties The configuration properties used to determine the generation of Nginx configuration files.
     *                   These properties might include settings like Nginx-specific parameters,
     *                   such as the server listening port, websocket settings, etc.
     */
    @Override
    public void generateNginxConfFiles(Properties properties) {
        // This is serialized the same way as Tomcat generation, on this instance's monitor.
        generateSynchronisedNginxConfFiles(properties);
    }

    /**
     * Generates synchronized Tomcat configuration files (server.xml) based on the provided properties.
     * This method is synchronized to avoid concurrent modification issues when multiple threads
     * attempt to update Tomcat configuration files.
     *
     * @param wsProps The configuration properties used to generate the Tomcat server.xml file.
     *                These properties include settings such as port numbers, Tomcat-specific parameters,
     *                and other configuration details required for server setup.
     */
    public synchronized void generateSynchronisedTomcatConfFiles(Properties wsProps) {
        try {
            // A null server home skips Tomcat generation without logging and without changing the
            // configured flag.
            if (serverHome != null) {
                FileAccessUtil.findAndReplaceStrings(PathConstants.TOMCAT_SERVER_XML_TEMPLATE_PATH, PathConstants.TOMCAT_SERVER_XML_FILE, wsProps, KEY_PREFIX_SUFFIX);
            }
        } catch (Exception e) {
            // Any failure while rendering server.xml marks SGS unconfigured.
            SGSConfigurationUtil.getInstance().setSGSConfigured(false);
            LOGGER.log(Level.WARNING, "Caught exception in generateTomcatConfFiles()", e);
        }
    }



    /**
     * Generates synchronized configuration files for Nginx (nginx.conf, nginx-ws.conf, nginx-ws-ui.conf, nginx-proxy.conf)
     * based on the provided properties. This method ensures that Nginx configuration file generation is thread-safe.
     *
     * @param wsProps The configuration properties used to generate the Nginx configuration files.
     *                These properties may include settings such as server listening ports, proxy settings,
     *                WebSocket configurations, and other Nginx-specific parameters.
     */
    public synchronized void generateSynchronisedNginxConfFiles(Properties wsProps) {
        try {
            if (serverHome == null) {
                // An empty exception is thrown only to reach the catch block, which marks SGS
                // unconfigured.
                throw new Exception();
            }
            setCommonNginxProperties(wsProps, PathConstants.NGINX_STREAM_CONF_TEMPLATE_PATH,
                    SGSConfigurationUtil.getInstance().isTcpForwardingEnabled(), PathConstants.NGINX_WS_CONF_TEMPLATE_PATH,
                    SGSConfigurationUtil.getInstance().isWebsocketForwardingEnabled(),
                    PathConstants.NGINX_CONF_TEMPLATE_PATH, PathConstants.NGINX_WS_UI_CONF_TEMPLATE_PATH);
            SGSConfigurationUtil.getInstance().setSGSConfigured(true);
            LOGGER.log(Level.INFO, "Configuration Completed Successfully !!");
        } catch (Exception ex) {
            // Failures here clear the configured flag, which is set above only after a normal
            // return.
            SGSConfigurationUtil.getInstance().setSGSConfigured(false);
            LOGGER.log(Level.WARNING, "Caught exception in generateNginxConfFiles()", ex);
        }
    }

    /**
     * Sets common properties for Nginx configuration files (nginx.conf, nginx-ws.conf, nginx-ws-ui.conf and nginx-proxy.conf).
     *
     * @param wsProps                    The configuration properties used to generate the Nginx configuration files.
     * @param isTcpForwardingEnabled     A flag indicating whether TCP forwarding is enabled.
     * @param isWebsocketForwardingEnabled A flag indicating whether WebSocket forwarding is enabled.
     * @throws Exception If any error occurs while generating the files; SGS is then marked unconfigured.
     */
    protected void setCommonNginxProperties(Properties wsProps, String nginxStreamTemplateFileName,
                                            boolean isTcpForwardingEnabled, String nginxWsTemplateFileName,
                                            Boolean isWebsocketForwardingEnabled, String nginxTemplate, String nginxwsuiConfTemplate) throws Exception {
        try {
            if (serverHome == null) {
                // This repeats the null check because the method is protected and can be called
                // directly.
                throw new Exception();
            }
            // Backslashes become forward slashes for use inside nginx files, so "C:\SGS" becomes
            // "C:/SGS".
            String serverHomeForNginx = serverHome.replaceAll("\\\\", "/");
            Properties templateProps = new Properties();
            // Working on a copy leaves the caller's wsProps untouched by every handler below.
            templateProps.putAll(wsProps); // copy wsProps (the copy is modified inside the method)
            setupProperties(templateProps, serverHomeForNginx, isTcpForwardingEnabled, isWebsocketForwardingEnabled);
            handleClientCertificateAuthHandling(templateProps);
            handleMobileAppApiAccess(templateProps);
            handleExternalApiAccess(templateProps);
            handleUIAccessEnabling(templateProps);
            handleCustomConfigurationFile(templateProps);
            //websettings.conf should have only websettings.conf related props not nginx related propeties
            Properties webSettingsProps = new Properties();
            webSettingsProps.putAll(templateProps);
            //nginx related property shall not come to webSettingsProps
            NginxConfigurator.getNginxConfigurationProps().keySet().forEach(webSettingsProps::remove);
            // websettings is updated for the server named by the current thread.
            WebServerUtil.updateWebServerProperties(Thread.currentThread().getName(), webSettingsProps);
            Properties sgsProps = WebServerUtil.getTomCatProperties();
            // The merge order sets precedence, since a later putAll overwrites earlier keys. Saved
            // SGS settings override the handler-computed values, and the nginx component props
            // override both.
            templateProps.putAll(sgsProps); // copy sgssettings and put it on the temporary prop set
            templateProps.putAll(NginxConfigurator.getNginxConfigurationProps());// to get the include prop files from the dynamically generated files
            generateConfigurationFiles(templateProps, isTcpForwardingEnabled, isWebsocketForwardingEnabled, nginxTemplate, nginxWsTemplateFileName, nginxStreamTemplateFileName);
            LOGGER.log(Level.INFO, "Configuration Completed Successfully !!");
        } catch (Exception ex) {
            SGSConfigurationUtil.getInstance().setSGSConfigured(false);
            LOGGER.log(Level.WARNING, "Caught exception in generateNginxConfFiles()", ex);
            throw ex;
        }
    }

    /**
     * Configures various properties and settings required for generating
     * Nginx and Tomcat configuration files.
     *
     * This method performs several tasks:
     * <ul>
     *     <li>Adds the server home path and hostname to properties.</li>
     *     <li>Sets the correct JRE path based on the system's directory.</li>
     *     <li>Logs the enablement status of various forwarding settings.</li>
     *     <li>Adds component-level properties for TCP and Websocket forwarding.</li>
     *     <li>Handles IP whitelisting and rate limiting for Nginx.</li>
     * </ul>
     *
     * @param wsProps                The properties object containing web server configuration settings.
     * @param serverHomeForNginx     The server home path used by Nginx.
     * @param isTcpForwardingEnabled Indicates if TCP forwarding is enabled.
     * @param isWebsocketForwardingEnabled Indicates if Websocket forwarding is enabled.
     * @throws Exception If any error occurs during the setup process.
     */
    private static void setupProperties(Properties wsProps, String serverHomeForNginx, boolean isTcpForwardingEnabled,
                                        boolean isWebsocketForwardingEnabled) throws Exception {
        wsProps.setProperty(SERVER_HOME, serverHomeForNginx);
        // An UnknownHostException from the lookup leaves setupProperties and marks SGS
        // unconfigured.
        wsProps.setProperty(SERVER_HOST_NAME, InetAddress.getLocalHost().getHostName());
        //for not a valid FQDN  , use getHostName()
        wsProps.setProperty("server.redirect.hostname", (wsProps.getProperty("fqdn")!=null && !wsProps.getProperty("fqdn").isEmpty())?wsProps.getProperty("fqdn") : InetAddress.getLocalHost().getHostName());
        // jre_new is preferred whenever its directory exists.
        if (new File(PathConstants.JRE_NEW_PATH).isDirectory()) {
            wsProps.setProperty(JRE_HOME, "jre_new");
            LOGGER.log(Level.INFO, "jre_new is set as property");
        } else {
            wsProps.setProperty(JRE_HOME, "jre");
            LOGGER.log(Level.INFO, "jre is set as property");
        }
        LOGGER.log(Level.INFO, "Forwarding Enabled : TCP {0} WSS {1}", new Object[]{isTcpForwardingEnabled, isWebsocketForwardingEnabled});
        // To store values for component template except the props in sgssettings.conf
        Properties componentProps = new Properties();
        // nginx-ws.conf
        componentProps.setProperty("INCLUDE_WS_CONF", isWebsocketForwardingEnabled ? "include nginx-ws.conf;" : "");
        // nginx-stream.conf
        componentProps.setProperty("INCLUDE_STREAM_CONF", isTcpForwardingEnabled ? "include nginx-stream.conf;" : "");

        // Registering these before setupProxyRateLimiting and the removal in setCommonNginxProperties is required
        // for them to reach the nginx templates and stay out of websettings.
        NginxConfigurator.updateNginxConfigurationProps(componentProps);

        //handling IP Whitelisting
        setupIPWhitelisting(wsProps);
        setupProxyRateLimiting(wsProps);
    }

    private static void setupIPWhitelisting(Properties wsProps) {

        String content = "";
        //to accept specific address
        if ("true".equalsIgnoreCase(wsProps.getProperty("ui.enabled")) && wsProps.containsKey("allow.ui.ip.list") && !wsProps.getProperty("allow.ui.ip.list").trim().isEmpty()) {
            content = getNginxIPWhitelistContent(content, wsProps);
            if (!content.trim().isEmpty()) {
                content = content.concat("deny all; ");
            }
        }
        // The key is always set, possibly to "", so the template placeholder is always replaced.
        wsProps.setProperty("content.allow.specific.address", content);
    }

    private static String getNginxIPWhitelistContent(String content, Properties wsProps) {
        String[] ipArray = wsProps.getProperty("allow.ui.ip.list").trim().split(",");
        for (String ip : ipArray) {
            if (ip.contains("/")) {
                //handling CIDR notation
                String[] ipParts = ip.trim().split("/", -1);
                try {
                    int cidrNotation = Math.min(32, Math.max(8, Integer.parseInt(ipParts[1])));
                    content = content.concat("allow " + ipParts[0] + "/" + cidrNotation + "; ");
                } catch (NumberFormatException e) {
                    LOGGER.log(Level.INFO, "Invalid CIDR notation {0}", ipParts[1]);
                }
            } else if (!ip.trim().isEmpty()) {
                //handling IP as simple string
                content = content.concat("allow " + ip.trim() + "; ");
            }
        }
        return content;
    }

    /**
     * Sets up proxy-aware rate limiting configuration by reading properties from serversettings.conf.
     * Falls back to default rate limiting if the proxy properties are not configured.
     */
    private static void setupProxyRateLimiting(Properties wsProps) throws Exception {
        // In case the server is behind a layer 7 proxy, we need to extract the client IP from the trusted header
        // and use it for rate limiting. Otherwise, we use the remote address.
        String proxyServerIp = "";
        String proxyClientIpHeader = "";
        // A failure to read serversettings.conf is logged and not rethrown, so rate limiting falls
        // back to the default map.
        try {
            // Read from serversettings.conf using SGS util
            String sgsProxyServerIp = com.calvodex.dmfs.startup.util.WebServerUtil.getSGSProperty("proxy.server.ip");
            String sgsProxyClientIpHeader = com.calvodex.dmfs.startup.util.WebServerUtil.getSGSProperty("proxy.client.ip.header");

            proxyServerIp = (sgsProxyServerIp != null) ? sgsProxyServerIp.trim() : "";
            proxyClientIpHeader = (sgsProxyClientIpHeader != null) ? sgsProxyClientIpHeader.trim() : "";
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to load proxy rate limiting properties from serversettings.conf. Using default rate limiting.", e);
        }

        // Both values must be non-empty for the proxy-aware maps to be written. If the read above
        // failed, both stay empty and the default map is used.
        if (!proxyServerIp.isEmpty() && !proxyClientIpHeader.isEmpty()) {
            // Nginx variable holding the configured client IP header
            String nginxHeaderVar = "$http_" + proxyClientIpHeader.toLowerCase().replace("-", "_");

            StringBuilder rateLimitConfig = new StringBuilder();
            // geo block to identify trusted proxies
            rateLimitConfig.append("geo $is_trusted_proxy {\n");
            rateLimitConfig.append("         default 0;\n");
            String[] proxyIps = proxyServerIp.split(",");
            for (String ip : proxyIps) {
                String trimmedIp = ip.trim();
                if (!trimmedIp.isEmpty()) {
                    if (!trimmedIp.contains("/")) {
                        trimmedIp = trimmedIp + "/32";
                    }
                    rateLimitConfig.append("         ").append(trimmedIp).append(" 1;\n");
                }
            }
            rateLimitConfig.append("     }\n\n");

            // Use the client IP header when present, otherwise fall back to the remote address
            rateLimitConfig.append("     map ").append(nginxHeaderVar).append(" $resolved_client_ip {\n");
            rateLimitConfig.append("         default ").append(nginxHeaderVar).append(";\n");
            // A trusted proxy that sends the header empty still gets a key, namely its own remote
            // address.
            rateLimitConfig.append("         \"\" $binary_remote_addr;\n");
            rateLimitConfig.append("     }\n\n");

            // map to decide which IP to use for rate limiting (proxy-aware)
            rateLimitConfig.append("     map $is_trusted_proxy $rate_limit_key {\n");
            // A request whose remote address is not a listed proxy is always keyed by its own
            // address. A client that connects directly cannot pick its rate-limit key by sending
            // the header.
            rateLimitConfig.append("         0 $binary_remote_addr;\n");
            rateLimitConfig.append("         1 $resolved_client_ip;\n");
            rateLimitConfig.append("     }");

            persistProxyRateLimitConfig(rateLimitConfig.toString());

            LOGGER.log(Level.INFO, "Proxy-aware rate limiting configured from serversettings.conf with proxy IP(s): {0}, client IP header: {1}",
                    new Object[]{proxyServerIp, proxyClientIpHeader});
        } else {
            // Fallback: No proxy configured, use default Nginx behavior
            String defaultRateLimitConfig = "map $binary_remote_addr $rate_limit_key {\n         default $binary_remote_addr;\n     }";

            persistProxyRateLimitConfig(defaultRateLimitConfig);

            LOGGER.log(Level.INFO, "No proxy configured in serversettings.conf for rate limiting, using default $binary_remote_addr");
        }
    }

    /**
     * Persists the proxy rate-limit map block so later Nginx template rendering can use it.
     */
    private static void persistProxyRateLimitConfig(String rateLimitConfig) {
        Properties rateLimitProps = new Properties();
        rateLimitProps.setProperty("PROXY_RATE_LIMIT_CONFIG", rateLimitConfig);
        NginxConfigurator.updateNginxConfigurationProps(rateLimitProps);
        // The key is also written straight into the shared nginx props, so the merge in setCommonNginxProperties
        // carries this block.
        NginxConfigurator.getNginxConfigurationProps().setProperty("PROXY_RATE_LIMIT_CONFIG", rateLimitConfig);
    }

    /**
     * Generates the configuration files for the web server by applying the provided properties.
     * This method handles the generation of Nginx configuration files and adjusts settings based on
     * the product and server build details. It also handles server-specific configurations and backup
     * configurations for older product builds.
     *
     * <p>Steps involved in the method:</p>
     * <ul>
     *   <li>Configures the `nginx_hash_bucket_size` for the server based on properties.</li>
     *   <li>Generates component-specific Nginx configuration files based on the provided properties,
     *       including TCP and WebSocket forwarding settings, as well as templates for various Nginx configurations.</li>
     *   <li>Handles backward compatibility by setting up backup and server-specific configurations
     *       if the server is being upgraded or is running on an older product version.</li>
     *   <li>Copies backup files for advanced proxy settings and UI-related configurations if necessary.</li>
     *   <li>Updates the Nginx proxy configuration file using the provided properties.</li>
     * </ul>
     *
     * @param wsProps The configuration properties used to generate the configuration files.
     * @param isTcpForwardingEnabled Flag indicating whether TCP forwarding is enabled.
     * @param isWebsocketForwardingEnabled Flag indicating whether WebSocket forwarding is enabled.
     * @param nginxTemplate The path to the Nginx template file.
     * @param nginxWsTemplateFileName The path to the WebSocket Nginx template file.
     * @param nginxStreamTemplateFileName The path to the stream Nginx template file.
     * @throws Exception If an error occurs while generating the configuration files.
     */
    private static void generateConfigurationFiles(Properties wsProps, boolean isTcpForwardingEnabled,
                                                   boolean isWebsocketForwardingEnabled, String nginxTemplate,
                                                   String nginxWsTemplateFileName, String nginxStreamTemplateFileName) throws Exception {
        // The current thread's name is used as the server name throughout. Callers must run
        // generation on a thread named after the target server.
        String serverName = Thread.currentThread().getName();
        // The bucket size is written into wsProps before the component files are rendered from it.
        SGSFactoryProvider.getServerConfigurationMode().setNginxHashMapBucketSize(wsProps, LOGGER);

        SGSFactoryProvider.getServerConfigurationMode().generateComponentSpecificNginxFiles(wsProps, isTcpForwardingEnabled,
                isWebsocketForwardingEnabled, nginxTemplate, nginxWsTemplateFileName,
                nginxStreamTemplateFileName, KEY_PREFIX_SUFFIX);

        // nginx-custom.conf is generated only when the flag is exactly "true" in any case. The
        // same test decides INCLUDE_CUSTOM_PROXY_CONF in handleCustomConfigurationFile.
        if (wsProps.containsKey("exclusion.api.nginx.proxy.added") && wsProps.getProperty("exclusion.api.nginx.proxy.added").equalsIgnoreCase("true")) {
            String customConfPath = NginxConfigurationUtil.getNginxConfFolder(Thread.currentThread().getName()) + "nginx-custom.conf";
            FileAccessUtil.findAndReplaceStrings(PathConstants.NGINX_CUSTOM_CONF_TEMPLATE_PATH, customConfPath, wsProps, KEY_PREFIX_SUFFIX);
        }

        String proxyFile = NginxConfigurationUtil.getNginxConfFolder(serverName) + "nginx-proxy.conf";
        String templatePath = NginxConfigurationUtil.getNginxTemplate(serverName, "nginx-proxy.conf.template");
        // When the per-server proxy template is missing, only the check below falls back to the
        // shared template.
        if (!FileAccessUtil.isFileExists(templatePath)) {
            templatePath = PathConstants.NGINX_PROXY_CONF_TEMPLATE_PATH;
        }
        byte[] fileContent = Files.readAllBytes(Paths.get(templatePath));
        String proxyFileData = new String(fileContent);
        // A template that mentions "/webclient" is not rendered. nginx-proxy.conf is produced from
        // the default template instead, and the per-server template is left as it is.
        if (proxyFileData.contains("/webclient")) {
            LOGGER.info("The proxy Configuration contains Client requests. So generating a proxy file from default.");
            FileAccessUtil.findAndReplaceStrings(PathConstants.NGINX_PROXY_CONF_DEFAULT_TEMPLATE_PATH, proxyFile, wsProps, KEY_PREFIX_SUFFIX);
        } else {
            String proxyTemplatePath = NginxConfigurationUtil.getNginxTemplate(serverName, "nginx-proxy.conf.template");
            if (!FileAccessUtil.isFileExists(proxyTemplatePath)) {
                // On first run the shared template is copied into the per-server location, and
                // later runs render from that copy.
                FileAccessUtil.copyFile(PathConstants.NGINX_PROXY_CONF_TEMPLATE_PATH, proxyTemplatePath);
            }
            FileAccessUtil.findAndReplaceStrings(proxyTemplatePath, proxyFile, wsProps, KEY_PREFIX_SUFFIX);
        }

        //FOR BACKWARD COMPATIBILITY STARTS
        handleBackwardCompatibility(serverName, wsProps);
        //FOR BACKWARD COMPATIBILITY ENDS
    }

    /**
     * Handles backward compatibility by configuring nginx advanced proxy and UI-related settings for older product builds.
     * This method ensures that, if the product build is older, backup configurations are loaded for advanced proxy settings
     * and UI configurations are updated accordingly based on the UI enabled status. It also handles the disabled state
     * of the UI if applicable.
     *
     * @param serverName The name of the server for which the configurations are being handled.
     * @param wsProps The configuration properties used to generate the configuration files.
     * @throws Exception If an error occurs during the backward compatibility handling process.
     */
    private static void handleBackwardCompatibility(String serverName, Properties wsProps) throws Exception {
        ServerDetailsMeta serverDetailsMeta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
        String productCode = serverDetailsMeta.productCode;
        Properties compProductProps = WebServerUtil.getCompatibleProductDetails();
        // A missing threshold property makes parseInt throw. The exception leaves this method and
        // is caught in setCommonNginxProperties, which marks SGS unconfigured.
        int advancedProxySettingsSupportedBuild = Integer.parseInt
                (productCode.equalsIgnoreCase("MDMP") ? compProductProps.getProperty("advanced.proxy.settings.introduced.build.mdmp")
                        : compProductProps.getProperty("advanced.proxy.settings.introduced.build.dc"));
        boolean isUIEnabled = wsProps.containsKey("ui.enabled") && !wsProps.getProperty("ui.enabled").isEmpty() && wsProps.getProperty("ui.enabled").equalsIgnoreCase("true");

        // Builds older than the threshold get their advanced-proxy and UI files under
        // bwCompConfFiles. Newer builds use the per-server templates in the else branch.
        if (Integer.parseInt(serverDetailsMeta.serverBuildNumber) < advancedProxySettingsSupportedBuild) {
            String bwCompConfFilesForServer = NginxConfigurationUtil.getNginxConfFolder(serverName) + "bwCompConfFiles" + File.separator;
            // back up the nginx-advanced-proxy.conf template for the server
            String nginxAdvancedProxyFileTemplateBackUp = PathConstants.NGINX_BW_COMP_CONF_TEMPLATES_DIRECTORY + serverName + File.separator
                    + "nginx-advanced-proxy.conf.template";
            // The per-server template backup is copied only once. An existing copy is kept and
            // re-rendered on every run.
            if (!FileAccessUtil.isFileExists(nginxAdvancedProxyFileTemplateBackUp)) {
                FileAccessUtil.copyFile(PathConstants.NGINX_BW_COMP_CONF_TEMPLATES_DIRECTORY
                                + "nginx-advanced-proxy.conf.template",
                        nginxAdvancedProxyFileTemplateBackUp);
            }
            String nginxAdvancedProxyFileBackUp = bwCompConfFilesForServer + "nginx-advanced-proxy.conf";
            FileAccessUtil.createParentDirectory(nginxAdvancedProxyFileBackUp);
            FileAccessUtil.findAndReplaceStrings(nginxAdvancedProxyFileTemplateBackUp, nginxAdvancedProxyFileBackUp, wsProps, KEY_PREFIX_SUFFIX);

            if (isUIEnabled) {
                //UI is enabled, so the UI proxy backup files are generated as well
                String nginxUIProxyFileTemplateBackUp = PathConstants.NGINX_BW_COMP_CONF_TEMPLATES_DIRECTORY +
                        "nginx-ui-proxy-enabled.conf.template";
                String nginxUIProxyFileBackUp = bwCompConfFilesForServer + "nginx-ui-proxy-enabled.conf";
                FileAccessUtil.createParentDirectory(nginxUIProxyFileBackUp);
                FileAccessUtil.findAndReplaceStrings(nginxUIProxyFileTemplateBackUp, nginxUIProxyFileBackUp, wsProps, KEY_PREFIX_SUFFIX);

                String nginxWSUIProxyFileTemplateBackUp = PathConstants.NGINX_BW_COMP_CONF_TEMPLATES_DIRECTORY +
                        "nginx-ws-ui-enabled.conf.template";
                String nginxWSUIProxyFileBackUp = bwCompConfFilesForServer + "nginx-ws-ui-enabled.conf";
                FileAccessUtil.createParentDirectory(nginxWSUIProxyFileBackUp);
                FileAccessUtil.findAndReplaceStrings(nginxWSUIProxyFileTemplateBackUp, nginxWSUIProxyFileBackUp, wsProps, KEY_PREFIX_SUFFIX);
            } else {
                //handling nginx.dev.mode value while ui is disabled
                if (wsProps.containsKey("nginx.dev.mode") && !((String) wsProps.get("nginx.dev.mode")).isEmpty()) {
                    //only the nginx.dev.mode key is replaced in the UI disabled files
                    Properties nginxDevModeProps = new Properties();
                    // Only nginx.dev.mode is substituted in the UI-disabled files here. Every
                    // other placeholder in them is left as is.
                    nginxDevModeProps.put("nginx.dev.mode", wsProps.get("nginx.dev.mode"));
                    FileAccessUtil.findAndReplaceStrings(PathConstants.NGINX_UI_DISABLED_FILE_PATH, PathConstants.NGINX_UI_DISABLED_FILE_PATH,
                            nginxDevModeProps, KEY_PREFIX_SUFFIX);
                    FileAccessUtil.findAndReplaceStrings(PathConstants.NGINX_WS_UI_DISABLED_CONF_PATH, PathConstants.NGINX_WS_UI_DISABLED_CONF_PATH,
                            nginxDevModeProps, KEY_PREFIX_SUFFIX);

                }
            }
        } else {
            String serverConfFolder =  NginxConfigurationUtil.getNginxConfFolder(serverName);
            String templatePath = NginxConfigurationUtil.getNginxTemplate(serverName, "nginx-advanced-proxy.conf.template");
            if (!FileAccessUtil.isFileExists(templatePath)) {
                FileAccessUtil.copyFile(PathConstants.NGINX_ADVANCED_PROXY_CONF_TEMPLATE_PATH, templatePath);
            }
            FileAccessUtil.findAndReplaceStrings(templatePath, serverConfFolder + "nginx-advanced-proxy.conf", wsProps, KEY_PREFIX_SUFFIX);
            if(isUIEnabled){
                String uiProxyTemplatePath = NginxConfigurationUtil.getNginxTemplate(serverName, "nginx-ws-ui.conf.template");
                if(!FileAccessUtil.isFileExists(uiProxyTemplatePath)){
                    FileAccessUtil.copyFile(PathConstants.NGINX_WS_UI_CONF_TEMPLATE_PATH, uiProxyTemplatePath);
                }
                FileAccessUtil.findAndReplaceStrings(uiProxyTemplatePath,
                        serverConfFolder + "nginx-ws-ui.conf", wsProps, KEY_PREFIX_SUFFIX);
            } else {
                // ui is disabled so updating nginx-ws-ui-disabled.conf and nginx-ui-disabled.conf
                FileAccessUtil.findAndReplaceStrings(PathConstants.NGINX_UI_DISABLED_FILE_PATH, PathConstants.NGINX_UI_DISABLED_FILE_PATH, wsProps, KEY_PREFIX_SUFFIX);
                FileAccessUtil.findAndReplaceStrings(PathConstants.NGINX_WS_UI_DISABLED_CONF_PATH, PathConstants.NGINX_WS_UI_DISABLED_CONF_PATH, wsProps, KEY_PREFIX_SUFFIX);
            }
        }
    }

    /**
     * Handles custom configuration files for Nginx proxying.
     * This method checks whether custom proxying is enabled for specific files (nginx-custom.conf)
     * and sets the appropriate values in the provided properties.
     *
     * @param wsProps The configuration properties to be updated with custom Nginx proxy settings.
     */
    private static void handleCustomConfigurationFile(Properties wsProps) {
        if (wsProps.containsKey("exclusion.api.nginx.proxy.added") && wsProps.getProperty("exclusion.api.nginx.proxy.added").equalsIgnoreCase("true")) {
            // The include path is built from internal.servername, not from the thread name.
            wsProps.put("INCLUDE_CUSTOM_PROXY_CONF", NginxConfigurationUtil.includeServerSpecificPathForFile(String.valueOf(wsProps.get("internal.servername")), "nginx-custom.conf"));
        } else {
            // The empty string removes the custom include from the rendered nginx file.
            wsProps.put("INCLUDE_CUSTOM_PROXY_CONF", "");
        }
    }

    /**
     * Handles the External Api Access configurations
     *
     * @param wsProps The configuration properties to be used for generating the Nginx configuration file.
     */
    private static void handleExternalApiAccess(Properties wsProps) {
        try {
            // Any value other than "true" in any case, including a missing key, means disabled.
            Boolean isExternalAPIAccessEnabled = Boolean.valueOf(wsProps.getProperty("external.api.access.enabled", "false"));
            LOGGER.log(Level.INFO, " Handling for External API access via SGS:- {0}", isExternalAPIAccessEnabled);
            if (isExternalAPIAccessEnabled) {
                wsProps.put("external.api.disabled.message", "");
            } else {
                // The disabled message depends on the product code. MDMP gets its own text and
                // every other code gets the second one.
                String productcode = ServerDetailsUtil.fetchServerSpecificDetails(Thread.currentThread().getName()).productCode;
                if (productcode.equalsIgnoreCase("MDMP")) {
                    wsProps.put("external.api.disabled.message", "return 404 \"External API access is currently disabled. To allow API communication via the Secure Gateway Server, please enable this setting in Admin > Security Settings > Secure Gateway Server. Learn More : https://docs.vendor.example/mdm/help/manage-access-control-via-sgs.html\";");
                } else {
                    wsProps.put("external.api.disabled.message", "return 404 \"External API access is currently disabled. To allow API communication via the Secure Gateway Server, please enable this setting in Admin -> NAT Settings -> Secure Gateway Server. Learn More : https://docs.vendor.example/endpoint/secure-gateway-server/manage-external-api-access-control-via-sgs.html\";");
                }
            }
            LOGGER.log(Level.INFO, "web server properties after handleExternalApiAccess status:- {0}", isExternalAPIAccessEnabled);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updating websettings.conf file regarding External Api Access. {0}", e);
        }
    }

    /**
     * Handles the Mobile app API configurations
     *
     * @param wsProps The configuration properties to be used for generating the Nginx configuration file.
     */
    private void handleMobileAppApiAccess(Properties wsProps) {
        try {
            boolean isMobileAppCommEnabled = Boolean.parseBoolean(wsProps.getProperty("mobile.app.comm.enabled", "false"));
            // The override can only turn access off. Base "true" with override "false" gives
            // false, and base "false" stays false whatever the override says.
            isMobileAppCommEnabled = (!wsProps.containsKey("overridden.mobile.app.comm.enabled") || (!wsProps.getProperty("overridden.mobile.app.comm.enabled").equalsIgnoreCase("false"))) && isMobileAppCommEnabled;
            LOGGER.log(Level.INFO, " Handling for mobileapp api access via SGS:- {0}", isMobileAppCommEnabled);
            if (isMobileAppCommEnabled) {
                // "#" is the nginx comment marker, so the line carrying this placeholder is
                // commented out when mobile access is enabled.
                wsProps.put("mobileapp.useragent.verify", "#");
            } else {
                wsProps.put("mobileapp.useragent.verify", "");
            }
            // The proxy-headers include is set whether or not mobile access is enabled.
            wsProps.put("mobile.app.proxy.headers", "include nginx-mobile-app-proxy-headers.conf;");
            LOGGER.log(Level.INFO, "web server properties after handleMobileApiAccess status:- {0}", isMobileAppCommEnabled);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updating websettings.conf file regarding MobileAppApi Access.{0}", e);
        }
    }


    /**
     * Handles the configuration for Client Certificate Authentication in Nginx.
     * Updates the SSL client verification settings and logging levels based on the provided properties.
     *
     * @param wsProps the properties containing configuration for Client Certificate Authentication.
     */
    private void handleClientCertificateAuthHandling(Properties wsProps) {
        try {
            boolean isForceDisableClientCertAuth = wsProps.containsKey("force.disable.client.cert.auth")
                    && wsProps.getProperty("force.disable.client.cert.auth", "false").equals("true");
            LOGGER.info(" Handling for client certificate auth: Force Disable Client Cert auth: " + isForceDisableClientCertAuth);
            if (isForceDisableClientCertAuth) {
                wsProps.setProperty("ssl.verify.client", "off");
                wsProps.setProperty("disable.clientcert.verify", "#");
                // Client cert auth is turned off explicitly
                wsProps.setProperty("client.cert.auth.enabled", "false");
            } else {
                // optional_no_ca asks nginx to request a client certificate without requiring it
                // to chain to a trusted CA.
                wsProps.setProperty("ssl.verify.client", "optional_no_ca");
                wsProps.put("disable.clientcert.verify", "");
                boolean isEnableClientCertAuth = wsProps.containsKey("client.cert.auth.enabled") && wsProps.getProperty("client.cert.auth.enabled", "false").equals("true");
                // When auth is required, only SUCCESS matches. Otherwise NONE, a connection with
                // no client certificate, also passes.
                if (isEnableClientCertAuth) {
                    wsProps.setProperty("client.cert.auth.level", "SUCCESS$");
                } else {
                    wsProps.setProperty("client.cert.auth.level", "SUCCESS$|NONE$");
                }
            }
            LOGGER.info("web server properties after Client certificate authentication status " + wsProps);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updating websettings.conf file regarding client cert auth.", e);
        }
    }


    /**
     * Configures Nginx to enable or disable SGS UI and dynamically update related configuration files
     * based on the provided properties.
     *
     * @param wsProps Properties containing UI-related settings, including UI enabled status,
     *                IP whitelisting, and compatible product details.
     */
    private void handleUIAccessEnabling(Properties wsProps) {
        String serverName = Thread.currentThread().getName();
        ServerDetailsMeta serverDetailsMeta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
        // This default include path is replaced further down for builds below the threshold.
        wsProps.put("INCLUDE_ADVANCED_PROXY_CONF", NginxConfigurationUtil.includeServerSpecificPathForFile(serverName,"nginx-advanced-proxy.conf"));
        // ui.enabled must be "true" in any case. A missing or empty value counts as disabled.
        boolean isUIEnabled = wsProps.containsKey("ui.enabled") && !wsProps.getProperty("ui.enabled").isEmpty() && wsProps.getProperty("ui.enabled").equalsIgnoreCase("true");
        if (isUIEnabled) {
            LOGGER.log(Level.INFO, "ui.enabled value {0}", wsProps.getProperty("ui.enabled"));
            // This relies on content.allow.specific.address having been set by setupIPWhitelisting
            // during setupProperties. Moving this handler ahead of that step would make
            // getProperty return null here.
            LOGGER.log(Level.INFO, "allow.specific.ip ? : {0} ", !wsProps.getProperty("content.allow.specific.address").trim().equalsIgnoreCase(""));
            wsProps.put("INCLUDE_UI_DISABLED_PROXY_CONF", "");
            wsProps.put("INCLUDE_WS_UI_PROXY_CONF", NginxConfigurationUtil.includeServerSpecificPathForFile(serverName,"nginx-ws-ui.conf"));
        } else {
            LOGGER.log(Level.INFO, "ui.enabled value {0}",
                    (wsProps.containsKey("ui.enabled") && !wsProps.getProperty("ui.enabled").isEmpty()) ?
                            wsProps.getProperty("ui.enabled") : "KEY NOT AVAILABLE");
            // With the UI disabled, both UI includes point at the shared disabled files.
            wsProps.put("INCLUDE_UI_DISABLED_PROXY_CONF", "include nginx-ui-disabled.conf;");
            wsProps.put("INCLUDE_WS_UI_PROXY_CONF", "include nginx-ws-ui-disabled.conf;");
        }
        String productCode = serverDetailsMeta.productCode;
        // 0 is the fallback threshold when the compatible product details cannot be read or
        // parsed.
        int advancedProxySettingsSupportedBuild = 0;
        Properties compProductProps;
        try {
            compProductProps = WebServerUtil.getCompatibleProductDetails();
            if (productCode.equalsIgnoreCase("MDMP")) {
                advancedProxySettingsSupportedBuild = Integer.parseInt(compProductProps.getProperty("advanced.proxy.settings.introduced.build.mdmp"));
            } else {
                advancedProxySettingsSupportedBuild = Integer.parseInt(compProductProps.getProperty("advanced.proxy.settings.introduced.build.dc"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while getting compatible product properties {0}", ex);
        }
        // This must make the same build decision as handleBackwardCompatibility, so that the
        // include paths set here point at the files generated there. If the compatible-product
        // read failed, the threshold stays 0 and the current-build layout is chosen.
        // handleBackwardCompatibility would instead fail on that same read.
        if (Integer.parseInt(serverDetailsMeta.serverBuildNumber) < advancedProxySettingsSupportedBuild) {
            //server is either upgraded or running in old product version
            wsProps.put("INCLUDE_ADVANCED_PROXY_CONF", NginxConfigurationUtil.includeServerSpecificPathForFile(serverName,"bwCompConfFiles/nginx-advanced-proxy.conf"));
            if (isUIEnabled) {
                wsProps.put("BACKUP_UI_ENABLED",  NginxConfigurationUtil.includeServerSpecificPathForFile(serverName,"bwCompConfFiles/nginx-ui-proxy-enabled.conf"));
                wsProps.put("INCLUDE_WS_UI_PROXY_CONF", NginxConfigurationUtil.includeServerSpecificPathForFile(serverName,"bwCompConfFiles/nginx-ws-ui-enabled.conf"));
            } else {
                // BACKUP_UI_ENABLED is set only for builds below the threshold.
                wsProps.put("BACKUP_UI_ENABLED", "");
            }
        }

    }


}

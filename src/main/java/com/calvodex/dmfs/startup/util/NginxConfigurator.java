/*
 * Caches the NGINX settings properties loaded from their conf file and merges updates back into
 * that file. getInstance and getNginxConfigurationProps share the same cached field and load it
 * lazily. Updates always reload the file, so the written result is the file's current contents
 * plus the new keys, and the cache is left as it was.
 */
package com.calvodex.dmfs.startup.util;

import com.me.sgs.constants.PathConstants;
import com.me.sgs.utils.FileAccessUtil;
import com.me.sgs.utils.filehandlers.ConfFileUtil;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NginxConfigurator {

    static private Properties nginxConfigurationProperties = null;
    static private String nginxConfDirPath = null;
    private static final Logger LOGGER = Logger.getLogger(NginxConfigurator.class.getName());

    private NginxConfigurator() {}

    public static synchronized Properties getInstance() {
        if (nginxConfigurationProperties == null) {
            nginxConfigurationProperties = loadNginxConfigurationProperties();
        }
        return nginxConfigurationProperties;
    }

    /**
     * Only copies the constant into the cache; nothing here throws IOException.
     */
    public static String getNginxConfDirPath() throws IOException {
        if (nginxConfDirPath == null) {
            nginxConfDirPath = PathConstants.NGINX_CONF_DIRECTORY;
        }
        return nginxConfDirPath;
    }
    
    private static Properties loadNginxConfigurationProperties() {
        return FileAccessUtil.readProperties(PathConstants.NGINX_SETTINGS_CONF_PATH);
    }
    
    public static Properties getNginxConfigurationProps() {
        if(nginxConfigurationProperties == null){
            nginxConfigurationProperties = loadNginxConfigurationProperties();
        }
        return nginxConfigurationProperties;
    }

    public static void updateNginxConfigurationProps(Properties props){
        try {
            Properties properties = loadNginxConfigurationProperties();
            // Incoming keys overwrite same-named keys from the file; all other keys are kept.
            properties.putAll(props);
            ConfFileUtil.getInstance().addOrUpdateProperty(PathConstants.NGINX_SETTINGS_CONF_PATH, properties);
        }catch (Exception exception) {
            // Only the passed properties are logged; the exception itself is not.
            LOGGER.log(Level.SEVERE, "Exception while updating Nginx Configurations properties {0} ", props);
        }
    }

    public static void updateNginxConfigurationProps(String key,String value){
        Properties properties = new Properties();
        properties.setProperty(key,value);
        updateNginxConfigurationProps(properties);
    }
}

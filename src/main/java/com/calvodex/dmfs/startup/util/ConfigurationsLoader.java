/*
 * Declares how Tomcat and Nginx configuration files are generated from given Properties.
 */
package com.calvodex.dmfs.startup.util;

import java.util.Properties;

public interface ConfigurationsLoader {

    void generateTomcatConfFiles(Properties properties) throws Exception;

    void generateNginxConfFiles(Properties properties) throws Exception;

}

/*
 * Builds filesystem paths under the SGS server home for the conf and NGINX conf folders,
 * per-server folders, templates and their backups, plus an NGINX include line. Both base folders
 * are computed on first use and cached in static fields. The separator is fixed at class load from
 * the same NGINX configuration helper. Every other path is formed by appending to those bases.
 */
package com.calvodex.dmfs.startup.util;

import com.me.sgs.factory.SGSFactoryProvider;

public class NginxConfigurationUtil {

    private static NginxConfigurationUtil nginxConfigurationUtil = null;

    private static String nginxConfFolder = null;
    private static String confFolder = null;

    private static final String fileSeparator = SGSFactoryProvider.getNginxConfigurationHelper().getFileSeparator();

    private NginxConfigurationUtil() {
    }

    /**
     * The instance holds no state; every path method is static.
     */
    public static NginxConfigurationUtil getInstance() {
        if (nginxConfigurationUtil == null) {
            nginxConfigurationUtil = new NginxConfigurationUtil();
        }
        return nginxConfigurationUtil;
    }

    public static String getConfFolder() {
        if (confFolder == null) {
            // The path ends with a separator, so callers append names directly.
            confFolder = SGSFactoryProvider.getNginxConfigurationHelper().getServerHomeForSGS() + fileSeparator + "conf" + fileSeparator;
        }
        return confFolder;
    }

    public static String getConfFolderForServer(String serverName) {
        return getConfFolder() + "servers" + fileSeparator + serverName + fileSeparator;
    }

    public static String getConfFilePathForServer(String serverName, String fileName) {
        return getConfFolderForServer(serverName) + fileName;
    }

    public static String getNginxConfFolder() {
        if (nginxConfFolder == null) {
            nginxConfFolder = SGSFactoryProvider.getNginxConfigurationHelper().getServerHomeForSGS() + fileSeparator + "nginx" + fileSeparator + "conf" + fileSeparator;
        }
        return nginxConfFolder;
    }
    /**
     * Example with home H and separator /: server s1 gives H/nginx/conf/servers/s1/.
     * JunkCleanupUtil treats a missing folder at this path as a sign of a junk server.
     */
    public static String getNginxConfFolder(String serverName){
        return getNginxConfFolder() + "servers"+fileSeparator+serverName+fileSeparator;
    }

    public static String getNginxTemplatesFolder() {
        return getNginxConfFolder() + "templates" + fileSeparator;
    }
    public static String getNginxTemplate(String templateName){
        return  getNginxTemplatesFolder() + templateName;
    }

    public static String getNginxTemplatesFolder(String serverName) {
        return getNginxConfFolder(serverName) + "templates" + fileSeparator;
    }
    public static String getNginxTemplate(String serverName, String templateName){
        return  getNginxTemplatesFolder(serverName) + templateName;
    }

    public static String getNginxTemplateBackupFolder() {
        return getNginxTemplatesFolder()+"backup"+ fileSeparator;
    }

    public static String getNginxTemplateBackupForServer(String serverName){
         return getNginxTemplatesFolder(serverName)+"backup"+ fileSeparator;
    }
    public static String getNginxTemplateBackupForServer(String serverName,String templateName){
        return  getNginxTemplateBackupForServer(serverName)+templateName;
    }

    /**
     * Produces a relative NGINX include directive. For example, with separator /, server s1 and
     * file a.conf give include servers/s1/a.conf;
     */
    public static String includeServerSpecificPathForFile(String serverName, String fileName) {
        return "include servers"+ fileSeparator +serverName+ fileSeparator +fileName +";";
    }

}

/*
 * Supplies the Linux values for nginx configuration: the server home path and "/" as the
 * separator. The path is looked up on first use and kept in a static field shared by all
 * instances.
 */
package com.calvodex.dmfs.startup.util;

import com.calvodex.dmfs.platform.NginxConfigurationHelper;

public class LinuxNginxConfigurationHelper implements NginxConfigurationHelper {

    /**
     * Computed once per JVM and cached; the canonical path already uses "/".
     */
    private static String serverHomeForSGS;

    /**
     * A fixed "/" rather than File.separator.
     */
    private final String FILE_SEPARATOR = "/";

    @Override
    public String getServerHomeForSGS() {
        if(serverHomeForSGS == null){
            serverHomeForSGS = SGSConfigurationUtil.getServerHomeCanonicalPath();
        }
        return serverHomeForSGS;
    }

    @Override
    public String getFileSeparator() {
        return FILE_SEPARATOR;
    }
}

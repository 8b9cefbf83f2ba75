/*
 * Windows nginx path helper: it returns the server home with forward slashes, computed once and
 * cached in a static field, and "/" as the separator.
 */
package com.calvodex.dmfs.startup.util;

import com.calvodex.dmfs.platform.NginxConfigurationHelper;

public class WindowsNginxConfigurationHelper implements NginxConfigurationHelper {

    private static String serverHomeForSGS;

    private final String FILE_SEPARATOR = "/";

    @Override
    public String getServerHomeForSGS() {
        if(serverHomeForSGS == null){
            // Each backslash becomes "/", e.g. C:\sgs becomes C:/sgs.
            serverHomeForSGS = SGSConfigurationUtil.getServerHomeCanonicalPath().replaceAll("\\\\", "/");
        }
        return serverHomeForSGS;
    }

    @Override
    public String getFileSeparator() {
        return FILE_SEPARATOR;
    }
}

/*
 * Declares lookups for the server home path and the file separator.
 */
package com.calvodex.dmfs.platform;

public interface NginxConfigurationHelper {
    public String getServerHomeForSGS();

    public String getFileSeparator();

}

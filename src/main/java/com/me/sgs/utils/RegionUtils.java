/*
 * Loads region_info.conf from server.home/conf once, when the class loads, and exposes the current
 * region and region code plus a fixed placeholder.
 */
package com.me.sgs.utils;

import java.io.File;
import java.util.Properties;

public class RegionUtils
{
    /**
     * Read in the static initializer, so server.home must be set before first use; otherwise the
     * path starts with "null".
     */
    private static final Properties REGION_INFO = FileAccessUtil.readProperties(System.getProperty("server.home")+File.separator+"conf"+File.separator+"region_info.conf");
    
    private static final String CURRENT_REGION = "current_region";
    private static final String CURRENT_REGION_CODE = "current_region_code";
    private static final String REGION_INFO_PLACEHOLDER = "<region_code>";

    public static String getCurrentRegionCode()
    {
        // Trimmed and lowercased, so " US " gives "us"; an absent key gives null.
        return REGION_INFO.containsKey(CURRENT_REGION_CODE) ? REGION_INFO.getProperty(CURRENT_REGION_CODE).trim().toLowerCase() : null;
    }
    
    public static String getCurrentRegion()
    {
        // Trimmed only, keeping its case.
        return REGION_INFO.containsKey(CURRENT_REGION) ? REGION_INFO.getProperty(CURRENT_REGION).trim() : null;
    }
    
    public static String getRegionInfoPlaceholder()
    {
        return REGION_INFO_PLACEHOLDER;
    }
    
}

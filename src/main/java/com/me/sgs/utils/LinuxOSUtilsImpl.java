package com.me.sgs.utils;

import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Linux implementation: the administrator (root) reads and executes the server home without any
 * grant, so there is nothing to add.
 */
public class LinuxOSUtilsImpl implements OSUtils {

    private static final Logger LOGGER = Logger.getLogger(LinuxOSUtilsImpl.class.getName());

    @Override
    public void setAllAdminUserPermissionRX() {
        LOGGER.log(Level.INFO, "Administrator access to {0} needs no grant on Linux", SGSConfigurationUtil.getServerHomeCanonicalPath());
    }
}

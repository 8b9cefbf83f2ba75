package com.adventnet.tools.update;

import java.util.Properties;

/**
 * Stand-in for the update manager's plug-in interface (the maker's update manager, which no
 * registry serves). The host calls install for each pre- or post-install step, and revert on failure.
 */
public interface PrePostProcessInterface {
    int install(Properties props);

    int revert(Properties props);

    String getErrorMsg();

    Object[] getFilesToModify();

    boolean isFilesToBeBackedUp();
}

/*
 * Holds fixed dialog text: the legacy-OS warning message and title used by the patch validator's
 * confirmation prompt, plus an information title.
 */
package com.calvodex.update;

public class UpdateManagerConstants {

    public static final String LEGACY_OS_UPDATE_MESSAGE
            = "After installing this patch, the agent computers running on Windows 2003 and Windows XP \n"
            + "will no longer be able to communicate via Secure Gateway Server with the server. Do you want to continue?";
    public static final String LEGACY_OS_POPUP_TITLE = "Confirm Action";
    public static final String UPDATE_MANAGER_INFORMATION = "Update Manager Information";
}

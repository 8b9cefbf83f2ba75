package com.adventnet.tools.update;

import javax.swing.JDialog;

/**
 * Stand-in for the update manager's utility class: gives the plug-ins' dialogs their parent window.
 */
public class UpdateManagerUtil {
    private static JDialog parent;

    public static synchronized JDialog getParent() {
        if (parent == null) {
            parent = new JDialog();
            parent.setTitle("Update Manager");
            parent.setModal(true);
        }
        return parent;
    }
}

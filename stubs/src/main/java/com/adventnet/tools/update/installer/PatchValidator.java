package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.XmlData;

/**
 * Stand-in for the update manager's validator hook, called before a patch is applied.
 */
public interface PatchValidator {
    boolean allowPatchUpgrade(XmlData xmlData);
}

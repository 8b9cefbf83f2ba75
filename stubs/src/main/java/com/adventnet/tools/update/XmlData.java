package com.adventnet.tools.update;

import java.util.Properties;

/**
 * Stand-in for the update manager's patch descriptor: carries the properties handed to the
 * custom patch validator (home, mode, ...).
 */
public class XmlData {
    private final CustomPatchValidator customPatchValidator;

    public XmlData(Properties properties) {
        this.customPatchValidator = new CustomPatchValidator(properties);
    }

    public CustomPatchValidator getCustomPatchValidator() {
        return customPatchValidator;
    }

    public static class CustomPatchValidator {
        private final Properties properties;

        public CustomPatchValidator(Properties properties) {
            this.properties = properties;
        }

        public Properties getProperties() {
            return properties;
        }
    }
}

/*
 * Checks the multi-server configuration mode when the partial reconfiguration lock exists but only
 * one server, kept, is configured. SGSFactoryProvider still returns MultiServerConfigurationMode,
 * the junk cleanup deletes an extra server folder and leaves kept alone, and adding kept's name
 * writes no multiServerDetails file.
 */
package com.calvodex.dmfs.serverconfig;

import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.calvodex.dmfs.testsupport.TestHome;
import com.me.sgs.factory.SGSFactoryProvider;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MultiServerConfigurationModeTest {

    private static final Path HOME = TestHome.create();

    /**
     * A server removed during the reconfiguration after an update leaves one server: the details
     * file goes, the partial reconfiguration lock stays, and the configurator still runs in
     * multi-server mode.
     */
    @Test
    void multiServerModeWithoutTheDetailsFile() throws Exception {
        // The lock without a multiServerDetails file is the state under test.
        Files.createFile(HOME.resolve("bin/multiServerPartialPPMReconf.lock"));
        Files.createDirectories(HOME.resolve("conf/servers/kept"));
        // junk has a folder but is missing from configuredServers, unlike kept.
        Files.createDirectories(HOME.resolve("conf/servers/junk"));
        WebServerUtil.addSGSProperty("configuredServers", "kept");
        SGSConfigurationUtil.setServerInConfiguration("kept");
        ServerConfigurationMode mode = SGSFactoryProvider.getServerConfigurationMode();
        assertInstanceOf(MultiServerConfigurationMode.class, mode);

        // The cleanup is expected to delete junk's folder and keep kept's.
        mode.checkAndClearJunkInstallation();
        assertFalse(Files.exists(HOME.resolve("conf/servers/junk")));
        assertTrue(Files.exists(HOME.resolve("conf/servers/kept")));
        // With a single server left, adding its name creates no details file.
        mode.addServerNameToMultiServerFile("kept", Logger.getLogger("test"));
        assertFalse(Files.exists(HOME.resolve("conf/multiServerDetails")));
    }
}

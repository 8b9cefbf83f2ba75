/*
 * Moves a server's details from folder old to new, then checks that new returns the old values and
 * old returns nothing, so no copy of old's details survives the move.
 */
package com.me.sgs.utils.filehandlers;

import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.testsupport.TestHome;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfFileUtilTest {

    private static final Path HOME = TestHome.create();

    @Test
    void renamedServerLeavesNoCachedDetailsBehind() throws Exception {
        Files.createDirectories(HOME.resolve("conf/servers/old"));
        // Only serverName is set, so that single value is what the migration is traced through.
        ServerDetailsUtil.updateServerDetailsProperty("old", "serverName", "old");
        SGSConfigurationUtil.migrateExistingServerDetailsToNewServer("old", "new");

        assertEquals("old", ServerDetailsUtil.getServerDetailsProperties("new").getProperty("serverName"));
        assertTrue(ServerDetailsUtil.getServerDetailsProperties("old").isEmpty());
    }
}

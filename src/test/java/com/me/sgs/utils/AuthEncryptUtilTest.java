/*
 * Checks that AuthEncryptUtil keeps both the static token and the API key out of auth.json's plain
 * text while still returning them in clear. It also checks that a second token replaces the first
 * without losing the key.
 */
package com.me.sgs.utils;

import com.calvodex.dmfs.startup.util.InstallUtil;
import com.calvodex.dmfs.testsupport.TestHome;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class AuthEncryptUtilTest {

    private static final Path HOME = TestHome.create();

    @Test
    void sgsTokenIsKeptEncryptedAndReadBackByAnotherCaller() throws Exception {
        // The thread gets the name of the server folder created next. writeInAuthConf and
        // getFromAuthConf take no server name, yet the key is looked for in that folder's
        // auth.json.
        Thread.currentThread().setName("central.example");
        Files.createDirectories(HOME.resolve("conf/servers/central.example"));
        InstallUtil.setInstallationPropertiesWhileStartup();
        AuthEncryptUtil.generateSGSStaticToken();
        AuthEncryptUtil.writeInAuthConf("serverAPIKey", "key-1");

        String token = AuthEncryptUtil.getSGSStaticToken("central.example");
        String onDisk = Files.readString(HOME.resolve("conf/servers/central.example/auth.json"));
        assertFalse(onDisk.contains(token));
        assertFalse(onDisk.contains("key-1"));
        assertEquals("key-1", AuthEncryptUtil.getFromAuthConf("serverAPIKey"));
        // A new token replaces the old one; the API key stays.
        AuthEncryptUtil.generateSGSStaticToken();
        // Here the token is read by explicit server name, not through the thread's name.
        assertNotEquals(token, AuthEncryptUtil.getSGSStaticToken("central.example"));
        assertEquals("key-1", AuthEncryptUtil.getFromAuthConfWithDefaultValue("serverAPIKey"));
    }
}

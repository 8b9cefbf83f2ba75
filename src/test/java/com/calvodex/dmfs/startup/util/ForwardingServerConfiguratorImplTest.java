package com.calvodex.dmfs.startup.util;

import com.calvodex.dmfs.testsupport.TestHome;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import standin.centralserver.CentralServerStandIn;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Requests of a failover-enabled server to the central server stand-in, which listens on 127.0.0.1 only.
 */
class ForwardingServerConfiguratorImplTest {

    private static final Path HOME = TestHome.create();

    @Test
    void refusedServerFailsOverToTheBackupWithTheAuthorization() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("apiKey", "fos-api-key");
        CentralServerStandIn standIn = CentralServerStandIn.start(settings);
        try {
            Thread.currentThread().setName("localhost");
            ServerDetailsMeta meta = ServerDetailsUtil.fetchServerSpecificDetails("localhost");
            // The details are changed in place; the later check on lastContactServerIP shows the
            // request reads and writes this same object.
            meta.isFosEnabled = true;
            meta.disableStrictHttps = true;
            meta.backupServer = List.of("127.0.0.1");
            // nothing listens on 127.0.0.2
            String content = new ForwardingServerConfiguratorImpl().getResponseFromServer("127.0.0.2", standIn.port(),
                    "/emsapi/secure-gateway-server/metadetails", new JSONObject().put("Authorization", "fos-api-key"), "GET");

            // A body with the buildNumber proves the backup answered and accepted the API key.
            assertTrue(content != null && content.contains(standIn.setting("buildNumber")), content);
            assertEquals("127.0.0.1", meta.lastContactServerIP);
        } finally {
            standIn.stop();
        }
    }
}

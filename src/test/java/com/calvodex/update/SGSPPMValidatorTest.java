/*
 * Calls SGSPPMValidator.allowPatchUpgrade on one shared home against one CentralServerStandIn, and
 * checks both the verdict and the message text gathered in DialogDismisser.MESSAGES. The four
 * tests run in @Order sequence and depend on it. The first registers the server. The second
 * changes the central server's build and leaves an expired certificate behind for the tests after
 * it.
 */
package com.calvodex.update;

import com.adventnet.tools.update.XmlData;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.calvodex.dmfs.testsupport.DialogDismisser;
import com.calvodex.dmfs.testsupport.TestHome;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.centralserver.CentralServerStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static com.calvodex.update.UpdateFixtures.write;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SGSPPMValidatorTest {

    private static final Path HOME = TestHome.create();
    private static CentralServerStandIn centralServer;

    @BeforeAll
    static void startCentralServer() throws Exception {
        DialogDismisser.start();
        Properties settings = new Properties();
        settings.setProperty("port", "0");
        settings.setProperty("apiKey", UpdateFixtures.API_KEY);
        centralServer = CentralServerStandIn.start(settings);
    }

    @AfterAll
    static void stopCentralServer() throws Exception {
        centralServer.stop();
    }

    /**
     * Each call rewrites the installed build and the patch build, and fixes the central server
     * build the patch needs at 100100. It clears earlier messages, so told() sees only this call's
     * messages.
     */
    private static boolean validate(int installed, int patch) throws Exception {
        write(HOME.resolve("conf/product.conf"), "buildnumber=" + installed + "\n");
        write(HOME.resolve("Patch/tmp/product.conf"), "buildnumber=" + patch + "\ndc.buildnumber=100100\n");
        DialogDismisser.MESSAGES.clear();
        Properties props = new Properties();
        props.setProperty("home", HOME.toString());
        props.setProperty("mode", "true");
        return new SGSPPMValidator().allowPatchUpgrade(new XmlData(props));
    }

    private static boolean told(String message) {
        return DialogDismisser.MESSAGES.stream().anyMatch(text -> text.contains(message));
    }

    @Test
    @Order(1)
    void acceptsOnlyANewerPatchForARegisteredServer() throws Exception {
        // This runs before registerServer, so the home has no server registered against this
        // central server, and even a newer patch is refused.
        assertFalse(validate(90120, 90125));
        assertTrue(told("Cannot reach your Central Server"));

        UpdateFixtures.registerServer(HOME, 90120, centralServer.port(), "-1d");
        assertFalse(validate(90120, 90120));
        assertTrue(told("already contains the updates from this Patch"));
        assertFalse(validate(90120, 90119));
        assertTrue(told("This Patch is not compatible"));
        // 90125 is above the installed 90120, and a passing check leaves conf/classpath.conf in
        // the home.
        assertTrue(validate(90120, 90125));
        assertTrue(Files.exists(HOME.resolve("conf/classpath.conf")));
    }

    @Test
    @Order(2)
    void refusesACentralServerBelowThePatchOrAnExpiredCertificate() throws Exception {
        // 100000 is below the dc.buildnumber of 100100 that validate writes, and the message names
        // that required build. Setting 100200 afterwards puts it above the requirement again.
        centralServer.set("buildNumber", "100000");
        assertFalse(validate(90120, 90125));
        assertTrue(told("upgrade your Central Server to version 100100"));
        centralServer.set("buildNumber", "100200");

        // Valid from 2000/01/01 for 30 days, so long expired. No later test replaces it.
        UpdateFixtures.certificate(HOME.resolve("nginx/conf/servers/" + UpdateFixtures.SERVER + "/server.crt"), "2000/01/01");
        assertFalse(validate(90120, 90125));
        assertTrue(told("The uploaded certificate has expired"));
    }

    @Test
    @Order(3)
    void a32BitSystemNeedsTheUpgradeAllowedOnce() throws Exception {
        String arch = System.getProperty("os.arch");
        // The validator reads os.arch in this same JVM, so it sees a 32-bit system. The finally
        // puts the real value back for test 4.
        System.setProperty("os.arch", "x86");
        try {
            assertFalse(validate(90120, 90125));
            assertTrue(told("64 bit architecture"));
            WebServerUtil.addSGSProperty("allow.32bit.upgrade", "true");
            // Its result is not checked. What matters is that the flag is gone afterwards, so one
            // validation uses up the permission.
            validate(90120, 90125);
            assertNull(WebServerUtil.getSGSProperty("allow.32bit.upgrade"));
        } finally {
            System.setProperty("os.arch", arch);
        }
    }

    @Test
    @Order(4)
    void refusesAnInstallationBelowTheOldestUpgradableBuild() throws Exception {
        assertFalse(validate(90050, 90125));
        assertTrue(told("version 90050."));
    }
}

/*
 * Runs SGSCommandLineConfigurator in its own JVM, with the test's classpath and server.home set to
 * HOME, feeds it typed answers on standard input, and checks what it prints against the central
 * server that RUN provides. Each test chooses how far the answers go: server name, port, a trust
 * answer for the certificate, user name, password and a final "no". RUN and its central server are
 * static and shared by every test in the class, so tests that change a central server setting put
 * it back in finally.
 */
package com.calvodex.dmfs.startup.ui;

import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.calvodex.dmfs.testsupport.ConfiguratorRun;
import com.calvodex.dmfs.testsupport.TestHome;
import com.me.sgs.utils.AuthEncryptUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import standin.centralserver.CentralServerStandIn;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The command-line configurator, run as its own program with typed answers, against the central
 * server stand-in: it checks the certificate, logs in and asks for the server details, and the
 * licence check stops it. An integration test, on a copy of the laid-out home (it needs its cacerts).
 */
class SGSCommandLineConfiguratorIT {

    private static final Path HOME = TestHome.create();
    @RegisterExtension
    static final ConfiguratorRun RUN = new ConfiguratorRun(HOME, "user.admin.password=admin-secret");

    /**
     * Writes all answers at once, one per line with a trailing newline, then closes stdin, so any
     * prompt past the last answer reads end of input. For ("localhost", "8443") it writes
     * "localhost\n8443\n". Standard error is discarded and only standard output is returned. Waits
     * at most 60 seconds, then kills the process and fails.
     */
    private static String configure(String... answers) throws Exception {
        Process cli = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + HOME, SGSCommandLineConfigurator.class.getName())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = cli.getOutputStream()) {
            in.write(String.join("\n", answers).concat("\n").getBytes(StandardCharsets.UTF_8));
        }
        if (!cli.waitFor(60, TimeUnit.SECONDS)) {
            cli.destroyForcibly();
            fail("the configurator did not end");
        }
        return new String(cli.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void knownUserIsStoppedByTheLicenceCheck() throws Exception {
        // Answers in prompt order: server name, port, certificate trust, user, password, and "no"
        // to the last prompt.
        String out = configure("localhost", String.valueOf(RUN.centralServer().port()), "Yes", "admin", "admin-secret", "no");

        assertTrue(out.contains("[SUCCESS] Certificate has been added to keystore successfully"), out);
        assertTrue(out.contains(CentralServerStandIn.LICENCE_MESSAGE), out);
        // The gateway's token reached the central server; nothing past the licence check was saved.
        assertEquals(AuthEncryptUtil.getSGSStaticToken("localhost"), RUN.centralServer().sgsToken());
        assertFalse(Files.exists(HOME.resolve("conf/servers/localhost/ServerDetails.properties")));
    }

    @Test
    void centralServerThatDoesNotSupportTheGatewayIsRejected() throws Exception {
        // The central server now reports that it does not support the gateway, which must stop the
        // run before the licence check.
        RUN.centralServer().set("notSupported", "true");
        try {
            String out = configure("localhost", String.valueOf(RUN.centralServer().port()), "Yes", "admin", "admin-secret", "no");

            // The refusal message carries the central server's productName setting.
            assertTrue(out.contains(RUN.centralServer().setting("productName") + " does not support Secure Gateway Server"), out);
            assertFalse(out.contains(CentralServerStandIn.LICENCE_MESSAGE), out);
        } finally {
            RUN.centralServer().set("notSupported", "false");
        }
    }

    @Test
    void wrongPasswordStopsWithTheAuthenticationError() throws Exception {
        String out = configure("localhost", String.valueOf(RUN.centralServer().port()), "Yes", "admin", "wrong", "no");

        assertTrue(out.contains("Authentication failed: Invalid username or password."), out);
        assertFalse(out.contains(CentralServerStandIn.LICENCE_MESSAGE), out);
    }

    @Test
    void emptyServerNameStopsBeforeTheLogin() throws Exception {
        // a gateway already configured for localhost
        Files.createDirectories(HOME.resolve("conf/servers/localhost"));
        WebServerUtil.addSGSProperty("configuredServers", "localhost");
        // Only an empty server name and the port; input ends right after them.
        String out = configure("", String.valueOf(RUN.centralServer().port()));

        assertTrue(out.contains("[ERROR] Certificate was not added to the trusted store."), out);
        assertFalse(out.contains("Enter username"), out);
        // The failed run leaves the existing configuredServers entry in place.
        assertTrue(Files.readString(HOME.resolve("conf/serversettings.conf")).contains("configuredServers=localhost"));
    }

    @Test
    void noAnswerToTheCertificatePromptTrustsNothing() throws Exception {
        // Input ends at the certificate prompt without a "Yes", so nothing is added to the
        // keystore.
        String out = configure("localhost", String.valueOf(RUN.centralServer().port()));

        assertFalse(out.contains("[SUCCESS] Certificate has been added to keystore successfully"), out);
    }

    @Test
    void certificateNotValidYetIsRefused() throws Exception {
        Properties settings = new Properties();
        // A certificate whose validity starts one day later, so it is not valid yet.
        settings.setProperty("certificateStartDate", "+1d");
        CentralServerStandIn notValidYet = CentralServerStandIn.start(settings);
        try {
            String out = configure("localhost", String.valueOf(notValidYet.port()), "Yes", "admin", "admin-secret", "no");

            assertTrue(out.contains("Certificate is expired or not valid."), out);
            assertFalse(out.contains("[SUCCESS] Certificate has been added to keystore successfully"), out);
        } finally {
            // This extra central server belongs to this test alone and is stopped here.
            notValidYet.stop();
        }
    }
}

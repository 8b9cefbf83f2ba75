package com.calvodex.dmfs.startup.ui;

import com.calvodex.dmfs.startup.util.ForwardingServerConfiguratorImpl;
import com.calvodex.dmfs.startup.util.InstallUtil;
import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsMeta;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.calvodex.dmfs.testsupport.ConfiguratorRun;
import com.calvodex.dmfs.testsupport.ConfiguredServer;
import com.calvodex.dmfs.testsupport.Screens;
import com.calvodex.dmfs.testsupport.TestHome;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import standin.centralserver.CentralServerStandIn;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.calvodex.dmfs.testsupport.Screens.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The command-line configurator in the test's JVM, against the central server stand-in: its prompts
 * answered up to the licence refusal, then the steps it takes behind the licence check, to the
 * service installed and started and the configuration marked complete.
 */
class SGSCommandLineConfiguratorInstallIT {

    private static final Path HOME = TestHome.create();
    @RegisterExtension
    static final ConfiguratorRun RUN = new ConfiguratorRun(HOME, "user.admin.password=admin-secret");
    private static InputStream answers = InputStream.nullInputStream();

    static {
        // the configurator reads its answers from the standard input it finds when it loads
        System.setIn(new InputStream() {
            @Override
            public int read() throws IOException {
                return answers.read();
            }
        });
    }

    @Test
    void stepsBehindTheLicenceCheckInstallAndStartTheService() throws Exception {
        CentralServerStandIn centralServer = RUN.centralServer();
        WebServerUtil.addSGSProperty("fs.port.range", "50400-50499");
        // left by an update that wants the service restarted
        WebServerUtil.addSGSProperty("restart_needed", "true");
        answers = new ByteArrayInputStream(("localhost\n" + centralServer.port() + "\nYes\nadmin\nadmin-secret\nno\n").getBytes(StandardCharsets.UTF_8));
        assertThrows(SecurityException.class, () -> SGSCommandLineConfigurator.main(new String[0]));
        assertEquals(0, Screens.exitStatus());

        // Behind the licence check, as main goes on with the reply
        ForwardingServerConfiguratorImpl configurator = new ForwardingServerConfiguratorImpl();
        JSONObject reply = new JSONObject(configurator.getResponseFromServer("localhost", centralServer.port(),
                "/forwardingserverStatusUpdate?action=getServerDetails", configurator.getAuthParamForRequestHeader(), "POST"));
        ServerDetailsMeta meta = ConfiguredServer.keepServerDetails("localhost", reply, centralServer.port(), Integer.parseInt(centralServer.setting("httpsPort")));
        configurator.saveServerDetails();
        SGSConfigurationUtil.getInstance().writeComponentsEnabledDetails();
        configurator.doConfiguration(true);
        assertTrue(configurator.syncCertificateFromServer());
        assertTrue(WebServerUtil.loadServerRootCA("localhost", meta.serverCertificateChain));
        SGSConfigurationUtil.setInstallMode(true);
        // a server settings file without the list, as a first install can find it
        WebServerUtil.removeSGSProperty("configuredServers");
        SGSCommandLineConfigurator.executeInstall();

        // set once the install saw the service running
        await(() -> "true".equals(InstallUtil.getInstallationProperty("isSGSConfigurationCompleted")));
        assertEquals("localhost", WebServerUtil.getSGSProperty("configuredServers"));
        // reported as a restart to do, once
        assertNull(WebServerUtil.getSGSProperty("restart_needed"));
        assertTrue(Files.readString(HOME.resolve("nginx/conf/servers/localhost/server.crt")).contains("BEGIN CERTIFICATE"));
    }
}

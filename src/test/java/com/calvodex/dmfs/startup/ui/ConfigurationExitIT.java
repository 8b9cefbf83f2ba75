package com.calvodex.dmfs.startup.ui;

import com.calvodex.dmfs.startup.util.ForwardingServerConfiguratorImpl;
import com.calvodex.dmfs.startup.util.PortControllerUtil;
import com.calvodex.dmfs.startup.util.WebServerComponentsUtilInterface;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.calvodex.dmfs.testsupport.ConfiguratorRun;
import com.calvodex.dmfs.testsupport.ConfiguredServer;
import com.calvodex.dmfs.testsupport.Screens;
import com.calvodex.dmfs.testsupport.TestHome;
import com.me.sgs.factory.SGSFactoryProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import standin.centralserver.CentralServerStandIn;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import static com.calvodex.dmfs.testsupport.Screens.await;
import static com.calvodex.dmfs.testsupport.Screens.button;
import static com.calvodex.dmfs.testsupport.Screens.click;
import static com.calvodex.dmfs.testsupport.Screens.find;
import static com.calvodex.dmfs.testsupport.Screens.type;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Leaving the wizard while reconfiguring a running gateway (on the display of DISPLAY): the web
 * settings go back to those of the configuration in use, and the service the wizard stopped runs
 * again.
 */
class ConfigurationExitIT {

    private static final Path HOME = TestHome.create();
    @RegisterExtension
    static final ConfiguratorRun RUN = new ConfiguratorRun(HOME);

    @Test
    void exitPutsBackTheWebSettingsAndStartsTheServiceAgain() throws Exception {
        CentralServerStandIn centralServer = RUN.centralServer();
        WebServerUtil.addSGSProperty("fs.port.range", "50300-50399");
        try (ServerSocket free = new ServerSocket(0)) {
            ConfiguredServer.configure("localhost", centralServer.port(), free.getLocalPort());
        }
        WebServerComponentsUtilInterface service = SGSFactoryProvider.getWebServerUtil();
        service.wrapperInvoke(HOME.toString(), "i");
        service.wrapperInvoke(HOME.toString(), "t");
        await(() -> service.getServiceAndComponentsRunningStatus().equals("RUNNING"));

        ForwardingServerConfiguratorImpl.main(new String[0]);
        find(JTextField.class, name -> "localhost".equals(name.getText()));
        // a Validate with the server name left out keeps the configured server
        type("serverNameInConfFQDNUI", "");
        click(button("Validate"));
        find(JLabel.class, label -> "Required".equals(label.getText()));
        assertEquals("localhost", WebServerUtil.getSGSProperty("configuredServers"));
        type("serverNameInConfFQDNUI", "localhost");
        click(button("Validate"));
        click(button("OK"));
        click(button("Back"));
        assertEquals("UNKNOWN", service.getServiceAndComponentsRunningStatus());
        // a setting changed by the configuration left unfinished
        Properties changed = new Properties();
        changed.setProperty("nginx.sslprotocol", "TLSv1.3");
        WebServerUtil.updateWebServerProperties("localhost", changed);

        click(button("Exit"));
        JButton ok = button("OK");
        // put back before the message, the service started after it
        assertEquals("TLSv1.2", WebServerUtil.getWebServerProperty("localhost", "nginx.sslprotocol"));
        click(ok);
        assertEquals(0, Screens.exitStatus());
        // the service starts nginx and Tomcat again
        await(() -> PortControllerUtil.isPortReachableOnLocalhost(Integer.parseInt(WebServerUtil.getSGSProperty("fs.tomcat.connector.port"))));
        assertEquals("RUNNING", service.getServiceAndComponentsRunningStatus());
    }
}

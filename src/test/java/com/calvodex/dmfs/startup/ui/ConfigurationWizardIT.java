package com.calvodex.dmfs.startup.ui;

import com.calvodex.dmfs.startup.util.ForwardingServerConfiguratorImpl;
import com.calvodex.dmfs.startup.util.InstallUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.calvodex.dmfs.testsupport.ConfiguratorRun;
import com.calvodex.dmfs.testsupport.ConfiguredServer;
import com.calvodex.dmfs.testsupport.Screens;
import com.calvodex.dmfs.testsupport.TestHome;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import standin.centralserver.CentralServerStandIn;

import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static com.calvodex.dmfs.testsupport.Screens.await;
import static com.calvodex.dmfs.testsupport.Screens.button;
import static com.calvodex.dmfs.testsupport.Screens.click;
import static com.calvodex.dmfs.testsupport.Screens.find;
import static com.calvodex.dmfs.testsupport.Screens.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The configuration wizard, its screens driven as a user drives them (on the display of DISPLAY),
 * against the central server stand-in: server name and port, the certificate, the login with its
 * one-time password, up to the licence refusal; then the steps behind the licence check, from the
 * ports page to the Finish button, with the service installed and started.
 */
class ConfigurationWizardIT {

    private static final Path HOME = TestHome.create();
    @RegisterExtension
    static final ConfiguratorRun RUN = new ConfiguratorRun(HOME, "user.tfa.password=tfa-secret", "user.tfa.otp=123456");

    @Test
    void wizardStopsAtTheLicenceCheckAndConfiguresBehindIt() throws Exception {
        CentralServerStandIn centralServer = RUN.centralServer();
        WebServerUtil.addSGSProperty("fs.port.range", "50200-50299");
        ForwardingServerConfiguratorImpl.main(new String[0]);
        click(button("Validate"));
        find(JLabel.class, label -> "Required".equals(label.getText()));
        type("serverNameInConfFQDNUI", "localhost");
        type("serverHttpsPortInConfFQDNUI", String.valueOf(centralServer.port()));
        click(button("Validate"));
        click(button("OK"));

        type("userName", "tfa");
        type("password", "wrong");
        click(button("Validate"));
        find(JEditorPane.class, message -> message.getText().contains("Invalid username or password."));
        click(button("OK"));
        type("password", "tfa-secret");
        click(button("Validate"));
        JTextField otp = find(JTextField.class, field -> SwingUtilities.getWindowAncestor(field) instanceof JDialog);
        SwingUtilities.invokeAndWait(() -> otp.setText("123456"));
        click(button("OK"));
        find(JLabel.class, error -> error.getText() != null && error.getText().contains(CentralServerStandIn.LICENCE_MESSAGE));

        // Behind the licence check: what the Validate button keeps of the reply and the ports page it builds
        Thread.currentThread().setName("localhost");
        ForwardingServerConfiguratorImpl configurator = new ForwardingServerConfiguratorImpl();
        JSONObject reply = new JSONObject(configurator.getResponseFromServer("localhost", centralServer.port(),
                "/forwardingserverStatusUpdate?action=getServerDetails", configurator.getAuthParamForRequestHeader(), "POST"));
        int gatewayPort = Integer.parseInt(centralServer.setting("httpsPort"));
        ConfiguredServer.keepServerDetails("localhost", reply, centralServer.port(), gatewayPort);
        ConfigurationUI.getInstance().addComponents();
        // Back from the ports page (marked as the Validate button marks it) keeps the login typed,
        // and the rebuilt page takes a click on the server name
        Field page = ConfigurationUI.class.getDeclaredField("hiddenLabel");
        page.setAccessible(true);
        JLabel pageMarker = (JLabel) page.get(ConfigurationUI.getInstance());
        SwingUtilities.invokeAndWait(() -> pageMarker.setText("Page-B"));
        JButton back = button("Back");
        SwingUtilities.invokeAndWait(back::doClick);
        JTextField server = find(JTextField.class, field -> "serverName".equals(field.getName()));
        SwingUtilities.invokeAndWait(() -> server.dispatchEvent(new MouseEvent(server, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
        assertEquals("tfa", find(JTextField.class, field -> "userName".equals(field.getName())).getText());
        assertEquals("tfa-secret", String.valueOf(find(JPasswordField.class, field -> "password".equals(field.getName())).getPassword()));
        ConfigurationUI.getInstance().addComponents();
        // a server settings file without the list, as a first install can find it
        WebServerUtil.removeSGSProperty("configuredServers");
        JButton next = button("Validate");
        SwingUtilities.invokeAndWait(() -> next.setText("Next"));
        click(next);
        // shown once the install saw the service running and finalized the configuration
        JButton finish = button("Finish");

        assertEquals("true", InstallUtil.getInstallationProperty("isSGSConfigurationCompleted"));
        assertEquals("localhost", WebServerUtil.getSGSProperty("configuredServers"));
        assertEquals(String.valueOf(gatewayPort), WebServerUtil.getWebServerProperty("localhost", "fs.https.port"));
        assertTrue(Files.readString(HOME.resolve("conf/servers/localhost/ServerDetails.properties")).contains("ProductName=" + reply.getString("ProductName")));
        assertTrue(Files.readString(HOME.resolve("nginx/conf/nginx-server.conf")).contains("listen       " + gatewayPort + " ssl;"));
        assertTrue(Files.readString(HOME.resolve("nginx/conf/servers/localhost/server.crt")).contains("BEGIN CERTIFICATE"));
        assertTrue(Files.exists(HOME.resolve("nginx/conf/servers/localhost/ServerRootCA.crt")));
        assertTrue(centralServer.told("/api/1.4/fwserver/sgsdata").has("sgs_details"));
        await(() -> Files.readString(HOME.resolve("conf/sgsserverdetails.json")).contains("SGS_Install_Time"));
        click(finish);
        assertEquals(0, Screens.exitStatus());
    }
}

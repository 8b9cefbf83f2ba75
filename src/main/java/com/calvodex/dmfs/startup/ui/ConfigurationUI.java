/*
 * Swing frame that collects a server's name, HTTPS port and either login credentials or an API
 * key, authenticates against that server and fetches its details. It then shows a port page whose
 * Next press runs the configuration and hands over to the certificate step. The server being
 * configured is tracked by the current thread's name: the constructor, the worker in loadingEnable
 * and nextBtnActionPerformed set or read it before looking up ServerDetailsMeta. The current step
 * is held in the next button's text ("Validate", "Proceed" or "Next") and in hiddenLabel's
 * "Page-A"/"Page-B" marker, which exitBtnActionPerformed reads.
 */
package com.calvodex.dmfs.startup.ui;

import com.calvodex.dmfs.startup.dao.APIKeyStatus;
import com.calvodex.dmfs.startup.dao.DomainDetailsDao;
import com.calvodex.dmfs.startup.dao.ExternalPortsDao;
import com.calvodex.dmfs.startup.util.CertificateUtil;
import com.calvodex.dmfs.startup.util.ConfigurationUtil;
import com.calvodex.dmfs.startup.util.ForwardingServerConfiguratorImpl;
import com.calvodex.dmfs.startup.util.PortControllerUtil;
import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsMeta;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.AuthEncryptUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ActionListener so actionPerformed can react to the AD checkbox; the next and exit
 * buttons use method references instead.
 */
public class ConfigurationUI extends javax.swing.JFrame implements ActionListener {

    private static final Logger LOGGER = Logger.getLogger(ConfigurationUI.class.getName());

    /**
     * Minimum compatible build for product codes containing "DC", compared with the server's
     * BuildNumber during Validate; read once when the class loads.
     */
    public static final Integer DC_BUILD_NUMBER = WebServerUtil.getCompatibleDCBuildNumber();

    /**
     * Minimum compatible build for product codes containing "MDMP", used the same way as
     * DC_BUILD_NUMBER.
     */
    public static final Integer MDM_BUILD_NUMBER = WebServerUtil.getCompatibleMDMPBuildNumber();
    /**
     * Set true when initializeAuthenticationObjects builds the credential widgets and false once
     * the page switches to API key entry. It is static, so the value carries across frames created
     * in this JVM.
     */
    private static boolean isFirstInstallation = false;
    /**
     * Set when the user confirms generating a new key while the stored one is still valid; it
     * makes Validate send the typed key in the Authorization header instead of the stored key.
     */
    private static boolean isApiKeyModified = false;
    /**
     * Shared holder of which forwarding components (TCP, websocket, monitoring) are enabled; read
     * by the port checks and changed by the port checkboxes.
     */
    private SGSConfigurationUtil sgsConfigurationDetails = SGSConfigurationUtil.getInstance();

    /**
     * Set from the FOSDetails part of the server response and read by initComponents (taller
     * frame, secondary FQDN row) and by validation. It is static so a frame built after it is set
     * lays out the FQDN field; no code in this class sets it back to false.
     */
    private static boolean isFOSServerNameRequired = false;
    /**
     * Frame built when a secondary FQDN is needed; the FOS branch of nextBtnActionPerformed
     * reports reachability and certificate errors through this reference.
     */
    private static ConfigurationUI gui = null;
    /**
     * Last constructed frame, assigned at the end of the constructor and returned by getInstance.
     */
    private static ConfigurationUI configurationUI = null;

    /**
     * Troubleshooting page opened by the "Learn More" links in error messages and dialogs.
     */
    private static final String TROUBLE_SHOOTING_URL = "https://www.docs-portal.example/products/desktop-central/how-to/sgs_reconfigure.html";
    /**
     * Page opened by the "Learn more" link under the API key field.
     */
    public static final String APIKEY_CONFIG_URL = "https://www.docs-portal.example/products/desktop-central/secure-communication-of-mobile-users-using-forwarding-server.html#install";

    /**
     * Configurator from the factory that stores server details, runs the configuration and makes
     * the HTTP calls to the server.
     */
    ForwardingServerConfiguratorImpl configurator = SGSFactoryProvider.getForwardingServerConfiguratorImpl();

    /**
     * The server to configure is read from the current thread's name, so the caller must name the
     * thread after the server before constructing; nextBtnActionPerformed does this before it
     * builds a second frame.
     */
    public ConfigurationUI() {
        String serverToConfigure = Thread.currentThread().getName();
        ServerDetailsMeta serverDetails = ServerDetailsUtil.fetchServerSpecificDetails(serverToConfigure);

        // UIManager defaults are global, so labels created after this render their disabled text
        // in this light grey.
        Color disabledForeground = Color.decode("#dddddd");
        UIManager.put("Label.disabledForeground", disabledForeground);

        // initComponents already checks the API key status through ConfigurationUtil and sets the
        // button text; the mode decision below may override that text.
        initComponents();
        commonErrorPanel.setVisible(false);
        // Install mode when the service status is "UNKNOWN" or the server belongs to a
        // multi-server setup; otherwise modify mode, where the button reads "Proceed" whatever
        // addItemsDynamically chose.
        if (SGSFactoryProvider.getWebServerUtil().getServiceAndComponentsRunningStatus().equalsIgnoreCase("UNKNOWN") || ServerDetailsUtil.isMultiServerConfiguration(serverToConfigure)) {
            LOGGER.log(Level.INFO, "Initiating  UI in Install mode");
            SGSConfigurationUtil.setInstallMode(true);
        } else {
            LOGGER.log(Level.INFO, "Initiating  UI in modify mode");
            SGSConfigurationUtil.setInstallMode(false);
            nextBtn.setText("Proceed");
        }

        try {
            String serviceStatus = SGSFactoryProvider.getWebServerUtil().getServiceAndComponentsRunningStatus();
            // Nothing happens for "STOPPED" or "UNKNOWN"; any other status calls
            // checkAndKillNginxProcess.
            if (serviceStatus.equals("STOPPED") || serviceStatus.equals("UNKNOWN")) {
            } else {
                SGSFactoryProvider.getNginxStarterImpl().checkAndKillNginxProcess();
            }
            // The wrapper call's output is only logged and does not change what follows.
            String result = SGSFactoryProvider.getWebServerUtil().wrapperInvoke(SGSConfigurationUtil.getServerHomeCanonicalPath(), "p");
            LOGGER.log(Level.INFO, "Stop before server configuration: {0}", result);
            // configuredServers is a space-separated list and the server being configured is
            // removed from it. Example: "a b c" while configuring b splits to [a, b, c], rebuilds
            // " a c" and stores "a c". A missing property becomes "", whose split gives [""], so
            // nothing matches. List.remove drops only the first match, so removing a from "a b a"
            // stores "b a".
            String serverNames = WebServerUtil.getSGSProperty("configuredServers");
            serverNames = (serverNames == null) ? "" : serverNames.trim();
            StringBuilder configuredServers = new StringBuilder(serverNames);
            List<String> servers = new ArrayList<>(Arrays.asList(configuredServers.toString().split(" ")));
            if (servers.contains(serverToConfigure)) {
                servers.remove(serverToConfigure);
                configuredServers = new StringBuilder();
                for (String server : servers) {
                    configuredServers.append(" ").append(server);
                }
                WebServerUtil.addSGSProperty("configuredServers", configuredServers.toString().trim());
            }
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Caught exception while removing server - {0} from Server Settings ", serverToConfigure);
            throw new RuntimeException(e);
        }


        // Registers the server with the configurator and loads component properties before the
        // visible fields are filled.
        configurator.setServerDetails(true, serverToConfigure);
        SGSConfigurationUtil.setComponentProperties();
        serverName.setText(serverToConfigure);
        // A stored port of 0 means none is known, so the port field stays empty.
        if (serverDetails.httpsPort != 0) {
            serverHttpsPort.setText(String.valueOf(serverDetails.httpsPort));
        }
        configurationUI = this;

    }

    /**
     * Creates the frame lazily. The constructor also assigns configurationUI, so a frame built
     * directly with new replaces what this returns.
     */
    public static ConfigurationUI getInstance() {
        if (configurationUI == null) {
            configurationUI = new ConfigurationUI();
        }
        return configurationUI;
    }

    /**
     * Called when arriving from the FQDN screen. It locks name and port and sets the "Page-A"
     * marker so that Back returns to that screen.
     */
    public void setDetails(String name, String port) {
        LOGGER.log(Level.INFO, "Set default value for configuration UI.");
        serverName.setText(name);
        serverHttpsPort.setText(port);
        serverName.setEditable(false);
        serverHttpsPort.setEditable(false);
        exitBtn.setText("Back");
        hiddenLabel.setText("Page-A");
    }

    /**
     * Shows the rejected port in the field and marks that field as the one in error.
     */
    public void setHttpsError(String error, String port) {

        serverHttpsPort.setText(port);
        setErrors(error, serverHttpsPort);
    }

    /**
     * Same as setErrors(String, JTextField) with the HTTPS port field as the marked field.
     */
    public void setErrors(String error) {
        setErrors(error, serverHttpsPort);
    }

    /**
     * Same as the three-argument setErrorsWithURL with the HTTPS port field as the marked field.
     */
    public void setErrorsWithURL(String error, String url) {
        setErrorsWithURL(error, serverHttpsPort, url);
    }

    /**
     * Colours the server name and the given field red and shows the shared error panel. The
     * message is wrapped in <html>, so it may carry tags such as links or line breaks.
     */
    public void setErrors(String error, JTextField port) {
        Color textcolor = new Color(255, 0, 0);
        serverName.setForeground(textcolor);
        port.setForeground(textcolor);
        Color backgroundColor = new Color(254, 242, 241);
        commonErrorPanel.setBorder(BorderFactory.createLineBorder(new Color(254, 197, 190)));
        commonErrorPanel.setBackground(backgroundColor);
        commonError.setBackground(backgroundColor);
        Color errorText = new Color(255, 0, 0);
        commonErrorPanel.setForeground(errorText);
        commonError.setForeground(errorText);
        commonErrorPanel.setVisible(true);
        commonError.setVisible(true);
        commonError.setText("<html>" + error + "</html>");
        commonError.setIcon(new ImageIcon("./images/error.png"));
    }

    /**
     * Same panel styling as setErrors, but no input field is recoloured; used for conflicts
     * reported by the server, such as a reused NS port or FQDN.
     */
    public void setMessage(String message) {
        Color backgroundColor = new Color(254, 242, 241);
        commonErrorPanel.setBorder(BorderFactory.createLineBorder(new Color(254, 197, 190)));
        commonErrorPanel.setBackground(backgroundColor);
        commonError.setBackground(backgroundColor);
        Color errorText = new Color(255, 0, 0);
        commonErrorPanel.setForeground(errorText);
        commonError.setForeground(errorText);
        commonErrorPanel.setVisible(true);
        commonError.setVisible(true);
        commonError.setText("<html>" + message + "</html>");
        commonError.setIcon(new ImageIcon("./images/error.png"));
    }

    /**
     * Variant of setErrors that marks the secondary FQDN field instead of the server fields.
     */
    public void setFosError(String error) {
        Color textcolor = new Color(255, 0, 0);
        fosServerName.setForeground(textcolor);
        Color backgroundColor = new Color(254, 242, 241);
        commonErrorPanel.setBorder(BorderFactory.createLineBorder(new Color(254, 197, 190)));
        commonErrorPanel.setBackground(backgroundColor);
        commonError.setBackground(backgroundColor);
        Color errorText = new Color(255, 0, 0);
        commonErrorPanel.setForeground(errorText);
        commonError.setForeground(errorText);
        commonErrorPanel.setVisible(true);
        commonError.setVisible(true);
        commonError.setText("<html>" + error + "</html>");
        commonError.setIcon(new ImageIcon("./images/error.png"));
    }

    /**
     * Returns the HTML for the secondary FQDN certificate error. A "Read KB" link for the
     * certificate type is appended only when CertificateUtil.getLink returns one.
     */
    public static String getFOSSANError(String error, String certType) throws Exception {
        String link = CertificateUtil.getLink(certType);
        String readKB = "";
        if (link != null) {
            readKB = "&ensp;<a href='" + link + "'>Read KB</a>";
        }
        return "<html ><body style=\"color:rgb(255, 0, 0);font-family:arial;font-size:12;\">" + error + readKB + "</body></html>";

    }


    /**
     * Builds the first page on null layouts with absolute bounds. initializeObjects creates the
     * widgets anew, so calling this again (Back from the port page) replaces the widget fields and
     * any earlier references to them.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        initializeObjects();
        // Must follow initializeObjects and come before addItemsDynamically, which positions
        // loadingLabel.
        setLoadingLabel();

        // The close operation comes from the server configuration mode, and the closing handler
        // below runs that mode's exit actions for the server in configuration.
        setDefaultCloseOperation(SGSFactoryProvider.getServerConfigurationMode().getDefaultCloseOperation());

        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent we) {
                SGSFactoryProvider.getServerConfigurationMode().doExitActions(SGSConfigurationUtil.getServerInConfiguration(), LOGGER);
            }
        });
        setTitle("Setting Up ME Secure Gateway Server ");
        setBackground(new java.awt.Color(247, 248, 248));
        setIconImage(Toolkit.getDefaultToolkit().getImage("./images/start.png"));
        // Frame height is 695, or 795 when the secondary FQDN row is shown.
        int minimumHeight = 695;
        if (isFOSServerNameRequired) {
            minimumHeight += 100;
        }
        setMinimumSize(new java.awt.Dimension(700, minimumHeight));
        setName("FS_Frame");
        // Null layout: every child below is placed with setBounds.
        getContentPane().setLayout(null);

        errors.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        errors.setForeground(new java.awt.Color(255, 0, 0));
        getContentPane().add(errors);
        // errors is given zero height, so it takes no space on the page.
        errors.setBounds(26, 501, 563, 0);

        dcSettingsPanel.setBackground(new java.awt.Color(247, 248, 248));
        dcSettingsPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        dcSettingsPanel.setMinimumSize(new java.awt.Dimension(700, 534));
        dcSettingsPanel.setName("");
        dcSettingsPanel.setPreferredSize(new java.awt.Dimension(700, 534));
        dcSettingsPanel.setLayout(null);

        setComponentLabel(serverNameLab);
        dcSettingsPanel.add(serverNameLab);
        serverNameLab.setBounds(50, 50, 170, 30);

        setTextField(serverName);
        serverName.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                serverNameMouseClicked();

            }
        });
        fosServerName.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                serverNameMouseClicked();

            }
        });
        dcSettingsPanel.add(serverName);
        serverName.setBounds(230, 50, 280, 30);

        setComponentErrorLabel(serverNameError);
        dcSettingsPanel.add(serverNameError);
        serverNameError.setBounds(490, 20, 110, 30);

        setTextField(serverHttpsPort);
        dcSettingsPanel.add(serverHttpsPort);
        serverHttpsPort.setBounds(230, 110, 280, 30);

        setComponentErrorLabel(serverHttpsError);
        dcSettingsPanel.add(serverHttpsError);
        serverHttpsError.setBounds(450, 80, 150, 30);

        setComponentLabel(serverHttpsPortLab);
        dcSettingsPanel.add(serverHttpsPortLab);
        serverHttpsPortLab.setBounds(50, 110, 170, 30);
        // In credential mode the AD checkbox sits at lastHeight + 60 = 360. addItemsDynamically
        // receives 360 whether or not AD is enabled, which puts the error panel at 420 and the
        // buttons at 480.
        int lastHeight = 300;
        // The branch follows the API key status fetched in initializeObjects. It must match the
        // widgets created there, because the fields of the other mode are null.
        if (APIKeyStatus.getInstance().isApiKeyAuthEnabled() == false) {
            setTextField(userName);
            dcSettingsPanel.add(userName);
            userName.setBounds(230, 170, 280, 30);

            setComponentErrorLabel(userNameError);
            dcSettingsPanel.add(userNameError);
            userNameError.setBounds(450, 140, 150, 30);

            setComponentLabel(userNameLabel);
            dcSettingsPanel.add(userNameLabel);
            userNameLabel.setBounds(50, 170, 170, 30);

            setTextField(password);
            dcSettingsPanel.add(password);
            password.setBounds(230, 230, 280, 30);

            setComponentErrorLabel(passwordError);
            dcSettingsPanel.add(passwordError);
            passwordError.setBounds(450, 200, 150, 30);

            setComponentLabel(passwordLabel);
            dcSettingsPanel.add(passwordLabel);
            passwordLabel.setBounds(50, 230, 170, 30);

            if (configurator.isADAuthEnabled()) {
                isADAuth.setBounds(50, lastHeight + 60, 170, 30);
                isADAuth.setText("AD Authentication");
                isADAuth.setFont(new java.awt.Font("Arial", 0, 14));
                isADAuth.setForeground(new java.awt.Color(51, 51, 51));
                isADAuth.setHorizontalAlignment(SwingConstants.CENTER);
                dcSettingsPanel.add(isADAuth);
                // actionPerformed reacts to this checkbox by adding or removing the domain row.
                isADAuth.addActionListener(this);
                addItemsDynamically(lastHeight + 60, true);
            } else {
                addItemsDynamically(lastHeight + 60, true);
            }
        } else {
            //API Key Authentication
            setTextField(apiKey);
            dcSettingsPanel.add(apiKey);
            apiKey.setBounds(230, 170, 280, 30);

            setComponentErrorLabel(apiKeyError);
            dcSettingsPanel.add(apiKeyError);
            apiKeyError.setBounds(450, 140, 150, 30);

            setComponentLabel(apiKeyLabel);
            dcSettingsPanel.add(apiKeyLabel);
            apiKeyLabel.setBounds(50, 170, 170, 30);

            setComponentLabel(apiKeyConsoleLabel);
            dcSettingsPanel.add(apiKeyConsoleLabel);
            apiKeyConsoleLabel.setBounds(510, 170, 80, 30);

            setComponentLabel(apiKeyDocLabel);
            dcSettingsPanel.add(apiKeyDocLabel);
            apiKeyDocLabel.setBounds(230, 200, 370, 80);

            lastHeight = 300;

            // Passes 310, so the error panel lands at 370 and the buttons at 430.
            addItemsDynamically(lastHeight + 10, true);
        }
        // Secondary FQDN row at y 290, with its note just below at 310. It fits between the
        // password row (230) or the key help text (200 to 280) and the rows that follow.
        if (isFOSServerNameRequired) {
            setTextField(fosServerName);
            dcSettingsPanel.add(fosServerName);
            fosServerName.setBounds(230, 290, 280, 30);

            setComponentErrorLabel(fosServerNameError);
            dcSettingsPanel.add(fosServerNameError);
            fosServerNameError.setBounds(450, 260, 150, 30);

            setComponentErrorLabel(fosServerNote);
            dcSettingsPanel.add(fosServerNote);
            fosServerNote.setBounds(210, 310, 450, 30);

            setComponentLabel(fosServerNameLabel);
            dcSettingsPanel.add(fosServerNameLabel);
            fosServerNameLabel.setBounds(6, 290, 200, 30);
            lastHeight = 290;
        }

        // Adds the shared header to the content pane above the settings panel, which starts at y
        // 66.
        HeaderComponent.getInstance().setHeaderComponent(getContentPane(), 2);

        // Sizes the frame to its content and centres it on the screen.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Places the error panel, loading label and buttons below the row at lastHeight.
     * isFirstAddition is true only from initComponents. The domain handlers pass false and just
     * move these widgets, so each button instance gets its listener once.
     */
    private void addItemsDynamically(int lastHeight, boolean isFirstAddition) {
        if (isFirstAddition) {
            commonErrorPanel.setBackground(new java.awt.Color(254, 242, 241));
            commonErrorPanel.setBorder(BorderFactory.createLineBorder(new Color(254, 197, 190)));
            commonError.setBackground(new java.awt.Color(254, 242, 241)); // NOI18N
            commonError.setFont(new java.awt.Font("Arial", 0, 12)); // NOI18N
            commonError.setForeground(new java.awt.Color(255, 204, 204)); // NOI18N
            commonError.setHorizontalAlignment(SwingConstants.LEFT);
            // A "." or empty text means no error yet, so the placeholder is kept hidden. Otherwise
            // the earlier error is shown again through setErrors, which wraps the text in <html>
            // itself, hence the tags are stripped first.
            if (commonError.getText().equals(".") || commonError.getText().isEmpty() || commonError.getText() == null) {
                commonError.setText(".");
                commonError.setVisible(false);
                commonError.setIconTextGap(8);
                commonError.setOpaque(true);

                // GroupLayout stretches the label across the panel, with preferred size 528 wide
                // and 32 high.
                GroupLayout commonErrorPanelLayout = new GroupLayout(commonErrorPanel);
                commonErrorPanel.setLayout(commonErrorPanelLayout);
                commonErrorPanelLayout.setHorizontalGroup(
                        commonErrorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(GroupLayout.Alignment.TRAILING, commonErrorPanelLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addComponent(commonError, GroupLayout.DEFAULT_SIZE, 528, Short.MAX_VALUE))
                );
                commonErrorPanelLayout.setVerticalGroup(
                        commonErrorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(commonError, GroupLayout.DEFAULT_SIZE, 32, Short.MAX_VALUE)
                );
            } else {
                setErrors(commonError.getText().replace("<html>", "").replace("</html>", ""));
            }

            nextBtn.setFont(new java.awt.Font("Arial", 1, 12));
            nextBtn.setText("Validate");
            // The button reads "Proceed" when a stored API key is still valid and "Validate"
            // otherwise; nextBtnActionPerformed handles both the same way.
            if (APIKeyStatus.getInstance().isExistingAPIKeyValid()) {
                nextBtn.setText("Proceed");
            }
            nextBtn.setMaximumSize(new java.awt.Dimension(53, 23));
            nextBtn.setMinimumSize(new java.awt.Dimension(53, 23));
            nextBtn.setPreferredSize(new java.awt.Dimension(53, 23));
            // Presses go through loadingEnable, which runs the work on a SwingWorker instead of
            // the event thread.
            nextBtn.addActionListener(this::loadingEnable);

            exitBtn.setFont(new java.awt.Font("Arial", 1, 12));
            exitBtn.setText("Exit");
            exitBtn.addActionListener(this::exitBtnActionPerformed);
        }
        dcSettingsPanel.add(commonErrorPanel);
        // The error panel goes 60 below lastHeight and the buttons 120 below it; the loading label
        // shares the error panel's position.
        commonErrorPanel.setBounds(70, lastHeight + 60, 540, 34);

        dcSettingsPanel.add(nextBtn);
        nextBtn.setBounds(360, lastHeight + 120, 101, 33);

        dcSettingsPanel.add(exitBtn);
        exitBtn.setBounds(250, lastHeight + 120, 101, 33);

        // Panel height is 604, or 795 with the secondary FQDN row.
        int panelHeight = 604;
        if (isFOSServerNameRequired) {
            panelHeight = 795;
        }

        dcSettingsPanel.setBounds(0, 66, 700, panelHeight);

        scrollPane.setBounds(0, 66, 700, panelHeight);
        setComponentLabel(loadingLabel);
        dcSettingsPanel.add(loadingLabel);
        loadingLabel.setBounds(250, lastHeight + 60, 200, 40);

        getContentPane().add(scrollPane);

        pack();
    }

    /**
     * Creates the common widgets. scrollPane wraps dcSettingsPanel so a tall page scrolls
     * vertically but never horizontally.
     */
    private void initializeObjects() {
        filler1 = new Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0));
        errors = new JLabel();
        dcSettingsPanel = new javax.swing.JPanel();
        scrollPane = new JScrollPane(dcSettingsPanel);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        serverNameLab = new javax.swing.JLabel("<html>Server Name <font color=red>&nbsp;*</font><font color='black'>&nbsp;&nbsp;&nbsp;&nbsp;:</font></html>");
        serverName = new javax.swing.JTextField();
        serverName.setName("serverName");
        serverNameError = new JLabel();
        serverNameError.setName("serverNameError");
        nextBtn = new JButton();
        nextBtn.setName("nextBtn");
        exitBtn = new javax.swing.JButton();
        exitBtn.setName("exitBtn");
        serverHttpsPort = new javax.swing.JTextField();
        serverHttpsPort.setName("serverHttpsPort");
        serverHttpsError = new javax.swing.JLabel();
        serverHttpsError.setName("serverHttpsError");
        serverHttpsPortLab = new javax.swing.JLabel("<html> HTTPS Port<font color=red>&nbsp;*</font><font color='black'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;:</font></html>");
        commonErrorPanel = new javax.swing.JPanel();
        commonErrorPanel.setName("commonErrorPanel");
        commonError = new javax.swing.JLabel();
        commonError.setName("commonErrorLabel");
        linklab = new JLabel();

        // The auth widgets come last because which set is built depends on the API key status
        // check.
        initializeAuthenticationObjects();
    }

    /**
     * Chooses the auth mode. On the first build the name and port fields are new and empty, so the
     * stored ServerDetailsMeta values are used; on later calls the typed values win. Example: an
     * empty port field with a stored port of 443 sends "443", and a stored 0 sends "0".
     */
    private void initializeAuthenticationObjects() {
        ServerDetailsMeta serverDetailsMeta = ServerDetailsUtil.fetchServerSpecificDetails(Thread.currentThread().getName());
        try {
            String serverHttpsPortValue = serverHttpsPort.getText().trim().isEmpty() ? String.valueOf(serverDetailsMeta.httpsPort) : serverHttpsPort.getText().trim();
            String serverNameValue = serverName.getText().trim().isEmpty() ? serverDetailsMeta.serverName : serverName.getText().trim();
            ConfigurationUtil.checkExistingAPIKeyStatus(serverNameValue, serverHttpsPortValue);
            // The enabled-status check runs only when no valid stored key exists.
            if (!APIKeyStatus.getInstance().isExistingAPIKeyValid())
                ConfigurationUtil.checkAPIkeyEnabledStatus(serverNameValue, serverHttpsPortValue);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in checking API key status during configuration", e);
        }
        if (APIKeyStatus.getInstance().isApiKeyAuthEnabled() == false) {
            setAuthenticationFieldsWithUserCreds();
            isFirstInstallation = true;
            LOGGER.log(Level.INFO, "Setting authentication fields with User Credentials");
        } else {
            setAuthenticationFieldsWithAPIToken();
            LOGGER.log(Level.INFO, "Setting authentication fields with API Key");
        }
    }

    /**
     * Creates the credential, AD, domain and secondary FQDN widgets and the page marker. API key
     * widgets are left as they were, so on a first build they stay null.
     */
    private void setAuthenticationFieldsWithUserCreds() {
        userName = new javax.swing.JTextField();
        userName.setName("userName");
        userNameLabel = new javax.swing.JLabel("<html> Username<font color=red>&nbsp;*</font><font color='black'>&nbsp;&nbsp;&nbsp;&nbsp; &nbsp;&nbsp;&nbsp;&nbsp;:</font></html>");
        userNameError = new JLabel();
        userNameError.setName("userNameError");
        password = new JPasswordField();
        password.setName("password");
        passwordLabel = new javax.swing.JLabel("<html> Password<font color=red>&nbsp;*</font><font color='black'>&nbsp;&nbsp;&nbsp;&nbsp; &nbsp;&nbsp;&nbsp;&nbsp;:</font></html>");
        passwordError = new JLabel();
        passwordError.setName("passwordError");
        fosServerName = new javax.swing.JTextField();
        fosServerNote = new javax.swing.JLabel();
        fosServerNameLabel = new javax.swing.JLabel("<html>Secondary Server FQDN<font color=red>&nbsp;*</font><font color='black'> &nbsp;:</font></html>");
        fosServerNameError = new javax.swing.JLabel();
        isADAuth = new JCheckBox();
        isADAuth.setName("isADAuth");
        domainName = new JTextField();
        domainName.setName("domainName");
        domainNameDropDown = new javax.swing.JComboBox<>();
        domainNameLabel = new javax.swing.JLabel("<html> Domain Name<font color=red>&nbsp;*</font><font color='black'>&nbsp;&nbsp;&nbsp;&nbsp; &nbsp;&nbsp;&nbsp;&nbsp;:</font></html>");
        domainNameError = new JLabel();
        domainNameError.setName("domainNameError");
        hiddenLabel = new JLabel();
    }

    /**
     * Creates the API key widgets. Credential, AD and domain widgets are not touched, so on a
     * first build they stay null.
     */
    private void setAuthenticationFieldsWithAPIToken() {
        apiKey = new JPasswordField("");
        apiKey.setName("API Key ");
        apiKeyLabel = new javax.swing.JLabel("<html> API Key<font color=red>&nbsp;*</font><font color='black'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;:</font></html>");
        apiKeyError = new JLabel();
        apiKeyError.setName("SGSAPITokenError");
        String apiKeyValue = "";
        // A valid stored key is shown read-only; otherwise the field starts empty and editable. A
        // failure while reading the key is logged and leaves the field empty.
        try {
            if (APIKeyStatus.getInstance().isExistingAPIKeyValid()) {
                apiKeyValue = ConfigurationUtil.getAPIKeyForAuthentication();
                apiKeyValue = (apiKeyValue != null) ? apiKeyValue : "";
                apiKey.setEditable(false);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting API key for authentication", e);
        }
        apiKey.setText(apiKeyValue);

        // The whole label is clickable through the mouse listener; the anchor's empty href does
        // nothing by itself.
        apiKeyConsoleLabel = createCustomLinkLabel("", "<span style='font-size:9px;'>Generate Key</span>", "", 510, 170, 80);
        apiKeyConsoleLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // When a valid key exists the user must confirm first. Confirming unlocks and
                // clears the field and sets isApiKeyModified, so Validate sends the new key. The
                // generation page URL is built from the current name and port fields.
                if (APIKeyStatus.getInstance().isExistingAPIKeyValid()) {
                    int response = JOptionPane.showConfirmDialog(null,
                            "The current API key remains valid. Do you still wish to continue?",
                            "Confirmation",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE);
                    if (response == JOptionPane.YES_OPTION) {
                        try {
                            apiKey.setEditable(true);
                            apiKey.setText("");
                            isApiKeyModified = true;
                            Desktop.getDesktop().browse(new URI("https://" + serverName.getText().trim() + ":" + serverHttpsPort.getText().trim() + "/webclient#/uems/admin/integrations/api-key-generation"));
                        } catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, "Error while opening the URL", ex);
                        }
                    }
                } else {
                    try {
                        Desktop.getDesktop().browse(new URI("https://" + serverName.getText().trim() + ":" + serverHttpsPort.getText().trim() + "/webclient#/uems/admin/integrations/api-key-generation"));
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "Error while opening the URL", ex);
                    }
                }
            }
        });

        // Help text whose link opens APIKEY_CONFIG_URL; a failure to open it is shown in a dialog.
        apiKeyDocLabel = createCustomLinkLabel("This key is generated in the Central Server to authenticate and secure the data transfer between the Central Server and the SGS. ", "Learn more", " about API Key generation.", 230, 200, 370);
        apiKeyDocLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(APIKEY_CONFIG_URL));
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(null, "Failed to open URL: " + ex.getMessage());
                }
            }
        });

        // apiKeyError is created a second time, so the label in use is the one named
        // "apiTokenError".
        apiKeyError = new JLabel();
        apiKeyError.setName("apiTokenError");
        // The secondary FQDN widgets and the page marker exist in both modes, which lets
        // clearPreviousError and serverNameMouseClicked use them without null checks.
        fosServerName = new javax.swing.JTextField();
        fosServerNote = new javax.swing.JLabel();
        fosServerNameLabel = new javax.swing.JLabel("<html>Secondary Server FQDN<font color=red>&nbsp;*</font><font color='black'> &nbsp;:</font></html>");
        fosServerNameError = new javax.swing.JLabel();
        hiddenLabel = new JLabel();
    }

    /**
     * Builds an HTML label of prefix, link text and suffix. The white colour and 80-pixel height
     * are overridden when callers later apply setComponentLabel and setBounds.
     */
    private JLabel createCustomLinkLabel(String prefixText, String linkText, String suffixText, int x, int y, int width) {
        JLabel label = new JLabel(
                "<html><span style='font-size:9px;text-align:justify;'>" +
                        prefixText +
                        "<a href=''>" + linkText + "</a>" +
                        suffixText +
                        "</span></html>"
        );
        label.setForeground(Color.WHITE);
        label.setBounds(x, y, width, 80);
        label.setCursor(new Cursor(Cursor.HAND_CURSOR));
        return label;
    }

    /**
     * Shared style for field captions: Arial 14, dark grey, centred.
     */
    private void setComponentLabel(JLabel componentLabel) {
        componentLabel.setFont(new java.awt.Font("Arial", 0, 14));
        componentLabel.setForeground(new java.awt.Color(51, 51, 51));
        componentLabel.setHorizontalAlignment(SwingConstants.CENTER);
    }

    /**
     * Shared style for input fields: Arial 13 with a left inner margin of 8.
     */
    private void setTextField(JTextField componentTextField) {
        componentTextField.setFont(new java.awt.Font("Arial", 0, 13));
        componentTextField.setMargin(new java.awt.Insets(2, 8, 2, 2));
        componentTextField.setMinimumSize(new java.awt.Dimension(6, 28));
    }

    /**
     * Shared style for per-field error text: red Tahoma 12, aligned right and bottom.
     */
    private void setComponentErrorLabel(JLabel componentErrorLabel) {
        componentErrorLabel.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
        componentErrorLabel.setForeground(new java.awt.Color(255, 0, 0));
        componentErrorLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        componentErrorLabel.setVerticalAlignment(SwingConstants.BOTTOM);

    }

    /**
     * Runs every validator for the active mode with non-short-circuit &=, so all failing fields
     * get their message in one press. Example: an empty name and an empty port both show
     * "Required", even though the first failure already made the result false.
     */
    public boolean validateBaseInput() {
        boolean validInput = true;
        validInput &= validateServerName();
        validInput &= validateServerHttpsPort();
        if (!APIKeyStatus.getInstance().isApiKeyAuthEnabled()) {
            validInput &= validateUserCredentials();
            validInput &= validateDomainDetails();
            validInput &= validateFosServerName();
        } else {
            validInput &= validateApiKey();
        }
        return validInput;
    }

    private boolean validateServerName() {
        if (serverName.getText().trim().isEmpty()) {
            serverNameError.setText("Required");
            return false;
        }
        return true;
    }

    /**
     * Empty text gives "Required". Otherwise the untrimmed text must be digits only, so "443"
     * passes, "44a" gives "Required Number", and " 443" passes the empty check but fails here. No
     * range is checked.
     */
    private boolean validateServerHttpsPort() {
        if (serverHttpsPort.getText().trim().isEmpty()) {
            serverHttpsError.setText("Required");
            return false;
        }
        if (!serverHttpsPort.getText().matches("\\d+")) {
            serverHttpsError.setText("Required Number");
            return false;
        }
        return true;
    }

    /**
     * Both fields are checked, so both can show "Required" together.
     */
    private boolean validateUserCredentials() {
        boolean valid = true;
        if (userName.getText().trim().isEmpty()) {
            userNameError.setText("Required");
            valid = false;
        }
        if (password.getPassword().length == 0) {
            passwordError.setText("Required");
            valid = false;
        }
        return valid;
    }

    /**
     * Checked only when AD is selected. The text field must be non-blank when the domain list is
     * disabled; otherwise the drop-down must have a selection.
     */
    private boolean validateDomainDetails() {
        if (isADAuth.isSelected()) {
            if (DomainDetailsDao.getInstance().isDomainListDisabled() && domainName.getText().trim().isEmpty()) {
                domainNameError.setText("Required");
                return false;
            } else if (!DomainDetailsDao.getInstance().isDomainListDisabled() && domainNameDropDown.getSelectedItem() == null) {
                domainNameError.setText("Required");
                return false;
            }
        }
        return true;
    }

    /**
     * The field is required only once the server reported a secondary server in a different
     * network.
     */
    private boolean validateFosServerName() {
        if (fosServerName.getText().trim().isEmpty() && isFOSServerNameRequired) {
            fosServerNameError.setText("Required");
            return false;
        }
        return true;
    }

    private boolean validateApiKey() {
        if (apiKey.getPassword().length == 0) {
            apiKeyError.setText("Required");
            return false;
        }
        return true;
    }

    /**
     * Hides the panel and resets colours and messages. The null checks cover widgets of the auth
     * mode that was not built, and the port widgets that exist only after addComponents.
     */
    public void clearPreviousError() {
        commonErrorPanel.setVisible(false);
        Color textcolor = new Color(0, 0, 0);
        serverName.setForeground(textcolor);
        serverHttpsPort.setForeground(textcolor);
        serverNameError.setText("");
        if (userNameError != null) {
            userNameError.setText("");
            passwordError.setText("");
        }
        if (domainNameError != null) {
            domainNameError.setText("");
        }
        serverHttpsError.setText("");
        fosServerNote.setText("");
        if (tcpPortError != null) {
            tcpPortError.setText("");
            serverTcpPort.setForeground(textcolor);
        }
        if (wsPortError != null) {
            wsPortError.setText("");
            serverWSPort.setForeground(textcolor);
        }
        if (monPortError != null) {
            monPortError.setText("");
            serverMonPort.setForeground(textcolor);
        }
    }

    /**
     * Runs on the SwingWorker thread. The button text selects the step: "Next" runs the
     * configuration from the port page, while "Validate" or "Proceed" authenticates and fetches
     * the server details. The thread is renamed to the typed server name first, so later lookups
     * by thread name read this server.
     */
    private void nextBtnActionPerformed() {

        clearPreviousError();
        SGSConfigurationUtil.getInstance().writeComponentsEnabledDetails();
        String serverNameValue = serverName.getText().trim();
        Thread.currentThread().setName(serverNameValue);
        ServerDetailsMeta serverDetails = ServerDetailsUtil.fetchServerSpecificDetails(serverNameValue);
        Color textcolor = new Color(255, 0, 0);

        // The port fields exist only when the stored details have that port, so a zero port skips
        // parsing and stays 0.
        if ("Next".equals(nextBtn.getText())) {
            boolean portReachable = Boolean.TRUE;
            int tcpPort = 0;
            int wsPort = 0;
            int monPort = 0;
            int httpsPort = Integer.parseInt(serverHttpsPort.getText().trim());

            if (serverDetails.tcpPort != 0) {
                tcpPort = Integer.parseInt(serverTcpPort.getText().trim());
            }

            if (serverDetails.websocketPort != 0) {
                wsPort = Integer.parseInt(serverWSPort.getText().trim());
            }

            if (serverDetails.monPort != 0) {
                monPort = Integer.parseInt(serverMonPort.getText().trim());
            }

            // Reachability is tested with timeout 1000 for HTTPS and for the enabled components
            // only. A failure marks its own field and blocks configuration, but the remaining
            // checks still run.
            if (!PortControllerUtil.isPortReachable(serverNameValue, httpsPort, 1000)) {
                serverHttpsError.setText("Port-Not reachable");
                serverHttpsError.setForeground(textcolor);
                portReachable = false;
            }
            if (sgsConfigurationDetails.isTcpForwardingEnabled() && !PortControllerUtil.isPortReachable(serverNameValue, tcpPort, 1000)) {
                tcpPortError.setText("Port-Not reachable");
                tcpPortError.setForeground(textcolor);
                portReachable = false;
            }

            if (sgsConfigurationDetails.isWebsocketForwardingEnabled() && !PortControllerUtil.isPortReachable(serverNameValue, wsPort, 1000)) {
                wsPortError.setText("Port-Not reachable");
                wsPortError.setForeground(textcolor);
                portReachable = false;
            }
            if (sgsConfigurationDetails.isMonForwardingEnabled() && !PortControllerUtil.isPortReachable(serverNameValue, monPort, 1000)) {
                monPortError.setText("Port-Not reachable");
                monPortError.setForeground(textcolor);
                portReachable = false;
            }

            // When external ports were saved before, a configured port that already answers on
            // localhost counts as in use. The messages are collected and shown together in one
            // dialog; the monitoring port is not part of this check.
            if (portReachable && ExternalPortsDao.getInstance().isConfigured()) {
                int configuredHttpsPort = ExternalPortsDao.getInstance().getHttpsPort();
                int configuredTCPPort = ExternalPortsDao.getInstance().getNsPort();
                int configuredWSPort = ExternalPortsDao.getInstance().getWsPort();
                String errorMessage = "";

                if (PortControllerUtil.isPortReachableOnLocalhost(configuredHttpsPort)) {
                    errorMessage += configuredHttpsPort + " is already in use.\n";
                    portReachable = false;
                }
                if (sgsConfigurationDetails.isTcpForwardingEnabled() && PortControllerUtil.isPortReachableOnLocalhost(configuredTCPPort)) {
                    errorMessage += configuredTCPPort + " is already in use.\n";
                    portReachable = false;
                }
                if (sgsConfigurationDetails.isWebsocketForwardingEnabled() && PortControllerUtil.isPortReachableOnLocalhost(configuredWSPort)) {
                    errorMessage += configuredWSPort + " is already in use.\n";
                    portReachable = false;
                }
                LOGGER.log(Level.INFO, "Result of Port in use check for MSP {0}", errorMessage);
                if (!errorMessage.isEmpty()) {
                    String message = errorMessage + "&nbsp;" + "<html><a href=\"" + TROUBLE_SHOOTING_URL + "\">Learn More.</a></html>";
                    JEditorPane jEditorPane = messageWithReadKB(message, TROUBLE_SHOOTING_URL);
                    showInfoMessage(jEditorPane, "Ports in Use!");
                }
            }

            // Saves the details and runs the configuration. On success this frame hides and
            // CertificateInstallation starts by clicking its own button.
            if (portReachable == true) {
                String servername = serverName.getText().trim();
                Thread.currentThread().setName(servername);
                serverDetails.httpsPort = Integer.parseInt(serverHttpsPort.getText().trim());
                configurator.saveServerDetails();
                SGSConfigurationUtil.getInstance().writeComponentsEnabledDetails();
                configurator.doConfiguration(true);
                if (SGSConfigurationUtil.getInstance().isSGSConfigured()) {
                    dcSettingsPanel.setVisible(false);
                    errors.setVisible(false);
                    HeaderComponent.getInstance().dcSettingslab.setEnabled(false);
                    CertificateInstallation serviceUI = new CertificateInstallation();
                    serviceUI.setVisible(true);
                    serviceUI.commonBtn.doClick();
                    setVisible(false);
                } else {
                    // The generic message is set only when the configuration showed no error of
                    // its own; clearPreviousError hid the panel when this press began.
                    if (!commonErrorPanel.isVisible()) {
                        setErrorsWithURL("Error In Configuration Check Logs... <a href=\"#\">Learn More.</a>", TROUBLE_SHOOTING_URL);
                    }
                }
            }
        } else if ("Validate".equals(nextBtn.getText()) || "Proceed".equals(nextBtn.getText())) {
            // Validation decides whether the server is contacted at all; a failed field only shows
            // its own message.
            clearPreviousError();
            if (validateBaseInput()) {
                try {
                    JSONObject authParamsJson = new JSONObject();
                    // The status is refreshed from the server on each press. The Authorization
                    // header then comes from one of three sources: a key the user just replaced, a
                    // fresh login when no stored key is valid, or the stored key.
                    ConfigurationUtil.checkExistingAPIKeyStatus(serverName.getText().trim(), serverHttpsPort.getText().trim());
                    if (isApiKeyModified && apiKey != null && apiKey.getPassword().length != 0) {
                        authParamsJson.put("Authorization", new String(apiKey.getPassword()));
                    } else if (!APIKeyStatus.getInstance().isExistingAPIKeyValid()) {
                        ConfigurationUtil.checkAPIkeyEnabledStatus(serverName.getText().trim(), serverHttpsPort.getText().trim());
                        String authResponse = null;
                        // AD login sends the domain from the drop-down when a list was loaded, and
                        // from the text field otherwise.
                        if (isADAuth != null && isADAuth.isSelected()) {
                            String domainNameString = (!DomainDetailsDao.getInstance().isDomainListDisabled()) ? domainNameDropDown.getSelectedItem().toString() : domainName.getText().trim();

                            authResponse = configurator.saveServerAuthToken(serverName.getText().trim(),
                                    Integer.parseInt(serverHttpsPort.getText().trim()),
                                    userName.getText().trim(),
                                    password.getPassword(), domainNameString);
                        } else if (!APIKeyStatus.getInstance().isApiKeyAuthEnabled()) {
                            authResponse = configurator.saveServerAuthToken(serverName.getText().trim(),
                                    Integer.parseInt(serverHttpsPort.getText().trim()),
                                    userName.getText().trim(),
                                    password.getPassword());

                        }

                        // For credential login, a null or empty response is taken as a cancelled
                        // second-factor prompt and ends the press with no message. Any text other
                        // than "success" (in any case) is shown as the error.
                        if (!APIKeyStatus.getInstance().isApiKeyAuthEnabled()) {
                            if (authResponse == null || authResponse.isEmpty()) {
                                LOGGER.log(Level.WARNING, "User Cancels TFA operation");
                                return;
                            } else if (!authResponse.equalsIgnoreCase("success")) {
                                LOGGER.log(Level.WARNING, "Unable to Authenticate {0}", authResponse);
                                String message = authResponse + "&nbsp;" + "<html><a href=\"" + TROUBLE_SHOOTING_URL + "\">Learn More.</a></html>";
                                JEditorPane jEditorPane = messageWithReadKB(message, TROUBLE_SHOOTING_URL);
                                showErrorMessage(jEditorPane, "Incorrect Credentials!");
                                return;
                            }
                        }
                        // A configurator is taken from the factory again here; it shadows the
                        // field of the same name for the rest of this branch.
                        ForwardingServerConfiguratorImpl configurator = SGSFactoryProvider.getForwardingServerConfiguratorImpl();
                        if (!APIKeyStatus.getInstance().isApiKeyAuthEnabled()) {
                            // The header parameters are read before the enabled-status check,
                            // which receives them, and read again after it.
                            authParamsJson = configurator.getAuthParamForRequestHeader();
                            ConfigurationUtil.checkAPIkeyEnabledStatus(serverName.getText().trim(), serverHttpsPort.getText().trim(), authParamsJson);
                            authParamsJson = configurator.getAuthParamForRequestHeader();
                        } else if (APIKeyStatus.getInstance().isApiKeyAuthEnabled() && !isFirstInstallation && apiKey != null && apiKey.getPassword().length != 0) {
                            authParamsJson.put("Authorization", new String(apiKey.getPassword()));
                        }
                        // The server now needs an API key but this page was built for credentials.
                        // The credential widgets are hidden, the API key widgets are added and the
                        // press ends; the user then enters the key and presses Proceed.
                        if (APIKeyStatus.getInstance().isApiKeyAuthEnabled() && apiKey == null) {
                            if (userName != null) {
                                userName.setVisible(false);
                                userNameLabel.setVisible(false);
                            }
                            if (password != null) {
                                password.setVisible(false);
                                passwordLabel.setVisible(false);
                            }
                            if (isADAuth != null) {
                                isADAuth.setVisible(false);
                                domainName.setVisible(false);
                                domainNameDropDown.setVisible(false);
                                domainNameLabel.setVisible(false);
                                hiddenLabel.setVisible(false);
                            }
                            addAPIKeyComponents();
                            isFirstInstallation = false;
                            return;
                        }

                    } else {
                        authParamsJson.put("Authorization", ConfigurationUtil.getAPIKeyForAuthentication());
                    }
                    LOGGER.log(Level.INFO, "Setting AuthToken inside Configuration UI ");

                    // The static token is generated before it is Base64-encoded into the request
                    // below.
                    AuthEncryptUtil.generateSGSStaticToken();

                    // put returns the same JSONObject, so the header carries Authorization (when
                    // set) plus sgskey, the Base64 form of the static token's bytes.
                    String content = configurator.getResponseFromServer(serverName.getText().trim(),
                            Integer.parseInt(serverHttpsPort.getText().trim()),
                            "/forwardingserverStatusUpdate?action=getServerDetails",
                            authParamsJson.put("sgskey", new String(Base64.getEncoder().encode(AuthEncryptUtil.getSGSStaticToken().getBytes()))),
                            "POST");

                    // A null response ends the press without a message. A JSON body whose
                    // errorCode is "401" is shown as an authentication failure.
                    if (content == null) {
                        return;
                    } else {
                        if (new JSONObject(content).has("errorCode") && new JSONObject(content).get("errorCode").equals("401")) {
                            LOGGER.log(Level.WARNING, "Unable to Authenticate {0}", content);
                            String message = "Authentication failure.Please check the APIKey&nbsp;<html><a href=\"https://www.docs-portal.example/products/desktop-central/how-to/sgs_reconfigure.html\">Learn More.</a></html>";
                            JEditorPane jEditorPane = messageWithReadKB(message, TROUBLE_SHOOTING_URL);
                            showErrorMessage(jEditorPane, "Incorrect Credentials!");
                            return;
                        }
                    }

                    JSONObject jsonResponse = configurator.processServerDetails(content);
                    // Null or empty processed details skip the rest of the step without a message.
                    if (jsonResponse != null && !jsonResponse.isEmpty()) {
                        LOGGER.log(Level.INFO, "Response from server. {0}", jsonResponse);
                        // A product code containing "DC" is compared with DC_BUILD_NUMBER, and one
                        // containing "MDMP" with MDM_BUILD_NUMBER. Example: code "DCEE",
                        // BuildNumber "100" and a DC_BUILD_NUMBER of 200 produce the upgrade
                        // dialog naming 200. A code with neither part passes.
                        if (jsonResponse.has("BuildNumber")) {
                            String buildNumber = jsonResponse.getString("BuildNumber");
                            String productCode = jsonResponse.getString("ProductCode");
                            LOGGER.log(Level.INFO, "Product code is {0} ", productCode);
                            if ((productCode.contains("DC") && Integer.parseInt(buildNumber) < DC_BUILD_NUMBER) ||
                                    (productCode.contains("MDMP") && Integer.parseInt(buildNumber) < MDM_BUILD_NUMBER)) {
                                int buildNum = productCode.contains("DC") ? DC_BUILD_NUMBER : MDM_BUILD_NUMBER;
                                String message = "Please Upgrade " + jsonResponse.getString("ProductName") + " to latest version " + '(' + buildNum + ')' +
                                        ".\nPlease contact support for further details." + "&nbsp;" + "<html><a href=\"" + TROUBLE_SHOOTING_URL + "\">Learn More.</a></html>";
                                JEditorPane jEditorPane = messageWithReadKB(message, TROUBLE_SHOOTING_URL);
                                showInfoMessage(jEditorPane, "Incompatible Version!");
                                return;
                            } else if (APIKeyStatus.getInstance().isApiKeyAuthEnabled() && !isFirstInstallation && !APIKeyStatus.getInstance().isExistingAPIKeyValid()) {
                                AuthEncryptUtil.writeInAuthConf("serverAPIKeyV2", new String(apiKey.getPassword()));
                            }

                        }

                        // The port field takes the server's own httpsPort when the response has
                        // one.
                        setHttpsPort(jsonResponse);
                        // Both FOS flags must be true before the secondary FQDN is required; the
                        // peer IP and FQDN are then stored in the server details.
                        if (jsonResponse.has("FOSDetails") && !jsonResponse.isNull("FOSDetails")) {
                            JSONObject jsonObject = (JSONObject) jsonResponse.get("FOSDetails");
                            if ((Boolean) jsonObject.get("isFOSEnabled") && (Boolean) jsonObject.get("isFOSInDifferentNetwork")) {
                                isFOSServerNameRequired = true;
                                serverDetails.peerIP = (String) jsonObject.get("peerIP");
                                serverDetails.peerFQDN = (String) jsonObject.get("peerFQDN");
                            }
                        }
                        // First time the FQDN is needed: a new frame is built. Its constructor
                        // reads the thread name set above, and the now-true static flag makes it
                        // lay out the FQDN row. Typed values are copied to it and this frame
                        // hides, so the user fills the FQDN there and presses Validate again.
                        if (isFOSServerNameRequired && fosServerName.getText().trim().isEmpty()) {
                            gui = new ConfigurationUI();
                            gui.setVisible(true);
                            if (userName != null && password != null) {
                                String userNameVal = userName.getText();
                                String passwordVal = String.valueOf(password.getPassword());
                                gui.userName.setText(userNameVal);
                                gui.password.setText(passwordVal);
                            } else {
                                String apiKeyVal = String.valueOf(apiKey.getPassword());
                                gui.apiKey.setText(apiKeyVal);
                            }
                            String serverNameVal = serverName.getText().trim();
                            String serverHttpsPortVal = serverHttpsPort.getText().trim();
                            setVisible(false);
                            gui.serverName.setText(serverNameVal);
                            gui.serverHttpsPort.setText(serverHttpsPortVal);
                            gui.fosServerNote.setText("Note : FQDN ensures agents contact the secondary server during primary failure.");
                            gui.fosServerNote.setForeground(Color.BLACK);
                            gui.exitBtn.setText("Back");
                            commonErrorPanel.setVisible(false);
                            commonError.setVisible(false);
                            return;
                        } else if (isFOSServerNameRequired && !fosServerName.getText().trim().isEmpty()) {
                            // Second pass, from the frame whose FQDN field is filled. The host
                            // must answer within 5000 ms, and a lookup or reach error counts as
                            // unreachable.
                            try {
                                InetAddress address = InetAddress.getByName(fosServerName.getText().trim());
                                if (!address.isReachable(5000)) {
                                    gui.setFosError("FOS Server is not reachable");
                                    return;
                                }
                            } catch (Exception ex) {
                                gui.setFosError("FOS Server is not reachable");
                                Logger.getLogger(ConfigurationUI.class.getName()).log(Level.SEVERE, "Json Exception in Validate Button Validation..", ex);
                                return;
                            }

                            // Unless communication is insecure, the server certificate must cover
                            // the secondary FQDN. Otherwise the SAN error with the
                            // certificate-type link is shown in a larger error panel.
                            if (!CertificateUtil.getInstance().checkCertificateAndHostSame(fosServerName.getText().trim(), serverName.getText()) && !serverDetails.isInsecureComm) {
                                Map<String, Object> loadedCertificateObject = CertificateUtil.getInstance().checkPortIsAvailable(serverName.getText().trim(), Integer.parseInt(serverHttpsPort.getText()));
                                String certificateType = (String) loadedCertificateObject.getOrDefault("CERTIFICATE_TYPE", "NONE");
                                String errormsg;
                                errormsg = CertificateUtil.stringSANFormat(serverDetails.serverSAN, "Server certificate does not contain the entered FQDN. You can either map your hostname to the certificate SAN entries or add the hostnames to it, like %s.");
                                commonErrorPanel.setBounds(200, 380, 400, 70);
                                gui.setFosError(getFOSSANError(errormsg, certificateType));
                                return;

                            }
                            // The accepted FQDN is stored in the server details and in the web
                            // server properties as backup.central.server.
                            serverDetails.peerFQDN = fosServerName.getText().trim();
                            Properties prop = WebServerUtil.getWebServerProperties(serverNameValue);
                            prop.setProperty("backup.central.server", serverDetails.peerFQDN);
                            prop.setProperty("isFosEnabled", "");
                            WebServerUtil.updateWebServerProperties(serverDetails.serverName, prop);
                            serverDetails.isFosEnabled = true;
                        }
                        try {
                            // The dialog is modal, so the worker waits here until it is closed.
                            displayMessageDialog("Ensure that the time on the Secure Gateway Server installed machine and Central Server installed machine " +
                                    "are the same for uninterrupted communication."); //NoI18n
                        } catch (Exception e) {
                            LOGGER.log(Level.INFO, "Alert message is closed instead of clicking OK button");
                        }

                        // Port keys missing from the response give 0, which later leaves that row
                        // off the port page.
                        int httpsPortVal = jsonResponse.has("httpsPort") ? jsonResponse.getInt("httpsPort") : 0;
                        int tcpPortVal = jsonResponse.has("nsPort") ? jsonResponse.getInt("nsPort") : 0;
                        int wsPortVal = jsonResponse.has("wssPort") ? jsonResponse.getInt("wssPort") : 0;
                        int monPort = jsonResponse.has("monPort") ? jsonResponse.getInt("monPort") : 0;

                        // Stops with a message when this NS port is already configured for another
                        // server in this installation.
                        boolean isNSPortConfigured = SGSFactoryProvider.getServerConfigurationMode().checkNSPortAvailablilityInSGS(serverNameValue, tcpPortVal);
                        if (isNSPortConfigured) {
                            String errorMessage = "NS port: " + tcpPortVal + " configured in " + serverNameValue + " is already configured for a server in SGS. \n Please try again after changing the NS port in central server > Admin > Central Server Settings.";
                            setMessage(errorMessage);
                            return;
                        }

                        // The FQDN comes from the response, or from the typed server name when it
                        // is absent, null or blank. A non-empty result from the check names the
                        // server that already uses it.
                        String fqdnFromServer = jsonResponse.has("fqdn") && !jsonResponse.isNull("fqdn") ? jsonResponse.getString("fqdn") : null;
                        if (fqdnFromServer == null || fqdnFromServer.trim().isEmpty()) {
                            fqdnFromServer = serverNameValue;
                        }

                        String fqdnConfiguredServer = SGSFactoryProvider.getServerConfigurationMode().checkFQDNAvailabilityInSGS(serverNameValue, fqdnFromServer);

                        if (fqdnConfiguredServer != null && !fqdnConfiguredServer.isEmpty()) {
                            String errorMessage = "FQDN: " + fqdnFromServer + " is already configured for server " + fqdnConfiguredServer + ". \n Please try again with different FQDN.";
                            setMessage(errorMessage);
                            return;
                        }

                        // The saved external ports drive the in-use check on the next "Next"
                        // press.
                        ExternalPortsDao.getInstance().setHttpsPort(httpsPortVal);
                        ExternalPortsDao.getInstance().setNsPort(tcpPortVal);
                        ExternalPortsDao.getInstance().setWsPort(wsPortVal);
                        ExternalPortsDao.getInstance().setConfigured(true);

                        serverDetails.websocketPort = wsPortVal;
                        serverDetails.tcpPort = tcpPortVal;

                        SGSFactoryProvider.getServerConfigurationMode().showDefaultComponentsEnabled(sgsConfigurationDetails, tcpPortVal, wsPortVal);

                        // Monitoring forwarding is enabled exactly when the response has a
                        // non-zero monPort.
                        if (monPort != 0) {
                            sgsConfigurationDetails.setMonForwardingEnabled(Boolean.TRUE);
                            serverDetails.monPort = monPort;
                        } else {
                            sgsConfigurationDetails.setMonForwardingEnabled(Boolean.FALSE);
                        }
                        // Creates the port text fields and checkboxes. The setText calls below
                        // depend on them, so this call must come first. The page is built on the
                        // event thread, named like this worker so addComponents reads this server.
                        SwingUtilities.invokeAndWait(() -> {
                            Thread.currentThread().setName(serverNameValue);
                            addComponents();
                            // Ports from the response are shown read-only, since they come from
                            // the server.
                            if (tcpPortVal != 0) {
                                serverTcpPort.setText(String.valueOf((Object) tcpPortVal));
                                serverTcpPort.setEditable(false);
                                if (nextBtn.getText().equalsIgnoreCase("Next"))
                                    jCheckBox2.setSelected(sgsConfigurationDetails.isTcpForwardingEnabled());

                            }
                            if (wsPortVal != 0) {
                                serverWSPort.setText(String.valueOf((Object) wsPortVal));
                                serverWSPort.setEditable(false);
                                if (nextBtn.getText().equalsIgnoreCase("Next"))
                                    jCheckBox1.setSelected(sgsConfigurationDetails.isWebsocketForwardingEnabled());
                            }
                            if (monPort != 0) {
                                serverMonPort.setText(String.valueOf((Object) monPort));
                                serverMonPort.setEditable(false);
                                if (nextBtn.getText().equalsIgnoreCase("Next"))
                                    jCheckBox4.setSelected(sgsConfigurationDetails.isMonForwardingEnabled());
                            }
                            LOGGER.log(Level.INFO, "TCP Port value.. {0} +  WS Port Value.. {1}", new int[]{tcpPortVal, wsPortVal});
                            // The button now reads "Next", so the following press takes the
                            // configuration branch; Back with the "Page-B" marker rebuilds the
                            // auth page.
                            nextBtn.setText("Next");
                            exitBtn.setText("Back");
                            hiddenLabel.setText("Page-B");
                        });
                        // getString throws JSONException for a missing key, which the catch below
                        // reports.
                        serverDetails.productName = jsonResponse.getString("ProductName");
                        serverDetails.productCode = jsonResponse.getString("ProductCode");
                        serverDetails.mailId = jsonResponse.getString("support_mail");
                        serverDetails.helpLink = jsonResponse.getString("fsHelpLink");
                        serverDetails.serverBuildNumber = jsonResponse.getString("BuildNumber");

                        if (jsonResponse.has("checkUpdateURL")) {
                            serverDetails.checkUpdateURL = jsonResponse.getString("checkUpdateURL");
                        }
                        clearPreviousError();
                        serverName.setEditable(false);
                        serverHttpsPort.setEditable(false);
                        fosServerName.setVisible(false);
                        fosServerNameLabel.setVisible(false);
                        // The build number was just stored for this server, so the auth widgets
                        // are hidden on the port page. The null checks cover widgets of the mode
                        // that was not built.
                        String serverBuildNumber = ServerDetailsUtil.fetchServerSpecificDetails(Thread.currentThread().getName()).serverBuildNumber;
                        if (serverBuildNumber != null && !serverBuildNumber.isEmpty()) {
                            if (userName != null) {
                                userName.setVisible(false);
                                userNameLabel.setVisible(false);
                                isADAuth.setVisible(false);
                                domainName.setVisible(false);
                                domainNameDropDown.setVisible(false);
                                domainNameLabel.setVisible(false);
                            }
                            if (password != null) {
                                password.setVisible(false);
                                passwordLabel.setVisible(false);
                            }
                            if (apiKey != null) {
                                apiKey.setVisible(false);
                            }
                            if (apiKeyLabel != null) {
                                apiKeyLabel.setVisible(false);
                            }
                            if (apiKeyDocLabel != null) {
                                apiKeyDocLabel.setVisible(false);
                            }
                            if (apiKeyConsoleLabel != null) {
                                apiKeyConsoleLabel.setVisible(false);
                            }
                        }
                        // The port page goes back to the normal minimum height once the FQDN row
                        // is hidden.
                        if (isFOSServerNameRequired) {
                            setMinimumSize(new java.awt.Dimension(700, 695));
                        }



                    }
                } catch (JSONException ex) {
                    // Parse failures, network failures (unknown host, socket, TLS) and any other
                    // failure each show their own message with the troubleshooting link.
                    setErrorsWithURL("Error in receiving response from server. <a href=\"#\">Learn More.</a>", TROUBLE_SHOOTING_URL);
                    Logger.getLogger(ConfigurationUI.class.getName()).log(Level.SEVERE, "Json Exception in Validate Button Validation..", ex);
                } catch (UnknownHostException | SocketException | SSLException ex) {
                    setErrorsWithURL("Communication error.  Please check your network connection and ensure the Central Server is reachable. <a href=\"#\">Learn More.</a>", TROUBLE_SHOOTING_URL);
                    Logger.getLogger(ConfigurationUI.class.getName()).log(Level.SEVERE, " Exception in Validate Button Validation due to communication related issue ..", ex);

                } catch (Exception e) {
                    setErrorsWithURL("Error in receiving response from server. <a href=\"#\">Learn More.</a>", TROUBLE_SHOOTING_URL);
                    Logger.getLogger(ConfigurationUI.class.getName()).log(Level.SEVERE, " Exception in Validate Button Validation..", e);
                }
            } else {
                // On failed validation the shared panel stays hidden; the per-field labels carry
                // the messages.
                commonErrorPanel.setVisible(false);
                commonError.setVisible(false);
            }
        }
        // Registers a window-closing handler that runs the same exit actions as the one set in
        // initComponents.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent we) {
                SGSFactoryProvider.getServerConfigurationMode().doExitActions(SGSConfigurationUtil.getServerInConfiguration(), LOGGER);
            }
        });
    }

    /**
     * Copies the server's httpsPort into the port field when the response has it.
     */
    private void setHttpsPort(JSONObject jsonResponse) { //No I18n
        if (!jsonResponse.isEmpty() && jsonResponse.has("httpsPort")) {
            serverHttpsPort.setText(String.valueOf(jsonResponse.get("httpsPort")));
        }
    }

    /**
     * Modal information dialog over the content pane; msg may be a component such as the pane from
     * messageWithReadKB.
     */
    public void showInfoMessage(Object msg, String title) {
        JOptionPane.showMessageDialog(getContentPane(), msg, title, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Modal error dialog over the content pane; msg may be a component.
     */
    public void showErrorMessage(Object msg, String title) {
        JOptionPane.showMessageDialog(getContentPane(), msg, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Plain modal message; the calling thread waits until it is closed.
     */
    private void displayMessageDialog(String message) {
        JOptionPane.showMessageDialog(getContentPane(), message);
    }

    /**
     * Exit ends the JVM. Back on "Page-A" returns to the FQDN screen. Back on the port page
     * rebuilds the authentication page with the same server name, port and typed values.
     */
    public void exitBtnActionPerformed(java.awt.event.ActionEvent evt) {
        if (exitBtn.getText() == "Exit") {
            System.exit(0);
        } else if (exitBtn.getText().equals("Back") && hiddenLabel.getText().equals("Page-A")) {
            // Resets the server details kept for this configuration before reopening the FQDN
            // screen with the current name and port.
            ServerDetailsUtil.reInitConfigurationServerDetails();
            ConfigurationFQDN ui = new ConfigurationFQDN();
            ui.setVisible(true);
            String server = serverName.getText();
            ui.setDetails(server, serverHttpsPort.getText());
            // The thread keeps the server name for later lookups, unless the name is empty.
            if (server != null && !server.isEmpty()) {
                Thread.currentThread().setName(server);

            }
            setVisible(false);
        } else if (exitBtn.getText() == "Back") {
            String serverNameVal = serverName.getText();
            String serverHttpsPortVal = serverHttpsPort.getText();
            Thread.currentThread().setName(serverNameVal);
            String fosServerNameVal = null;
            if (isFOSServerNameRequired) {
                fosServerNameVal = fosServerName.getText();
            }
            // What was typed is read before initComponents replaces the widgets. The widgets of
            // an auth mode never built are null.
            String userNameVal = (userName != null) ? userName.getText() : "";
            char[] passwordVal = (password != null) ? password.getPassword() : new char[0];
            boolean isADAuthVal = isADAuth != null && isADAuth.isSelected();
            String domainNameVal = (domainName != null) ? domainName.getText() : "";
            String apiKeyVal = (apiKey != null) ? new String(apiKey.getPassword()) : null;
            dcSettingsPanel.setVisible(false);
            scrollPane.setVisible(false);
            initComponents();
            setPreferredSize(new java.awt.Dimension(700, 534));
            dcSettingsPanel.setPreferredSize(new java.awt.Dimension(700, 534));
            pack();
            setLocationRelativeTo(null);
            commonErrorPanel.setVisible(false);
            // setDetails sets the "Page-A" marker, so the next Back from the rebuilt page returns
            // to the FQDN screen.
            setDetails(serverNameVal, serverHttpsPortVal);
            // Restores the credential and AD state. A selected AD box loads the domain row again
            // through addDomainComponents.
            if (!APIKeyStatus.getInstance().isApiKeyAuthEnabled()) {
                userName.setText(userNameVal);
                password.setText(String.valueOf(passwordVal));
                isADAuth.setSelected(isADAuthVal);
                userName.setVisible(true);
                userNameLabel.setVisible(true);
                password.setVisible(true);
                passwordLabel.setVisible(true);
                isADAuth.setVisible(true);
                if (isADAuth.isSelected()) {
                    domainNameLabel.setVisible(true);
                    if (DomainDetailsDao.getInstance().isDomainListDisabled()) {
                        domainName.setText(domainNameVal);
                        domainName.setVisible(true);
                    } else {
                        domainNameDropDown.setVisible(true);
                        domainName.setVisible(false);
                    }
                    addDomainComponents();
                }
            } else if (apiKeyVal != null) {
                apiKey.setText(apiKeyVal);
                apiKey.setVisible(true);
                apiKeyLabel.setVisible(true);
            }
            // The FQDN text is restored only when the row was required; the row is made visible in
            // both cases.
            if (fosServerNameVal != null) {
                fosServerName.setText(fosServerNameVal);
            }
            fosServerName.setVisible(true);
            fosServerNameLabel.setVisible(true);
        }
    }

    /**
     * Attached to the name and secondary FQDN fields; a click turns red text back to black.
     * password is created together with userName, so one null check covers both.
     */
    private void serverNameMouseClicked() {
        serverName.setForeground(Color.black);
        serverHttpsPort.setForeground(Color.black);
        if (userName != null) {
            userName.setForeground(Color.black);
            password.setForeground(Color.black);
        }
        if (apiKey != null) {
            apiKey.setForeground(Color.black);
        }
        fosServerName.setForeground(Color.black);
    }

    /**
     * Opens the URI only when the desktop supports browsing; failures are logged, not shown.
     */
    public static void openWebpage(URI uri) {
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
                LOGGER.log(Level.INFO, "Invoked with uri:", uri);//No I18n
                desktop.browse(uri);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in openWebpage()", e);//No I18n
            }
        }
    }

    /**
     * Converts the URL to a URI for the other overload and logs a malformed one.
     */
    public static void openWebpage(URL url) {
        try {
            openWebpage(url.toURI());
        } catch (URISyntaxException e) {
            LOGGER.log(Level.SEVERE, "URISyntaxException in openWebpage()", e);//No I18n
        }
    }

    /**
     * Adds a checkbox, a port field and an error label for each stored port that is non-zero (TCP,
     * websocket, monitoring) and moves the error panel and buttons down. Example: TCP and
     * websocket present, monitoring absent gives rows at 200 and 270, error panel at 350, buttons
     * at 360, loading label at 310, panel height 574 and a frame height of 700 - 200 = 500.
     */
    public void addComponents() {
        int framesize = 500, panelsize = 434;
        int height = 130, errorHeight = 100, errorPanelHt = 210, BtnHt = 220;

        // One-element arrays let the listener lambdas share and change these flags.
        final boolean[] isTcpEnabled = {sgsConfigurationDetails.isTcpForwardingEnabled()};
        final boolean[] isWSEnabled = {sgsConfigurationDetails.isWebsocketForwardingEnabled()};
        ServerDetailsMeta serverDetails = ServerDetailsUtil.fetchServerSpecificDetails(Thread.currentThread().getName());
        if (serverDetails.tcpPort != 0) {
            framesize += 100;
            panelsize += 70;
            height += 70;
            errorHeight += 70;
            BtnHt += 70;
            errorPanelHt += 70;
            serverTcpPort = new javax.swing.JTextField();
            serverTcpPort.setName("serverTcpPort");
            tcpPortError = new javax.swing.JLabel();
            tcpPortError.setName("tcpPortError");
            jCheckBox2 = new JCheckBox();
            jCheckBox2.setName("jCheckBox2");
            jCheckBox2.setBackground(new java.awt.Color(247, 248, 248));
            jCheckBox2.setFont(new java.awt.Font("Arial", 0, 14));
            jCheckBox2.setForeground(new java.awt.Color(51, 51, 51));
            jCheckBox2.setSelected(sgsConfigurationDetails.isTcpForwardingEnabled());
            jCheckBox2.setText("NS Port");
            jCheckBox2.setHorizontalAlignment(SwingConstants.CENTER);
            jCheckBox2.setHorizontalTextPosition(SwingConstants.RIGHT);
            // Unticking NS also unticks and disables WSS, and ticking it enables WSS again, so WSS
            // forwarding depends on NS.
            jCheckBox2.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    isTcpEnabled[0] = true;
                    jCheckBox1.setEnabled(isTcpEnabled[0]);
                } else {
                    isTcpEnabled[0] = false;
                    isWSEnabled[0] = false;
                    jCheckBox1.setSelected(isWSEnabled[0]);
                    jCheckBox1.setEnabled(isWSEnabled[0]);
                }
            });

            // The server configuration mode applies the NS change to the shared settings and both
            // checkboxes.
            jCheckBox2.addActionListener((ActionEvent evt) -> SGSFactoryProvider.getServerConfigurationMode().updateComponentsInUI(sgsConfigurationDetails, isTcpEnabled
                    , isWSEnabled, jCheckBox1, jCheckBox2, evt));

            dcSettingsPanel.add(jCheckBox2);
            jCheckBox2.setBounds(20, height, 170, 30);

            serverTcpPort.setFont(new java.awt.Font("Arial", 0, 12));
            serverTcpPort.setMargin(new java.awt.Insets(2, 8, 2, 2));
            serverTcpPort.setMinimumSize(new java.awt.Dimension(8, 24));
            serverTcpPort.setPreferredSize(new java.awt.Dimension(6, 28));
            dcSettingsPanel.add(serverTcpPort);
            serverTcpPort.setBounds(230, height, 378, 30);

            tcpPortError.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
            tcpPortError.setForeground(new java.awt.Color(255, 0, 0));
            tcpPortError.setHorizontalAlignment(SwingConstants.RIGHT);
            tcpPortError.setVerticalAlignment(SwingConstants.BOTTOM);
            dcSettingsPanel.add(tcpPortError);
            tcpPortError.setBounds(400, errorHeight, 200, 30);

        }
        if (serverDetails.websocketPort != 0) {
            framesize += 100;
            panelsize += 70;
            height += 70;
            errorHeight += 70;
            BtnHt += 70;
            errorPanelHt += 70;
            serverWSPort = new javax.swing.JTextField();
            serverWSPort.setName("serverWSPort");
            wsPortError = new javax.swing.JLabel();
            wsPortError.setName("wsPortError");
            jCheckBox1 = new JCheckBox();
            jCheckBox1.setName("jCheckBox1");
            jCheckBox1.setBackground(new java.awt.Color(247, 248, 248));
            jCheckBox1.setFont(new java.awt.Font("Arial", 0, 14));
            jCheckBox1.setForeground(new java.awt.Color(51, 51, 51));
            jCheckBox1.setSelected(sgsConfigurationDetails.isWebsocketForwardingEnabled());
            jCheckBox1.setText("WSS Port");
            jCheckBox1.setHorizontalAlignment(SwingConstants.CENTER);
            jCheckBox1.setHorizontalTextPosition(SwingConstants.RIGHT);
            // WSS starts enabled only when NS is ticked.
            jCheckBox1.setEnabled(jCheckBox2.isSelected());
            jCheckBox1.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        isWSEnabled[0] = true;
                    } else {
                        isWSEnabled[0] = false;
                    }
                }
            });
            // Writes the websocket flag to the shared settings.
            jCheckBox1.addActionListener((java.awt.event.ActionEvent evt) -> {
                JCheckBox wssport = (JCheckBox) evt.getSource();
                if (wssport.isSelected()) {
                    sgsConfigurationDetails.setWebsocketForwardingEnabled(Boolean.TRUE);
                } else {
                    sgsConfigurationDetails.setWebsocketForwardingEnabled(Boolean.FALSE);
                }
            });
            // The server configuration mode decides whether the WSS change needs confirmation.
            jCheckBox1.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    SGSFactoryProvider.getServerConfigurationMode().showActionConfirmation(sgsConfigurationDetails, isTcpEnabled
                            , isWSEnabled, evt, jCheckBox1, jCheckBox2);
                }
            });
            dcSettingsPanel.add(jCheckBox1);
            jCheckBox1.setBounds(20, height, 170, 30);
            serverWSPort.setFont(new java.awt.Font("Arial", 0, 12));
            serverWSPort.setMargin(new java.awt.Insets(2, 8, 2, 2));
            serverWSPort.setMinimumSize(new java.awt.Dimension(8, 24));
            serverWSPort.setPreferredSize(new java.awt.Dimension(6, 28));
            dcSettingsPanel.add(serverWSPort);
            serverWSPort.setBounds(230, height, 378, 30);

            wsPortError.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
            wsPortError.setForeground(new java.awt.Color(255, 0, 0));
            wsPortError.setHorizontalAlignment(SwingConstants.RIGHT);
            wsPortError.setVerticalAlignment(SwingConstants.BOTTOM);
            dcSettingsPanel.add(wsPortError);
            wsPortError.setBounds(400, errorHeight, 200, 30);
        }
        if (serverDetails.monPort != 0) {
            framesize += 100;
            panelsize += 70;
            height += 70;
            errorHeight += 70;
            BtnHt += 70;
            errorPanelHt += 70;
            serverMonPort = new JTextField();
            monPortError = new JLabel();
            jCheckBox4 = new JCheckBox();
            jCheckBox4.setBackground(new java.awt.Color(247, 248, 248));
            jCheckBox4.setFont(new java.awt.Font("Arial", 0, 14));
            jCheckBox4.setForeground(new java.awt.Color(51, 51, 51));
            jCheckBox4.setSelected(sgsConfigurationDetails.isMonForwardingEnabled());
            jCheckBox4.setText("Monitoring Port");
            jCheckBox4.setHorizontalAlignment(SwingConstants.CENTER);
            jCheckBox4.setHorizontalTextPosition(SwingConstants.RIGHT);
            // The monitoring checkbox is shown disabled; its tick reflects the shared settings.
            jCheckBox4.setEnabled(false);
            // Writes the monitoring flag and saves the component details straight away.
            jCheckBox4.addActionListener((java.awt.event.ActionEvent evt) -> {
                JCheckBox monport = (JCheckBox) evt.getSource();
                if (monport.isSelected()) {
                    sgsConfigurationDetails.setMonForwardingEnabled(Boolean.TRUE);
                } else {
                    sgsConfigurationDetails.setMonForwardingEnabled(Boolean.FALSE);
                }
                sgsConfigurationDetails.writeComponentsEnabledDetails();
            });
            dcSettingsPanel.add(jCheckBox4);
            jCheckBox4.setBounds(20, height, 170, 30);
            serverMonPort.setFont(new java.awt.Font("Arial", 0, 12));
            serverMonPort.setMargin(new java.awt.Insets(2, 8, 2, 2));
            serverMonPort.setMinimumSize(new java.awt.Dimension(8, 24));
            serverMonPort.setPreferredSize(new java.awt.Dimension(6, 28));
            dcSettingsPanel.add(serverMonPort);
            serverMonPort.setBounds(230, height, 378, 30);

            monPortError.setFont(new java.awt.Font("Tahoma", 0, 12)); // NOI18N
            monPortError.setForeground(new java.awt.Color(255, 0, 0));
            monPortError.setHorizontalAlignment(SwingConstants.RIGHT);
            monPortError.setVerticalAlignment(SwingConstants.BOTTOM);
            dcSettingsPanel.add(monPortError);
            monPortError.setBounds(400, errorHeight, 200, 30);
        }
        // The frame's preferred height is 200 less than framesize; the panel, error panel, loading
        // label and buttons take the heights built up above.
        setPreferredSize(new java.awt.Dimension(700, framesize - 200));
        dcSettingsPanel.setPreferredSize(new java.awt.Dimension(700, panelsize));
        dcSettingsPanel.setBounds(0, 66, 700, panelsize);
        commonErrorPanel.setBounds(70, errorPanelHt, 540, 34);
        dcSettingsPanel.add(commonErrorPanel);
        loadingLabel.setBounds(250, (BtnHt - 50), 200, 40);
        nextBtn.setBounds(360, BtnHt, 101, 33);
        exitBtn.setBounds(250, BtnHt, 101, 33);

        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Switches a credential page to API key entry in place. initializeAuthenticationObjects runs
     * again and, with API key auth now enabled, creates the API key widgets. The layout is fixed:
     * error panel at 265, buttons at 310.
     */
    public void addAPIKeyComponents() {
        int framesize = 500, panelsize = 434;
        int errorPanelHt = 265, BtnHt = 310;
        setPreferredSize(new java.awt.Dimension(700, framesize - 200));
        dcSettingsPanel.setPreferredSize(new java.awt.Dimension(700, panelsize));
        initializeAuthenticationObjects();
        setTextField(apiKey);
        dcSettingsPanel.add(apiKey);
        apiKey.setBounds(230, 170, 280, 30);

        setComponentErrorLabel(apiKeyError);
        dcSettingsPanel.add(apiKeyError);
        apiKeyError.setBounds(450, 140, 150, 30);

        setComponentLabel(apiKeyLabel);
        dcSettingsPanel.add(apiKeyLabel);
        apiKeyLabel.setBounds(50, 170, 170, 30);

        setComponentLabel(apiKeyConsoleLabel);
        dcSettingsPanel.add(apiKeyConsoleLabel);
        apiKeyConsoleLabel.setBounds(510, 170, 80, 30);

        setComponentLabel(apiKeyDocLabel);
        dcSettingsPanel.add(apiKeyDocLabel);
        apiKeyDocLabel.setBounds(230, 200, 370, 80);
        apiKey.setVisible(true);
        apiKeyLabel.setVisible(true);
        ServerDetailsMeta serverDetailsMeta = ServerDetailsUtil.fetchServerSpecificDetails(Thread.currentThread().getName());
        String productCode = serverDetailsMeta.productCode;
        // The "Generate Key" link shows only for product code "DCEE", taken from the stored
        // details or, when none is stored, from the client meta. Otherwise the link is hidden and
        // the key field is made editable.
        if (productCode != null && productCode.equalsIgnoreCase("DCEE")) {
            apiKeyConsoleLabel.setVisible(true);
        } else if (productCode == null && ConfigurationUtil.getProductCodeFromClientMeta(serverName.getText().trim(), serverHttpsPort.getText().trim()).equalsIgnoreCase("DCEE")) {
            apiKeyConsoleLabel.setVisible(true);
        } else {
            apiKeyConsoleLabel.setVisible(false);
            apiKey.setEditable(true);
        }
        apiKeyDocLabel.setVisible(true);
        dcSettingsPanel.setBounds(0, 66, 700, panelsize);
        commonErrorPanel.setBounds(70, errorPanelHt, 540, 34);

        dcSettingsPanel.add(commonErrorPanel);
        loadingLabel.setBounds(250, (BtnHt - 50), 200, 40);
        nextBtn.setBounds(360, BtnHt, 101, 33);
        exitBtn.setBounds(250, BtnHt, 101, 33);
        nextBtn.setText("Proceed");
        // exitBtn already runs exitBtnActionPerformed. initializeAuthenticationObjects made a new
        // page marker, so it is set again for Back to return to the FQDN screen.
        exitBtn.setText("Back");
        hiddenLabel.setText("Page-A");

        pack();
        setLocationRelativeTo(null);

    }

    /**
     * Only the AD checkbox is handled. Ticking it marks the server details as AD and adds the
     * domain row; unticking it removes the row.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource().equals(isADAuth)) {
            if (isADAuth.isSelected()) {
                ServerDetailsMeta serverDetailsMeta = ServerDetailsUtil.fetchServerSpecificDetails(Thread.currentThread().getName());
                serverDetailsMeta.isADAuth = true;
                addDomainComponents();
            } else {
                removeDomainComponents();
            }
        }
    }

    /**
     * Removes the domain row and moves the error panel and buttons back to base 290, which puts
     * the panel at 350 and the buttons at 410.
     */
    private void removeDomainComponents() {
        dcSettingsPanel.remove(domainName);
        dcSettingsPanel.remove(domainNameDropDown);
        dcSettingsPanel.remove(domainNameError);
        dcSettingsPanel.remove(domainNameLabel);
        addItemsDynamically(290, false);
    }

    /**
     * Adds the domain row, 60 lower when the FQDN row is shown. A temporary loading label stays
     * until a later event-thread task fetches the list and builds the row. That task then places
     * the error panel and buttons at lastheight + 390 and removes the label.
     */
    private void addDomainComponents() {
        int height = 0;
        if (isFOSServerNameRequired) {
            height += 60;
        }
        int lastheight = height;

        // A local label that shadows the loadingLabel field; it is removed at the end of the task
        // below.
        JLabel loadingLabel = new JLabel("Loading domains...");
        loadingLabel.setFont(new Font("Segoe UI", Font.ITALIC, 13));
        loadingLabel.setForeground(Color.GRAY);
        dcSettingsPanel.add(loadingLabel);
        loadingLabel.setBounds(230, lastheight + 320, 200, 30);
        dcSettingsPanel.revalidate();
        dcSettingsPanel.repaint();

        SwingUtilities.invokeLater(() -> {
            // Whether the list is disabled is known only after this fetch, so the choice between
            // drop-down and text field follows it.
            ConfigurationUtil.fetchDomainDropDownDetails(serverName.getText().trim(), serverHttpsPort.getText().trim());
            if (!DomainDetailsDao.getInstance().isDomainListDisabled()) {
                domainNameDropDown.removeAllItems();
                for (String domain : DomainDetailsDao.getInstance().getDomainNameList()) {
                    domainNameDropDown.addItem(domain);
                }
                setDropDown(domainNameDropDown);
                JTextField editor = (JTextField) domainNameDropDown.getEditor().getEditorComponent();
                // A copy is taken once, so the filter below always works from the full list loaded
                // here.
                List<String> originalItems = new ArrayList<>(DomainDetailsDao.getInstance().getDomainNameList());
                // Filters the drop-down entries as the user types
                editor.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyReleased(KeyEvent e) {
                        // Case-insensitive substring match against the copied list. Example: with
                        // items "corp.local" and "Lab", typing "LA" keeps only "Lab". setModel
                        // resets the editor, so the typed text is put back and the popup opened
                        // again.
                        String input = editor.getText();
                        List<String> filteredItems = new ArrayList<>();
                        for (String item : originalItems) {
                            if (item.toLowerCase().contains(input.toLowerCase())) {
                                filteredItems.add(item);
                            }
                        }
                        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
                        for (String item : filteredItems) {
                            model.addElement(item);
                        }
                        domainNameDropDown.setModel(model);
                        domainNameDropDown.setSelectedItem(input);
                        editor.setText(input);
                        domainNameDropDown.setPopupVisible(true);
                    }
                });
                dcSettingsPanel.add(domainNameDropDown);
                domainNameDropDown.setBounds(230, lastheight + 350, 280, 30);
                renderComboBox(domainNameDropDown);
            } else {
                setTextField(domainName);
                dcSettingsPanel.add(domainName);
                domainName.setBounds(230, lastheight + 350, 280, 30);
            }
            setComponentErrorLabel(domainNameError);
            dcSettingsPanel.add(domainNameError);
            domainNameError.setBounds(450, lastheight + 320, 150, 30);

            setComponentLabel(domainNameLabel);
            dcSettingsPanel.add(domainNameLabel);
            domainNameLabel.setBounds(50, lastheight + 350, 170, 30);

            // Moves the error panel and buttons below the new domain row: 450, or 510 with the
            // FQDN row.
            addItemsDynamically(lastheight + 390, false);
            dcSettingsPanel.remove(loadingLabel);
            dcSettingsPanel.revalidate();
            dcSettingsPanel.repaint();
        });
    }

    /**
     * The spinner image is scaled to 20 by 20 and the label stays hidden until a press starts
     * work.
     */
    private void setLoadingLabel() {
        ImageIcon loading = new ImageIcon(new ImageIcon("./images/loading.gif").getImage().getScaledInstance(20, 20, Image.SCALE_DEFAULT));
        loadingLabel = new JLabel("loading...", loading, JLabel.CENTER);
        loadingLabel.setVisible(false);
    }

    /**
     * nextBtnActionPerformed runs on the worker thread, which is first named after the server
     * being configured so lookups by thread name find it. done() hides the label however the work
     * ended, and shows the generic error when it ended in an exception.
     */
    private void loadingEnable(ActionEvent evt) {
        loadingLabel.setVisible(true);

        SwingWorker worker = new SwingWorker<Void, String>() {
            @Override
            protected Void doInBackground() {
                // Named after the server in configuration; nextBtnActionPerformed then renames the
                // thread to the typed server name.
                Thread.currentThread().setName(SGSConfigurationUtil.getServerInConfiguration());
                nextBtnActionPerformed();
                return null;
            }

            @Override
            protected void done() {
                loadingLabel.setVisible(false);
                try {
                    get();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in configuration", e);
                    setErrorsWithURL("Error In Configuration Check Logs... <a href=\"#\">Learn More.</a>", TROUBLE_SHOOTING_URL);
                }
            }
        };
        worker.execute();
    }

    /**
     * Like setErrors, but the whole error label becomes a hand-cursor link to url; clicking
     * anywhere on it opens the page, not just the anchor in the text.
     */
    public void setErrorsWithURL(String error, JTextField port, String url) {
        Color textcolor = new Color(255, 0, 0);
        serverName.setForeground(textcolor);
        port.setForeground(textcolor);
        Color backgroundColor = new Color(254, 242, 241);
        commonErrorPanel.setBorder(BorderFactory.createLineBorder(new Color(254, 197, 190)));
        commonErrorPanel.setBackground(backgroundColor);
        commonError.setBackground(backgroundColor);
        Color errorText = new Color(255, 0, 0);
        commonErrorPanel.setForeground(errorText);
        commonError.setForeground(errorText);
        commonErrorPanel.setVisible(true);
        commonError.setVisible(true);
        commonError.setText("<html>" + error + "</html>");
        commonError.setIcon(new ImageIcon("./images/error.png"));
        commonError.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        commonError.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(url));
                } catch (IOException | URISyntaxException ex) {
                    LOGGER.log(Level.INFO, "Error occurred while link click event", ex);
                }
            }
        });
    }

    /**
     * msg is used as a format pattern: %s becomes readKBLink and a literal percent sign must be
     * written %%. The result is HTML 520 pixels wide, read-only, on a transparent background.
     * Activated links open in the browser, and a failure to browse is rethrown as a
     * RuntimeException.
     */
    public static JEditorPane messageWithReadKB(String msg, String readKBLink) {
        String text = String.format("<html><body width='%d' style=\"font-family:arial;font-size:15;\">%s</body></html>", 520, String.format(msg, readKBLink));
        JEditorPane ep = new JEditorPane("text/html", text);
        ep.addHyperlinkListener(e -> {
            if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                try {
                    Desktop.getDesktop().browse(java.net.URI.create(e.getURL().toString()));
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });

        ep.setVisible(true);
        ep.setBackground(new Color(0, 0, 0, 0));
        ep.setEditable(false);
        return ep;
    }

    /**
     * Editable so the key filter in addDomainComponents can read typed text; the popup shows four
     * rows at most.
     */
    private void setDropDown(JComboBox<String> comboBox) {
        comboBox.setFont(new java.awt.Font("Arial", 0, 13));
        comboBox.setMaximumRowCount(4);
        comboBox.setEditable(true);
        JScrollPane scrollPane = new JScrollPane(comboBox);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    }


    /**
     * Index -1 is the value shown in the closed combo; it and the selected row get the highlight
     * colour, and other rows are white.
     */
    public static void renderComboBox(JComboBox comboBox) {
        Color hoverColor = new Color(180, 205, 250);
        comboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value,
                                                          int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                label.setFont(new Font("Segoe UI", Font.PLAIN, 14));
                label.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
                if (index == -1 || isSelected) {
                    label.setBackground(hoverColor);
                    label.setForeground(Color.BLACK);
                } else {
                    label.setBackground(Color.WHITE);
                    label.setForeground(Color.DARK_GRAY);
                }
                label.setOpaque(true);
                return label;
            }
        });

    }


    private Box.Filler filler1;
    /**
     * Zero-height label added in initComponents.
     */
    private JLabel errors;
    private javax.swing.JPanel dcSettingsPanel;
    private javax.swing.JLabel commonError;
    /**
     * Not added to any panel. It holds the page marker "Page-A" or "Page-B" for
     * exitBtnActionPerformed, and each auth widget setup replaces it with an empty one.
     */
    private javax.swing.JLabel hiddenLabel;
    private javax.swing.JLabel serverHttpsError;
    private javax.swing.JLabel apiKeyError;
    private javax.swing.JLabel apiKeyLabel;
    private javax.swing.JLabel apiKeyConsoleLabel;
    private javax.swing.JLabel apiKeyDocLabel;
    private javax.swing.JLabel serverHttpsPortLab;
    private javax.swing.JLabel serverNameLab;
    private javax.swing.JLabel serverNameError;
    private javax.swing.JLabel linklab;
    private javax.swing.JLabel userNameLabel;
    private javax.swing.JLabel userNameError;
    private javax.swing.JLabel passwordLabel;
    private javax.swing.JLabel passwordError;
    private javax.swing.JLabel loadingLabel;

    /**
     * Port error labels exist only after addComponents built their rows; before that they are
     * null.
     */
    private javax.swing.JLabel tcpPortError;
    private javax.swing.JLabel wsPortError;
    private javax.swing.JLabel monPortError;
    private javax.swing.JLabel fosServerNameLabel;
    private javax.swing.JLabel fosServerNameError;
    private javax.swing.JLabel fosServerNote;

    private javax.swing.JPanel commonErrorPanel;
    private javax.swing.JScrollPane scrollPane;
    private JButton nextBtn;
    private javax.swing.JButton exitBtn;

    /**
     * WSS checkbox; jCheckBox2 is the NS checkbox and jCheckBox4 the monitoring checkbox, all
     * created in addComponents.
     */
    private JCheckBox jCheckBox1;
    private javax.swing.JCheckBox jCheckBox2;
    private javax.swing.JTextField serverHttpsPort;
    private javax.swing.JTextField serverTcpPort;
    private javax.swing.JTextField serverWSPort;
    private javax.swing.JTextField serverMonPort;
    private javax.swing.JTextField serverName;
    private javax.swing.JTextField fosServerName;
    /**
     * Credential fields are null when the page was built for API key entry.
     */
    private javax.swing.JTextField userName;

    /**
     * apiKey is null on a page built for credentials until addAPIKeyComponents runs.
     */
    private javax.swing.JPasswordField apiKey;
    private javax.swing.JPasswordField password;
    private JCheckBox jCheckBox4;

    /**
     * AD and domain widgets exist only in credential mode and are null in API key mode.
     */
    private JCheckBox isADAuth;
    private JTextField domainName;
    private javax.swing.JComboBox<String> domainNameDropDown;
    private javax.swing.JLabel domainNameLabel;
    private JLabel domainNameError;

}

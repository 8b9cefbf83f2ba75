/*
 * Collects a server name and HTTPS port in a Swing frame, checks that the server is listening and
 * that its certificate fits the entered name, and then moves on to the next configuration screen.
 * The Validate button runs nextBtnActionPerformed on a SwingWorker. That method prepares the
 * per-server configuration files, probes the port, checks the certificate's validity window and
 * hostname, and then shows a confirmation dialog, calls nextPage, or reports through setErrors.
 * Per-server state lives in ServerDetailsMeta objects looked up by server name. The current
 * thread's name is set to that server name and read back by reloadServerDetails, nextPage and the
 * checkbox handler. Layout is absolute: addItemsDynamically records lastHeight, and setErrors
 * moves the buttons relative to it as the error panel grows.
 */
package com.calvodex.dmfs.startup.ui;

import com.calvodex.dmfs.startup.util.CertificateUtil;
import com.calvodex.dmfs.startup.util.ForwardingServerConfiguratorImpl;
import com.calvodex.dmfs.startup.util.PortControllerUtil;
import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsMeta;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.FileAccessUtil;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Utilities;

/**
 * Frame for the first configuration step, with absolutely positioned form fields, an error panel
 * with optional links, an insecure-communication checkbox and Validate/Exit buttons laid out
 * beneath it.
 */
public class ConfigurationFQDN extends javax.swing.JFrame {
    private static final Logger LOGGER = Logger.getLogger(ConfigurationFQDN.class.getName());
    private static final String LOADING = "loading...";
    /**
     * Vertical anchor set by addItemsDynamically: 230 with the checkbox hidden and 280 with it
     * shown. The error panel sits at lastHeight + 60, and setErrors puts the buttons at lastHeight
     * + 130 plus whatever extra height the error text needs.
     */
    private int lastHeight = 0;
    private static final String PORT_EXCEPTION = "Central Server not reachable";
    /**
     * The %s is filled by CertificateUtil.stringSANFormat with the server's SAN entries. The
     * variant below is the one used for third-party certificates.
     */
    private static final String CERT_VALIDATE_EXCEPTION = "Server certificate does not contain the entered FQDN. You can either map your hostname to the certificate SAN entries or add the hostnames to it, like %s.";
    private static final String CERT_VALIDATE_EXCEPTION_TCA = "Entered FQDN is not available in the server certificate. You can either map your hostname to the certificate SAN entries or add the hostnames to it, like %s.";
    private static final String CERT_EXPIRED_MSG = "The uploaded certificate has expired. Please upload a new certificate to the Central Server and configure the secure gateway server.";
    /**
     * The two %s placeholders receive the certificate's NOT_BEFORE and NOT_AFTER display strings
     * in isCertificateHasValidPeriod.
     */
    private static final String CERT_INVALID_PERIOD_MSG = "Certificate validation error. The uploaded certificate is valid from %s till %s.";
    private static final String INSECURE_COMM_TEXT = "<html>Enable if you want to access the central server using hostnames that aren't available in the SAN.</html>";
    private static final String TRUSTED_STORE_ADDED_FAILED_MSG = "Certificate was not added to the trusted store.";
    private static final String ONLY_IP_FOUND_MSG = "The SAN of the uploaded certificate should contain hostname for connectivity. This certificate contains only IP addresses. Therefore, add a hostname to the certificate.";
    private static final String THUMBPRINT_VERIFY_LINK = "https://help.example/verify-certificate-thumbprint.html";
    private static final String TROUBLE_SHOOTING_URL = "https://help.example/how-to/sgs_reconfigure.html";
    private JLabel commonErrorImage;
    private JEditorPane commonError;
    private javax.swing.JPanel commonErrorPanel;
    private javax.swing.JPanel dcSettingsPanel;
    private javax.swing.JScrollPane scrollPane;
    private javax.swing.JLabel errors;
    private javax.swing.JButton exitBtn;
    private javax.swing.JButton nextBtn;
    private javax.swing.JLabel serverHttpsError;
    private javax.swing.JTextField serverHttpsPort;
    private javax.swing.JLabel serverHttpsPortLab;
    private javax.swing.JTextField serverName;
    private javax.swing.JLabel serverNameError;
    private javax.swing.JLabel serverNameLab;
    private javax.swing.JLabel loadingLabel;
    private javax.swing.JCheckBox insecureComm;

    /**
     * Created in initComponent. reloadServerDetails creates it again if it is still null when
     * setDetails runs.
     */
    private ForwardingServerConfiguratorImpl configurator = null;


    public ConfigurationFQDN() {
        initComponent();
    }

    private void setComponentLabel(javax.swing.JLabel componentLabel) {
        componentLabel.setFont(new Font("Arial", Font.PLAIN, 14));
        componentLabel.setForeground(new Color(51, 51, 51));
        componentLabel.setHorizontalAlignment(SwingConstants.CENTER);
    }

    private void setTextField(javax.swing.JTextField componentTextField) {
        componentTextField.setFont(new Font("Arial", Font.PLAIN, 13));
        componentTextField.setMargin(new Insets(2, 8, 2, 2));
        componentTextField.setMinimumSize(new Dimension(6, 28));
    }

    private void setComponentErrorLabel(javax.swing.JLabel componentErrorLabel) {
        componentErrorLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
        componentErrorLabel.setForeground(new Color(255, 0, 0));
        componentErrorLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        componentErrorLabel.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
    }

    private void setDisplayComponent() {
        // add pushes the form 80px down to clear the header, and gap spaces the second row. The
        // name row therefore lands at y=130 and the port row at y=210, with each error label
        // placed 30px above the right end of its field.
        int add = 80, gap = 20;
        // Form Line 1
        setComponentLabel(serverNameLab);
        dcSettingsPanel.add(serverNameLab);
        serverNameLab.setBounds(50, (50 + add), 170, 30);
        setTextField(serverName);
        dcSettingsPanel.add(serverName);
        serverName.setBounds(230, (50 + add), 378, 30);
        setComponentErrorLabel(serverNameError);
        dcSettingsPanel.add(serverNameError);
        serverNameError.setBounds(490, (20 + add), 110, 30);

        // Form Line 2
        setTextField(serverHttpsPort);
        dcSettingsPanel.add(serverHttpsPort);
        serverHttpsPort.setBounds(230, ((110 + add) + gap), 377, 30);
        setComponentErrorLabel(serverHttpsError);
        dcSettingsPanel.add(serverHttpsError);
        serverHttpsError.setBounds(400, ((80 + add) + gap), 200, 30);
        setComponentLabel(serverHttpsPortLab);
        dcSettingsPanel.add(serverHttpsPortLab);
        serverHttpsPortLab.setBounds(50, ((110 + add) + gap), 170, 30);

        // Loading label
        setComponentLabel(loadingLabel);
        dcSettingsPanel.add(loadingLabel);
        // Shares y=280 with the checkbox, but addItemsDynamically later moves it to lastHeight +
        // 50.
        loadingLabel.setBounds(250, 280, 200, 40);

        // ADD INSECURE COMMUNICATION
        insecureComm.setBackground(new Color(247, 248, 248));
        insecureComm.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        insecureComm.setForeground(new Color(51, 51, 51));
        insecureComm.setText(INSECURE_COMM_TEXT);
        insecureComm.setHorizontalAlignment(SwingConstants.CENTER);
        insecureComm.setHorizontalTextPosition(SwingConstants.RIGHT);
        insecureComm.setBounds(100, 280, 500, 30);
        dcSettingsPanel.add(insecureComm);
        insecureComm.setSelected(false);
        // The listener is registered only here, and setDisplayComponent runs once per frame from
        // initComponent, so toggling never stacks listeners.
        insecureComm.addActionListener(this::selectCheckBoxAction);
    }

    /**
     * Switches the button label between "Proceed" and "Validate". nextBtnActionPerformed skips the
     * certificate checks only when the box is checked and the label reads "Proceed". The flag is
     * stored on the ServerDetailsMeta keyed by the event thread's name, which the worker's done
     * step sets to the server in configuration.
     */
    private void selectCheckBoxAction(ActionEvent actionEvent) {
        boolean isInsecureCommunication = false;
        if (insecureComm.isSelected()) {
            LOGGER.log(Level.INFO, "Checkbox button for Proceed has been enabled");
            isInsecureCommunication = true;
            nextBtn.setText("Proceed");
        } else {
            LOGGER.log(Level.INFO, "Checkbox button for Proceed has been disabled");
            nextBtn.setText("Validate");
        }
        ServerDetailsUtil.fetchServerSpecificDetails(Thread.currentThread().getName()).isInsecureComm = isInsecureCommunication;
    }

    /**
     * Any insert, remove or attribute change in the given field turns both fields' text black
     * again. This undoes the red colouring from setErrors regardless of which field was edited.
     */
    private void restoreInput(javax.swing.JTextField name) {
        name.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent e) {
                restore();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                restore();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                restore();
            }

            public void restore() {
                serverName.setForeground(Color.black);
                serverHttpsPort.setForeground(Color.black);
            }
        });
    }

    /**
     * Used by the Back action to refill a fresh frame. reloadServerDetails then reloads details
     * for the server named by the current thread, not necessarily the name passed in.
     */
    public void setDetails(String name, String port) {
        LOGGER.log(Level.INFO, "Default details, server name {0}:{1}", new Object[]{name, port});
        serverName.setText(name);
        serverHttpsPort.setText(port);
        reloadServerDetails();
    }

    /**
     * On the first call this styles the error panel and buttons, installs the hyperlink listener,
     * the GroupLayout and the Exit listener. Later calls only reposition. For example, with
     * lastHeight 230 the panel goes to y=290 and the buttons to y=360, and with 280 to y=340 and
     * y=410.
     */
    private void addItemsDynamically(int lastHeight, boolean isFirstAddition) {
        this.lastHeight = lastHeight;
        LOGGER.log(Level.INFO, "Inside addItemsDynamically()");
        if (isFirstAddition) {
            commonErrorPanel.setBackground(new Color(254, 242, 241));
            commonErrorPanel.setBorder(BorderFactory.createLineBorder(new Color(254, 197, 190)));
            commonError.setBackground(new Color(254, 242, 241));
            commonError.setFont(new Font("Arial", Font.PLAIN, 12));
            commonError.setForeground(new Color(255, 204, 204));
            // An empty pane, or one holding only the "." placeholder, gets the listener and
            // layout. The placeholder keeps the pane non-empty while it stays hidden.
            if (commonError.getText().equals(".") || commonError.getText().isEmpty() || commonError.getText() == null) {
                commonError.setText(".");
                commonError.setVisible(false);
                commonError.setOpaque(true);
                // Opens activated links, such as the "Read KB" link from setErrors, in the system
                // browser. An IOException is rethrown unchecked.
                commonError.addHyperlinkListener(e -> {
                    if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                        try {
                            Desktop.getDesktop().browse(URI.create(e.getURL().toString()));
                        } catch (IOException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                });


                GroupLayout commonErrorPanelLayout = new GroupLayout(commonErrorPanel);
                commonErrorPanel.setLayout(commonErrorPanelLayout);
                // Horizontally: container gap, icon, related gap, then the editor at a fixed
                // preferred width of 497. Vertically both start after the container gap, with the
                // editor at least 32 tall and both allowed to stretch.
                commonErrorPanelLayout.setHorizontalGroup(
                        commonErrorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(commonErrorPanelLayout.createSequentialGroup().addContainerGap().addComponent(commonErrorImage).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(commonError, -2, 497, -2).addContainerGap(-1, Short.MAX_VALUE)));
                commonErrorPanelLayout.setVerticalGroup(
                        commonErrorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(commonErrorPanelLayout.createSequentialGroup().addContainerGap().addGroup(commonErrorPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(commonError, -1, 32, Short.MAX_VALUE).addComponent(commonErrorImage, -1, -1, Short.MAX_VALUE)).addContainerGap()));
            }

            nextBtn.setFont(new Font("Arial", Font.BOLD, 12)); // NOI18N
            nextBtn.setText("Validate");
            nextBtn.setMaximumSize(new Dimension(53, 23));
            nextBtn.setMinimumSize(new Dimension(53, 23));
            nextBtn.setPreferredSize(new Dimension(53, 23));
            exitBtn.setFont(new Font("Arial", Font.BOLD, 12)); // NOI18N
            // Added only on the first addition, so repeated repositioning never attaches a second
            // Exit handler.
            exitBtn.addActionListener(this::exitApplication);
            exitBtn.setText("Exit");
        }
        dcSettingsPanel.add(commonErrorPanel);
        commonErrorPanel.setBounds(70, (lastHeight + 60), 540, 46);
//        Button component
        dcSettingsPanel.add(nextBtn);
        nextBtn.setBounds(360, (lastHeight + 130), 101, 33);
        dcSettingsPanel.add(exitBtn);
        exitBtn.setBounds(250, (lastHeight + 130), 101, 33);
//        component position
        dcSettingsPanel.setBounds(0, 66, 700, 604);
        scrollPane.setBounds(0, 66, 700, 610);
        loadingLabel.setBounds(250, lastHeight + 50, 200, 40);
        // The content pane already holds scrollPane after the first call, and AWT removes a
        // component from its current parent before adding it, so this repeats without duplicates.
        // The same holds for the buttons and panel added to dcSettingsPanel above.
        getContentPane().add(scrollPane);
        pack();
    }

    /**
     * The label reads "Back" only after addBackButtonForEditServerDetails. In that case a new
     * frame is opened with the current host and port and this one is hidden, and the new fields
     * are made editable when a SAN mismatch is flagged. Otherwise the configuration mode runs its
     * exit actions for the server in configuration.
     */
    private void exitApplication(ActionEvent actionEvent) {
        if (exitBtn.getText().equalsIgnoreCase("Back")) {
            ConfigurationFQDN ui = new ConfigurationFQDN();
            ui.setVisible(true);
            ui.setDetails(this.serverName.getText(), this.serverHttpsPort.getText());
            if (SGSConfigurationUtil.isIsSANMismatched()) {
                ui.serverName.setEditable(true);
                ui.serverHttpsPort.setEditable(true);
            }
            this.setVisible(false);
        } else {
            LOGGER.log(Level.INFO, "Exit action has been triggered...");
            String serverInConfiguration = SGSConfigurationUtil.getServerInConfiguration();
            SGSFactoryProvider.getServerConfigurationMode().doExitActions(serverInConfiguration, LOGGER);
        }
    }

    /**
     * Must run before setDisplayComponent and addItemsDynamically, which position these objects.
     * The setName values give each component a fixed name independent of its text.
     */
    private void initializeObjects() {
        LOGGER.log(Level.INFO, "Initialize Objects!");
        errors = new javax.swing.JLabel();
        dcSettingsPanel = new javax.swing.JPanel();
        scrollPane = new JScrollPane(dcSettingsPanel);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        serverNameLab = new javax.swing.JLabel("<html>Server Name <font color=red>&nbsp;*</font><font color='black'>&nbsp;&nbsp;&nbsp;&nbsp;:</font></html>");
        serverName = new javax.swing.JTextField();
        serverName.setName("serverNameInConfFQDNUI");
        serverNameError = new javax.swing.JLabel();
        serverNameError.setName("serverNameErrorInConfFQDNUI");
        nextBtn = new javax.swing.JButton();
        nextBtn.setName("nextBtnInConfFQDNUI");
        exitBtn = new javax.swing.JButton();
        exitBtn.setName("exitBtnInConfFQDNUI");
        serverHttpsPort = new javax.swing.JTextField();
        serverHttpsPort.setName("serverHttpsPortInConfFQDNUI");
        serverHttpsError = new javax.swing.JLabel();
        serverHttpsError.setName("serverHttpsErrorInConfFQDNUI");
        serverHttpsPortLab = new javax.swing.JLabel("<html> HTTPS Port<font color=red>&nbsp;*</font><font color='black'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;:</font></html>");
        commonErrorPanel = new javax.swing.JPanel();
        commonErrorPanel.setName("commonErrorPanelInConfigFQDNUI");
        commonError = new javax.swing.JEditorPane();
        commonError.setName("commonErrorInConfigFQDNUI");
        commonErrorImage = new JLabel();
        insecureComm = new javax.swing.JCheckBox();
        insecureComm.setName("insecureComm");
    }

    /**
     * Order matters here. Components are created first; setLoadingLabel must precede
     * setDisplayComponent because that method adds loadingLabel. The server to reconfigure is
     * chosen, the form is laid out, the configurator is loaded, and the first addItemsDynamically
     * call is made with the checkbox hidden.
     */
    private void initComponent() {
        LOGGER.log(Level.INFO, "Initialize Component!");
        initializeObjects();
        setLoadingLabel();
        setTitle("Setting Up ME Secure Gateway Server ");
        setBackground(new Color(247, 248, 248));
        setIconImage(Toolkit.getDefaultToolkit().getImage("./images/start.png"));
        setMinimumSize(new java.awt.Dimension(700, 695));
        setName("FS_FQDN_Frame");
        getContentPane().setLayout(null);

        errors.setFont(new java.awt.Font("Tahoma", Font.BOLD, 14)); // NOI18N
        errors.setForeground(new java.awt.Color(255, 0, 0));
        getContentPane().add(errors);
        errors.setBounds(26, 501, 563, 0);

        dcSettingsPanel.setBackground(new java.awt.Color(247, 248, 248));
        dcSettingsPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        dcSettingsPanel.setMinimumSize(new java.awt.Dimension(700, 534));
        dcSettingsPanel.setName("");
        dcSettingsPanel.setPreferredSize(new java.awt.Dimension(700, 534));
        dcSettingsPanel.setLayout(null);
        // The configuration mode picks the server from the two fields. Its ServerDetailsMeta may
        // be null, for example for a server never configured, which is why the port prefill and
        // the block below check for null.
        String server = SGSFactoryProvider.getServerConfigurationMode().getServerForReconfiguration(serverName, serverHttpsPort);
        ServerDetailsMeta serverDetailsMeta = ServerDetailsUtil.fetchServerSpecificDetails(server);
        SGSFactoryProvider.getServerConfigurationMode().setEditableServerDetails(serverName, serverHttpsPort, server);

        // input change detection
        restoreInput(serverName);
        restoreInput(serverHttpsPort);
        setDefaultCloseOperation(SGSFactoryProvider.getServerConfigurationMode().getDefaultCloseOperation());
        nextBtn.addActionListener(this::loadingEnable);
        // Header Component
        HeaderComponent.getInstance().setHeaderComponent(this.getContentPane(), 1);

        setDisplayComponent();
        commonErrorPanel.setVisible(false);
        configurator = SGSFactoryProvider.getForwardingServerConfiguratorImpl();
        configurator.setServerDetails(true, server);
        // First addition with the checkbox hidden, so lastHeight starts at 230.
        addButtonForSkipStrictHTTPS(false, true);
        serverName.setText(server);
        // The port is prefilled only from a saved, non-zero value; otherwise the field stays
        // empty.
        serverHttpsPort.setText(serverDetailsMeta != null && serverDetailsMeta.httpsPort != 0 ? String.valueOf(serverDetailsMeta.httpsPort) : "");
        pack();
        this.setLocationRelativeTo(null);
        // With saved details, this server becomes the one in configuration and the thread is
        // renamed so name-keyed lookups find it. Per-run flags are reset so the certificate must
        // be added to the keystore again and the strict-HTTPS choice is reloaded.
        if(serverDetailsMeta != null) {
            SGSConfigurationUtil.setServerInConfiguration(server);
            Thread.currentThread().setName(server);
            serverDetailsMeta.serverName = server;
            serverDetailsMeta.certAddedToKeystore = false;
            serverDetailsMeta.reloadDisableStrictHttps = true;
            serverDetailsMeta.serverTrustedRootCA = null;
        }
        // Closing the window runs the same exit actions as the Exit button's non-Back path.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent we) {
                SGSFactoryProvider.getServerConfigurationMode().doExitActions(SGSConfigurationUtil.getServerInConfiguration(), LOGGER);
            }
        });
    }

    /**
     * Makes both fields read-only and relabels Exit as "Back". exitApplication checks for that
     * label to open an editable copy of the frame.
     */
    private void addBackButtonForEditServerDetails() {
        serverName.setEditable(false);
        serverHttpsPort.setEditable(false);
        exitBtn.setText("Back");
    }

    private void addButtonForSkipStrictHTTPS(boolean enable) {
        addButtonForSkipStrictHTTPS(enable, false);
    }

    /**
     * Showing the checkbox shifts the error panel and buttons 50px lower (anchor 280 instead of
     * 230) so they clear the checkbox at y=280.
     */
    private void addButtonForSkipStrictHTTPS(boolean enable, boolean isFirstAddition) {
        insecureComm.setVisible(enable);
        addItemsDynamically(enable ? 280 : 230, isFirstAddition);
    }

    private void setLoadingLabel() {
        LOGGER.log(Level.INFO, "Initialize Loading Label!");
        // The loading GIF is scaled to 20x20 before being set as the label's icon.
        ImageIcon loading = new ImageIcon(new ImageIcon("./images/loading.gif").getImage().getScaledInstance(20, 20, Image.SCALE_DEFAULT));
        loadingLabel = new JLabel(LOADING, loading, JLabel.CENTER);
        loadingLabel.setVisible(false);
    }

    /**
     * Hides the panel and resets colours and field error labels. Panel size and button positions
     * are left as they were; the later addButtonForSkipStrictHTTPS(false) call in
     * nextBtnActionPerformed resets those.
     */
    private void clearPreviousError() {
        LOGGER.log(Level.INFO, "Clear Previous errors...");
        commonErrorPanel.setVisible(false);
        commonError.setVisible(false);
        Color textColor = new Color(0, 0, 0);
        serverName.setForeground(textColor);
        serverHttpsPort.setForeground(textColor);
        serverNameError.setText("");
        serverHttpsError.setText("");
    }

    /**
     * Both fields are checked on every call so both "Required" labels can appear at once. The port
     * must match "\\d+" as a whole string: "443" passes, while " 443" or "-1" fail with "Please
     * enter a valid number".
     */
    private boolean validateBaseInput() {
        LOGGER.log(Level.INFO, "Check empty input...");
        boolean validInput = true;
        if (serverName.getText().equalsIgnoreCase("") || serverName.getText().trim().isEmpty()) {
            LOGGER.log(Level.INFO, "Server name is empty");
            serverNameError.setText("Required");
            validInput = false;
        }
        if (serverHttpsPort.getText().equalsIgnoreCase("") || serverHttpsPort.getText().trim().isEmpty()) {
            LOGGER.log(Level.INFO, "Port value is empty");
            serverHttpsError.setText("Required");
            validInput = false;
        } else if (!serverHttpsPort.getText().matches("\\d+")) {
            LOGGER.log(Level.INFO, "Port value is not a number");
            serverHttpsError.setText("Please enter a valid number");
            validInput = false;
        }
        return validInput;
    }

    /**
     * Colours the given field red and shows the message without a link.
     */
    public void setErrors(String errors, JTextField port) {
        setErrors(errors, port, null);
    }

    /**
     * Same as the three-argument form on the port field, with the link that
     * CertificateUtil.getLink returns for the certificate type.
     */
    public void setErrors(String errors, String certType) {
        setErrors(errors, serverHttpsPort, CertificateUtil.getLink(certType));
    }

    public void setErrors(String errors) {
        setErrors(errors, serverHttpsPort,null);
    }

    /**
     * Builds an HTML message, optionally followed by a "Read KB" link, and colours the server name
     * and the given field red. It then resizes the panel to the estimated line count and moves
     * both buttons down by the extra height, also hiding the loading label that the worker showed.
     */
    public void setErrors(String error, JTextField port, String link) {
        String readKB = "";
        if(link != null) {
            readKB = "&ensp;<a href='" + link + "'>Read KB</a>";
        }
        Color textColor = new Color(255, 0, 0);
        serverName.setForeground(textColor);
        port.setForeground(textColor);
        Color backgroundColor = new Color(254, 242, 241);
        commonErrorPanel.setBorder(BorderFactory.createLineBorder(new Color(254, 197, 190)));
        commonErrorPanel.setBackground(backgroundColor);
        commonError.setBackground(backgroundColor);
        Color errorText = new Color(255, 0, 0);
        commonErrorPanel.setForeground(errorText);
        commonError.setForeground(errorText);
        commonErrorPanel.setVisible(true);
        commonError.setEditable(false);
        commonError.setVisible(true);
        commonError.setContentType("text/html");
        commonError.setText("<html ><body style=\"color:rgb(255, 0, 0);font-family:arial;font-size:12;\">" + error + readKB+ "</body></html>");
        commonErrorImage.setIcon(new ImageIcon("./images/error.png"));
        loadingLabel.setVisible(false);
        // Rough estimate at 80 characters per line, plus one line when the remainder exceeds 15.
        // For example, 170 characters gives 2 + 0 = 2 lines, and 200 characters gives 2 + 1 = 3.
        int noOfLine = error.length() / 80;
        noOfLine += (error.length() % 80) > 15 ? 1 : 0;
        try {
            // The measured row count replaces the estimate unless it is 1, which getLineCount also
            // returns for a pane with no layout yet. If measuring throws, the estimate is kept.
            int cnt = getLineCount();
            noOfLine = cnt == 1 ? noOfLine : cnt;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Get line count got exception!");
        }
        int x = commonErrorPanel.getX();
        int y = commonErrorPanel.getY();
        int width = commonErrorPanel.getWidth();
        int ex = exitBtn.getX();
        int eWidth = exitBtn.getWidth();
        int eHeight = exitBtn.getHeight();
        int nx = nextBtn.getX();
        int nWidth = nextBtn.getWidth();
        int nHeight = nextBtn.getHeight();
        // Panel height is 32 + 14 per line for 2 to 8 lines, so 3 lines gives 74 and moves the
        // buttons 42px down. Above 8 lines the extra height is capped at 112 (panel height 144),
        // and fewer than 2 lines uses the default 46.
        if (noOfLine > 8) {
            int added = 112;
            commonErrorPanel.setBounds(x, y, width, 32 + added);
            exitBtn.setBounds(ex, lastHeight + 130 + added, eWidth, eHeight);
            nextBtn.setBounds(nx, lastHeight + 130 + added, nWidth, nHeight);
        } else if (noOfLine >= 2) {
            int added = noOfLine * 14;
            commonErrorPanel.setBounds(x, y, width, 32 + added);
            exitBtn.setBounds(ex, lastHeight + 130 + added, eWidth, eHeight);
            nextBtn.setBounds(nx, lastHeight + 130 + added, nWidth, nHeight);
        } else {
            commonErrorPanel.setBounds(x, y, width, 46);
            exitBtn.setBounds(ex, lastHeight + 130, eWidth, eHeight);
            nextBtn.setBounds(nx, lastHeight + 130, nWidth, nHeight);

        }
        commonErrorPanel.invalidate();
        commonErrorPanel.validate();
        commonErrorPanel.repaint();
    }

    /**
     * Walks backwards from the end of the document. Utilities.getRowStart gives the start of the
     * visual row containing an offset, and stepping one before it enters the previous row. Rows
     * starting at 0, 40 and 80 in a 100-character document give offsets 100→79→39→-1, so 3 rows.
     * getRowStart returns -1 when it cannot compute a row, ending the loop at a count of 1.
     */
    private int getLineCount() throws Exception {
        int totalCharacters = commonError.getDocument().getLength();
        int lineCount = (totalCharacters == 0) ? 1 : 0;
        int offset = totalCharacters;

        while (offset > 0) {
            offset = Utilities.getRowStart(commonError, offset) - 1;
            lineCount++;
        }
        return lineCount;
    }

    /**
     * Shows the loading label and runs the validation on a worker thread with the button disabled.
     * nextBtnActionPerformed renames the worker thread, not the event thread, so done copies the
     * server in configuration onto the event thread's name for later name-keyed lookups.
     */
    private void loadingEnable(java.awt.event.ActionEvent evt) {
        loadingLabel.setVisible(true);
        loadingLabel.setText(LOADING);
        SwingWorker<?, ?> worker = new javax.swing.SwingWorker<Void, String>() {
            protected Void doInBackground() {
                LOGGER.log(Level.INFO, "Next Action process running in background");
                nextBtn.setEnabled(false);
                nextBtnActionPerformed();
                return null;
            }

            protected void done() {
                LOGGER.log(Level.INFO, "Next Action process has been done");
                Thread.currentThread().setName(SGSConfigurationUtil.getServerInConfiguration());
                loadingLabel.setVisible(false);
                nextBtn.setEnabled(true);
            }
        };
        worker.execute();
    }

    /**
     * Waits at most 1000 ms for the port. The port text is parsed directly, so callers run
     * validateBaseInput first; the && at the call site guarantees it is all digits.
     */
    private boolean isConnectionSuccessful() {
        String host = serverName.getText().trim();
        int port = Integer.parseInt(serverHttpsPort.getText().trim());
        boolean isAccessible = PortControllerUtil.isServerListening(host, port, 1000);
        if (!isAccessible) {
            setErrors(PORT_EXCEPTION, serverHttpsPort);
        }
        return isAccessible;
    }

    /**
     * Wraps each entry in a small tag followed by a line break. An empty array yields an empty
     * string.
     */
    private String displayCertificateContent(Object[] details) {
        StringBuilder content = new StringBuilder();
        for (Object detail : details) {
            content.append("<small>").append(detail).append("</small><br/>");
        }
        return content.toString();
    }
    /**
     * Expects String[] values under ISSUER_DETAILS and SUBJECT_DETAILS and an Object[] under
     * CERT_SAN. A missing thumbprint or expiry shows as empty. It returns the chosen option index:
     * 0 for OK, 1 for CANCEL, or JOptionPane.CLOSED_OPTION (-1) when the dialog is closed.
     */
    private int loadCertificateDialog(Map<String, Object> certDetails) {
        String issuer = displayCertificateContent((String[]) certDetails.get("ISSUER_DETAILS"));
        String subName = displayCertificateContent((String[]) certDetails.get("SUBJECT_DETAILS"));
        String altName = displayCertificateContent((Object[]) certDetails.get("CERT_SAN"));
        // The SAN heading is omitted entirely when the certificate lists no SAN entries.
        altName = altName.trim().isEmpty() ? "" : "<h4>Subject Alternative Name (SAN):</h4>" + altName + "<br/>";
        String[] options = {"OK", "CANCEL"};
        String title = "Verify Certificate Details";
        String message = "<html><body style=\"font-family:arial;font-size:12;\"><small >Details of the uploaded certificate: </small>" +
                "<br/><h4>Issued to:</h4>" + subName + "<br/>" + "<h4>Issued by:</h4>" + issuer + "<br/>" + altName +
                "<h4>Certificate Fingerprint:</h4>" + "<small>" + certDetails.getOrDefault("CERT_THUMBPRINT", "") +
                "&nbsp;&nbsp;" + "<a style=\"text-decoration:none;\" href=\"" + THUMBPRINT_VERIFY_LINK + "\">How to verify?</a></small>" +
                "<br/><br/><h4>Certificate Expires on:</h4><small>" + certDetails.getOrDefault("NOT_AFTER", "") + "</small><br/></body></html>";
        JEditorPane jtp = new JEditorPane("text/html", message);
        jtp.setSize(new Dimension(300, 500));    //set the size of the EditorPane as per requirement
        jtp.setPreferredSize(new Dimension(300, 500));
        jtp.setBackground(getContentPane().getBackground());
        jtp.setEditable(false);
        jtp.setText(message);
        jtp.addHyperlinkListener(e -> {
            if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                try {
                    Desktop.getDesktop().browse(URI.create(e.getURL().toString()));
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
        return JOptionPane.showOptionDialog(getContentPane(), jtp, title, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
    }
    /**
     * The server key is the current thread's name, so this must run after initComponent, the
     * worker or done has set that name to the intended server.
     */
    private void reloadServerDetails() {
        if (configurator == null) {
            configurator = SGSFactoryProvider.getForwardingServerConfiguratorImpl();
        }
        configurator.setServerDetails(true, Thread.currentThread().getName());
    }
    /**
     * NOT_BEFORE_MS and NOT_AFTER_MS must be present as epoch milliseconds, since they are unboxed
     * to long. Both bounds are inclusive. A not-yet-valid certificate reports its validity dates
     * with the troubleshooting link, and an expired one reports the expiry message.
     */
    private boolean isCertificateHasValidPeriod(Map<String, Object> object) {
        long validFrom = (long) object.get("NOT_BEFORE_MS");
        long validTo = (long) object.get("NOT_AFTER_MS");
        long currentTime = System.currentTimeMillis();
        if (validFrom > currentTime) {
            setErrors(String.format(CERT_INVALID_PERIOD_MSG, object.get("NOT_BEFORE"), object.get("NOT_AFTER")), serverHttpsPort, TROUBLE_SHOOTING_URL);
            LOGGER.log(Level.INFO, "Server certificate validation error for not before");
            return false;
        } else if (currentTime > validTo) {
            setErrors(CERT_EXPIRED_MSG);
            LOGGER.log(Level.INFO, "Server certificate validation error for not after");
            return false;
        }
        return true;
    }

    /**
     * Takes the server from the thread name and records the strict-HTTPS choice. When strict HTTPS
     * is kept, it forces disable.strict.https.comm to false, but only if that key already exists.
     * It then saves the certificate to the keystore and opens ConfigurationUI only if that
     * succeeds.
     */
    private void nextPage(boolean disableStrictHTTPS) throws Exception {
        String serverName = Thread.currentThread().getName();
        ServerDetailsMeta serverDetailsMeta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
        serverDetailsMeta.disableStrictHttps = disableStrictHTTPS;
        serverDetailsMeta.reloadDisableStrictHttps = false;
        Properties webServerProps = WebServerUtil.getWebServerProperties(serverName);
        if (!disableStrictHTTPS && webServerProps.containsKey("disable.strict.https.comm")) {
            webServerProps.setProperty("disable.strict.https.comm", "false");
            WebServerUtil.updateWebServerProperties(serverName, webServerProps);
        }
        if (CertificateUtil.getInstance().saveCertificateToKeyStore()) {
            LOGGER.log(Level.INFO, "Certificate is added into keystore successfully....");
            ConfigurationUI gui = new ConfigurationUI();
            gui.setDetails(serverName, serverHttpsPort.getText());
            gui.setVisible(true);
            this.setVisible(false);
        } else {
            LOGGER.log(Level.INFO, "Certificate failed while adding into keystore...");
            setErrors(TRUSTED_STORE_ADDED_FAILED_MSG, serverHttpsPort, TROUBLE_SHOOTING_URL);
        }
    }
    /**
     * Runs on the worker thread. The thread is renamed to the entered server first so that
     * reloadServerDetails, nextPage and the SAN-mismatch migration all act on that name.
     */
    private void nextBtnActionPerformed() {
        clearPreviousError();

        String inputServerName = serverName.getText().trim();
        if (inputServerName != null) {
            Thread.currentThread().setName(inputServerName);
            String webSettingsConf = SGSConfigurationUtil.getConfFilePathForServer(inputServerName, "websettings.conf");
            // A server without its own websettings.conf is treated as new: once the input is
            // valid, previously configured servers are cleared and the file is generated from the
            // template.
            if (!(FileAccessUtil.isFileExists(webSettingsConf)) && validateBaseInput()) {
                SGSFactoryProvider.getServerConfigurationMode().clearPreviouslyConfiguredServers(inputServerName);
                SGSConfigurationUtil.generateWebSettingsConfFromTemplate();
            }
        }

        // The configuration mode cleans up any leftover partial installation before the server is
        // set up for configuration.
        SGSFactoryProvider.getServerConfigurationMode().checkAndClearJunkInstallation();

        // When an earlier attempt flagged a SAN mismatch, details saved under the mismatched name
        // are moved to the newly entered name.
        if (SGSConfigurationUtil.isIsSANMismatched()) {
            SGSConfigurationUtil.migrateExistingServerDetailsToNewServer(SGSConfigurationUtil.getSanMismatchServerName(),
                    Thread.currentThread().getName());
        }

        SGSFactoryProvider.getServerConfigurationMode().
                checkAndSetServerNameForConfiguration(inputServerName,serverHttpsPort.getText().trim(),LOGGER,dcSettingsPanel);

        SGSConfigurationUtil.setServerInConfiguration(inputServerName);
        // The configured flag is cleared before any check runs.
        SGSConfigurationUtil.getInstance().setSGSConfigured(false);
        reloadServerDetails();
        // Each attempt starts from the layout with the checkbox hidden (anchor 230).
        // showCertificateMismatchError may show the checkbox again.
        addButtonForSkipStrictHTTPS(false);
        Properties webServerProps;
        try {
            SGSFactoryProvider.getServerConfigurationMode().restoreWSProps(inputServerName);
            webServerProps = WebServerUtil.getWebServerProperties(inputServerName);
            // When the saved properties turn strict HTTPS off, hostname checking is disabled as
            // well, but only if the hostname.check.disable key already exists.
            if (webServerProps.containsKey("disable.strict.https.comm") && Boolean.parseBoolean(webServerProps.getProperty("disable.strict.https.comm"))) {
                if (webServerProps.containsKey("hostname.check.disable")) {
                    webServerProps.setProperty("hostname.check.disable", "true");
                    WebServerUtil.updateWebServerProperties(inputServerName, webServerProps);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Short-circuit order: invalid input never reaches the port probe, and
        // isConnectionSuccessful shows its own error when the host is unreachable.
        if (validateBaseInput() && isConnectionSuccessful()) {
            try {
                ServerDetailsMeta serverDetailsMeta = ServerDetailsUtil.fetchServerSpecificDetails(inputServerName);
                serverDetailsMeta.serverName = inputServerName;
                serverDetailsMeta.httpsPort = Integer.parseInt(serverHttpsPort.getText().trim());
                LOGGER.log(Level.INFO, "Server name has been valid FQDN and its reachable");
                // Returns the certificate details map whose keys are read here and in
                // loadCertificateDialog and isCertificateHasValidPeriod.
                Map<String, Object> loadedCertificateObject = CertificateUtil.getInstance().checkPortIsAvailable(serverName.getText().trim(), Integer.parseInt(serverHttpsPort.getText()));
                // The insecure path skips the validity and hostname checks and continues with
                // strict HTTPS disabled.
                if (insecureComm.isSelected() && nextBtn.getText().equals("Proceed")) {
                    LOGGER.log(Level.INFO, "Proceed without strict HTTPS...");
                    nextPage(true);
                } else {
                    // A missing type defaults to NONE, which always falls through to
                    // showCertificateMismatchError and its generic message.
                    String certificateType = (String) loadedCertificateObject.getOrDefault("CERTIFICATE_TYPE", "NONE");
                    if (isCertificateHasValidPeriod(loadedCertificateObject)) {
                        // The validity window is checked before type and hostname, so an expired
                        // certificate is reported even when the name would not match.
                        if (!certificateType.equals("NONE") && CertificateUtil.getInstance().checkCertificateAndHostSame()) {
                            LOGGER.log(Level.INFO, "Certificate and hostname is valid...");
                            loadedCertificate(certificateType, loadedCertificateObject);
                        } else {
                            showCertificateMismatchError(certificateType, inputServerName, webServerProps);
                        }
                    }
                }
            } catch (java.net.SocketTimeoutException e) {
                LOGGER.log(Level.SEVERE, "SocketTimeoutException in port checking! {0}", new Object[]{e});
                setErrors("Verify \"Server Name & Port number\"!");
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "IOException in port checking! {0}", new Object[]{e});
                setErrors("Verify \"Server Name & Port number\"!");
            } catch (RuntimeException e) {
                LOGGER.log(Level.INFO, "Unable to get WebSettings.conf entries");
            } catch (Exception e) {
                // The exception message is matched exactly to choose a specific text; any other
                // message gets the generic validation-failed text.
                if (e.getMessage().equals("DNS name not found, only ip entries!")) {
                    setErrors(ONLY_IP_FOUND_MSG);
                } else if (e.getMessage().equals("IssuerDN and Subject DN mismatch error")) {
                    setErrors(CertificateUtil.getRootValidationFailedMsg());
                } else {
                    setErrors(CertificateUtil.getValidationFailedMsg());
                }
                LOGGER.log(Level.SEVERE, "Exception in validate input...", e);
            }
        }

    }

    /**
     * Third-party CA certificates skip the confirmation dialog. Other types continue only when OK
     * (index 0) is chosen, so Cancel or closing the dialog both report the trusted-store failure.
     */
    private void loadedCertificate(String certificateType, Map<String, Object> loadedCertificateObject) throws Exception {
        boolean isThirdParty = certificateType.equals("THIRD_PARTY_CA");
        if (!isThirdParty && loadCertificateDialog(loadedCertificateObject) != 0) {
            LOGGER.log(Level.INFO, "Certificate acknowledgement failed...");
            setErrors(TRUSTED_STORE_ADDED_FAILED_MSG, serverHttpsPort, TROUBLE_SHOOTING_URL);
        } else {
            nextPage(false);
        }
    }

    /**
     * Fills the SAN list into the mismatch message. For the two non-third-party CA types, the
     * checkbox and Back button appear only when the saved properties already disable strict HTTPS;
     * for third-party certificates they always appear, with the third-party wording. Every branch
     * ends by notifying the configuration mode of the certificate change.
     */
    private void showCertificateMismatchError(String certificateType, String inputServerName, Properties webServerProps) {
        String[] serverSAN = ServerDetailsUtil.fetchServerSpecificDetails(inputServerName).serverSAN;
        String exceptionMsg = CertificateUtil.stringSANFormat(serverSAN, CERT_VALIDATE_EXCEPTION);
        switch (certificateType) {
            case "MANAGE_ENGINE_CA" -> {
                LOGGER.log(Level.INFO, "Invalid FQDN error for CalvoDexCA...");
                if (webServerProps.containsKey("disable.strict.https.comm") && Boolean.parseBoolean(webServerProps.getProperty("disable.strict.https.comm"))) {
                    addButtonForSkipStrictHTTPS(true);
                    addBackButtonForEditServerDetails();
                }
                setErrors(exceptionMsg, certificateType);
            }
            case "ENTERPRISE_CA" -> {
                LOGGER.log(Level.INFO, "Invalid FQDN error for EnterpriseCA...");
                if (webServerProps.containsKey("disable.strict.https.comm") && Boolean.parseBoolean(webServerProps.getProperty("disable.strict.https.comm"))) {
                    addButtonForSkipStrictHTTPS(true);
                    addBackButtonForEditServerDetails();
                }
                setErrors(exceptionMsg, certificateType);
            }
            case "THIRD_PARTY_CA" -> {
                LOGGER.log(Level.INFO, "Invalid FQDN error for Third-party CA...");
                addButtonForSkipStrictHTTPS(true);
                addBackButtonForEditServerDetails();
                exceptionMsg = CertificateUtil.stringSANFormat(serverSAN, CERT_VALIDATE_EXCEPTION_TCA);
                setErrors(exceptionMsg, certificateType);
            }
            // Covers NONE and any unrecognised type. The message carries no link because the
            // single-argument setErrors passes null.
            default -> {
                LOGGER.log(Level.INFO, "Invalid FQDN and certificate missing...");
                setErrors(CertificateUtil.getValidationFailedMsg());
            }
        }
        SGSFactoryProvider.getServerConfigurationMode().showCertificateChange(inputServerName);
    }

}

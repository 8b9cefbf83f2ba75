/*
 * Runs the install step of the setup wizard: a button click first syncs certificates from the
 * server in configuration inside a modal progress dialog, then either shows manual-copy
 * instructions or installs (or reinstalls) and starts the service on a background thread. That
 * thread polls the service status, records the server in the configuredServers property and moves
 * the window to a completion screen with a Finish button; on failure it builds an error text from
 * port and certificate checks. The static isCertificateSynced flag carries the sync result from
 * the worker back to the click handler. The worker threads are renamed to the server name, so
 * goToCompleteWizard and isIPWhiteListed read that name from Thread.currentThread(). After every
 * install attempt setSGSServerDetails writes a JSON snapshot of the runtime environment.
 */
package com.calvodex.dmfs.startup.ui;

import com.calvodex.dmfs.startup.util.ForwardingServerConfiguratorImpl;
import com.calvodex.dmfs.startup.util.InstallUtil;
import com.calvodex.dmfs.startup.util.JunkCleanupUtil;
import com.calvodex.dmfs.startup.util.NginxConfigurationUtil;
import com.calvodex.dmfs.startup.util.PortControllerUtil;
import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsMeta;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.me.sgs.constants.PathConstants;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.FileAccessUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.json.JSONObject;

/**
 * One window instance is shared through getInstance, and it stays alive across the Back and
 * Install round trips, so its fields keep state between attempts.
 */
public class CertificateInstallation extends SwingComponentMeta {

		private static final Logger LOGGER = Logger.getLogger(CertificateInstallation.class.getName());
    /**
     * Used only by the background worker in performModalOperation to pull certificates from the
     * server being configured.
     */
    ForwardingServerConfiguratorImpl configurator =  new ForwardingServerConfiguratorImpl();
    /**
     * Initialised during class loading by calling getInstance, which sees null and constructs the
     * window; the public constructor can still create further instances.
     */
    private static CertificateInstallation instance = getInstance();
    /**
     * Default completion text. goToCompleteWizard may overwrite it, and because the instance
     * persists, an overwritten value carries into later calls that do not set it again.
     */
    private String successMessage = "<html><font color='#555555'>Secure Gateway Server has been installed Successfully.</font></html>";
    
    private static final String ERRORMSG = "Error while setting up \"Secure Gateway Server Service\"! -";
    /**
     * Appended directly after a comma-separated port list, so two busy ports 443 and 8443 give
     * "443, 8443 Ports is/are in use...", with the leading space as separator.
     */
    private static final String  PORT_IN_USE=" Ports is/are in use. Hence could not start Secure Gateway server!";
    /**
     * Shown both when the sync in commonBtnActionPerformed fails and when getErrorMessages finds
     * the key or certificate file missing.
     */
    private static final String CERT_ERROR = "Certificate files are not copied, Hence could not start Secure Gateway server!";
    private static final String INSTALL_MSG = "Installation in Progress... Please wait...";
    /**
     * Written by the SwingWorker thread in performModalOperation and read on the event thread
     * after the modal dialog closes; it starts as true, so a sync that never ran counts as
     * success.
     */
    private static boolean isCertificateSynced = true;
    
    /**
     * Created once per window; addProgressBar places it on mainPanel and refreshProgressBar
     * updates it from the install thread.
     */
    JProgressBar serviceProgressBar = new JProgressBar();
    
    
    /**
     * Returns the shared window, constructing it on first use when the static field is still null.
     */
    public static CertificateInstallation getInstance() {
        if (instance == null) {
            instance = new CertificateInstallation();
        }
        return instance;
    }
    
    public CertificateInstallation() {
        // The components must exist before the lines below touch them, and the Install text set
        // inside initComponents is overwritten here according to the install mode.
        initComponents();
        commonErrorPanel.setVisible(false);
        commonError.setVisible(false);
        fsdirectory.setText(PathConstants.NGINX_CONF_DIRECTORY);
        // The label mirrors the branch executeInstall takes: doInstallation in install mode,
        // doReInstallation otherwise.
        if(SGSConfigurationUtil.getInstallMode()){
              commonBtn.setText("Install");
        }else{
              commonBtn.setText("ReInstall");
        }
    }

    /**
     * Reveals the error panel hidden by the constructor and fills it with the message, an error
     * icon and a clickable link label handled by thirdPartyReadKbMouseClicked.
     */
    public void setCommonErrors(String error) {
        commonErrorPanel.setVisible(true);
        commonError.setIcon(new ImageIcon("./images/error.png"));
        commonError.setVisible(true);
        commonError.setText(error);
        // The label only shows link-styled text; the click itself is handled by the mouse listener
        // attached in initComponents.
        thirdPartyReadKb.setText("<html><a href=''>Read KB</a><html>");
    }
    
    /**
     * Picks the most specific failure reason for the server: busy ports first, then missing
     * certificate files, and otherwise the generic ERRORMSG. For example, if the HTTPS port is
     * busy and TCP forwarding is enabled with its port also busy, the result is "<httpsPort>,
     * <tcpPort>" followed by PORT_IN_USE.
     */
    public String getErrorMessages(final String serverName){
    	ServerDetailsMeta serverDetails = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
      Properties componentsProps = FileAccessUtil.readProperties(PathConstants.COMPONENTS_CONF_PATH);
      // The TCP and websocket ports are checked only when their flags are "true" in the components
      // file; a missing property reads as false and skips that port.
      boolean isTcpEnabled = Boolean.parseBoolean(componentsProps.getProperty("tcpForwarding", "false"));
      boolean isWsEnabled = Boolean.parseBoolean(componentsProps.getProperty("websocketForwarding", "false"));
      StringBuilder ports = new StringBuilder();
      Boolean isPortInUse=Boolean.FALSE; 
      
      // A port that answers on localhost is treated as taken by another listener, which is why the
      // service could not bind it. The HTTPS port is checked regardless of the flags.
      if (PortControllerUtil.isPortReachableOnLocalhost(serverDetails.httpsPort)) {
          LOGGER.log(Level.INFO,"Port Not available");
          isPortInUse=Boolean.TRUE;
              if (ports.length() > 0) {
                  ports.append(", ");
              } 
              ports.append(serverDetails.httpsPort);
      }		
			// Each busy port is appended with a comma separator only when the list is already
			// non-empty, so there is no leading comma.
			if (isTcpEnabled && PortControllerUtil.isPortReachableOnLocalhost(serverDetails.tcpPort)) {
					isPortInUse=Boolean.TRUE;
					if (ports.length() > 0) {
							ports.append(", ");
					} 
					ports.append(serverDetails.tcpPort);
			}
			if (isWsEnabled && PortControllerUtil.isPortReachableOnLocalhost(serverDetails.websocketPort)) {
					isPortInUse=Boolean.TRUE;
					if (ports.length() > 0) {
						ports.append(", ");
				} 
				ports.append(serverDetails.websocketPort);
		}
			// The port message wins over everything else; the certificate files are not checked
			// once any port is found busy.
			if(isPortInUse){
				String portInUse = ports+PORT_IN_USE;
				LOGGER.log(Level.INFO,"Error message returned is {0} ",new Object[]{portInUse});
				return portInUse;
		}
				// The certificate check only runs when every relevant port is free.
				try{
						File crtFile = new File(NginxConfigurationUtil.getNginxConfFolder(serverName)+"server.crt" );
						File keyFile= new File(NginxConfigurationUtil.getNginxConfFolder(serverName) +"server.key" );
						// Inside the parentheses the && binds first. So a missing server.key alone
						// returns CERT_ERROR, while a missing server.crt counts only when
						// isPathTraversalExists returns true for the folder against the servers
						// directory.
						if((FileAccessUtil.isPathTraversalExists(NginxConfigurationUtil.getNginxConfFolder(serverName), PathConstants.NGINX_CONF_SERVERS_DIRECTORY) && !crtFile.exists()) || !keyFile.exists()){
								LOGGER.log(Level.INFO,"Error message returned is {0}",CERT_ERROR);
								return CERT_ERROR;
							}
				}catch(Exception ex){
					LOGGER.log(Level.INFO,"Exception while showing error message {0}",ex);
				}
		LOGGER.log(Level.INFO,"Error message returned is {0}",ERRORMSG);
		return ERRORMSG;
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel3 = new javax.swing.JPanel();
        errors = new javax.swing.JLabel();
        completedmsg = new javax.swing.JLabel();
        serviceErrors = new javax.swing.JLabel();
        mainPanel = new javax.swing.JPanel();
        infoPanel = new javax.swing.JPanel();
        infoline1 = new javax.swing.JLabel();
        infoline2 = new javax.swing.JLabel();
        infolable3 = new javax.swing.JLabel();
        dcdirectory = new javax.swing.JLabel();
        fsdirectory = new javax.swing.JLabel();
        infolab6 = new javax.swing.JLabel();
        infolab8 = new javax.swing.JLabel();
        orlabel = new javax.swing.JLabel();
        commonBtn = new javax.swing.JButton();
        backBtn = new javax.swing.JButton();
        commonErrorPanel = new javax.swing.JPanel();
        commonError = new javax.swing.JLabel();
        thirdPartyReadKb = new javax.swing.JLabel();
        dummylable = new javax.swing.JLabel();
        infolab5 = new javax.swing.JLabel();
        displayMessage = new javax.swing.JLabel();

        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );

        // The initial close behaviour comes from the configuration mode. goToCompleteWizard later
        // changes it during finalisation.
        setDefaultCloseOperation(SGSFactoryProvider.getServerConfigurationMode().getDefaultCloseOperation());
        // Closing the window at this stage hands the server in configuration to the mode's
        // installation-failure exit actions.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent we){
               SGSFactoryProvider.getServerConfigurationMode().doExitActionsForInstallationFailure(SGSConfigurationUtil.getServerInConfiguration(), LOGGER);
            }
        });
        
        setTitle("Setting Up Secure Gateway Server ");
        setName("Certificate_Frame"); // NOI18N
        setBackground(new java.awt.Color(247, 248, 248));
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        setIconImage(java.awt.Toolkit.getDefaultToolkit().getImage("./images/start.png"));
        setMinimumSize(new java.awt.Dimension(700, 500));
        // Null layout: every child below is placed by absolute setBounds after being added, so
        // positions are fixed pixels within the 700-wide window.
        getContentPane().setLayout(null);

        errors.setFont(new java.awt.Font("Tahoma", 1, 14));
        errors.setForeground(new java.awt.Color(255, 0, 0));
        getContentPane().add(errors);
        // These three labels get zero width or height, so they take part in the layout but draw
        // nothing unless resized.
        errors.setBounds(147, 468, 558, 0);
        
    //add header component    
    HeaderComponent.getInstance().setHeaderComponent(getContentPane(), 3);

        completedmsg.setFont(new java.awt.Font("Tahoma", 1, 14));
        getContentPane().add(completedmsg);
        completedmsg.setBounds(147, 70, 0, 0);

        serviceErrors.setFont(new java.awt.Font("Tahoma", 0, 12));
        serviceErrors.setForeground(new java.awt.Color(255, 0, 0));
        getContentPane().add(serviceErrors);
        serviceErrors.setBounds(51, 70, 441, 0);

        mainPanel.setBackground(new java.awt.Color(247, 248, 248));
        mainPanel.setInheritsPopupMenu(true);
        mainPanel.setMinimumSize(new java.awt.Dimension(700, 434));
        mainPanel.setPreferredSize(new java.awt.Dimension(700, 434));
        mainPanel.setLayout(null);

        commonBtn.setFont(new java.awt.Font("Arial", 1, 12));
        // This text is replaced by the constructor right after initComponents returns.
        commonBtn.setText("Install");
        commonBtn.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                commonBtnActionPerformed();
            }
        });
        mainPanel.add(commonBtn);
        commonBtn.setBounds(350, 320, 100, 34);

        backBtn.setFont(new java.awt.Font("Arial", 1, 12));
        backBtn.setText("Back");
        backBtn.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                backBtnActionPerformed();
            }
        });
        mainPanel.add(backBtn);
        backBtn.setBounds(240, 320, 98, 34);

        commonErrorPanel.setBackground(new java.awt.Color(254, 242, 241));
        commonErrorPanel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(254, 197, 190)));
        commonErrorPanel.setPreferredSize(new java.awt.Dimension(622, 34));

        commonError.setBackground(new java.awt.Color(254, 242, 241));
        commonError.setFont(new java.awt.Font("Arial", 0, 12));
        commonError.setForeground(new java.awt.Color(255, 0, 0));
        commonError.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        commonError.setText(".");
        commonError.setIconTextGap(10);
        commonError.setOpaque(true);

        thirdPartyReadKb.setBackground(new java.awt.Color(254, 242, 241));
        thirdPartyReadKb.setFont(new java.awt.Font("Arial", 0, 12));
        thirdPartyReadKb.setForeground(new java.awt.Color(255, 0, 0));
        thirdPartyReadKb.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        thirdPartyReadKb.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                thirdPartyReadKbMouseClicked();
            }
            @Override
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                thirdPartyReadKbMouseEntered();
            }
        });

        javax.swing.GroupLayout commonErrorPanelLayout = new javax.swing.GroupLayout(commonErrorPanel);
        commonErrorPanel.setLayout(commonErrorPanelLayout);
        commonErrorPanelLayout.setHorizontalGroup(
            commonErrorPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(commonErrorPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(commonError, javax.swing.GroupLayout.PREFERRED_SIZE, 461, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(thirdPartyReadKb, javax.swing.GroupLayout.PREFERRED_SIZE, 421, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        commonErrorPanelLayout.setVerticalGroup(
            commonErrorPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(commonErrorPanelLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(commonErrorPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(thirdPartyReadKb, javax.swing.GroupLayout.DEFAULT_SIZE, 32, Short.MAX_VALUE)
                    .addComponent(commonError, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
        );
        mainPanel.add(commonErrorPanel);
        // The error panel shares roughly the area that addProgressBar later gives the progress
        // bar, at 30,220. The click handler hides the panel before showing the bar.
        commonErrorPanel.setBounds(20, 210, 610, 34);

        mainPanel.add(dummylable);
        dummylable.setBounds(685, 254, 0, 0);

        displayMessage.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        displayMessage.setFont(new java.awt.Font("Arial", 1, 15));
        mainPanel.add(displayMessage);
        // A full-width centred label that carries the progress, finalising and success texts in
        // turn.
        displayMessage.setBounds(0, 130, 700, 70);

        getContentPane().add(mainPanel);
        // The main panel starts at y 64, below the header component added earlier.
        mainPanel.setBounds(0, 64, 700, 440);

        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Built lazily, only after a failed sync, when the window must show manual certificate-copy
     * instructions. Each failed click runs it again, re-adding infoPanel and infolab5 to
     * mainPanel.
     */
    private void initCertificateComponents(){    	
        infoPanel.setBackground(new java.awt.Color(247, 248, 248));

        infoline1.setFont(new java.awt.Font("Arial", 0, 14));
        infoline1.setText("1.If you are using Self Signed Certificates  ");

        infoline2.setFont(new java.awt.Font("Arial", 0, 14));
        infoline2.setText("2.Paste it in this location ");

        infolable3.setFont(new java.awt.Font("Arial", 0, 14));
        infolable3.setText("2.If you are using 3rd party or Enterprise CA certificates");

        dcdirectory.setFont(new java.awt.Font("Arial", 1, 14));
        dcdirectory.setForeground(new java.awt.Color(104, 177, 193));
        dcdirectory.setText("<Prod Installation Directory>\\nginx\\conf\\servers\\");

        fsdirectory.setFont(new java.awt.Font("Arial", 1, 14));
        fsdirectory.setForeground(new java.awt.Color(104, 177, 193));
        // Replaces the NGINX_CONF_DIRECTORY text set by the constructor with a placeholder path.
        fsdirectory.setText("<Secure Gateway Server - Install Directory>\\nginx\\conf\\servers\\<Configuring ServerName>\\");

        infolab6.setFont(new java.awt.Font("Arial", 0, 14));
        infolab6.setText(" follow this  ");
        // The second setText wins. Clicking goes through infolab6MouseClicked to the server's help
        // link, not through the anchor, which only styles the text.
        infolab6.setText("<html><a href='http://www.google.com'>follow this</a></html>");
        infolab6.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                infolab6MouseClicked();
            }
            @Override
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                infolab6MouseEntered();
            }
        });

        infolab8.setFont(new java.awt.Font("Arial", 0, 14));
        infolab8.setText("1.Copy Server Key and Certificates from");

        orlabel.setFont(new java.awt.Font("Arial", 0, 14));
        orlabel.setText("OR");
        
        javax.swing.GroupLayout infoPanelLayout = new javax.swing.GroupLayout(infoPanel);
        infoPanel.setLayout(infoPanelLayout);
        infoPanelLayout.setHorizontalGroup(
            infoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(infoPanelLayout.createSequentialGroup()
                .addGap(26, 26, 26)
                .addGroup(infoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(infoPanelLayout.createSequentialGroup()
                        .addGap(38, 38, 38)
                        .addGroup(infoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(infoPanelLayout.createSequentialGroup()
                                .addComponent(infolab8)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(dcdirectory))
                            .addGroup(infoPanelLayout.createSequentialGroup()
                                .addComponent(infoline2)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(fsdirectory))))
                    .addGroup(infoPanelLayout.createSequentialGroup()
                        .addComponent(infolable3)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(infolab6))
                    .addComponent(infoline1)
                    .addGroup(infoPanelLayout.createSequentialGroup()
                        .addGap(190, 190, 190)
                        .addComponent(orlabel)))
                .addGap(382, 382, 382))
        );
        infoPanelLayout.setVerticalGroup(
            infoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(infoPanelLayout.createSequentialGroup()
                .addComponent(infoline1)
                .addGap(8, 8, 8)
                .addGroup(infoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(dcdirectory, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(infolab8))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(infoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(fsdirectory)
                    .addComponent(infoline2, javax.swing.GroupLayout.PREFERRED_SIZE, 17, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(orlabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(infoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(infolable3)
                    .addComponent(infolab6, javax.swing.GroupLayout.PREFERRED_SIZE, 17, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

    mainPanel.add(infoPanel);
    // Instructions sit at y 60 within mainPanel, between the heading label at y 20 and the error
    // panel at y 210.
    infoPanel.setBounds(0, 60, 989, 120);

        infolab5.setFont(new java.awt.Font("Arial", 0, 14));
        // Heading shown above the instructions; it is hidden again on a successful click and by
        // hideCopyMessages.
        infolab5.setText("Unable to sync Certificates. Complete the following steps to proceed :");
        mainPanel.add(infolab5);
        infolab5.setBounds(10, 20, 602, 31);
    }

    /**
     * Runs a service action by name ("install", "reinstall" or "start").
     */
    public void doServiceOperation(String operation){
        try {
						// Exceptions are only logged, so callers never see a failed action
						// directly and rely on the status polling that follows.
						WebServerUtil.webServerAction(operation, false);
        } catch (Exception ex) {
						LOGGER.log(Level.INFO,"Exception in submit service",ex);
        }
    }
    
    /**
     * Styles the shared bar and places it where the error panel sits; pack and
     * setLocationRelativeTo re-centre the window after the child is added.
     */
    private void addProgressBar(){
        serviceProgressBar.setBackground(new java.awt.Color(255, 255, 255));
        serviceProgressBar.setForeground(new java.awt.Color(104, 177, 193));
        serviceProgressBar.setBounds(30, 220, 610, 26);
        serviceProgressBar.setToolTipText(INSTALL_MSG);
        serviceProgressBar.setBorder(new javax.swing.border.LineBorder(new java.awt.Color(223, 223, 223), 1, true));
        mainPanel.add(serviceProgressBar);
        // With a null content layout, pack keeps the minimum size set in initComponents, so this
        // mainly re-centres the window.
        pack();
        setLocationRelativeTo(null);
    }
    
    /**
     * Hides every instruction label that initCertificateComponents may have configured, so the
     * completion screen shows only the message and the Finish button.
     */
    private void hideCopyMessages(){
        infoline1.setVisible(false);
        orlabel.setVisible(false);
        infoline2.setVisible(false);
        infolable3.setVisible(false);
        infolab8.setVisible(false);
        dcdirectory.setVisible(false);
        fsdirectory.setVisible(false);
        infolab5.setVisible(false);
        infolab6.setVisible(false);
    }
    
    /**
     * Called from the install thread, so the Swing changes are queued onto the event thread with
     * invokeLater.
     */
    public void addFinishBtn(){
            SwingUtilities.invokeLater(() -> {
                    JButton finalBtn = new JButton("Finish");
                    finalBtn.setName("finalBtn");
                    // Finish ends the whole JVM with status 0 instead of just closing the window.
                    finalBtn.addActionListener(e -> System.exit(0));
                    finalBtn.setBounds(290, 320, 100, 34);
                    mainPanel.add(finalBtn);
                    // A button added after layout to a null-layout panel only appears after
                    // revalidate and repaint.
                    mainPanel.revalidate();
                    mainPanel.repaint();
            });
    }
    
    /**
     * Runs on the install thread, which executeInstall renamed to the server name. The name is
     * read back below to find the server's locks and configuration.
     */
    public void goToCompleteWizard(boolean isDefaultMessage)throws Exception{
        LOGGER.log(Level.INFO,"Entering goToCompleteWizard method");
        serviceProgressBar.setVisible(false);   
        // Depends on the thread naming done in executeInstall; called from another thread, this
        // would pick up the wrong name.
        String serverName = Thread.currentThread().getName();
        SGSFactoryProvider.getServerConfigurationMode().removePPMLockForServer(serverName);
	// The shared multi-server lock files are deleted only when present, so a clean run causes no
	// delete calls.
	if (FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_FILE_LOCK_PATH)) {
	    FileAccessUtil.deleteFile(PathConstants.MULTI_SERVER_FILE_LOCK_PATH);
	}            
	// The server-specific reconfiguration lock is deleted only when the shared
	// failure-reconfiguration lock existed.
	if (FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_FAILURE_RECONF_LOCK_PATH)) {
	    FileAccessUtil.deleteFile(PathConstants.MULTI_SERVER_FAILURE_RECONF_LOCK_PATH);
	    FileAccessUtil.deleteFile(SGSConfigurationUtil.getConfFilePathForServer(serverName,"multiServerFailureReconf.lock"));
	}
        // The false argument is passed through to the cleanup; it runs before the completion
        // message is chosen.
        JunkCleanupUtil.checkAndClearInvalidInstallation(false);//Check if any un-necessary files exist and remove
        // When restart_needed is "true": if the partial-reconfiguration lock exists, the message
        // names the server and the property is kept; otherwise the property is removed and the
        // plain installed message is used. Any other value leaves successMessage unchanged.
        String restartRequired=WebServerUtil.getSGSProperty("restart_needed");
				if(restartRequired!=null && restartRequired.equalsIgnoreCase("true")) {
						if (FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_PARTIAL_RECONF_LOCK_PATH)) {
								successMessage = "<html><font color='#555555'>Secure Gateway Server has been set up Successfully for " + serverName + "</font></html>";
						}
						else {
								WebServerUtil.removeSGSProperty("restart_needed");
								successMessage = "<html><font color='#555555'>Secure Gateway Server has been installed Successfully."
										+ "<br></font></html>";
						}
				}
        // A false argument overrides every message chosen above.
        if(!isDefaultMessage){
            successMessage = "Secure Gateway Server started with previously configured server";
        }
        commonBtn.setVisible(false);
        HeaderComponent.getInstance().serviceInstallationlab.setEnabled(false);
        HeaderComponent.getInstance().completedlab.setEnabled(true);
        commonErrorPanel.setVisible(true);
        HeaderComponent.getInstance().serviceInstallationlab.setIcon(new ImageIcon("./images/certificate-grey.png"));
        HeaderComponent.getInstance().completedlab.setIcon(new ImageIcon("./images/completed.png"));
        HeaderComponent.getInstance().completedlab.setForeground(new Color(6861249));
        backBtn.setVisible(false);
        commonErrorPanel.setVisible(false);
        hideCopyMessages();
        // The window cannot be closed while doFinalConfiguration runs.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        displayMessage.setText("Finalizing configuration... Please wait.");
        displayMessage.setFont(new java.awt.Font("Arial", 1, 16));
        // Runs synchronously on this thread; the success text and Finish button only appear after
        // it returns, and an exception from it goes to executeInstall's catch.
        WebServerUtil.doFinalConfiguration(serverName);
        // Closing exits the application only when no multi-server setup is configured; otherwise
        // the window keeps ignoring close requests.
        if(!ServerDetailsUtil.isMultiServerConfigured()){
            this.setDefaultCloseOperation(JDialog.EXIT_ON_CLOSE);
        }
        displayMessage.setText(successMessage);
        // The Finish button is the way out of the completion screen, since Back and Install were
        // hidden above.
        addFinishBtn();
    }
    
     /**
     * Refresh the progress bar in the window.
     * @param progress 
     */
    public void refreshProgressBar(int progress){
        // Values used by the install flow run 2, 5 or 15, 25, 30, 60, 80, 90 and 100.
        serviceProgressBar.setValue(progress);
        // Turns on the percentage text inside the bar.
        serviceProgressBar.setStringPainted(true);
    }
    
    private void performModalOperation() {
        // A modal dialog: setVisible(true) below blocks the calling event-thread handler until
        // done() disposes it.
        JDialog dlgProgress = new JDialog(this,true);
        JLabel lblStatus = new JLabel("Copying Certificate Files from server");
        JProgressBar pbProgress = new JProgressBar(0, 100);
        pbProgress.setIndeterminate(true);
        dlgProgress.add("North", lblStatus);
        dlgProgress.add("Center", pbProgress);
        dlgProgress.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dlgProgress.setSize(300, 90);
        // setBounds replaces the size from setSize, fixing the dialog at 400,400 with a 70-pixel
        // height.
        dlgProgress.setBounds(400,400,300,70);
        SwingWorker sw;
        sw = new SwingWorker<Void, Void>() {
         @Override
         protected Void doInBackground() throws Exception {
              try {
                String serverName = SGSConfigurationUtil.getServerInConfiguration();
                // Renames the pooled worker thread to the server name, matching the naming the
                // install thread uses.
                Thread.currentThread().setName(serverName);
                ServerDetailsMeta serverDetailsMeta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
                LOGGER.log(Level.WARNING,"Sync certificate in background.");	
                // Three outcomes: sync failure gives false; strict HTTPS disabled gives true
                // without loading the root CA; otherwise the result of loading the certificate
                // chain as root CA decides.
                if (!configurator.syncCertificateFromServer()) {
                     LOGGER.log(Level.WARNING,"Failed to sync certificates from server");
                     isCertificateSynced = false;
                }else if (serverDetailsMeta.disableStrictHttps){
										LOGGER.log(Level.INFO,"Skip enforce strict https");
										isCertificateSynced = true;
								}else if (!WebServerUtil.loadServerRootCA(serverName, serverDetailsMeta.serverCertificateChain)) {
                    LOGGER.log(Level.WARNING,"Failed to sync certificates from server, Root CA cannot added");
                    isCertificateSynced = false;
                } else {
                    isCertificateSynced = true;
                }
              }catch (Exception e) {
                  LOGGER.log(Level.WARNING,"Exception while copying certificates from origin server",e);
                  isCertificateSynced = false;
                  // get() is never called on this worker, so the rethrown exception stays inside
                  // SwingWorker. Callers learn of the failure only through isCertificateSynced being
                  // false.
                  throw new Exception(e);
              } 
              return null;
         }
        
        @Override
        protected void done() {
             dlgProgress.dispose();
         }
       };
       // The worker must start before setVisible, because setVisible blocks here. done() runs on
       // the event thread, so it can only dispose the dialog once the modal loop is pumping
       // events.
       sw.execute();
       // Returns only after done() disposes the dialog, which is what lets the click handler read
       // isCertificateSynced right after.
       dlgProgress.setVisible(true);
    }
    
    /**
     * Runs the whole install on a new thread so the event thread stays free to repaint the
     * progress bar.
     */
    public  void executeInstall(){
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                try{
										String serverName = SGSConfigurationUtil.getServerInConfiguration();
										// The thread is renamed from "Service Code Execution" to
										// the server name; goToCompleteWizard and isIPWhiteListed
										// depend on that name.
										Thread.currentThread().setName(serverName);
                    boolean serviceSuccess=false;
                    LOGGER.log(Level.INFO,"Reconfiguring changes.");
                    refreshProgressBar(2);
                    Properties installProps = new Properties();
                    // Marks configuration as incomplete in the install file before any service
                    // action; the code here never sets it back.
                    installProps.put("isSGSConfigurationCompleted","false");
                    FileAccessUtil.storeProperties(installProps, PathConstants.INSTALL_CONF_PATH, true, "#$Id$\n\n#installation parameters\n");
                    // The same install-mode flag that chose the button label chooses the branch
                    // here.
                    if(SGSConfigurationUtil.getInstallMode()){
			serviceSuccess=doInstallation();
			}
			else {
			serviceSuccess=doReInstallation();
			}                      
                    // Success means the status check reported RUNNING within its retries.
                    if (serviceSuccess) {
                        refreshProgressBar(100);
                        ServerDetailsUtil.reInitIntegratedServerDetails();
                        // configuredServers is a space-separated list. An absent or empty value
                        // becomes just this server; "alpha beta" plus "gamma" becomes "alpha beta
                        // gamma", and adding "beta" again leaves it unchanged (only trimmed).
                        StringBuilder configuredServers = new StringBuilder(Objects.toString(WebServerUtil.getSGSProperty("configuredServers"), ""));
                        if(configuredServers.length() == 0){
                            WebServerUtil.addSGSProperty("configuredServers", serverName);
                        }else{
                            // Splitting on single spaces means a server name containing a space
                            // would not match as one entry.
                            List<String> servers = new ArrayList<>(Arrays.asList(configuredServers.toString().split(" ")));
                            if(!servers.contains(serverName)){
                                configuredServers.append(" ").append(serverName);
                            }
                            // Written back even when the server was already listed.
                            WebServerUtil.addSGSProperty("configuredServers", configuredServers.toString().trim());
                        }
					    	goToCompleteWizard(true);          
                    }
                    else{
                        serviceProgressBar.setVisible(false);
			backBtn.setEnabled(true);
			String errorMsg=getErrorMessages(serverName);				
			LOGGER.log(Level.SEVERE,"Forwarding server could not be started. Kindly verify\n 1.if you have copied certificates to nginx/conf\n 2.If Ports configured are not used in your machine");
			setCommonErrors(errorMsg);
                        
                        // The configuration mode updates the message and buttons for the failure
                        // and returns a close operation, with -1 meaning the current one is kept.
                        int closeOperation = SGSFactoryProvider.getServerConfigurationMode().showConfigurationFailureMessage(serverName,displayMessage,commonBtn,backBtn);
                        if(closeOperation != -1){
                            CertificateInstallation.this.setDefaultCloseOperation(closeOperation);
                        }
                    }
                }catch(Exception e){                   
                    LOGGER.log(Level.INFO,"Exception in install action performed{0}",e);
                    serviceProgressBar.setVisible(false);
                    backBtn.setVisible(true);
                    backBtn.setEnabled(true);
                    setCommonErrors(ERRORMSG);
                }finally{
                    // Runs after success, failure or exception alike: the button is re-enabled and
                    // the details file is rewritten each time. An exception in the block above is
                    // logged and shown as the generic error, with the Back button.
                    commonBtn.setEnabled(true);
                    setSGSServerDetails();
                }
            }    
        };
        // Not joined; completion is signalled only through the UI changes made from this thread.
        Thread t = new Thread(runner, "Service Code Execution");
        t.start();
    }
    
    /**
     * Reinstalls and starts the service, waits 10 seconds, then checks status up to four times
     * (retrycount 3 down to 0) with 5 seconds between failures. In the worst case that is 10 + 20
     * = 30 seconds of sleep before returning false.
     */
    private boolean doReInstallation() throws InterruptedException {
        int retrycount = 3;
        boolean serviceSuccess=false;
        LOGGER.log(Level.INFO,"Reinstalling Service"); 
        refreshProgressBar(5);
        doServiceOperation("reinstall");
        refreshProgressBar(25);
        LOGGER.log(Level.INFO,"Starting Service");
        doServiceOperation("start");
        refreshProgressBar(60);
        // Gives the freshly started service time to come up before the first status check.
        Thread.sleep(10000);
        refreshProgressBar(80);
        
        LOGGER.log(Level.INFO,"Checking Status of Service");
        // Four passes, because the loop runs while retrycount is at least 0 and retrycount starts
        // at 3.
        while(retrycount >= 0){
            LOGGER.log(Level.INFO,"Checking status for {0} times",new Object[]{retrycount});
            String serviceStatus =SGSFactoryProvider.getWebServerUtil().getServiceAndComponentsRunningStatus();
            if(serviceStatus.equalsIgnoreCase("RUNNING")){
                serviceSuccess=true;
                LOGGER.log(Level.INFO,"Service Success");
                refreshProgressBar(90);
                break;
                }
            else
               Thread.sleep(5000);
            
            // Runs only after a non-RUNNING pass, because a RUNNING status breaks out first.
            retrycount--;
        }
   return serviceSuccess;   
    }
    
    /**
     * Same flow as doReInstallation but with the "install" action and slightly different progress
     * steps; the return value is whether RUNNING was seen.
     */
    private boolean doInstallation() throws InterruptedException {
     boolean serviceSuccess=false;  
     int retrycount = 3;
     LOGGER.log(Level.INFO,"Installing Service");
     refreshProgressBar(15);
     doServiceOperation("install");
     refreshProgressBar(25);
     LOGGER.log(Level.INFO,"Starting Service");
     refreshProgressBar(30);
     doServiceOperation("start");
     refreshProgressBar(60);
     Thread.sleep(10000);
     refreshProgressBar(80);
     LOGGER.log(Level.INFO,"Checking Status of Service");
     while(retrycount >= 0){
         LOGGER.log(Level.INFO,"Checking status for {0} times",new Object[]{retrycount});
         String serviceStatus = SGSFactoryProvider.getWebServerUtil().getServiceAndComponentsRunningStatus();
         if(serviceStatus.equalsIgnoreCase("RUNNING")){
            serviceSuccess = true;
            LOGGER.log(Level.INFO,"Service Success");
            refreshProgressBar(90);
            break;
            }
         else
            Thread.sleep(5000);
            // Despite its indentation this runs on every non-RUNNING pass; only the sleep belongs
            // to the else.
            retrycount--;
         }	
    return serviceSuccess; 
    }
   
    /**
     * Runs on the event thread. It blocks in performModalOperation during the certificate sync,
     * then either shows copy instructions or starts the install thread.
     */
    private void commonBtnActionPerformed() {
        performModalOperation();
        // This read is only valid because performModalOperation returns after the worker's done()
        // has closed the dialog. By then isCertificateSynced holds the result of this sync, not of an
        // earlier click.
        if(isCertificateSynced == false) {
            initCertificateComponents(); 
            backBtn.setEnabled(true);
            LOGGER.log(Level.SEVERE,"Sync Certificates failed. Certificates needs to be copied manually");
            setCommonErrors(CERT_ERROR);
        }else{
            // The instruction panel from an earlier failed click is hidden before the progress
            // view replaces it.
            infoPanel.setVisible(false);
            infolab5.setVisible(false);
            commonError.setVisible(false);
            commonErrorPanel.setVisible(false);
            displayMessage.setText(INSTALL_MSG);
            // Adding the bar again on a later click only moves it within mainPanel, since a Swing
            // component has one parent.
            addProgressBar();
            serviceProgressBar.setVisible(true);
            commonBtn.setEnabled(false);
            backBtn.setEnabled(false);
            // Both buttons stay disabled until the install thread re-enables them in its failure
            // paths or finally block.
            executeInstall();
        }
    }

    /**
     * Collects OS, JVM, time zone, install-time and whitelist details into JSON and writes them to
     * the server details file. Any exception is logged and the file is left as it was.
     */
    private static void setSGSServerDetails() {
        JSONObject serverDetails = new JSONObject();
        try {
            serverDetails.put("SGS_Process_Arch", System.getProperty("os.arch"));
            serverDetails.put("SGS_OS", System.getProperty("os.name"));
            serverDetails.put("SGS_OS_Version", System.getProperty("os.version"));
            serverDetails.put("SGS_Java_Arch", System.getProperty("sun.arch.data.model"));
            serverDetails.put("SGS_Timezone", TimeZone.getDefault().getID());
            serverDetails.put("SGS_JRE_Version", System.getProperty("java.version"));
            serverDetails.put("SGS_Install_Time", InstallUtil.getInstallationProperty("install_time"));
            serverDetails.put("SGS_Last_Configured_Time", InstallUtil.getInstallationProperty("last_config_time"));
	    // The checks run in order: a server.home containing "x86" gives PF86, one containing the
	    // Program Files path gives PF, and anything else gives Custom. If server.home is unset,
	    // contains() on null throws, and nothing is written.
	    serverDetails.put("SGS_Install_Location",System.getProperty("server.home").contains("x86") ? "PF86" : System.getProperty("server.home").contains("C:\\Program Files\\") ? "PF" : "Custom");	
            serverDetails.put("SGS_UI_IP_Whitelisted", isIPWhiteListed());
            // Written with four-space indentation through toString(4).
            FileAccessUtil.writeDataInFile(PathConstants.SGS_SERVER_DETAILS_PATH, serverDetails.toString(4));
            LOGGER.log(Level.INFO, "Successfully written SGSServerDetails. DataSize : {0}", serverDetails.length());
        } catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Exception while writing SGSServerDetails ", e);
        }
    }

				/**
				 * Returns the strings "true" or "false", not a boolean. It is keyed by the current
				 * thread's name, which must be the server name set by executeInstall.
				 */
				public static String isIPWhiteListed(){
            try {
						String serverName = Thread.currentThread().getName(); 
						Properties properties = WebServerUtil.getWebServerProperties(serverName);           
						// A missing key counts as not whitelisted.
						if(!properties.containsKey("allow.ui.ip.list")){
								LOGGER.log(Level.INFO, "allow.ui.ip.list key missing in websettings.conf");
								return "false";
						}
						// A present, non-empty value counts as whitelisted.
						return (properties.getProperty("allow.ui.ip.list").isEmpty() || properties.getProperty("allow.ui.ip.list") == null) ? "false" : "true";
            } catch (Exception e) {
				LOGGER.log(Level.INFO,"Error while reading websettings.conf", e);
				return "false";
            }
    }
	   /**
	    * Marks a failure reconfiguration for the server in configuration, then only hides this
	    * window and opens a fresh FQDN screen.
	    */
	   private void backBtnActionPerformed() {
	       SGSFactoryProvider.getServerConfigurationMode().setFailureReconfLock(SGSConfigurationUtil.getServerInConfiguration());        
	       setVisible(false);
	       // A fresh FQDN screen is built on each Back click. This window is only hidden, so
	       // getInstance still returns it with its current state.
	       ConfigurationFQDN gui = new ConfigurationFQDN();
	       gui.setVisible(true);
	   }
   
    private void infolab6MouseEntered() {
        // The hand cursor is set on first hover and stays, since no exit handler resets it.
        infolab6.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

   
    /**
     * Opens the help link of the server in configuration. A malformed link is only logged.
     */
    private void infolab6MouseClicked() {
         try {
             // The help link comes from the server-specific details of the server in
             // configuration.
             URL url =new URL(ServerDetailsUtil.fetchServerSpecificDetails(SGSConfigurationUtil.getServerInConfiguration()).helpLink);
             LOGGER.log(Level.INFO,"Invoking url ",url);
             ConfigurationUI.openWebpage(url);
         } catch (MalformedURLException ex) {
             LOGGER.log(Level.SEVERE,"MalformedURLException while trying to open url in browser",ex);
         }
    }

    private void thirdPartyReadKbMouseEntered() {
        thirdPartyReadKb.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    private void thirdPartyReadKbMouseClicked() {
         try {
             // The address is a fixed literal, so the catch only satisfies the checked exception
             // of the URL constructor.
             URL url =new URL("https://docs.example/mobile-device-management/help/configuring_mobile_device_manager/mdm_nat_settings.html#Third_party_certificates");
             LOGGER.log(Level.INFO,"Invoking url ",url);
             ConfigurationUI.openWebpage(url);
         } catch (MalformedURLException ex) {
             LOGGER.log(Level.SEVERE,"MalformedURLException while trying to open url in browser",ex);
         }
    }
    
}

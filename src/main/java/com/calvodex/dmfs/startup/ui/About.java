package com.calvodex.dmfs.startup.ui;

import com.calvodex.dmfs.startup.util.FSLogUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.me.sgs.constants.PathConstants;
import com.me.sgs.utils.FileAccessUtil;
import com.me.sgs.utils.filehandlers.ConfFileUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * <code>About</code> Class responsible for displaying the About dialog for the
 * Forwarding Server. It retrieves and displays product details such as Product
 * Name, Support Mail, Server Name, and Port number.
 */
public class About extends JFrame {
	
	private static final Logger LOGGER = Logger.getLogger(About.class.getName());
	/**
	 * Filled by setSGSVersion before any server details are drawn. A build number with no value
	 * appears as the text null.
	 */
	private String sgsVersion = "";
	private static final String MDMP_PRODUCT_CODE = "MDMP"; 
	private static final String MDMP_UPDATE_URL = "https://www.vendor.example/mobile-device-management/mdm-forwarding-server-download.html";
	private static final String DEFAULT_UPDATE_URL = "https://www.vendor.example/products/desktop-central/forwarding-server-download.html";
	/**
	 * Reset, and possibly replaced, each time a server's details are drawn. The button reads it at
	 * click time, so it follows the last server shown.
	 */
	private String updateCheckURL = DEFAULT_UPDATE_URL;

	/**
	 * Default constructor for the {@code About} class.
	 * Initializes the components and displays the About window.
	 */
	public About() {
		FSLogUtil.initLogger("FSlog");
		initComponents();       // Initializes the components of the About window
		setSGSVersion();        // Sets the Forwarding Server version
		setServerDetails();     // Sets and displays server details
		setCopyRights();        // Sets the copyright information

	}

	/**
	 * The main method that launches the application.
	 *
	 * @param args command-line arguments (not used)
	 */
	public static void main(String args[]) {
		// Initializes and displays the About window
		SwingUtilities.invokeLater(() -> {
			// Built on the event dispatch thread, where Swing components are meant to be created
			// and changed.
			new About().setVisible(true);
		});
	}

	private JButton checkUpdateButton;

	private void setCopyRights() {
		checkUpdateButton = new JButton("<html>Check Update</html>");
		checkUpdateButton.setBackground(new Color(237, 237, 237));
		checkUpdateButton.setForeground(Color.BLACK);
		checkUpdateButton.setBorder(BorderFactory.createLineBorder(new Color(121, 130, 162), 1, true));

		// Background turns white while the pointer is over the button and returns to the light
		// grey set above when it leaves.
		checkUpdateButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent evt) {
				checkUpdateButton.setBackground(new Color(255, 255, 255));
			}

			@Override
			public void mouseExited(MouseEvent evt) {
				checkUpdateButton.setBackground(new Color(237, 237, 237));

			}
		});
		checkUpdateButton.addActionListener(e -> {
			try {
				// Desktop browsing can throw on platforms that lack support for it. The failure is
				// only logged, so the user sees no message.
				Desktop.getDesktop().browse(URI.create(updateCheckURL));
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception while opening update URL: {0}", ex);
			}
		});
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBackground(Color.WHITE);
		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.add(checkUpdateButton, BorderLayout.CENTER);
		// The 290-pixel side borders squeeze the button: in the 700-pixel-wide frame that leaves
		// roughly 120 pixels for it, less the frame's own insets.
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 290, 5, 290));
		copyrightPanel.add(buttonPanel, BorderLayout.NORTH);

		JLabel copyrightLabel = new JLabel("© Vendorsoft. All Right Reserved");
		copyrightLabel.setFont(new Font("Arial", Font.PLAIN, 11));
		copyrightLabel.setForeground(new Color(153, 153, 153));
		copyrightLabel.setHorizontalAlignment(SwingConstants.CENTER);
		JPanel crPanel = new JPanel();
		crPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 10, 0));
		crPanel.setForeground(new Color(237, 237, 237));
		crPanel.add(copyrightLabel);
		copyrightPanel.add(crPanel, BorderLayout.SOUTH);
		add(copyrightPanel, BorderLayout.SOUTH);
	}

	/**
	 * Starts from the default each time, so switching away from a matching server does not keep
	 * its page. The code matches when its upper-cased form contains MDMP_PRODUCT_CODE anywhere,
	 * e.g. "xmdmp" becomes "XMDMP" and matches. A null or empty code, or any exception while
	 * reading, leaves the default.
	 */
	private void resolveUpdateCheckURL(String serverName) {
		updateCheckURL = DEFAULT_UPDATE_URL;
		try {
			Properties props = ServerDetailsUtil.getServerDetailsProperties(serverName);
			String productCode = props.getProperty("ProductCode");
			if (productCode != null && !productCode.isEmpty() && productCode.toUpperCase().contains(MDMP_PRODUCT_CODE)) {
				updateCheckURL = MDMP_UPDATE_URL;
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while resolving update check URL: {0}", e);
		}
	}

	/**
	 * Displays the server details for the selected server.
	 *
	 * @param serverName The name of the server to display details for
	 */
	private void displayServerDetails(String serverName) {
		resolveUpdateCheckURL(serverName);
		// Clears earlier labels so that choosing another server replaces the details instead of
		// appending to them. This also removes dropdownPanel, which is added back below.
		serverDetailsPanel.removeAll();
		serverDetailsPanel.setLayout(new BorderLayout());

		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new GridBagLayout());
		contentPanel.setBackground(Color.WHITE);
		contentPanel.setForeground(Color.BLACK);

		GridBagConstraints contentPanelGrid = new GridBagConstraints();
		contentPanelGrid.insets = new Insets(10, 40, 10, 10);
		contentPanelGrid.anchor = GridBagConstraints.WEST;

		JLabel sgsVersionLabel = new JLabel("SGS Version");
		sgsVersionLabel.setFont(sgsVersionLabel.getFont().deriveFont(Font.BOLD, 14f));
		JLabel sgsValueLabel = new JLabel(sgsVersion);
		sgsValueLabel.setFont(sgsValueLabel.getFont().deriveFont(Font.PLAIN, 14f));
		contentPanel.add(sgsVersionLabel, contentPanelGrid);
		contentPanel.add(sgsValueLabel, contentPanelGrid);

		// Parallel arrays: captions[i] is the caption and propertyKeys[i] is the property read for it, so
		// both must keep the same order and length.
		String[] captions = { "Product Name", "Support Mail", "Server Name", "Server Port" };
		String[] propertyKeys = { "ProductName", "mailId", "serverName", "httpsPort" };

		// Built from the servers configuration directory, the server name and a fixed file name.
		// When this file is missing, only the version row is shown.
		String serverDetailsProperties = PathConstants.SERVERS_CONF_DIRECTORY + serverName + File.separator
				+ "ServerDetails.properties";
		if (FileAccessUtil.isFileExists(serverDetailsProperties)) {
			Properties props = ServerDetailsUtil.getServerDetailsProperties(serverName);

			for (int i = 0; i < captions.length; i++) {
				JLabel keyLabel = new JLabel(captions[i]);
				keyLabel.setFont(keyLabel.getFont().deriveFont(Font.BOLD, 14f));
				// A key absent from the file gives null, which the label shows as empty text.
				JLabel valueLabel = new JLabel(getServerSpecificData(propertyKeys[i], props));
				valueLabel.setFont(valueLabel.getFont().deriveFont(Font.PLAIN, 14f));

				// Row 0 holds the version, so caption i goes one row lower. For example, i = 2
				// (Server Name) lands in row 3, with its value beside it in column 1.
				contentPanelGrid.gridy = i + 1;
				contentPanelGrid.gridx = 0;
				contentPanel.add(keyLabel, contentPanelGrid);

				contentPanelGrid.gridx = 1;
				contentPanelGrid.insets = new Insets(10, 40, 10, 10);
				contentPanel.add(valueLabel, contentPanelGrid);
			}
		}
		contentPanel.add(Box.createRigidArea(new Dimension(0, 20)), contentPanelGrid);
		// Re-added on every redraw because removeAll took it off. With a single server it stays
		// empty, since only displayServerSelectionDropdown fills it.
		serverDetailsPanel.add(dropdownPanel, BorderLayout.NORTH);
		serverDetailsPanel.add(contentPanel, BorderLayout.CENTER);
		serverDetailsPanel.revalidate();
		serverDetailsPanel.repaint();
	}

	/**
	 * Initializes the components of the About window like Dimension, layout.
	 */
	private void initComponents() {
		setTitle("About Vendorsoft Secure Gateway Server");
		setSize(700, 500);
		setIconImage(new ImageIcon("./images/ic_launcher.png").getImage().getScaledInstance(100, 100, Image.SCALE_DEFAULT));
		// The size is set first so that centring on screen uses the final 700 by 500 size.
		setLocationRelativeTo(null);
		// Closing this window ends the whole Java process, not just the frame.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLayout(new BorderLayout());

		setBackground(Color.WHITE);
		setResizable(false);

		ImageIcon originalIcon = new ImageIcon("./images/ic_launcher.png");
		Image originalImage = originalIcon.getImage();
		Image resizedImage = originalImage.getScaledInstance(75, 75, java.awt.Image.SCALE_SMOOTH);
		ImageIcon resizedIcon = new ImageIcon(resizedImage);

		JLabel imageLabel = new JLabel(resizedIcon);
		JLabel titleLabel = new JLabel("Secure Gateway Server", JLabel.CENTER);
		titleLabel.setForeground(Color.BLACK);
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 22f));

		JPanel headerPanel = new JPanel(new BorderLayout());
		headerPanel.setBackground(Color.WHITE);
		headerPanel.setForeground(Color.BLACK);
		headerPanel.add(imageLabel, BorderLayout.WEST);
		headerPanel.add(titleLabel, BorderLayout.CENTER);
		headerPanel.setBorder(BorderFactory.createEmptyBorder());
		headerPanel.add(Box.createRigidArea(new Dimension(60, 0)), BorderLayout.EAST);

		add(headerPanel, BorderLayout.NORTH);


		serverDetailsPanel = new JPanel();
		serverDetailsPanel.setLayout(new BorderLayout());
		add(serverDetailsPanel, BorderLayout.CENTER);

		dropdownPanel = new JPanel();
		dropdownPanel.setBackground(Color.WHITE);
		dropdownPanel.setForeground(Color.BLACK);
		dropdownPanel.setLayout(new GridBagLayout());

		copyrightPanel = new JPanel(new BorderLayout());


		// Created here but placed only when the drop-down is built, so with one server it never
		// appears.
		selectServerLabel = new JLabel("Choose the server");
		selectServerLabel.setBackground(Color.WHITE);
		selectServerLabel.setForeground(Color.BLACK);
		selectServerLabel.setFont(new Font("Arial", Font.BOLD, 16));

	}


	private JLabel selectServerLabel;
	private JComboBox<String> serverSelectionDropdown;
	private JPanel dropdownPanel;
	private JPanel copyrightPanel;
	private JPanel serverDetailsPanel;

	/**
	 * Displays a dropdown for selecting the server if multiple servers are registered.
	 * It also shows the server details based on the selection.
	 */
	private void displayServerSelectionDropdown() {
		dropdownPanel.removeAll();
		// Takes its items from serverNames, so setServerDetails must fill that array before this
		// runs.
		serverSelectionDropdown = new JComboBox<>(serverNames);
		serverSelectionDropdown.setPreferredSize(new Dimension(200, 30));
		serverSelectionDropdown.setBackground(Color.WHITE);
		serverSelectionDropdown.setForeground(Color.BLACK);
		// UIManager.put changes the defaults for every combo box created afterwards in the
		// process. updateUI makes this one pick up the new selection colours now.
		UIManager.put("ComboBox.selectionBackground", new Color(240, 243, 243));
		UIManager.put("ComboBox.selectionForeground", Color.BLACK);
		serverSelectionDropdown.updateUI();
		serverSelectionDropdown.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (c instanceof JLabel) {
					JLabel label = (JLabel) c;
					label.setHorizontalAlignment(SwingConstants.CENTER);
				}
				return c;
			}
		});
		// Each selection change redraws the details and the update address for the chosen server.
		// A null selection is ignored.
		serverSelectionDropdown.addActionListener(e -> {
			String selectedServer = (String) serverSelectionDropdown.getSelectedItem();
			if (selectedServer != null) {
				displayServerDetails(selectedServer);
			}
		});
		dropdownPanel.setLayout(new GridBagLayout());
		GridBagConstraints dropdownGrid = new GridBagConstraints();
		dropdownGrid.insets = new Insets(10, 10, 10, 10);
		dropdownPanel.add(selectServerLabel, dropdownGrid);
		dropdownPanel.add(Box.createRigidArea(new Dimension(0, 5)), dropdownGrid);
		dropdownPanel.add(serverSelectionDropdown, dropdownGrid);

		if (serverNames.length > 0) {
			serverSelectionDropdown.setSelectedIndex(0);
			displayServerDetails(serverNames[0]);
		}
	}

	/**
	 * Sets the Forwarding Server version by reading from the configuration file.
	 */
	void setSGSVersion() {
		sgsVersion = String.valueOf(ConfFileUtil.getInstance().getProperties(PathConstants.PRODUCT_CONF_PATH)
				.get("buildnumber"));
	}

	/**
	 * Sets the server details by retrieving information from the properties file.
	 */

	private void setServerDetails() {

		// Two or more servers get the drop-down, exactly one is shown directly with no chooser,
		// and none leaves the centre area empty.
		serverNames = ServerDetailsUtil.getRegisteredServersFromConf().toArray(new String[0]);

		if (serverNames.length > 1) {
			displayServerSelectionDropdown();
		} else if (serverNames.length == 1) {
			displayServerDetails(serverNames[0]);
		}
	}

	private String[] serverNames;


	/**
	 * Helper method to read the value of a property key.
	 *
	 * @param key   the property key to read
	 * @param props the properties to read the value from
	 */
	private String getServerSpecificData(String key, Properties props) {
		// A null props object makes getProperty throw, and that exception is rethrown wrapped in
		// an unchecked RuntimeException rather than returned as null.
		try {
			return props.getProperty(key);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}
}

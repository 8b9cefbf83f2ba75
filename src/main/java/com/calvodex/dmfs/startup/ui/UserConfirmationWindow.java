/*
 * Shows modal Swing dialogs during gateway server setup. One dialog lets the user pick a
 * registered server from a combo box and returns that name. The other asks the user to confirm
 * dis-integration, or reconfiguration after a certificate change, and then runs that action.
 * getConfirmationForDisIntegration and showCertificateFailureReconfigurationMessage only build a
 * message and an action label, then delegate to getUserConfirmation, whose button handlers branch
 * on that action text. Both dialogs are modal, so setVisible blocks the caller until a button
 * disposes the dialog. Closing a dialog from its frame only shows a warning and leaves it open.
 */
package com.calvodex.dmfs.startup.ui;

import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.startup.util.ServerDisIntegrationUtil;
import com.me.sgs.constants.PathConstants;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.FileAccessUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class UserConfirmationWindow {

    /**
     * Holds the most recently built confirmation dialog. Each getUserConfirmation call replaces
     * it, and its button and window listeners read this field when they fire rather than a
     * captured local.
     */
    private static JDialog dialogueWindow;

    /**
     * This method is used to enable user to select the server name in multi server mode.
     *
     * @param label - description to be shown in the server selection window.
     * @return - selected server name.
     */
    public static String getServerConfirmation(String label) {

        // Fetching the registered server names.
        String[] serverNames = ServerDetailsUtil.getRegisteredServerNames();

        // A null result skips the dialog and returns null. An empty array is not caught here: it
        // reaches the dialog, where Proceed yields null because the combo box has no item to
        // select.
        if (serverNames != null) {
            if (serverNames.length == 1) {
                // With exactly one server, only a label containing "server to reconfigure" returns
                // it without prompting. For example, "Select the server to reconfigure" returns
                // serverNames[0], while any other label returns null.
                if (label.contains("server to reconfigure")) {
                    return serverNames[0];
                }
                return null;
            }

            // Server selection JDialog creation
            JDialog serverConfirmationWindow = new JDialog((Frame) null, "Setting Up ME Secure Gateway Server ", true);
            serverConfirmationWindow.setSize(300, 150);
            // The frame's close button does nothing by itself, so the windowClosing listener below
            // can show its warning while the selection stays pending.
            serverConfirmationWindow.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            serverConfirmationWindow.setSize(300, 150);
            serverConfirmationWindow.setBackground(new Color(247, 248, 248));
            // The 700x300 minimum size wins over the 300x150 size set above, so the dialog opens
            // at least that large.
            serverConfirmationWindow.setMinimumSize(new Dimension(700, 300));
            serverConfirmationWindow.setMaximumSize(new Dimension(700, 400));
            serverConfirmationWindow.setResizable(false);
            // The icon path is relative to the process working directory.
            serverConfirmationWindow.setIconImage(Toolkit.getDefaultToolkit().getImage("./images/start.png"));

            // Label for instructing to select any server.
            JLabel serverSelectionLabel = new JLabel(label);
            serverSelectionLabel.setFont(new Font("Tahoma", Font.BOLD, 20));
            serverSelectionLabel.setForeground(new Color(10, 120, 150));
            serverSelectionLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);

            // JComboBox for selecting the server.
            JComboBox<String> serverList = new JComboBox<>(serverNames);
            serverList.setFont(new Font("Tahoma", Font.BOLD, 14));
            serverList.setMaximumSize(new Dimension(400, 30));
            serverList.setBackground(new Color(250, 248, 248));
            serverList.setAlignmentX(JComboBox.CENTER_ALIGNMENT);

            // Button to proceed with the selected server
            JButton proceedButton = new JButton("Proceed");
            proceedButton.setFont(new Font("Tahoma", Font.BOLD, 15));
            proceedButton.setAlignmentX(JButton.CENTER_ALIGNMENT);

            // Button to cancel the server selection
            JButton cancelButton = new JButton("Cancel");
            cancelButton.setFont(new Font("Tahoma", Font.BOLD, 15));
            cancelButton.setAlignmentX(JButton.CENTER_ALIGNMENT);

            // To adjust the position of Cancel and Proceed button
            Box buttonAligner = Box.createHorizontalBox();
            buttonAligner.add(cancelButton);
            buttonAligner.add(Box.createHorizontalStrut(20));
            buttonAligner.add(proceedButton);

            // Panel that contains all the server selection content.
            JPanel serverSelectionPanel = new JPanel();
            serverSelectionPanel.setLayout(new BoxLayout(serverSelectionPanel, BoxLayout.Y_AXIS));
            serverSelectionPanel.add(Box.createVerticalStrut(20));
            serverSelectionPanel.add(serverSelectionLabel);
            serverSelectionPanel.add(Box.createVerticalStrut(35));
            serverSelectionPanel.add(serverList);
            serverSelectionPanel.add(Box.createVerticalStrut(20));
            serverSelectionPanel.add(buttonAligner);

            // A one-element array lets the lambdas write the result, since captured locals must be
            // effectively final. It stays null unless Proceed is pressed, so Cancel makes the
            // method return null.
            String[] selectedName = {null};

            // ActionListener for proceed button. - To proceed ahead with the corresponding server configuration.
            proceedButton.addActionListener(e -> {
                // The combo box starts with its first entry selected, so pressing Proceed without
                // changing the selection returns serverNames[0].
                selectedName[0] = (String) serverList.getSelectedItem();
                serverConfirmationWindow.dispose();
            });

            // ActionListener for cancel button. - To cancel the process and remove the multi server lock file.
            cancelButton.addActionListener(e -> {
                // The lock file is deleted only if it exists. The dialog then closes and the
                // method returns null.
                if (FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_FILE_LOCK_PATH)) {
                    FileAccessUtil.deleteFile(PathConstants.MULTI_SERVER_FILE_LOCK_PATH);
                }
                serverConfirmationWindow.dispose();
            });

            // Because the close operation is DO_NOTHING_ON_CLOSE, this listener only shows a
            // warning. The modal selection dialog stays open until Proceed or Cancel disposes it.
            serverConfirmationWindow.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent we) {
                    JOptionPane.showOptionDialog(
                            serverConfirmationWindow,
                            new JPanel() {{
                                // The double-brace anonymous subclass runs this initializer to
                                // stack the warning text vertically inside the option dialog.
                                setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
                                add(Box.createVerticalStrut(5));
                                add(new JLabel("Please choose a server name") {{
                                    setFont(new Font("Tahoma", Font.BOLD, 16));
                                    setForeground(new Color(0, 2, 3));
                                    setAlignmentX(JLabel.CENTER_ALIGNMENT);
                                }
                                });
                                add(Box.createVerticalStrut(20));
                            }},
                            "Warning",
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.WARNING_MESSAGE,
                            null,
                            new Object[]{"OK"},
                            "OK");
                }
            });

            serverConfirmationWindow.add(serverSelectionPanel);
            serverConfirmationWindow.setLocationRelativeTo(null);
            // Being modal, this call blocks until a button listener disposes the dialog. Only then
            // does the return below read selectedName.
            serverConfirmationWindow.setVisible(true);

            return selectedName[0];
        }

        // Reached only when the registry returns null for the server names.
        return null;
    }

    public static void getConfirmationForDisIntegration(String serverName, boolean isInstallationFailure) {
        // For serverName "gw1" the message is "Proceed disIntegrating gw1 ?". The action text
        // "Dis-Integrate" must match the check in getUserConfirmation's action listener, or the
        // button only closes the dialog.
        String disIntegrateMsg = "Proceed disIntegrating " + serverName + " ?";
        getUserConfirmation(serverName, disIntegrateMsg, "Dis-Integrate", isInstallationFailure);
    }

    public static void showCertificateFailureReconfigurationMessage(String inputServerName) {
        // The HTML wrapper lets the JLabel honor the br line breaks. Passing "Proceed
        // Configuration" selects both the SAN-mismatch branch of the action button and the
        // shutdown branch of Exit.
        String message = "<html><font color='#555555'>Certificate change detected for server : " + inputServerName + "<br><br>\n Proceed reconfiguration?</font></html>";
        getUserConfirmation(inputServerName, message, "Proceed Configuration", false);
    }

    /**
     * The action string is both the button caption and the selector for what the two buttons do.
     * Only "Dis-Integrate" and "Proceed Configuration", compared case-insensitively, trigger any
     * work. Any other text makes both buttons just close the dialog. The call returns after a
     * button disposes the modal dialog, unless Exit has terminated the JVM.
     */
    public static void getUserConfirmation(String serverName, String confirmationMsg, String action, boolean isInstallationFailure) {

        // JDialog for disIntegration / reconfiguration confirmation.
        dialogueWindow = new JDialog((Frame) null, "Setting Up ME Secure Gateway Server ", true);
        dialogueWindow.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialogueWindow.setSize(375, 200);
        dialogueWindow.setBackground(new Color(247, 248, 248));
        dialogueWindow.setMinimumSize(new Dimension(500, 150));
        dialogueWindow.setResizable(false);
        dialogueWindow.setIconImage(Toolkit.getDefaultToolkit().getImage("./images/start.png"));

        // Panel to align the components.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(Box.createVerticalStrut(20));

        JLabel label = new JLabel(confirmationMsg);
        label.setFont(new Font("Tahoma", Font.BOLD, 15));
        label.setForeground(new Color(0, 0, 0));
        label.setAlignmentX(JLabel.LEFT_ALIGNMENT);

        // Button to confirm the requested action
        JButton actionButton = new JButton(action);
        actionButton.setFont(new Font("Tahoma", Font.BOLD, 15));
        actionButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
        actionButton.setForeground(new Color(0, 0, 0));

        // Button action to close the window.
        JButton exitButton = new JButton("Exit");
        exitButton.setFont(new Font("Tahoma", Font.BOLD, 15));
        exitButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
        exitButton.setForeground(new Color(0, 0, 0));

        // To adjust the position of Exit and action button
        JPanel buttonAligner = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 0));
        buttonAligner.add(exitButton);
        buttonAligner.add(actionButton);

        // On installation failure, a red error line naming the server is stacked above the
        // message, and the dialog is fixed at 800x200. Otherwise the message is wrapped in a
        // left-aligned FlowLayout panel with a 20-pixel inset.
        if (isInstallationFailure) {
            String errorMsg = "Oops! We are facing some unexpected error while integrating " + serverName;
            JLabel errorLabel = new JLabel(errorMsg);
            errorLabel.setFont(new Font("Tahoma", Font.BOLD, 15));
            errorLabel.setForeground(new Color(255, 0, 0));
            errorLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
            panel.add(errorLabel);
            panel.add(Box.createVerticalStrut(20));

            panel.add(label);

            panel.add(Box.createVerticalStrut(35));

            dialogueWindow.setMinimumSize(new Dimension(800, 200));
            dialogueWindow.setMaximumSize(new Dimension(800, 200));
        } else {
            // Panel to left-align the confirmation label
            JPanel disIntegrationLabelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 0));
            disIntegrationLabelPanel.setOpaque(false);
            label.setForeground(new Color(10, 120, 150));
            // This second call overrides the colour set just above, so the label is shown in
            // black.
            label.setForeground(Color.BLACK);
            disIntegrationLabelPanel.add(label);
            panel.add(disIntegrationLabelPanel);
            panel.add(Box.createVerticalStrut(20));
        }

        panel.add(buttonAligner);

        // ActionListener for action button. - To start the dis-integration, or the reconfiguration if the certificate has changed.
        actionButton.addActionListener(e -> {

            dialogueWindow.dispose();
            // The thread running this listener is renamed to the server name. Code such as
            // ConfigurationUtil.getAPIKeyForAuthentication reads the current thread's name as the
            // server name.
            Thread.currentThread().setName(serverName);

            // Dis-Integrate runs the dis-integration directly. Proceed Configuration only sets the
            // SAN-mismatch flag in SGSConfigurationUtil, which is its sole effect here.
            if (action.equalsIgnoreCase("Dis-Integrate")) {
                ServerDisIntegrationUtil.disIntegrateServer(serverName, true);
            } else if (action.equalsIgnoreCase("Proceed Configuration")) {
                SGSConfigurationUtil.setSANMismatched(true);
            }
        });

        // ActionListener for exit button. - To Exit the application.
        exitButton.addActionListener(e -> {

            dialogueWindow.dispose();
            // For any action other than Proceed Configuration, Exit only closes the dialog. For
            // reconfiguration it deletes the lock file, invokes the service wrapper if the web
            // server is STOPPED or UNKNOWN, and then ends the JVM.
            if (action.equalsIgnoreCase("Proceed Configuration")) {
                FileAccessUtil.deleteFile(PathConstants.MULTI_SERVER_FILE_LOCK_PATH);
                try {
                    // The service status is queried once per comparison. Any other status skips
                    // both the notice and the wrapper invocation.
                    if (
                            SGSFactoryProvider.getWebServerUtil().getServiceStatus().equalsIgnoreCase("STOPPED") ||
                                    SGSFactoryProvider.getWebServerUtil().getServiceStatus().equalsIgnoreCase("UNKNOWN")
                    ) {
                        String message = "Exiting. Please wait until the window is closed.";
                        // The notice is shown on a new, unowned JFrame, since the confirmation
                        // dialog has already been disposed.
                        JOptionPane.showMessageDialog(new JFrame(), message, "Secure Gateway Server Reconfiguration Alert!", JOptionPane.INFORMATION_MESSAGE);
                        SGSFactoryProvider.getWebServerUtil().wrapperInvoke(SGSConfigurationUtil.getServerHomeCanonicalPath(), "t");
                    }
                } catch (Exception ex) {
                    // Any failure while checking or starting the service is only logged as a
                    // warning, so System.exit below still runs.
                    Logger.getLogger(UserConfirmationWindow.class.getName())
                            .log(Level.WARNING, "Unable to start the service after cancelling the reconfiguration : {0}", new Object[]{ex});
                }
                // Exits with status 0 whether or not the service could be started.
                System.exit(0);
            }

        });

        // This mirrors the selection dialog: the close button only warns, and the confirmation
        // dialog stays open until a button disposes it.
        dialogueWindow.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                JOptionPane.showOptionDialog(
                        dialogueWindow,
                        new JPanel() {{
                            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
                            add(Box.createVerticalStrut(5));
                            add(new JLabel("Please choose an option...") {{
                                setFont(new Font("Tahoma", Font.BOLD, 16));
                                setForeground(new Color(0, 2, 3));
                                setAlignmentX(JLabel.CENTER_ALIGNMENT);
                            }
                            });
                            add(Box.createVerticalStrut(10));
                        }},
                        "Warning",
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,
                        new Object[]{"OK"},
                        "OK");
            }
        });

        dialogueWindow.add(panel);
        dialogueWindow.setLocationRelativeTo(null);
        // Blocks until the action or Exit button disposes the modal dialog.
        dialogueWindow.setVisible(true);
    }

}

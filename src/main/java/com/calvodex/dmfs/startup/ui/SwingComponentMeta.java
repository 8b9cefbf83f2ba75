/*
 * A window type that only declares package-visible Swing component fields and has no code of its
 * own. Each field stays null until code in the same package assigns it.
 */
package com.calvodex.dmfs.startup.ui;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SwingComponentMeta extends JFrame {
	JPanel mainPanel;
	JPanel jPanel3;
	JLabel thirdPartyReadKb;
	JLabel orlabel;
	JButton backBtn;
	JButton commonBtn;
	JPanel commonErrorPanel;
	JLabel commonError;
	JLabel serviceErrors;
	JLabel errors;
	JLabel completedmsg;
	JPanel infoPanel;
	JLabel infoline1;
	JLabel infoline2;
	JLabel infolab6;
	JLabel infolab8;
	JLabel infolab5;
	JLabel infolable3;
	JLabel fsdirectory;
	JLabel dcdirectory;
	JLabel displayMessage;
	JLabel dummylable;
}

/*
 * Builds the strip of four wizard step labels, separated by vertical lines, across the top of a
 * 700-pixel-wide container. The active argument, 1 to 4, picks the step that shows its coloured
 * icon, is enabled and gets the accent colour; every other step gets its grey icon and is
 * disabled. One shared instance comes from getInstance, and each call reuses the same panel and
 * labels, so adding them to a new container takes them out of the previous one.
 */
package com.calvodex.dmfs.startup.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class HeaderComponent {
	private final JPanel jPanel2 = new JPanel();
	private final JSeparator jSeparator2;
	private final JSeparator jSeparator3;
	private final JSeparator jSeparator4;
	public final JLabel completedlab;
	public final JLabel dcSettingslab;
	public final JLabel serviceInstallationlab = new JLabel();
	public final JLabel validatelab;
	/**
	 * Created lazily by getInstance. The constructor is package-visible, so code in this package
	 * can still make separate instances.
	 */
	private static HeaderComponent header;

	HeaderComponent() {
		dcSettingslab = new JLabel();
		validatelab = new JLabel();
		jSeparator2 = new JSeparator();
		jSeparator3 = new JSeparator();
		jSeparator4 = new JSeparator();
		completedlab = new JLabel();
	}

	public static HeaderComponent getInstance() {
		if (header == null) {
			header = new HeaderComponent();
		}
		return header;
	}

	/**
	 * The minimum, maximum and preferred sizes set here are not used for placement in the
	 * null-layout panel; the setBounds calls in setHeaderComponent decide each label's real size.
	 */
	private void setTopLabel(JLabel topJLabel) {
		topJLabel.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
		topJLabel.setHorizontalAlignment(SwingConstants.CENTER);
		topJLabel.setIconTextGap(8);
		topJLabel.setMaximumSize(new Dimension(233, 66));
		topJLabel.setMinimumSize(new Dimension(233, 66));
		topJLabel.setPreferredSize(new java.awt.Dimension(233, 66));
	}

	public void setHeaderComponent(Container container, int active) {
		// Adding header panel

		jPanel2.setBackground(new Color(252, 252, 252));
		jPanel2.setBorder(BorderFactory.createLineBorder(new java.awt.Color(238, 238, 238)));
		jPanel2.setForeground(new java.awt.Color(238, 238, 238));
		jPanel2.setMinimumSize(new java.awt.Dimension(700, 66));
		jPanel2.setPreferredSize(new java.awt.Dimension(700, 66));
		// With no layout manager, every child needs explicit bounds. The x positions below (labels
		// at 10, 155, 352 and 526, separators at 160, 345 and 535) must be changed together.
		jPanel2.setLayout(null);

		// Label-1 validating
		setTopLabel(validatelab);
		// active == 1 selects the full-colour icon and enables the label. Any other value shows
		// the grey icon and disables it.
		validatelab.setIcon(new ImageIcon(active == 1 ? "./images/validate.png" : "./images/validate-grey.png"));
		validatelab.setText("Server Details");
		validatelab.setEnabled(active == 1);
		jPanel2.add(validatelab);
		validatelab.setBounds(10, 2, 140, 66);
		//separater-1
		jSeparator2.setForeground(new java.awt.Color(238, 238, 238));
		jSeparator2.setOrientation(SwingConstants.VERTICAL);
		jPanel2.add(jSeparator2);
		jSeparator2.setBounds(160, 0, 10, 70);

		// label-2 core configurations
		setTopLabel(dcSettingslab);
		dcSettingslab.setIcon(new ImageIcon(active == 2 ? "./images/dc-settings.png" : "./images/dc-settings-grey.png"));
		dcSettingslab.setText("Configure Settings");
		dcSettingslab.setEnabled(active == 2);
		jPanel2.add(dcSettingslab);
		dcSettingslab.setBounds(155, 0, 200, 66);
		// separator-2
		jSeparator3.setForeground(new java.awt.Color(238, 238, 238));
		jSeparator3.setOrientation(SwingConstants.VERTICAL);
		jPanel2.add(jSeparator3);
		jSeparator3.setBounds(345, 0, 10, 70);

		// Label-3 Install certificate
		setTopLabel(serviceInstallationlab);
		serviceInstallationlab.setIcon(new ImageIcon(active == 3 ? "./images/certificate.png" : "./images/certificate-grey.png"));
		serviceInstallationlab.setText("Install Certificates");
		serviceInstallationlab.setEnabled(active == 3);
		jPanel2.add(serviceInstallationlab);
		serviceInstallationlab.setBounds(352, 0, 172, 66);

		// separator -3
		jSeparator4.setForeground(new java.awt.Color(238, 238, 238));
		jSeparator4.setOrientation(SwingConstants.VERTICAL);
		jPanel2.add(jSeparator4);
		jSeparator4.setBounds(535, 0, 10, 70);

		// Label-4 Completed
		setTopLabel(completedlab);
		completedlab.setIcon(new ImageIcon(active == 4 ? "./images/completed.png" : "./images/completed-grey.png"));
		completedlab.setText("Completed ");
		completedlab.setEnabled(active == 4);
		jPanel2.add(completedlab);
		completedlab.setBounds(526, 0, 170, 66);

		// setBounds on the panel takes effect only if the given container has no layout manager of
		// its own.
		container.add(jPanel2);
		jPanel2.setBounds(0, 0, 700, 66);

		// switch case for colouring header label
		switch (active) {
			case 1:
				validatelab.setForeground(new java.awt.Color(104, 177, 193));
				break;
			case 2:
				dcSettingslab.setForeground(new java.awt.Color(104, 177, 193));
				break;
			case 3:
				serviceInstallationlab.setForeground(new java.awt.Color(104, 177, 193));
				break;
			case 4:
				completedlab.setForeground(new java.awt.Color(104, 177, 193));
				break;
			default:
				break;
		}
	}
}

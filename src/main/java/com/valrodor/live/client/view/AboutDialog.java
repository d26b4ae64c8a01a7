/*
 * Builds a fixed-size, application-modal, always-on-top about box that shows a bundled image over
 * a grey panel, with the client's version number beneath it. The title, resource path and version
 * numbers are read from ThinClient statics, and closing the dialog disposes it.
 */
package com.valrodor.live.client.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutDialog extends JDialog
{

	private static final long serialVersionUID = 3412590372245608139L;

	/**
	 * Create the dialog.
	 */
	public AboutDialog()
	{
		setResizable(false);
		setAlwaysOnTop(true);
		setModalityType(ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		setTitle(ThinClient.messages.getString("menu.about"));

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension dim = toolkit.getScreenSize();
		// The 450x400 window is centred horizontally, but its top sits 250 above centre, not 200,
		// so it rides 50 pixels high; on a 1920x1080 screen it lands at x=735, y=290.
		this.setBounds(((int)dim.getWidth() / 2) - 225, ((int)dim.getHeight() / 2) - 250, 450, 400);
		
		JPanel contentPanel = new JPanel();
		contentPanel.setBackground(Color.GRAY);
		// With no layout manager, each child must get setBounds, or it keeps size 0 and never
		// shows.
		contentPanel.setLayout(null);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		
		// If about.png is not on the class path, imageURL is null and building the ImageIcon
		// throws.
		final URL imageURL = Thread.currentThread().getContextClassLoader().getResource(ThinClient.BASE_RESOURCE_PATH + "about.png");
		JLabel lblAboutImage = new JLabel(new ImageIcon(imageURL));
		lblAboutImage.setBounds(10, 11, 424, 320);
		contentPanel.add(lblAboutImage);
		
		// MAJOR_REV 1, MINOR_REV 4 and BUILD_NUMBER 39 show as "Version 1.04.039".
		JLabel lblCMVersion = new JLabel(String.format("Version %d.%02d.%03d", ThinClient.MAJOR_REV, ThinClient.MINOR_REV, ThinClient.BUILD_NUMBER));
		lblCMVersion.setForeground(Color.WHITE);
		lblCMVersion.setFont(new Font("SansSerif", Font.BOLD, 12));
		lblCMVersion.setBounds(40, 340, 315, 14);
		contentPanel.add(lblCMVersion);
	}

}

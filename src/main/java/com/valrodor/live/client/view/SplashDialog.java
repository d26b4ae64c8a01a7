/*
 * Undecorated modal splash window showing an image, a version line and a status text. A thread
 * started by the constructor changes the status after 2 seconds and disposes the window 3 seconds
 * later. Because the dialog is modal, a caller's setVisible(true) returns only when that dispose
 * happens.
 */
package com.valrodor.live.client.view;

import com.valrodor.live.client.view.style.RoundedPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class SplashDialog extends JDialog
{

	private static final long serialVersionUID = -5837079532982156250L;
	
	private final RoundedPanel contentPanel = new RoundedPanel();
	private final JLabel lblLoading;

	/**
	 * Create the dialog.
	 */
	public SplashDialog()
	{
		setResizable(false);
		setAlwaysOnTop(true);
		setUndecorated(true);
		setModalityType(ModalityType.APPLICATION_MODAL);
		
		setTitle(ThinClient.messages.getString("app.title"));

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension dim = toolkit.getScreenSize();
		// The 450x375 window is centred horizontally and raised above centre; on a 1080-pixel-high
		// screen its top sits at 290.
		this.setBounds(((int)dim.getWidth() / 2) - 225, ((int)dim.getHeight() / 2) - 250, 450, 375);
		
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBackground(Color.GRAY);
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
        // The image is looked up through the current thread's context class loader under
        // ThinClient.BASE_RESOURCE_PATH.
        final URL imageURL = Thread.currentThread().getContextClassLoader().getResource(ThinClient.BASE_RESOURCE_PATH + "about.png");
		Icon icon = new ImageIcon(imageURL);
		
		// Pads the minor number to 2 digits and the build to 3, so 2, 5 and 17 give "Version
		// 2.05.017".
		JLabel lblCMVersion = new JLabel(String.format("Version %d.%02d.%03d", ThinClient.MAJOR_REV, ThinClient.MINOR_REV, ThinClient.BUILD_NUMBER));
		lblCMVersion.setForeground(Color.WHITE);
        lblCMVersion.setFont(new Font("SansSerif", Font.BOLD, 12));
		lblCMVersion.setBounds(40, 340, 315, 14);
		contentPanel.add(lblCMVersion);
		
		JLabel lblAboutImage = new JLabel(icon);
		lblAboutImage.setBackground(Color.GRAY);
		lblAboutImage.setBounds(10, 11, 424, 320);
		contentPanel.add(lblAboutImage);
		
		lblLoading = new JLabel("Loading...");
		lblLoading.setForeground(Color.WHITE);
		lblLoading.setFont(new Font("SansSerif", Font.BOLD, 12));
		lblLoading.setHorizontalAlignment(SwingConstants.RIGHT);
		lblLoading.setBounds(90, 340, 315, 14);
		contentPanel.add(lblLoading);

		// The 5-second timer counts from construction, not from when the window is shown.
		Thread splashScreen = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					Thread.sleep(2000);
					lblLoading.setText("Connecting to EcoSmart Live...");
					Thread.sleep(3000);
					SplashDialog.this.dispose();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		
		splashScreen.start();
	}

}

package com.valrodor.live.client.view;

import com.valrodor.live.client.controller.ChangeServerEventReceivedListener;
import com.valrodor.live.client.view.style.GradientOverlay;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ChangeServerDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = -6419281096993538464L;
	
	/** The change server address page text field */
	private JTextField txtServerAddress;
	
	/** The change server address dialog cancel button */
	private JButton btnCancel;
	
	/** The change server address dialog save button */
	private JButton btnSave;
	
	/** The change server address dialog message display label */
	private JLabel lblMessage;
	
	/** The change server address dialog address label */
	private JLabel lblServerAddress;
	
	/** The change server address dialog current address caption label */
	private JLabel lblCurrentValue;
	
	/** The change server address dialog current address value label */
	private JLabel lblCurrentAddress;
	
	/** The change server address dialog http prefix label */
	private JLabel lblHttp;

	/** List of ChangeServerEventReceivedListeners */
	private List<ChangeServerEventReceivedListener> listeners;
	
	/**
	 * The constructor for the ChangeServerDialog class.
	 * 
	 * @param currentServerAddress the current server address
	 * 
	 */
	public ChangeServerDialog(String currentServerAddress) {
		
		super();
		
		this.setResizable(false);
        this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        this.setAlwaysOnTop(true);
        this.setTitle(ThinClient.messages.getString("app.title")); //$NON-NLS-1$
        
        this.listeners = new ArrayList<ChangeServerEventReceivedListener>();
		
		Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension dim = toolkit.getScreenSize();
		this.setBounds((int)(dim.getWidth() / 2) - 165, (int)(dim.getHeight() / 2) - 130, 328, 214);
		this.getContentPane().setLayout(null);
		
		GradientOverlay gradient = new GradientOverlay(0, 0, 0, 35, new Color(0x3876a9), new Color(0x075594));
		gradient.setBounds(0, 0, this.getWidth(), 35);
		this.getContentPane().add(gradient);

		JLabel lblConnectionStatus = new JLabel("Change Server Address"); //$NON-NLS-1$
		lblConnectionStatus.setForeground(new Color(255, 255, 255));
		lblConnectionStatus.setFont(new Font("Helvetica", Font.BOLD, 13)); //$NON-NLS-1$
		lblConnectionStatus.setBounds(20, 10, 260, 18);
		this.getContentPane().add(lblConnectionStatus);
		this.getContentPane().setComponentZOrder(lblConnectionStatus, 0);
		
		this.lblServerAddress = new JLabel("Address:"); //$NON-NLS-1$
		this.lblServerAddress.setFont(new Font("Helvetica", Font.PLAIN, 12)); //$NON-NLS-1$
		this.lblServerAddress.setForeground(new Color(0x434445));
		this.lblServerAddress.setBounds(24, 65, 80, 14);
		this.getContentPane().add(this.lblServerAddress);
		
		this.lblHttp = new JLabel("http://"); //$NON-NLS-1$
		this.lblHttp.setFont(new Font("Helvetica", Font.ITALIC, 12)); //$NON-NLS-1$
		this.lblHttp.setForeground(new Color(0x434445));
		this.lblHttp.setBounds(80, 65, 40, 14);
		this.getContentPane().add(this.lblHttp);
		
		this.txtServerAddress = new JTextField();
		this.lblServerAddress.setLabelFor(this.txtServerAddress);
		this.txtServerAddress.setBounds(115, 61, 180, 23);
		this.getContentPane().add(this.txtServerAddress);
		this.txtServerAddress.setColumns(8);
		
		this.lblCurrentValue = new JLabel("Current: "); //$NON-NLS-1$
		this.lblCurrentValue.setFont(new Font("Helvetica", Font.PLAIN, 12)); //$NON-NLS-1$
		this.lblCurrentValue.setForeground(new Color(0x434445));
		this.lblCurrentValue.setBounds(24, 93, 80, 14);
		this.getContentPane().add(this.lblCurrentValue);
		
		this.lblCurrentAddress = new JLabel(currentServerAddress);
		this.lblCurrentAddress.setFont(new Font("Helvetica", Font.ITALIC, 12)); //$NON-NLS-1$
		this.lblCurrentAddress.setForeground(new Color(0x434445));
		this.lblCurrentAddress.setBounds(80, 89, 220, 23);
		this.getContentPane().add(this.lblCurrentAddress);
		
		this.lblMessage = new JLabel("");
		this.lblMessage.setFont(new Font("Helvetica", Font.PLAIN, 12)); //$NON-NLS-1$
		this.lblMessage.setForeground(Color.RED);
		this.lblMessage.setBounds(24, 120, 260, 14);
		this.getContentPane().add(this.lblMessage);
		
		this.btnCancel = new JButton("Cancel"); //$NON-NLS-1$
		this.btnCancel.setFont(new Font("SansSerif", Font.PLAIN, 12)); //$NON-NLS-1$
		this.btnCancel.setBounds(145, 150, 80, 30);
		this.btnCancel.setActionCommand("Cancel"); //$NON-NLS-1$
		this.getContentPane().add(this.btnCancel);
		this.btnCancel.addActionListener(this);
		this.getRootPane().setDefaultButton(this.btnCancel);
		
		this.btnSave = new JButton("Save"); //$NON-NLS-1$
		this.btnSave.setFont(new Font("SansSerif", Font.PLAIN, 12)); //$NON-NLS-1$
		this.btnSave.setBounds(235, 150, 80, 30);
		this.btnSave.setActionCommand("Save"); //$NON-NLS-1$
		this.getContentPane().add(this.btnSave);
		this.btnSave.addActionListener(this);
		this.getRootPane().setDefaultButton(this.btnSave);
		
	}
	
	/**
	 * This method handles the actionPerformed method of the ActionListener class 
	 * for the cancel and save buttons. If the cancel button is pressed, the dialog screen 
	 * is simply closed. If the save button is pressed, check that the server 
	 * address is not empty and send change server address event to listeners listening for such an event. 
	 * 
	 * @param ae The action event fired when one of the buttons on the screen are pressed
	 */
	public void actionPerformed(ActionEvent ae) {
		
		if (ae.getActionCommand().equals("Cancel")) { //$NON-NLS-1$
			
			this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
			
		} else if (ae.getActionCommand().equals("Save")) { //$NON-NLS-1$
			
			if (!this.txtServerAddress.getText().isEmpty()) {
				
				String serverAddress = this.txtServerAddress.getText();
				
				// Close the dialog
				this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
				this.notifyListeners("http://".concat(serverAddress)); //$NON-NLS-1$
				
			} else {
				this.lblMessage.setForeground(Color.RED);
				this.lblMessage.setText("Invalid server address");
			}
			
		}
		
	}	
	
	/**
	 * Method to allow an external class to register as a listener to the change server event received
	 * 
	 * @param listener the listener
	 */
	public void addListener(ChangeServerEventReceivedListener listener) {
		if (this.listeners != null) {
			this.listeners.add(listener);
		}
	}
	
	/**
	 * Method to notify all the registered listeners that the change server event has been received
	 * 
	 * @param serverAddress the new server address
	 */
	private void notifyListeners(String serverAddress) {
		for (ChangeServerEventReceivedListener listener : this.listeners) {
			listener.changeServerEventReceived(serverAddress);
		}
	}
	
}

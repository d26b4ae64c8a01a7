package com.valrodor.live.client.view;

import com.valrodor.live.client.view.style.GradientOverlay;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Dialog for writing to and reading from EEPROM
 * and soft resetting the radio over the USB
 * 
 */
public class UsbCommandDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 4107379891949505074L;
	private JTextField txtAddress;
	private JTextField txtValue;
	private JButton btnReset;
	private JButton btnSet;
	private JButton btnClose;
	private JLabel lblMessage;
	
	private JLabel lblAddress;
	private JLabel lblValue;

	/**
	 * Create the dialog.
	 */
	public UsbCommandDialog() {

		setResizable(false);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setAlwaysOnTop(true);
		setTitle(ThinClient.messages.getString("app.title"));
		
		Toolkit toolkit =  Toolkit.getDefaultToolkit ();
		Dimension dim = toolkit.getScreenSize();
		// Roughly centres the fixed 328x214 window on the screen.
		setBounds((int)dim.getWidth() / 2 - 165, (int)dim.getHeight() / 2 - 130, 328, 214);
		// With no layout manager, every component below relies on its absolute bounds.
		getContentPane().setLayout(null);
			
		GradientOverlay gradient = new GradientOverlay(0, 0, 0, 35, new Color(3700393), new Color(480660));
		gradient.setBounds(0, 0, getWidth(), 35);
		getContentPane().add(gradient);
			
		JLabel lblConnectionStatus = new JLabel(ThinClient.messages.getString("dialog.usbcommands.header"));
		lblConnectionStatus.setForeground(new Color(255, 255, 255));
		lblConnectionStatus.setFont(new Font("Helvetica", Font.BOLD, 13));
		lblConnectionStatus.setBounds(20, 10, 260, 18);
		getContentPane().add(lblConnectionStatus);
		
		// Index 0 paints on top, so the header text shows over the gradient that shares its area.
		// Without this, the later-added label would be drawn underneath the gradient.
		getContentPane().setComponentZOrder(lblConnectionStatus, 0);
		
		lblAddress = new JLabel(ThinClient.messages.getString("dialog.usbcommands.memoryaddress") + ":");
		lblAddress.setFont(new Font("Helvetica", Font.PLAIN, 12));
		lblAddress.setForeground(new Color(0x434445));
		lblAddress.setBounds(24, 65, 80, 14);
		getContentPane().add(lblAddress);
		
		lblValue = new JLabel(ThinClient.messages.getString("dialog.usbcommands.value") + ":");
		lblValue.setFont(new Font("Helvetica", Font.PLAIN, 12));
		lblValue.setForeground(new Color(0x434445));
		lblValue.setBounds(24, 93, 80, 14);
		getContentPane().add(lblValue);
		
		txtAddress = new JTextField();
		lblAddress.setLabelFor(txtAddress);
		txtAddress.setBounds(90, 61, 130, 23);
		getContentPane().add(txtAddress);
		txtAddress.setColumns(8);
		
		txtValue = new JTextField();
		lblValue.setLabelFor(txtValue);
		txtValue.setBounds(90, 89, 130, 23);
		getContentPane().add(txtValue);
		txtValue.setColumns(8);
		
		lblValue = new JLabel(ThinClient.messages.getString("dialog.usbcommands.value") + ":");
		lblValue.setFont(new Font("Helvetica", Font.PLAIN, 12));
		lblValue.setForeground(new Color(0x434445));
		lblValue.setBounds(24, 93, 80, 14);
		getContentPane().add(lblValue);
		
		JLabel lblAddressHex = new JLabel("(hex)");
		lblAddressHex.setFont(new Font("Helvetica", Font.PLAIN, 12));
		lblAddressHex.setForeground(new Color(0x434445));
		lblAddressHex.setBounds(230, 65, 40, 14);
		getContentPane().add(lblAddressHex);
		
		JLabel lblValueHex = new JLabel("(hex)");
		lblValueHex.setFont(new Font("Helvetica", Font.PLAIN, 12));
		lblValueHex.setForeground(new Color(0x434445));
		lblValueHex.setBounds(230, 93, 40, 14);
		getContentPane().add(lblValueHex);
		
		lblMessage = new JLabel("");
		lblMessage.setFont(new Font("Helvetica", Font.PLAIN, 12));
		lblMessage.setForeground(Color.RED);
		lblMessage.setBounds(24, 120, 260, 14);
		getContentPane().add(lblMessage);
		
		btnSet = new JButton(ThinClient.messages.getString("dialog.usbcommands.set"));
		btnSet.setFont(new Font("SansSerif", Font.PLAIN, 12));
		btnSet.setBounds(20, 150, 70, 30);
		btnSet.addActionListener(this);
		btnSet.setActionCommand("Set");
		getContentPane().add(btnSet);
		
		btnReset = new JButton(ThinClient.messages.getString("dialog.usbcommands.reset"));
		btnReset.setFont(new Font("SansSerif", Font.PLAIN, 12));
		btnReset.setBounds(100, 150, 70, 30);
		btnReset.addActionListener(this);
		btnReset.setActionCommand("Reset");
		getContentPane().add(btnReset);

		btnClose = new JButton(ThinClient.messages.getString("dialog.usbcommands.close"));
		btnClose.setFont(new Font("SansSerif", Font.PLAIN, 12));
		btnClose.setBounds(230, 150, 70, 30);
		getContentPane().add(btnClose);
		btnClose.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent ae) {
				// Sends a window-closing event so Close behaves exactly like the title-bar close,
				// including the default close operation and any window listeners.
				dispatchEvent(new WindowEvent(UsbCommandDialog.this, WindowEvent.WINDOW_CLOSING));			
			}
		});
		
		// Enter activates Close, not Set, so pressing Enter never writes to the EEPROM.
		getRootPane().setDefaultButton(btnClose);
	}

	/**
	 * Handles only Set and Reset; Close has its own listener.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (ae.getActionCommand().equals("Set")) {
			// Empty fields are rejected before parsing. Text with spaces is not trimmed, so it
			// ends in the NumberFormatException branch below.
			if (!txtAddress.getText().isEmpty() && !txtValue.getText().isEmpty()) {
				try {
					int address = Integer.parseInt(txtAddress.getText(), 16);
					int value = Integer.parseInt(txtValue.getText(), 16);

					// The address must fit in 11 bits and the value in one byte. For example,
					// "7FF" (2047) is accepted and "800" (2048) is rejected. A leading "-" parses
					// to a negative number, which is rejected here too.
					if (address < 0 || address > 0x7FF || value < 0 || value > 0xFF) {
						lblMessage.setForeground(Color.RED);
						lblMessage.setText(ThinClient.messages.getString("dialog.usbcommands.error.invalid"));							
					} else {
						// Values 0x80 to 0xFF become negative bytes, so 0xFF is sent as -1. The
						// read-back check compares against this same signed byte, so they still
						// match.
						boolean success = writeByteToEEPROM(address, (byte)value);

						if (success) {
							lblMessage.setForeground(Color.BLUE);
							lblMessage.setText(ThinClient.messages.getString("dialog.usbcommands.success.set"));
						} else {
							lblMessage.setForeground(Color.RED);
							lblMessage.setText(ThinClient.messages.getString("dialog.usbcommands.error.set"));				
						}
					}
				} catch (NumberFormatException e) {
					// Input is not a valid hex number
					lblMessage.setForeground(Color.RED);
					lblMessage.setText(ThinClient.messages.getString("dialog.usbcommands.error.invalid"));
				}
			} else {
				lblMessage.setForeground(Color.RED);
				lblMessage.setText(ThinClient.messages.getString("dialog.usbcommands.error.invalid"));							
			}
		} else if (ae.getActionCommand().equals("Reset")) {
			// The reset result is ignored, so any earlier message is cleared and nothing is shown
			// afterwards.
			lblMessage.setText("");
			softReset();
		}
	}

	/**
	 * Writes a single byte of data to the EEPROM
	 * 
	 * @param address Address of the memory to write to (from 0 to 0x7FF)
	 * @param value Byte value to be written to the memory
	 * 
	 * @return <code>true</code> on success, <code>false</code> otherwise
	 */
	private boolean writeByteToEEPROM(int address, byte value) {
		boolean success = false;

		byte[] buf = new byte[64];

		// Start building the OUT packet
		buf[0] = 0x0;
		buf[1] = 0x08; // Command ID
		buf[2] = (byte)0xEF; // Signature
		// The address is split high byte first. For example, 0x7FF gives buf[3] = 0x07 and buf[4]
		// = 0xFF.
		buf[3] = (byte)((address >> 8) & 0xFF); // MSB
		buf[4] = (byte)(address & 0xFF); // LSB
		buf[5] = value;

		// Fill the rest
		for (int i = 6; i <= 63; i++) {
			buf[i] = 0x0;	
		}

		// Write the buffer
		try {
			byte[] response = ThinClient.usbRadion.write(buf, true, false);

			if (response != null) {

				// Trying to read the current value and compare
				success = readByteFromEEPROM(address, value);

			}
		} catch (Exception e) {
			// Any failure during the write, or during the nested read-back, is reported to the
			// caller as false rather than thrown.
			success = false;
		}

		return success;
	}
	
	/**
	 * Reads a byte of data from the EEPROM
	 * 
	 * @param address Address of the memory to read from (from 0 to 0x7FF)
	 * @param value Byte value to compare with the one read
	 * 
	 * @return <code>true</code> if the byte read from memory is equal to value, <code>false</code> otherwise
	 */
	private boolean readByteFromEEPROM(int address, byte value) {
		boolean success = false;

		byte[] buf = new byte[64];

		// Start building the OUT packet
		buf[0] = 0x0;
		buf[1] = 0x18; // Command ID
		buf[2] = (byte)0xEF; // Signature
		buf[3] = (byte)((address >> 8) & 0xFF); // MSB
		buf[4] = (byte)(address & 0xFF); // LSB

		// Fill the rest
		for (int i = 5; i <= 63; i++) {
			buf[i] = 0x0;	
		}

		// Write the buffer
		try {
			byte[] response = ThinClient.usbRadion.write(buf, true, false);

			if (response != null) {
				// Both sides are signed bytes, so 0xFF read back equals the (byte)0xFF passed in
				// without any masking.
				success = (response[4] == value);
			}
		} catch (Exception e) {
			success = false;
		}

		return success;
	}	
	
	/**
	 * Sends a ProcessorReset packet
	 */
	private void softReset() {
		
		byte[] buf = new byte[64];

		buf[0] = 0x0;
		buf[1] = 0x19; // Command ID
		buf[2] = (byte)0xEF; // Signature

		// Fill the rest
		for (int i = 3; i <= 63; i++) {
			buf[i] = 0x0;	
		}
		
		// Write the buffer
		try {
			ThinClient.usbRadion.write(buf, false, false);
		} catch (Exception e) {
			// Ignored
		}		
	}
}

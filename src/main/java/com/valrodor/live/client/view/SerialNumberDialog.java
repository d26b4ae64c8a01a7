/*
 * Reads the current serial number from the device through ThinClient.usbRadion while the dialog is
 * built, and lets the user write a new one. Every exchange is a 64-byte buffer: byte 0 is zero,
 * byte 1 a command code, byte 2 the device address, and the rest payload or zero padding. Set
 * first checks the entry's checksum, then sends SetSerialNumber, waits 200 ms and sends SoftReset.
 * The dialog closes and confirms only when both writes return without an exception.
 */
package com.valrodor.live.client.view;

import com.valrodor.live.client.util.Enumerations;
import com.valrodor.live.client.util.Toolbox;
import com.valrodor.live.client.view.style.GradientOverlay;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class SerialNumberDialog extends JDialog implements ActionListener
{
	
	private static final long serialVersionUID = -6419281096993538464L;
	
	/**
	 * Index in the GetDeviceStatus reply where the 7 serial bytes start, so bytes 11 to 17 are
	 * read.
	 */
	private static final int OFFSET_SERIAL_NO = 11;
	
	private JTextField txtSerialNo;
	
	private JButton btnCancel;
	private JButton btnSave;
	private JLabel lblMessage;
	private JLabel lblSerialNo;
	private JLabel lblCurrentValue;
	private JLabel lblCurrentSerialNo;

	/**
	 * Create the dialog.
	 */
	public SerialNumberDialog()
	{
		setResizable(false);
		setModalityType(ModalityType.APPLICATION_MODAL);
		this.setAlwaysOnTop(true);
		
		setTitle(ThinClient.messages.getString("app.title"));

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension dim = toolkit.getScreenSize();
		this.setBounds(((int)dim.getWidth() / 2) - 165, ((int)dim.getHeight() / 2) - 130, 328, 214);
		
		getContentPane().setLayout(null);
		
		{
	        GradientOverlay gradient = new GradientOverlay(0, 0, 0, 35, new Color(0x3876a9), new Color(0x075594));
	        gradient.setBounds(0, 0, this.getWidth(), 35);
	        getContentPane().add(gradient);
		}
		
		JLabel lblUpdateSerialNoStatus = new JLabel("Set Serial Number");
		lblUpdateSerialNoStatus.setForeground(new Color(255, 255, 255));
		lblUpdateSerialNoStatus.setFont(new Font("Helvetica", Font.BOLD, 13));
		lblUpdateSerialNoStatus.setBounds(20, 10, 260, 18);
		getContentPane().add(lblUpdateSerialNoStatus);
		getContentPane().setComponentZOrder(lblUpdateSerialNoStatus, 0);

		lblSerialNo = new JLabel("Serial #:");
		lblSerialNo.setFont(new Font("Helvetica", Font.PLAIN, 12));
		lblSerialNo.setForeground(new Color(67, 68, 69));
		lblSerialNo.setBounds(24, 65, 80, 14);
		getContentPane().add(lblSerialNo);

		txtSerialNo = new JTextField();
		lblSerialNo.setLabelFor(txtSerialNo);
		txtSerialNo.setBounds(80, 61, 220, 23);
		getContentPane().add(txtSerialNo);
		txtSerialNo.setColumns(8);

		lblCurrentValue = new JLabel("Current: ");
		lblCurrentValue.setFont(new Font("Helvetica", Font.PLAIN, 12));
		lblCurrentValue.setForeground(new Color(67, 68, 69));
		lblCurrentValue.setBounds(24, 93, 80, 14);
		getContentPane().add(lblCurrentValue);
		
		lblCurrentSerialNo = new JLabel("");
		lblCurrentSerialNo.setFont(new Font("Helvetica", Font.ITALIC, 12));
		lblCurrentSerialNo.setForeground(new Color(67, 68, 69));
		lblCurrentSerialNo.setBounds(80, 89, 220, 23);
		getContentPane().add(lblCurrentSerialNo);

		lblMessage = new JLabel("");
		lblMessage.setFont(new Font("Helvetica", Font.PLAIN, 12));
		lblMessage.setForeground(Color.RED);
		lblMessage.setBounds(24, 120, 260, 14);
		getContentPane().add(lblMessage);
		
		btnCancel = new JButton("Cancel");
		btnCancel.setFont(new Font("SansSerif", Font.PLAIN, 12));
		btnCancel.setBounds(145, 150, 80, 30);
		btnCancel.setActionCommand("Cancel");
		getContentPane().add(btnCancel);
		btnCancel.addActionListener(this);
		// The later call for btnSave replaces this one, so Enter triggers Set, not Cancel.
		getRootPane().setDefaultButton(btnCancel);

		btnSave = new JButton("Set");
		btnSave.setFont(new Font("SansSerif", Font.PLAIN, 12));
		btnSave.setBounds(235, 150, 80, 30);
		btnSave.setActionCommand("Set");
		getContentPane().add(btnSave);
		btnSave.addActionListener(this);
		getRootPane().setDefaultButton(btnSave);

		// The constructor waits on this device round trip before returning.
		getCurrentSerialNumber();
	}

	/**
	 * Sends GetDeviceStatus with true as the second write argument and uses the returned bytes.
	 * Bytes 11 to 17 go to Toolbox.parseSerialNumber. A null reply shows "Invalid", and so does
	 * any exception, including one from a reply shorter than 18 bytes.
	 */
	private void getCurrentSerialNumber()
	{
		String serialNo = "";
		byte[] buf = new byte[64];
		buf[0] = (byte)0x00;
		buf[1] = (byte)Enumerations.RadionCommand.GetDeviceStatus.getValue();
		buf[2] = (byte)Enumerations.DeviceAddress.USB.getValue();
		
		for (int i = 3; i <= 63; i++)
			buf[i] = (byte)0x00;
		try
		{
			byte[] response = ThinClient.usbRadion.write(buf, true, true);
			if (response != null)
			{
				byte[] serialNoBytes = new byte[7];
				for (int i = 0; i < 7; i++)
				{
					serialNoBytes[i] = response[OFFSET_SERIAL_NO + i];
				}
				
				serialNo = Toolbox.parseSerialNumber(serialNoBytes);
			}
			else
			{
				serialNo = "Invalid";
			}
		}
		catch (Exception ex)
		{
			serialNo = "Invalid";
		}
		
		lblCurrentSerialNo.setText(serialNo);
	}
	
	/**
	 * Bytes from Toolbox.getSerialNumberBytes are copied from index 3 and the rest is zero-filled.
	 * More than 61 bytes would run past the buffer, and that exception, like any other, returns
	 * false. On success the result is whatever resetDevice returns.
	 */
	private boolean setSerialNumber(String serialNo)
	{
		boolean success = false;
		
		try
		{
			byte[] serialNoBytes = Toolbox.getSerialNumberBytes(serialNo);
			byte[] buf = new byte[64];
			buf[0] = (byte)0x00;
			buf[1] = (byte)Enumerations.RadionCommand.SetSerialNumber.getValue();
			buf[2] = (byte)Enumerations.DeviceAddress.USB.getValue();
			for (int i = 0; i < serialNoBytes.length; i++)
			{
				buf[3 + i] = serialNoBytes[i];
			}
			
			for (int i = 3 + serialNoBytes.length; i <= 63; i++)
				buf[i] = (byte)0x00;
			
				ThinClient.usbRadion.write(buf, false, true);
				// Waits 200 ms after the set command before the reset command follows.
				Thread.sleep(200);
				success = resetDevice();
		}
		catch (Exception ex)
		{
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Sends SoftReset without using any reply; true means only that the write did not throw.
	 */
	private boolean resetDevice()
	{
		boolean success = false;
		byte[] buf = new byte[64];
		buf[0] = (byte)0x00;
		buf[1] = (byte)Enumerations.RadionCommand.SoftReset.getValue();
		buf[2] = (byte)Enumerations.DeviceAddress.USB.getValue();
		
		for (int i = 3; i <= 63; i++)
			buf[i] = (byte)0x00;
		try
		{
			ThinClient.usbRadion.write(buf, false, true);
			success = true;
		}
		catch (Exception ex)
		{
			success = false;
		}
		
		return success;
	}

    /**
     * Needs exactly 14 characters: 11 digits weighted 1 to 11 by position, then a 3-digit
     * checksum. The sum is kept in a byte and wraps modulo 256. For 12345678901 the true sum is
     * 296, which wraps to 40, so 12345678901040 passes. A non-digit character throws inside
     * parseInt and gives false.
     */
    private boolean validateSerialNumber(String serialNo)
    {
    	boolean valid = false;
    	
    	try
    	{
    		if (serialNo != null &&
    				serialNo.length() == 14)
    		{
	        	byte sum = 0;
	    	    sum += Integer.parseInt(serialNo.substring(0, 1)) * 1;
	    	    sum += Integer.parseInt(serialNo.substring(1, 2)) * 2;
	    	    sum += Integer.parseInt(serialNo.substring(2, 3)) * 3;
	    	    sum += Integer.parseInt(serialNo.substring(3, 4)) * 4;
	    	    sum += Integer.parseInt(serialNo.substring(4, 5)) * 5;
	    	    sum += Integer.parseInt(serialNo.substring(5, 6)) * 6;
	    	    sum += Integer.parseInt(serialNo.substring(6, 7)) * 7;
	    	    sum += Integer.parseInt(serialNo.substring(7, 8)) * 8;
	    	    sum += Integer.parseInt(serialNo.substring(8, 9)) * 9;
	    	    sum += Integer.parseInt(serialNo.substring(9, 10)) * 10;
	    	    sum += Integer.parseInt(serialNo.substring(10, 11)) * 11;
	    	    int checksum = Integer.parseInt(serialNo.substring(11, 14));
	    	    
	    	    // The mask turns the wrapped byte into 0..255, so a checksum above 255 can never
	    	    // match.
	    	    if ((sum & 0xFF) % 256 == checksum)
	        		valid = true;
    		}
    	}
    	catch(Exception ex)
    	{
    		valid = false;
    	}
    	
    	return valid;
    }

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		if (ae.getActionCommand().equals("Cancel"))
		{
			dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
		}
		else if (ae.getActionCommand().equals("Set"))
		{
			String serialNo = txtSerialNo.getText();
			
			if (validateSerialNumber(serialNo))
			{
				lblMessage.setText("");
				
				if (setSerialNumber(serialNo))
				{
					// The dialog is closed before the confirmation appears; the message box has no
					// parent window.
					dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
					JOptionPane.showMessageDialog(null, 
							String.format("%s has been successfully set on the USB Radion. The device is currently resetting to commit the value.", serialNo), 
							"Serial Number Changed", JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					lblMessage.setForeground(Color.RED);
					lblMessage.setText("The serial number could not be set on the USB Radion");
				}
			}
			else
			{
				lblMessage.setForeground(Color.RED);
				lblMessage.setText("Invalid serial number");
			}
		}
	}
}

/*
 * Lets the user send one setting, the RF frequency, to the USB bridge or soft-reset it from a
 * small modal dialog. Set and Reset share this class's actionPerformed and are told apart by their
 * action commands, while Close has its own listener. Set validates the entered value, calls
 * ThinClient.usbBridge.setBridgeSetting and reports the outcome in lblMessage in blue or red.
 */
package com.valrodor.live.client.view;

import com.valrodor.live.client.util.Enumerations;
import com.valrodor.live.client.view.style.GradientOverlay;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * A custom dialog used to send some settings to the bridge.
 */
public class BridgeUsbCommandDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 4107379891949505074L;

	/**
	 * Combo box entries. Each index must match a case constant in actionPerformed, so "RF
	 * Frequency" at index 0 pairs with RF_FREQUENCY.
	 */
	private final String[] settings = { "RF Frequency" };
	private final int RF_FREQUENCY = 0;

	private JComboBox<String> cbSetting;
	private JTextField txtValue;
	private JButton btnReset;
	private JButton btnSet;
	private JButton btnClose;

	private JLabel lblMessage;
	private JLabel lblAddress;
	private JLabel lblValue;

	/**
	 * Default Class Constructor
	 */
	public BridgeUsbCommandDialog() {

		this.setResizable(false);
		this.setModalityType(ModalityType.APPLICATION_MODAL);
		this.setAlwaysOnTop(true);
		this.setTitle(ThinClient.messages.getString("app.title"));

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension dim = toolkit.getScreenSize();
		// Centres the 328-pixel-wide dialog horizontally, with a similar offset vertically; on a
		// 1920 x 1080 screen it sits at x 795, y 410.
		this.setBounds((int) dim.getWidth()/2-165, (int) dim.getHeight()/2-130, 328, 214);
		this.getContentPane().setLayout(null);

		final GradientOverlay gradient = new GradientOverlay(0, 0, 0, 35, new Color(3700393), new Color(480660) );
		gradient.setBounds( 0, 0, this.getWidth(), 35 );
		this.getContentPane().add( gradient );

		final JLabel lblConnectionStatus = new JLabel(ThinClient.messages.getString("dialog.bridge.usbcommands.header"));
		lblConnectionStatus.setForeground(new Color(255, 255, 255));
		lblConnectionStatus.setFont(new Font("Helvetica", Font.BOLD, 13));
		lblConnectionStatus.setBounds(20, 10, 260, 18);
		this.getContentPane().add(lblConnectionStatus);
		// Moves the header label to the top of the paint order so the gradient added first does
		// not cover it.
		this.getContentPane().setComponentZOrder(lblConnectionStatus, 0);

		this.lblAddress = new JLabel(ThinClient.messages.getString("dialog.bridge.usbcommands.setting") + ":");
		lblAddress.setFont(new Font("Helvetica", Font.PLAIN, 12));
		lblAddress.setForeground(new Color(4408389));
		lblAddress.setBounds(24, 65, 80, 14);
		this.getContentPane().add(lblAddress);

		this.lblValue = new JLabel(ThinClient.messages.getString("dialog.bridge.usbcommands.value") + ":");
		lblValue.setFont(new Font("Helvetica", Font.PLAIN, 12));
		lblValue.setForeground(new Color(4408389));
		lblValue.setBounds(24, 93, 80, 14);
		this.getContentPane().add(lblValue);

		// The combo starts with its first entry selected, so the -1 check in actionPerformed
		// applies only if the selection is cleared.
		this.cbSetting = new JComboBox<String>(settings);
		lblAddress.setLabelFor(cbSetting);
		cbSetting.setBounds(90, 61, 130, 23);
		this.getContentPane().add(cbSetting);

		this.txtValue = new JTextField();
		lblValue.setLabelFor(txtValue);
		txtValue.setBounds(90, 89, 130, 23);
		this.getContentPane().add(txtValue);
		txtValue.setColumns(8);

		this.lblValue = new JLabel(ThinClient.messages.getString("dialog.bridge.usbcommands.value") + ":");
		lblValue.setFont(new Font("Helvetica", Font.PLAIN, 12));
		lblValue.setForeground(new Color(4408389));
		lblValue.setBounds(24, 93, 80, 14);
		this.getContentPane().add(lblValue);

		this.lblMessage = new JLabel("");
		lblMessage.setFont(new Font("Helvetica", Font.PLAIN, 12));
		lblMessage.setForeground(Color.RED);
		lblMessage.setBounds(24, 120, 260, 14);
		this.getContentPane().add(lblMessage);

		this.btnSet = new JButton(ThinClient.messages.getString("dialog.bridge.usbcommands.set"));
		btnSet.setFont(new Font("SansSerif", Font.PLAIN, 12));
		this.btnSet.setBounds(20, 150, 70, 30);
		this.btnSet.addActionListener(this);
		// Must match the literal compared in actionPerformed; if either side changes, the button
		// does nothing.
		this.btnSet.setActionCommand("Set");
		this.getContentPane().add(this.btnSet);

		this.btnReset = new JButton(ThinClient.messages.getString("dialog.bridge.usbcommands.reset"));
		btnReset.setFont(new Font("SansSerif", Font.PLAIN, 12));
		this.btnReset.setBounds(100, 150, 70, 30);
		this.btnReset.addActionListener(this);
		this.btnReset.setActionCommand("Reset");
		this.getContentPane().add(this.btnReset);

		this.btnClose = new JButton(ThinClient.messages.getString("dialog.bridge.usbcommands.close"));
		btnClose.setFont(new Font("SansSerif", Font.PLAIN, 12));
		this.btnClose.setBounds(230, 150, 70, 30);
		this.getContentPane().add(this.btnClose);
		this.btnClose.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				BridgeUsbCommandDialog.this.dispatchEvent( new WindowEvent(BridgeUsbCommandDialog.this, WindowEvent.WINDOW_CLOSING ) );
			}
		});

		// Pressing Enter closes the dialog rather than sending a setting.
		this.getRootPane().setDefaultButton(this.btnClose);

	}

	@Override
	public void actionPerformed(ActionEvent ae) {

		if( ae.getActionCommand().equals("Set") ) {
		
			// Empty text is rejected here. Whitespace-only text passes this check, fails to parse
			// below and gets the same invalid message.
			if( cbSetting.getSelectedIndex() == -1 || txtValue.getText().isEmpty() == true ) {
				lblMessage.setForeground(Color.RED);
				lblMessage.setText(ThinClient.messages.getString("dialog.bridge.usbcommands.error.invalid"));
			}
			else {
				
				boolean success = false;
				// A selected index without a matching case leaves success false and shows the set
				// error.
				switch( cbSetting.getSelectedIndex() ) {
				
				case RF_FREQUENCY:
					
					int rfFrequency;
					try {
						// "7" is accepted. "13" and "abc" (parsed to -1) fall outside 0 to 12 and
						// are reported as invalid.
						rfFrequency = Integer.parseInt(txtValue.getText());
					} catch (NumberFormatException e) {
						// Non-numeric input is treated as out of range
						rfFrequency = -1;
					}
					if( rfFrequency >= 0 && rfFrequency <= 12 ) {
						// The value is sent as a decimal string, and the returned flag picks the
						// message shown below.
						success = ThinClient.usbBridge.setBridgeSetting(
								Enumerations.BridgeSetSettingType.RfFrequency.getValue(), 1, 1, String.valueOf(rfFrequency));
						// Leaves the switch so the success or failure message is shown; the
						// invalid path below returns instead and keeps its message.
						break;
					}

					// If we got here, there was an error
					lblMessage.setForeground(Color.RED);
					lblMessage.setText(ThinClient.messages.getString("dialog.bridge.usbcommands.error.invalid"));
					return;
				}
				
				if( success ) {
					lblMessage.setForeground(Color.BLUE);
					lblMessage.setText(ThinClient.messages.getString("dialog.bridge.usbcommands.success.set"));
				}
				else {
					lblMessage.setForeground(Color.RED);
					lblMessage.setText(ThinClient.messages.getString("dialog.bridge.usbcommands.error.set"));
				}

			}
		
		}	
		else if( ae.getActionCommand().equals("Reset") ) {
			// Clears any earlier message before asking the bridge to reset.
			lblMessage.setText("");
			ThinClient.usbBridge.softReset();
		}

	}

}

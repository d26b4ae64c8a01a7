/*
 * Drives the USB device dialogs by typing into their private text fields through reflection and
 * pressing their buttons by caption, then checks the message label and the reports written to USB.
 * Each test lists its units with devices() and then sets the static ThinClient.usbRadion or
 * usbBridge, which the dialogs use. Captions come from the English bundle TestPeers loads into
 * ThinClient.messages, except the literal Set of the serial dialog. sentToUsb scans every hidapi
 * out line captured from System.err since the last clearUsbReports, so tests clear just before the
 * step they check.
 */
package com.valrodor.live.client;

import static com.valrodor.live.client.TestPeers.devices;
import static com.valrodor.live.client.TestPeers.field;
import static com.valrodor.live.client.TestPeers.press;
import static com.valrodor.live.client.TestPeers.sentToUsb;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrodor.live.client.controller.Bridge;
import com.valrodor.live.client.controller.BridgeFirmwareUpdateProcess;
import com.valrodor.live.client.controller.FirmwareUpdateMessageReceivedListener;
import com.valrodor.live.client.controller.Radion;
import com.valrodor.live.client.controller.USBHeartbeat;
import com.valrodor.live.client.model.cmd.GetBridgeFirmwareStatus;
import com.valrodor.live.client.view.BridgeFirmwareUpdateDialog;
import com.valrodor.live.client.view.BridgeUsbCommandDialog;
import com.valrodor.live.client.view.SerialNumberDialog;
import com.valrodor.live.client.view.ThinClient;
import com.valrodor.live.client.view.UsbCommandDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * The USB device dialogs of the tray's Advanced menu and the ReefLink's, on the USB stand-in
 */
@Order(2)
public class DeviceDialogsTest {

	/**
	 * Reads the private lblMessage label through reflection; the dialogs show success and
	 * validation errors there.
	 */
	private static String message(Object dialog) throws Exception {
		return TestPeers.<JLabel>field(dialog, "lblMessage").getText();
	}

	@Test
	void usbCommandsWriteAnEepromByteReadItBackAndReset() throws Exception {
		// devices() sets hidapi.devices to a new file listing one Radion; only then is the Radion
		// built on the Radion vendor and product IDs.
		devices("radion 70000000000001 1 os=1.4.39");
		ThinClient.usbRadion = new Radion(USBHeartbeat.RADION_VID, USBHeartbeat.RADION_PID);
		UsbCommandDialog dialog = new UsbCommandDialog();

		TestPeers.<JTextField>field(dialog, "txtAddress").setText("1F0");
		TestPeers.<JTextField>field(dialog, "txtValue").setText("A5");
		press(dialog, ThinClient.messages.getString("dialog.usbcommands.set"));
		assertEquals(ThinClient.messages.getString("dialog.usbcommands.success.set"), message(dialog));

		// Clearing here makes the next check see only reports from the reset press, not those from
		// Set.
		TestPeers.clearUsbReports();
		press(dialog, ThinClient.messages.getString("dialog.usbcommands.reset"));
		assertTrue(sentToUsb("00 19 ef"));
	}

	@Test
	void usbCommandsRejectInvalidHexAndAddressesPastTheEeprom() throws Exception {
		devices("radion 70000000000002 1 os=1.4.39");
		ThinClient.usbRadion = new Radion(USBHeartbeat.RADION_VID, USBHeartbeat.RADION_PID);
		UsbCommandDialog dialog = new UsbCommandDialog();
		String invalid = ThinClient.messages.getString("dialog.usbcommands.error.invalid");

		// G is not a hex digit, so 1G0 must give the invalid message.
		TestPeers.<JTextField>field(dialog, "txtAddress").setText("1G0");
		TestPeers.<JTextField>field(dialog, "txtValue").setText("01");
		press(dialog, ThinClient.messages.getString("dialog.usbcommands.set"));
		assertEquals(invalid, message(dialog));

		// Hex 800 is 2048, the first address past a 0x800-byte EEPROM, and gets the same invalid
		// message as bad hex.
		TestPeers.<JTextField>field(dialog, "txtAddress").setText("800");
		press(dialog, ThinClient.messages.getString("dialog.usbcommands.set"));
		assertEquals(invalid, message(dialog));
	}

	@Test
	void serialNumberIsSetOnlyWhenItsChecksumHolds() throws Exception {
		devices("radion 70000000000003 1 os=1.4.39");
		ThinClient.usbRadion = new Radion(USBHeartbeat.RADION_VID, USBHeartbeat.RADION_PID);
		SerialNumberDialog dialog = new SerialNumberDialog();
		assertEquals("70000000000003", TestPeers.<JLabel>field(dialog, "lblCurrentSerialNo").getText());

		// digits 1..11 weighted by their position, the sum modulo 256 in the last three digits
		TestPeers.<JTextField>field(dialog, "txtSerialNo").setText("12345678901000");
		// Weighted sum of 12345678901 is 1+4+9+16+25+36+49+64+81+0+11 = 296, and 296 % 256 = 40,
		// so 000 fails while 040 below passes.
		press(dialog, "Set");
		assertEquals("Invalid serial number", message(dialog));

		TestPeers.clearUsbReports();
		TestPeers.<JTextField>field(dialog, "txtSerialNo").setText("12345678901040");
		// Pressed on a daemon thread because a valid number opens a modal message box that would
		// block this thread; answer() waits up to 15 s for it and presses OK.
		TestPeers.inBackground(() -> press(dialog, "Set"));
		TestPeers.answer("12345678901040 has been successfully set", "OK");
		// The digits go out two per byte, 12 34 56 78 90 10 40, the packing
		// Toolbox.getSerialNumberBytes uses.
		assertTrue(sentToUsb("00 27 ef 12 34 56 78 90 10 40"));
		assertTrue(sentToUsb("00 19 ef"), "reset to commit the serial number");
	}

	@Test
	void bridgeUsbCommandsSetTheRfFrequencyWithinZeroToTwelve() throws Exception {
		devices("bridge 71000000000001 3 os=1.2.3");
		ThinClient.usbBridge = new Bridge(USBHeartbeat.BRIDGE_OS_VID, USBHeartbeat.BRIDGE_OS_PID);
		BridgeUsbCommandDialog dialog = new BridgeUsbCommandDialog();

		TestPeers.clearUsbReports();
		// 13 is one past the 0 to 12 range, so the error shows and no report starting 00 32 may
		// appear since the clear above.
		TestPeers.<JTextField>field(dialog, "txtValue").setText("13");
		press(dialog, ThinClient.messages.getString("dialog.bridge.usbcommands.set"));
		assertEquals(ThinClient.messages.getString("dialog.bridge.usbcommands.error.invalid"), message(dialog));
		assertFalse(sentToUsb("00 32"));

		TestPeers.<JTextField>field(dialog, "txtValue").setText("12");
		press(dialog, ThinClient.messages.getString("dialog.bridge.usbcommands.set"));
		assertEquals(ThinClient.messages.getString("dialog.bridge.usbcommands.success.set"), message(dialog));
		// The accepted 12 is the last byte, 0c in hex.
		assertTrue(sentToUsb("00 32 ef 09 01 01 0c"));
	}

	@Test
	void bridgeFirmwareUpdateTransfersTheImageAndTheBridgeRunsItsVersion() throws Exception {
		devices("bridge 72000000000001 3 os=0.15.0");
		ThinClient.usbBridge = new Bridge(USBHeartbeat.BRIDGE_OS_VID, USBHeartbeat.BRIDGE_OS_PID);
		// The process below gets a null path; the test sets latestBridgeFirmwareFile to the
		// 1.03.000 image it expects the update to send.
		ThinClient.latestBridgeFirmwareFile = new File("stubs/server/data/firmware/reeflink/ReefLink_OS_1.03.000.txt").getAbsolutePath();

		BridgeFirmwareUpdateDialog dialog = new BridgeFirmwareUpdateDialog(new BridgeFirmwareUpdateProcess(null, false), true);

		JLabel header = field(dialog, "lblProgressHeader");
		// Polls the header every 500 ms for up to 90 s, as the transfer goes on after the
		// constructor returns; a timeout fails the assertion below.
		long end = System.currentTimeMillis() + 90000;
		while (!"Firmware Update Complete".equals(header.getText()) && System.currentTimeMillis() < end) {
			Thread.sleep(500);
		}
		assertEquals("Firmware Update Complete", header.getText());
		GetBridgeFirmwareStatus status = new GetBridgeFirmwareStatus();
		// Bytes 6 to 8 of the status reply must read 1, 3, 0, the 1.03.000 of the image's file
		// name, and byte 2 must be 0xE9.
		byte[] report = ThinClient.usbBridge.write(status.toArray(0xEF), true, true);
		assertArrayEquals(new byte[] { (byte)0xE9, 1, 3, 0 }, new byte[] { report[2], report[6], report[7], report[8] });
		dialog.dispose();

		// a Radion image: the error is reported once and the bridge is started in its OS again
		TestPeers.clearUsbReports();
		final List<String> errors = new ArrayList<String>();
		BridgeFirmwareUpdateProcess wrongImage = new BridgeFirmwareUpdateProcess(new File("stubs/server/data/firmware/radion/Radion_OS_1.04.040.txt").getAbsolutePath(), false);
		// The proxy keeps only the text passed to onError and returns null from every call.
		wrongImage.addListener((FirmwareUpdateMessageReceivedListener)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { FirmwareUpdateMessageReceivedListener.class }, (proxy, method, args) -> {
			if (method.getName().equals("onError")) {
				errors.add((String)args[0]);
			}
			return null;
		}));
		// run() is called directly on this thread, so the checks follow its return.
		wrongImage.run();
		assertEquals(1, errors.size());
		assertTrue(sentToUsb("00 05 ef"), "the bridge is started in its OS again");
	}
}

/*
 * Runs the discovery, assign-and-group and schedule jobs as the server starts them, each a Web
 * wrapper around a Process built from a ServerRequest, and checks the JSON messages sent back to a
 * local WebSocket server and the reports written to USB. One server is connected once for the
 * class and its received queue is shared by every test; await drops whatever arrives before its
 * match, so leftovers from earlier tests are skipped. Each test lists its units with devices() and
 * sets ThinClient.usbRadion afresh.
 */
package com.valrodor.live.client;

import static com.valrodor.live.client.TestPeers.devices;
import static com.valrodor.live.client.TestPeers.msg;
import static com.valrodor.live.client.TestPeers.sentToUsb;
import static com.valrodor.live.client.TestPeers.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrodor.live.client.controller.AssignAndGroupProcess;
import com.valrodor.live.client.controller.AssignAndGroupWeb;
import com.valrodor.live.client.controller.DiscoverDevicesProcess;
import com.valrodor.live.client.controller.DiscoverDevicesWeb;
import com.valrodor.live.client.controller.ProgramScheduleProcess;
import com.valrodor.live.client.controller.ProgramScheduleWeb;
import com.valrodor.live.client.controller.Radion;
import com.valrodor.live.client.controller.USBEventReceivedListener;
import com.valrodor.live.client.controller.USBHeartbeat;
import com.valrodor.live.client.model.FirmwareVersion;
import com.valrodor.live.client.model.ServerRequest;
import com.valrodor.live.client.model.cmd.GetName;
import com.valrodor.live.client.model.cmd.NameReport;
import com.valrodor.live.client.view.ThinClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * Jobs the server starts as processes (discovery, assign and group, schedules), run with their Web listeners against the USB stand-in, and
 * the USB heartbeat that finds the devices they talk to
 */
@Order(1)
public class ProcessJobsTest {
	private static TestPeers.Server server;

	/**
	 * Server.connect sets ThinClient.wsClient, blocks until connected and waits up to 5 s for its
	 * clogin, so the jobs have a logged-in channel before any test.
	 */
	@BeforeAll
	static void connect() throws Exception {
		server = new TestPeers.Server(TestPeers.freePort());
		server.connect();
	}

	/**
	 * Every request carries user 42, as in the client's URI, target D and target ID 239; only the
	 * command ID varies, 0x52, 0x51 or 0x53 in the tests below.
	 */
	private static ServerRequest request(int commandId) {
		ServerRequest request = new ServerRequest();
		request.setUserId(42);
		request.setCommandId((byte)commandId);
		request.setTarget("D");
		request.setTargetId("239");
		return request;
	}

	/**
	 * The arguments fill bytes 1 onward of a 64-byte buffer with byte 0 left 0, so usb(0x18, 1)
	 * sends 00 18 01 and zeros; the reply of the USB Radion is returned.
	 */
	private static byte[] usb(int... report) throws Exception {
		byte[] buf = new byte[64];
		for (int i = 0; i < report.length; i++) {
			buf[i + 1] = (byte)report[i];
		}
		return ThinClient.usbRadion.write(buf, true, true);
	}

	@Test
	void discoverAndQueryReturnsTheRadionsAsJson() throws Exception {
		// addresses 1 and 9 sit in different bytes of the QueryDevices bitmap; 1.4.38 is below the minimum firmware
		devices("radion 60000000000001 1 name=Left model=30 os=1.4.39",
				"wireless 60000000000009 9 name=Right model=15 os=1.4.40",
				"wireless 60000000000010 0 os=1.4.39",
				"wireless 60000000000003 3 name=Old os=1.4.38");
		ThinClient.usbRadion = new Radion(USBHeartbeat.RADION_VID, USBHeartbeat.RADION_PID);

		new DiscoverDevicesWeb(request(0x52), new DiscoverDevicesProcess(42)).startDeviceDiscovery();

		// The completion message has extra 3| followed by a JSON array, whose element 0 lists the
		// found devices.
		JSONObject complete = server.await(m -> m.optString("extra").startsWith("3|"), 60);
		JSONArray found = new JSONArray(complete.getString("extra").substring(2)).getJSONArray(0);
		Map<String, JSONObject> bySerial = new HashMap<String, JSONObject>();
		for (int i = 0; i < found.length(); i++) {
			bySerial.put(found.getJSONObject(i).getString("serialNumber"), found.getJSONObject(i));
		}
		// The unit at address 0 has no name= and is expected as Unnamed Radion; model 15 shows as
		// Radion XR15, the form Toolbox.getFullRadionModel builds.
		assertEquals(3, bySerial.size());
		assertEquals("Left", bySerial.get("60000000000001").getString("name"));
		assertEquals(9, bySerial.get("60000000000009").getInt("deviceId"));
		assertEquals("Radion XR15", bySerial.get("60000000000009").getString("model"));
		assertEquals("Unnamed Radion", bySerial.get("60000000000010").getString("name"));

		// With no USB Radion the same job must end in an error message whose status byte is 1.
		ThinClient.usbRadion = null;
		new DiscoverDevicesWeb(request(0x52), new DiscoverDevicesProcess(42)).startDeviceDiscovery();
		assertEquals(1, status(server.await(m -> m.optString("extra").equals("error"), 30)), "no USB Radion to discover through");
	}

	@Test
	void assignAndGroupAddressesNamesAndGroupsTheLights() throws Exception {
		devices("radion 61000000000001 1 os=1.4.39", "wireless 61000000000002 0 os=1.4.39");
		ThinClient.usbRadion = new Radion(USBHeartbeat.RADION_VID, USBHeartbeat.RADION_PID);

		// The data names group Reef and asks that unit 61000000000002, listed at address 0, take
		// address 5.
		new AssignAndGroupWeb(request(0x51), new AssignAndGroupProcess(42, "Reef:2:42:0|61000000000002:5")).startAssignAndGroup();

		// The 128-byte message for target 5 must hold 5 in byte 1 and in byte 27 the 2 that
		// follows Reef in the data.
		JSONObject verified = server.await(m -> m.optString("target_id").equals("5") && msg(m).length == 128, 60);
		assertEquals(5, msg(verified)[1]);
		assertEquals(2, msg(verified)[27]);
		assertEquals("3|61000000000002:5:Light 1", server.await(m -> m.optString("extra").startsWith("3|"), 30).getString("extra"));
		GetName groupName = new GetName(GetName.NameType.ParentGroup);
		assertEquals("Reef", new NameReport(ThinClient.usbRadion.write(groupName.toArray(5), true, true)).getName());

		// a light that never takes its address, then data without the group's fields
		new AssignAndGroupWeb(request(0x51), new AssignAndGroupProcess(42, "Reef:2:42:0|61000000000009:6")).startAssignAndGroup();
		// 61000000000009 is not among the listed units, so address assignment fails with this
		// text.
		JSONObject error = server.await(m -> m.optString("extra").equals("error"), 30);
		assertEquals("An error occurred during address assignment.", new String(msg(error), StandardCharsets.UTF_8));
		// Data without a | part must give status 1; the previous error was already taken by await,
		// so only a new one can match.
		new AssignAndGroupWeb(request(0x51), new AssignAndGroupProcess(42, "Reef")).startAssignAndGroup();
		assertEquals(1, status(server.await(m -> m.optString("extra").equals("error"), 10)));
	}

	@Test
	void programScheduleWritesActivatesAndCommitsEachSchedule() throws Exception {
		devices("radion 62000000000001 1 os=1.4.39", "wireless 62000000000002 2 os=1.4.39");
		ThinClient.usbRadion = new Radion(USBHeartbeat.RADION_VID, USBHeartbeat.RADION_PID);
		// Two schedules, for addresses 1 and 2 as listed above, of 40 and 70 bytes.
		File schedules = schedulesFile("2", "1", "Left", "natural|" + digits(40, 7), "2", "Right", "natural|" + digits(70, 11));
		TestPeers.clearUsbReports();

		new ProgramScheduleWeb(request(0x53), new ProgramScheduleProcess(schedules.getPath(), "natural")).startScheduleProgramming();

		assertEquals("3|Programming Complete", server.await(m -> m.optString("extra").startsWith("3|"), 60).getString("extra"));
		// The expected value is the last byte digits produced, 7 * 40 % 256 = 24 and 11 * 70 % 256
		// = 2; its index, 39 = 0x27 and 69 = 0x45, is the last argument.
		assertEquals(7 * 40 % 256, usb(0x18, 1, 0x02, 0x27)[4] & 0xFF);
		assertEquals(11 * 70 % 256, usb(0x18, 2, 0x02, 0x45)[4] & 0xFF);
		assertTrue(sentToUsb("00 21 02 0b 02"), "natural schedule activated with 2");
		assertTrue(sentToUsb("00 01 02"), "time committed to the programmed device");
	}

	@Test
	void programScheduleRetriesOnChecksumMismatchThenReportsTheError() throws Exception {
		// 1600 bytes do not fit above 0x200 in the 0x800-byte EEPROM, so the device's checksum differs
		devices("radion 63000000000001 1 os=1.4.39");
		ThinClient.usbRadion = new Radion(USBHeartbeat.RADION_VID, USBHeartbeat.RADION_PID);
		File schedules = schedulesFile("1", "1", "Left", "natural|" + digits(1600, 3));
		TestPeers.clearUsbReports();

		new ProgramScheduleWeb(request(0x53), new ProgramScheduleProcess(schedules.getPath(), "natural")).startScheduleProgramming();

		// Retries 1, 2 and 3 arrive in order, each msg holding the number as text, before the
		// error.
		for (int retry = 1; retry <= 3; retry++) {
			JSONObject retried = server.await(m -> m.optString("extra").equals("retry"), 30);
			assertEquals(String.valueOf(retry), new String(msg(retried), StandardCharsets.UTF_8));
		}
		JSONObject error = server.await(m -> m.optString("extra").equals("error"), 30);
		assertEquals(1, TestPeers.status(error));
		assertEquals(ThinClient.messages.getString("programschedule.error"), new String(msg(error), StandardCharsets.UTF_8));
		// Checked against the clear above, so activations written by earlier tests cannot make
		// this true.
		assertFalse(sentToUsb("00 21 01 0b"), "a schedule whose checksum differs is not activated");
	}

	@Test
	void programScheduleReportsAMissingSchedulesFile() throws Exception {
		devices("radion 64000000000001 1 os=1.4.39");
		ThinClient.usbRadion = new Radion(USBHeartbeat.RADION_VID, USBHeartbeat.RADION_PID);
		new ProgramScheduleWeb(request(0x53), new ProgramScheduleProcess(new File("no-such-schedules.txt").getPath(), "natural")).startScheduleProgramming();

		JSONObject error = server.await(m -> m.optString("extra").equals("error"), 30);
		assertEquals(ThinClient.messages.getString("programschedule.error.file"), new String(msg(error), StandardCharsets.UTF_8));
	}

	@Test
	void usbHeartbeatKeepsARadionAndABridgePluggedInTogetherConnected() throws Exception {
		devices("radion 65000000000001 1 os=1.4.39", "bridge 85000000000001 7 os=1.2.3");
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		USBHeartbeat heartbeat = new USBHeartbeat();
		heartbeat.addListener(new USBEventReceivedListener() {
			public void radionUsbEventReceived(boolean value) {
				events.add("radion " + value);
			}

			public void bridgeUsbEventReceived(boolean value) {
				events.add("bridge " + value);
			}
		});
		heartbeat.start();
		// Gives the heartbeat 3.5 s; exactly one connected event per device is expected, so
		// neither may drop and reconnect. Sorting removes the dependence on which is found first.
		Thread.sleep(3500);
		heartbeat.stop();
		Collections.sort(events);
		assertEquals(Arrays.asList("bridge true", "radion true"), events);
	}

	@Test
	void firmwareVersionsCompareNumericallyPartByPart() {
		// 1.10.0 outranks 1.9.99 because 10 > 9 as numbers, though 1.10 sorts before 1.9 as text.
		assertTrue(new FirmwareVersion("1.10.0").compareTo(new FirmwareVersion("1.9.99")) > 0);
		assertTrue(new FirmwareVersion("1.4.39").compareTo(new FirmwareVersion("1.4.40")) < 0);
		assertEquals(0, new FirmwareVersion("1.4.39").compareTo(new FirmwareVersion("1.4.39")));
	}

	/**
	 * @return a schedule of n bytes, byte i being (seed * (i + 1)) % 256, three decimal digits a byte
	 */
	private static String digits(int n, int seed) {
		// digits(3, 7) gives 007014021: bytes 7, 14 and 21, three digits each.
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < n; i++) {
			digits.append(String.format("%03d", seed * (i + 1) % 256));
		}
		return digits.toString();
	}

	private static File schedulesFile(String... lines) throws Exception {
		File file = File.createTempFile("schedules", ".txt");
		// Lines are joined with CRLF and written as ISO-8859-1 into a temp file the job reads by
		// path.
		Files.write(file.toPath(), String.join("\r\n", lines).getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}
}

/*
 * Runs one ThinClient through its start-up, tray menu, USB device handling and server commands as
 * a chain of ordered steps. It works against an in-process HTTP server for log-in, endpoint,
 * firmware and update downloads, and a TestPeers.Server that sends commands and collects the
 * client's JSON answers. The client, tray popup, temporary home and settings folder are set once
 * in start() and shared, so each test relies on the state the tests before it left. Tests that
 * change the simulated devices put back USB_RADION and WIRELESS_RADION. The quitting tests clear
 * the exit flag through awaitExit so the same client keeps running.
 */
package com.valrodor.live.client;

import static com.valrodor.live.client.TestPeers.answer;
import static com.valrodor.live.client.TestPeers.devices;
import static com.valrodor.live.client.TestPeers.field;
import static com.valrodor.live.client.TestPeers.inBackground;
import static com.valrodor.live.client.TestPeers.msg;
import static com.valrodor.live.client.TestPeers.press;
import static com.valrodor.live.client.TestPeers.sentToUsb;
import static com.valrodor.live.client.TestPeers.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valrodor.live.client.controller.Bridge;
import com.valrodor.live.client.controller.Radion;
import com.valrodor.live.client.model.cmd.GetName;
import com.valrodor.live.client.model.cmd.NameReport;
import com.valrodor.live.client.util.Enumerations;
import com.valrodor.live.client.view.AboutDialog;
import com.valrodor.live.client.view.ChangeServerDialog;
import com.valrodor.live.client.view.FirmwareUpdateDialog;
import com.valrodor.live.client.view.LoginDialog;
import com.valrodor.live.client.view.ThinClient;

import java.awt.Button;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs of the running program, from its start on: one ThinClient, its tray
 * menu, the USB stand-in, and an EcoSmart Live server (HTTP and WebSocket) in the test. The jobs that
 * quit the program come last.
 */
@Order(4)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ThinClientJobsTest {
	/**
	 * Each simulated unit is given as kind, serial number, address and key=value options, as
	 * passed to devices(). Both units share subnet 42, the same number the test log-in returns as
	 * user_id.
	 */
	private static final String USB_RADION = "radion 80000000000001 1 name=Left subnet=42 os=1.4.39";
	private static final String WIRELESS_RADION = "wireless 80000000000002 2 name=Right subnet=42 os=1.4.39";

	/**
	 * Shared by every test; built once in start() and never replaced, so later tests see what
	 * earlier ones changed.
	 */
	private static ThinClient client;
	private static TestPeers.Server server;
	private static int httpPort;
	private static File home;
	private static File settingsFolder;
	private static PopupMenu popup;

	/**
	 * Runs once before the ordered tests, so everything it sets up is shared by all of them.
	 */
	@BeforeAll
	static void start() throws Exception {
		// A temporary folder becomes user.home before the client is built, so its settings file
		// and the installer's cmlogin.txt live there and not in the real home.
		home = Files.createTempDirectory("cmhome").toFile();
		System.setProperty("user.home", home.getPath());
		server = new TestPeers.Server(TestPeers.freePort());
		// The HTTP server is handed the message server's port so that log-in and endpoint replies
		// point the client at it.
		httpPort = startHttp(server.getPort());
		// Devices are plugged in before the client starts, so its start-up finds the USB Radion
		// that test 1 expects to show as connected.
		devices(USB_RADION, WIRELESS_RADION);

		// started as on a Mac, where the installer leaves its credentials in the home folder
		ThinClient.currentOSType = Enumerations.OSType.Mac;
		settingsFolder = new File(home, "Library/Application Support/ValroDor Marine/EcoSmart Live/Connection Manager");
		settingsFolder.mkdirs();
		// Colons are escaped as the Properties format needs, and ISO-8859-1 is the encoding
		// Properties.load reads, so the client picks up this server URL.
		Files.write(new File(settingsFolder, "userSettings.properties").toPath(), ("app.url.ecosmartlive=http\\://localhost\\:" + httpPort + "\n").getBytes(StandardCharsets.ISO_8859_1));
		Files.write(new File(home, "cmlogin.txt").toPath(), "email=reef@example.com\npw=reef123\n".getBytes(StandardCharsets.ISO_8859_1));
		// These statics can outlive a test class in the same JVM, so they are cleared to make the
		// client start with no server link or USB device.
		ThinClient.wsClient = null;
		ThinClient.usbRadion = null;
		ThinClient.usbBridge = null;

		client = new ThinClient(new String[0]);
		// Switched to Linux once start-up is done, so later OS-dependent steps take that branch;
		// test 19 switches to Windows for a while and back.
		ThinClient.currentOSType = Enumerations.OSType.Linux;
		// Takes the first tray icon's menu; item() and awaitLabel() search only this popup.
		popup = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
	}

	/**
	 * Serves every URL the client uses on a free port and returns that port so start() can write
	 * it into the settings.
	 */
	private static int startHttp(int wsPort) throws Exception {
		int port = TestPeers.freePort();
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		Properties app = new Properties();
		// Paths come from the client's own app.properties, so the handlers sit at exactly the URLs
		// it requests.
		app.load(ThinClient.class.getResourceAsStream("/resources/app.properties"));
		http.createContext(app.getProperty("app.url.ecosmartlive.login"), exchange -> {
			Map<String, String> form = form(exchange);
			// The credentials are checked after form() has Base64-decoded the fields named l and
			// l2.
			boolean valid = "reef@example.com".equals(form.get("l")) && "reef123".equals(form.get("l2"));
			// a log-in takes a network round trip: the installer log-in's dialog must be shown before it ends
			sleep(1000);
			// A good log-in gives user_id 42 and the message server as wsendpoint; anything else
			// gives status fail, which test 2 shows as an invalid log-in.
			reply(exchange, (valid ? new JSONObject().put("status", "success").put("result", new JSONObject().put("user_id", "42").put("wsendpoint", "localhost:" + wsPort))
					: new JSONObject().put("status", "fail")).toString());
		});
		http.createContext(app.getProperty("app.url.ecosmartlive.wsendpoint.get"), exchange -> reply(exchange, new JSONObject().put("status", "success").put("result", "localhost:" + wsPort).toString()));
		// Only deviceType L gets a firmware URL, pointing back at this server; test 1 expects the
		// file to be saved as firmware/Radion/Radion_OS_bad.txt.
		http.createContext(app.getProperty("app.url.ecosmartlive.firmware"), exchange -> reply(exchange, "L".equals(form(exchange).get("deviceType"))
				? new JSONObject().put("status", "success").put("result", "http://localhost:" + port + "/Radion_OS_bad.txt").toString() : "{\"status\":\"fail\"}"));
		http.createContext("/Radion_OS_bad.txt", exchange -> reply(exchange, "Radion_OS\r\nMajor: 01\r\nMinor: 04\r\nBuild: 040\r\n00\r\n"));
		// Test 19 checks that the downloaded update holds exactly this text.
		http.createContext(app.getProperty("app.url.ecosmartlive.cm"), exchange -> reply(exchange, "new connection manager"));
		http.start();
		return port;
	}

	/**
	 * Splits a URL-encoded body on & and then on the first =, so a=b=c gives a mapped to b=c and a
	 * pair with no = is dropped. Keys starting with l are also Base64url-decoded after URL
	 * decoding, with the value trimmed first.
	 */
	private static Map<String, String> form(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(readAll(exchange), StandardCharsets.UTF_8).split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2) {
				String value = URLDecoder.decode(field[1], "UTF-8");
				form.put(field[0], field[0].startsWith("l") ? new String(Base64.getUrlDecoder().decode(value.trim()), StandardCharsets.UTF_8) : value);
			}
		}
		return form;
	}

	private static byte[] readAll(HttpExchange exchange) throws java.io.IOException {
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		// Reads until read returns -1 at the end of the body.
		while ((len = exchange.getRequestBody().read(buf)) > 0) {
			body.write(buf, 0, len);
		}
		return body.toByteArray();
	}

	private static void reply(HttpExchange exchange, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The headers and exact length must be sent before the body is written, and closing the
		// stream ends the exchange.
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * An interrupt is swallowed, so the polling loops around it keep waiting until their own
	 * deadlines.
	 */
	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
		}
	}

	/**
	 * Follows a path of labels into submenus, taking the last item with the label at each level,
	 * and fails the test if one is missing. When a label names a plain item before the path ends,
	 * the next label is searched in the same menu.
	 */
	private static MenuItem item(String... labels) {
		Menu menu = popup;
		MenuItem found = null;
		for (String label : labels) {
			found = null;
			for (int i = 0; i < menu.getItemCount(); i++) {
				if (menu.getItem(i).getLabel().equals(label)) {
					found = menu.getItem(i);
				}
			}
			assertNotNull(found, "menu item " + label);
			if (found instanceof Menu) {
				menu = (Menu)found;
			}
		}
		return found;
	}

	/**
	 * Calls each action listener directly on the test thread, not through the AWT event queue. An
	 * action that opens a modal dialog blocks the caller, so tests wrap such calls in
	 * inBackground.
	 */
	private static void choose(String... labels) {
		MenuItem item = item(labels);
		for (ActionListener listener : item.getActionListeners()) {
			listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
		}
	}

	/**
	 * Labels and prompts are read from the client's resource bundle, so the tests follow its text
	 * and not literal strings.
	 */
	private static String menu(String key) {
		return ThinClient.messages.getString(key);
	}

	/**
	 * The file is read again on each call, so a test sees what the client has just written.
	 */
	private static Properties settings() throws Exception {
		Properties settings = new Properties();
		FileInputStream in = new FileInputStream(new File(settingsFolder, "userSettings.properties"));
		settings.load(in);
		in.close();
		return settings;
	}

	/**
	 * Polls every open window every 100 ms for up to 15 seconds and returns the first showing
	 * window of the type, or fails.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Window> T showing(Class<T> type) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing()) {
					return (T)window;
				}
			}
			sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/**
	 * Waits until a tray menu item's label holds this text
	 */
	private static void awaitLabel(String expected) {
		// Matches on a substring of the top-level popup items only, so a check mark or cross
		// before the status text does not stop a match.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			for (int i = 0; i < popup.getItemCount(); i++) {
				if (popup.getItem(i).getLabel().contains(expected)) {
					return;
				}
			}
			sleep(200);
		}
		throw new AssertionError("no tray menu item shows " + expected);
	}

	/**
	 * Waits up to 10 seconds for the client to set its exit flag, then clears it so the same
	 * client keeps serving the later tests.
	 */
	private static void awaitExit() {
		long end = System.currentTimeMillis() + 10000;
		while (!client.isExitNow() && System.currentTimeMillis() < end) {
			sleep(100);
		}
		assertTrue(client.isExitNow(), "the program quits");
		client.setExitNow(false);
	}

	private static void enableAdvancedMenu() {
		// Sends a shift-held right-button release to the tray icon's first mouse listener; test 16
		// calls this before it uses the bridge submenu.
		TrayIcon trayIcon = SystemTray.getSystemTray().getTrayIcons()[0];
		trayIcon.getMouseListeners()[0].mouseReleased(new MouseEvent(new Button(), MouseEvent.MOUSE_RELEASED, 0, InputEvent.SHIFT_DOWN_MASK, 0, 0, 1, true, MouseEvent.BUTTON3));
	}

	/**
	 * Checks what the client's constructor did: single-instance port, installer log-in, firmware
	 * download, server log-in and tray menu.
	 */
	@Test
	@Order(1)
	void startRunsOneInstanceWithSettingsTrayAndInstallerLogin() throws Exception {
		// The client holds port 9877 on the loopback address, so a second bind fails with
		// BindException.
		assertThrows(BindException.class, () -> new ServerSocket(9877, 0, InetAddress.getByName("127.0.0.1")));
		assertEquals("42", settings().getProperty("user.lastlogin.id"));
		assertEquals("reef@example.com", settings().getProperty("user.lastlogin.email"));
		// The installer's credentials file is removed once its log-in has been used.
		assertFalse(new File(home, "cmlogin.txt").exists());
		File latestFirmware = new File(settingsFolder, "firmware/Radion/Radion_OS_bad.txt");
		long end = System.currentTimeMillis() + 10000;
		while (!client.isDownloadedLatestRadionFirwmareFile() && System.currentTimeMillis() < end) {
			sleep(100);
		}
		assertTrue(latestFirmware.exists(), "latest firmware downloaded at start");
		// Waits up to 15 seconds for the client's clogin message and checks the user id from the
		// HTTP log-in.
		assertEquals(42, server.await(m -> m.optString("cmd").equals("clogin"), 15).getLong("user_id"));
		item(menu("menu.logout"));
		item(menu("menu.about"));
		item(menu("menu.exit"));
		awaitLabel("\u2713  " + menu("connection.usb.connected"));
	}

	@Test
	@Order(2)
	void trayLogInRejectsEmptyAndWrongCredentialsThenLogsIn() throws Exception {
		// Log-out opens a modal LoginDialog, so it runs in the background while the test drives
		// the dialog.
		inBackground(() -> choose(menu("menu.logout")));
		LoginDialog dialog = showing(LoginDialog.class);
		// Logging out stores 0 as the last log-in id.
		assertEquals("0", settings().getProperty("user.lastlogin.id"));
		JLabel message = field(dialog, "lblMessage");

		press(dialog, menu("dialog.login.login"));
		// Empty fields are rejected at once, with no server round trip, so no waiting is needed
		// here.
		assertEquals(menu("dialog.login.invalidvalues"), message.getText());

		TestPeers.<JTextField>field(dialog, "txtEmail").setText("reef@example.com");
		TestPeers.<JTextField>field(dialog, "txtPassword").setText("wrong");
		press(dialog, menu("dialog.login.login"));
		// A wrong password goes through the HTTP log-in, which sleeps one second, so the message
		// is polled for.
		long end = System.currentTimeMillis() + 10000;
		while (!message.getText().equals(menu("dialog.login.invalidlogin")) && System.currentTimeMillis() < end) {
			sleep(100);
		}
		assertEquals(menu("dialog.login.invalidlogin"), message.getText());

		// Clears earlier messages so the await below matches only the clogin of this log-in.
		server.received.clear();
		TestPeers.<JTextField>field(dialog, "txtPassword").setText("reef123");
		press(dialog, menu("dialog.login.login"));
		assertEquals(42, server.await(m -> m.optString("cmd").equals("clogin"), 15).getLong("user_id"));
		assertEquals("42", settings().getProperty("user.lastlogin.id"));
		item(menu("menu.logout"));
	}

	@Test
	@Order(3)
	void serverLinkAnswersPingAndReconnectsAfterCloseAndNewGuid() throws Exception {
		server.send(0x58, "A", "240", "admin|7", 0x58);
		// The answer is found by its echoed extra text; status 0 goes with the USB Radion being
		// connected.
		assertEquals(0, status(server.await(m -> m.optString("extra").equals("admin|7"), 10)), "USB Radion connected");

		// The server drops the link, and the client must log in again by itself.
		server.client.close();
		server.await(m -> m.optString("cmd").equals("clogin"), 15);

		// After a new guid and another command the client logs in again; the command sent two
		// seconds later must still get its answer.
		server.guid = "guid-2";
		server.send(0x58, "A", "240", "admin|7", 0x58);
		server.await(m -> m.optString("cmd").equals("clogin"), 15);
		sleep(2000);
		server.send(0x58, "A", "240", "admin|8", 0x58);
		server.await(m -> m.optString("extra").equals("admin|8"), 10);
	}

	@Test
	@Order(4)
	void usbRadionPluggedAndPulledIsShownAndReported() throws Exception {
		server.received.clear();
		// No devices means the USB Radion is pulled out; the client reports a usb_status event,
		// and the label changes only after the server's acknowledgement.
		devices();
		server.await(m -> m.optString("event").equals("usb_status") && m.getString("status").equals("AA=="), 10);
		server.send(Enumerations.ServerCommand.USBRadionDisconnectedACK.getValue(), "D", "239", null, 0);
		awaitLabel("\u00D7  " + menu("connection.usb.disconnected"));

		devices(USB_RADION, WIRELESS_RADION);
		server.await(m -> m.optString("event").equals("usb_status") && m.getString("status").equals("AQ=="), 10);
		server.send(Enumerations.ServerCommand.USBRadionConnectedACK.getValue(), "D", "239", null, 0);
		awaitLabel("\u2713  " + menu("connection.usb.connected"));
	}

	@Test
	@Order(5)
	void brickedBridgePromptsForAFirmwareUpdate() throws Exception {
		// A bridge in boot state with this OS version needs a firmware update; answer() picks Yes
		// in the prompt found by its text, and then the update dialog is closed.
		devices("bridge 81000000000001 3 os=255.255.0 state=boot");
		answer("The connected Bridge requires a firmware update", "Yes");
		Window dialog = showing(com.valrodor.live.client.view.BridgeFirmwareUpdateDialog.class);
		press((java.awt.Container)dialog, menu("dialog.firmwareupdate.close"));
		devices(USB_RADION, WIRELESS_RADION);
		awaitLabel("\u2713  " + menu("connection.usb.connected"));
	}

	@Test
	@Order(6)
	void deviceStatusRefreshAppendsTheNameThenQueriesTheDevices() throws Exception {
		server.received.clear();
		// Address 5 has no unit, so the answer has status 1; a second refresh sent afterwards must
		// still be answered.
		server.send(7, "D", "239", "refresh", 7, 5);
		assertEquals(1, status(server.await(m -> m.optString("extra").equals("refresh"), 15)), "no status from address 5; the next refresh is still taken");
		server.send(7, "D", "239", "refresh", 7, 239);

		// The 128-byte answer has 1 at byte 1 and, in bytes 64 to 127, a name report giving Left
		// from the USB Radion's name option.
		byte[] status = msg(server.await(m -> m.optString("extra").equals("refresh"), 10));
		assertEquals(128, status.length);
		assertEquals(1, status[1]);
		assertEquals("Left", new NameReport(java.util.Arrays.copyOfRange(status, 64, 128)).getName());
		JSONObject query = server.await(m -> m.optString("extra").startsWith("refresh:"), 10);
		assertEquals("refresh:1", query.getString("extra"), "the USB Radion is on the user's subnet");
		// Byte 9 of the follow-up query is a bit mask: addresses 1 and 2 set bits 0 and 1, giving
		// 0x03.
		assertEquals(0x03, msg(query)[9], "addresses 1 and 2 in use");
	}

	@Test
	@Order(7)
	void statusOfAnAbsentDeviceIsReportedAsTimedOut() throws Exception {
		// No unit answers at address 5, so the client marks the answer by adding -timeout to the
		// extra text.
		server.send(7, "D", "5", "wireless|5", 7, 5);

		JSONObject timedOut = server.await(m -> m.optString("extra").startsWith("wireless|5"), 15);
		assertEquals("wireless|5-timeout", timedOut.getString("extra"));
		assertEquals(5, msg(timedOut)[1]);
	}

	@Test
	@Order(8)
	void advancedSettingIsSetOnEachListedDeviceAndReadBack() throws Exception {
		int participation = Enumerations.AdvancedSettingType.EcoSmartParticipation.getValue();
		// Sets participation on addresses 1 and 2, both present, and expects the setting type back
		// as extra.
		server.send(0x21, "D", "1", "1,2", 0x21, 1, participation, 1);
		assertEquals(String.valueOf(participation), server.await(m -> m.optString("extra").equals(String.valueOf(participation)), 10).getString("extra"));

		int acclimate = Enumerations.AdvancedSettingType.Acclimate.getValue();
		// Address 5 is absent, so the command has to wait out the timeout; it is cut to 3 seconds
		// and restored in finally because it is a static shared by later tests.
		Radion.COMMAND_TIMEOUT_SECONDS = 3;
		try {
			server.send(0x21, "D", "1", "1,5", 0x21, 1, acclimate, 1);
			server.await(m -> m.optString("extra").equals(String.valueOf(acclimate)), 15);
		}
		finally {
			Radion.COMMAND_TIMEOUT_SECONDS = 30;
		}

		int address = Enumerations.MemoryAddress.EcoSmartParticipation.getValue();
		// The memory address is sent as high byte then low byte, so 0x0123 would go as 0x01 and
		// 0x23; byte 4 of the answer is the value 1 set above.
		server.send(0x18, "D", "2", "read", 0x18, 2, address >> 8, address & 0xFF);
		assertEquals(1, msg(server.await(m -> m.optString("extra").equals("read"), 10))[4]);
	}

	@Test
	@Order(9)
	void groupLayoutSetsEachDevicesLayoutAndTimeOffset() throws Exception {
		TestPeers.clearUsbReports();
		// Entries are separated by | and the text after _ comes back as extra. For device 1,
		// layout 3 goes as 03 and 2 minutes as 120 = 0x0078; device 2's layout 0 goes as ff.
		server.send(0x54, "D", "239", "1:3:0:2|2:0:0:1_saved", 0x54, 239);

		assertEquals("saved", server.await(m -> m.optString("extra").equals("saved"), 10).getString("extra"));
		assertTrue(sentToUsb("00 16 01 03"));
		assertTrue(sentToUsb("00 21 01 06 00 78"), "2 minutes as seconds, high byte first");
		assertTrue(sentToUsb("00 16 02 ff"), "layout 0 is sent as 255");
	}

	@Test
	@Order(11)
	void webFirmwareUpdateOfADeviceListCompletes() throws Exception {
		// The image is read from a file URI relative to the working folder.
		String image = new File("stubs/server/data/firmware/radion/Radion_OS_1.04.040.txt").toURI().toString();
		// The USB Radion reports OS 0.15.0 so the 1.04 image counts as newer; a whole update may
		// take up to 120 seconds.
		devices("radion 86000000000001 1 os=0.15.0", WIRELESS_RADION);
		server.send(0x55, "A", "240", image, 0x55, 240, 0, 1);

		JSONObject complete = server.await(m -> m.optString("extra").equals("complete"), 120);
		assertEquals("1:1", new String(msg(complete), StandardCharsets.UTF_8), "1.04 is newer than 0.15");
		devices(USB_RADION, WIRELESS_RADION);
	}

	@Test
	@Order(10)
	void trayFirmwareUpdateWithAWrongImageHeaderShowsTheError() throws Exception {
		// The USB Radion starts in boot state for this update through the tray.
		devices("radion 82000000000001 1 os=1.4.39 state=boot");
		TestPeers.clearUsbReports();
		// The tray action opens a modal dialog, so it runs in the background.
		inBackground(() -> choose(menu("menu.usbdevice"), menu("menu.usbdevice.firmware")));
		FirmwareUpdateDialog dialog = showing(FirmwareUpdateDialog.class);

		JLabel header = field(dialog, "lblProgressHeader");
		// the dialog tries five times, and each try ends by starting the light's OS again
		long end = System.currentTimeMillis() + 240000;
		while (!header.getText().equals(menu("dialog.firmwareupdate.updateincomplete")) && System.currentTimeMillis() < end) {
			sleep(500);
		}
		assertEquals(menu("dialog.firmwareupdate.updateincomplete"), header.getText());
		assertTrue(TestPeers.<JLabel>field(dialog, "lblProgress").getText().contains("fatal error"));
		assertTrue(TestPeers.<JLabel>field(dialog, "lblProgress").getText().contains("Invalid firmware image file"));
		// Whatever the outcome, the client must send 00 05 to start the light's OS again.
		assertTrue(sentToUsb("00 05"), "the light is started in its OS again");
		press(dialog, menu("dialog.firmwareupdate.close"));
		devices(USB_RADION, WIRELESS_RADION);
	}

	@Test
	@Order(12)
	void usbRadionFactoryResetAndButtonsFromTheTray() throws Exception {
		TestPeers.clearUsbReports();
		inBackground(() -> choose(menu("menu.usbdevice"), menu("menu.usbdevice.factoryreset")));
		answer(menu("app.factoryresetprompt.usb"), "Yes");
		sleep(500);
		GetName getName = new GetName(GetName.NameType.Device);
		// Reads the name straight from the USB Radion after the reset, expecting it empty where it
		// was Left before.
		assertEquals("", new NameReport(ThinClient.usbRadion.write(getName.toArray(0xEF), true, true)).getName());

		choose(menu("menu.usbdevice"), menu("menu.disablecapsense"));
		choose(menu("menu.alldevices"), menu("menu.enablecapsense"));
		// Disabling on the USB device goes to address ef with 00, and enabling on all devices goes
		// to ff with 01.
		assertTrue(sentToUsb("00 21 ef 01 00"));
		assertTrue(sentToUsb("00 21 ff 01 01"));
	}

	@Test
	@Order(13)
	void unassignedBridgeIsSetUpWithServerAndAccountSettings() throws Exception {
		TestPeers.clearUsbReports();
		// A bridge with id 0 counts as unassigned; the client must set it up by itself, ending
		// with a time-set report, for which the test waits up to 15 seconds.
		devices("bridge 83000000000001 0 os=1.2.3 wifi=Zeta:45:1,Alpha:45:0,Mid:82:1");
		long end = System.currentTimeMillis() + 15000;
		while (!sentToUsb("00 01 ef") && System.currentTimeMillis() < end) {
			sleep(200);
		}
		assertTrue(sentToUsb("00 32 ef 01 01 01 6c 6f 63 61 6c 68 6f 73 74"), "application host: localhost...");
		assertTrue(sentToUsb("00 32 ef 02 01 01 72 65 65 66"), "e-mail");
		assertTrue(sentToUsb("00 32 ef 04 01 01 34 32"), "token: user id 42");
		assertTrue(sentToUsb("00 01 ef"), "time set");

		server.send(0x32, "B", "0", "020000000002secret", 0x32, 239, Enumerations.BridgeSetSettingType.SelectDiscoveredWifiNetwork.getValue());
		assertEquals(0, status(server.await(m -> m.optString("extra").equals("wifi_set"), 10)));
		server.send(0x34, "B", "0", "verify", 0x34, 239);
		assertEquals(0, status(server.await(m -> m.optString("extra").equals("verify"), 10)));
		// After one second no second answer to the same verify may have arrived.
		sleep(1000);
		assertFalse(server.received.stream().anyMatch(m -> m.optString("extra").equals("verify")), "one answer to the verify");
		server.send(0x24, "B", "0", "assign", 0x24, 239, 7);
		// Assigns bridge id 7; byte 2 of the answer is 0 and the client marks the assignment as
		// done.
		assertEquals(0, msg(server.await(m -> m.optString("extra").equals("assign"), 10))[2]);
		assertTrue(ThinClient.bridgeAssignmentSuccess);
		// After this message the client must leave bridge setup within 5 seconds.
		server.send(0x35, "B", "7", null, 0x35, 239);
		end = System.currentTimeMillis() + 5000;
		while (ThinClient.isDoingBridgeSetup && System.currentTimeMillis() < end) {
			sleep(100);
		}
		assertFalse(ThinClient.isDoingBridgeSetup);
	}

	@Test
	@Order(14)
	void wifiScanResultsAreOrderedBySignalThenName() throws Exception {
		// Uses the three networks of test 13: Zeta and Alpha at 45 map to level 3 and are ordered
		// by name, and Mid at 82 maps to level 2 and comes last; entries are separated by ? and
		// the count 3 comes first.
		server.send(0x33, "B", "0", null, 0x33, 239, 1);

		JSONObject results = server.await(m -> m.optString("cmd_id").equals("Mw=="), 10);
		assertEquals("3", new String(msg(results), StandardCharsets.UTF_8));
		assertEquals("020000000002$Alpha$3$0?020000000001$Zeta$3$1?020000000003$Mid$2$1", results.getString("extra"));
	}

	@Test
	@Order(15)
	void longBridgeSettingsAreWrittenIn55CharacterChunks() throws Exception {
		TestPeers.clearUsbReports();
		// The host is 63 characters long, so it is sent as chunk 1 of 2 with 55 characters and
		// chunk 2 of 2 with the last 8, followed by a 0.
		String host = "a-very-long-application-host-name.example.com/with/a/path/to/it";
		server.send(0x32, "B", "0", host, 0x32, 239, Enumerations.BridgeSetSettingType.ApplicationHost.getValue());

		assertEquals(0, status(server.await(m -> m.optString("cmd_id").equals("Mg=="), 10)));
		assertTrue(sentToUsb("00 32 ef 01 01 02"));
		assertTrue(sentToUsb("00 32 ef 01 02 02 74 68 2f 74 6f 2f 69 74 00"), "the last 8 characters in the second chunk");
	}

	@Test
	@Order(16)
	void bridgeUserFilesAreZippedAndFactoryResetClearsIt() throws Exception {
		// The bridge submenu items used below need the advanced menu.
		enableAdvancedMenu();
		inBackground(() -> choose(menu("menu.usbdevice.bridge"), menu("menu.usbdevice.bridge.getuserfiles")));
		answer(menu("dialog.bridge.getuserfiles.getting"), "OK");
		answer("ReefLink_logs.zip", "OK");
		File zip = new File(settingsFolder, "log/ReefLink_logs.zip");
		ZipFile files = new ZipFile(zip);
		// The zip must hold five files, and the config file must show bridge id 7 from test 13's
		// assignment.
		assertEquals(5, files.size());
		assertTrue(new String(Files.readAllBytes(new File(settingsFolder, "log/bridge_config.txt").toPath()), StandardCharsets.UTF_8).contains("bridge_id=7"));
		files.close();

		TestPeers.clearUsbReports();
		inBackground(() -> choose(menu("menu.usbdevice.bridge"), menu("menu.usbdevice.bridge.factoryreset")));
		answer(menu("app.factoryresetprompt.usb.bridge"), "Yes");
		sleep(500);
		assertTrue(sentToUsb("00 30 ef"));
		// Reads the bridge status straight from the device; byte 9, the bridge id, must be 0 after
		// the reset.
		byte[] configData = ThinClient.usbBridge.write(new byte[] { 0, 0x07, (byte)0xEF, 0x01 }, true, true);
		assertEquals(0, configData[9], "bridge id cleared");

		// pulled out: the download ends with the error
		MenuItem getUserFiles = item(menu("menu.usbdevice.bridge"), menu("menu.usbdevice.bridge.getuserfiles"));
		devices();
		// Cut to 2 seconds so the download fails quickly, and restored in finally because it is a
		// static shared by later tests.
		Bridge.COMMAND_TIMEOUT_SECONDS = 2;
		try {
			inBackground(() -> getUserFiles.getActionListeners()[0].actionPerformed(new ActionEvent(getUserFiles, ActionEvent.ACTION_PERFORMED, "")));
			answer(menu("dialog.bridge.getuserfiles.getting"), "OK");
			answer(String.format(menu("dialog.bridge.getuserfiles.error"), ""), "OK");
		}
		finally {
			Bridge.COMMAND_TIMEOUT_SECONDS = 30;
		}
	}

	@Test
	@Order(17)
	void aboutShowsTheVersion() throws Exception {
		inBackground(() -> choose(menu("menu.about")));
		AboutDialog about = showing(AboutDialog.class);
		assertTrue(TestPeers.contains(about, "Version 1.07.006"));
		about.dispose();
	}

	@Test
	@Order(18)
	void changeServerIsSavedThenTheProgramQuits() throws Exception {
		// The saved server address makes the client quit; the test then points the client back at
		// the test HTTP server, and the file still holds the saved address.
		inBackground(() -> choose(menu("menu.changeserver")));
		ChangeServerDialog dialog = showing(ChangeServerDialog.class);
		TestPeers.<JTextField>field(dialog, "txtServerAddress").setText("localhost:1234");
		inBackground(() -> press(dialog, "Save"));
		answer("Your server address has been changed", "OK");

		awaitExit();
		client.setCurrentServerAddress("http://localhost:" + httpPort);
		assertEquals("http://localhost:1234", settings().getProperty("app.url.ecosmartlive"));
	}

	@Test
	@Order(19)
	void updateConnectionManagerDownloadsTheUpdateThenQuits() throws Exception {
		File update = new File("cm_update.jar");
		File flag = new File("update");
		// On Windows the update is saved as cm_update.jar with an update flag file in the working
		// folder; both are removed in finally, and the OS goes back to Linux.
		ThinClient.currentOSType = Enumerations.OSType.Windows;
		try {
			server.send(96, "A", "240", null, 96);
			assertEquals("downloaded", server.await(m -> m.optString("extra").equals("downloaded"), 15).getString("extra"));
			assertEquals("new connection manager", new String(Files.readAllBytes(update.toPath()), StandardCharsets.UTF_8));
			assertTrue(flag.exists());
			awaitExit();
		}
		finally {
			ThinClient.currentOSType = Enumerations.OSType.Linux;
			update.delete();
			flag.delete();
		}
	}

	@Test
	@Order(20)
	void killFromTheServerQuits() throws Exception {
		// The server's kill command alone makes the client quit.
		server.send(0x57, "A", "240", null, 0x57);
		awaitExit();
	}

	@Test
	@Order(21)
	void exitAsksThenQuits() throws Exception {
		// The quit prompt must be answered Yes, and quitting keeps the last log-in id at 42.
		inBackground(() -> choose(menu("menu.exit")));
		answer(menu("app.quitprompt"), "Yes");
		awaitExit();
		assertEquals("42", settings().getProperty("user.lastlogin.id"));
	}
}

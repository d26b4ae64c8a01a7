package com.valrodor.live.client;

import static org.junit.jupiter.api.Assertions.fail;

import com.valrodor.live.client.controller.WSClient;
import com.valrodor.live.client.view.ThinClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/**
 * The peers the program talks to in the tests: the devices file of the USB stand-in, an EcoSmart Live
 * WebSocket server, and the USB reports the stand-in prints; and helpers to work the program's dialogs.
 */
public class TestPeers {
	/**
	 * Lines the program prints to System.err. They are written from its threads and read here, so
	 * access holds this list's monitor.
	 */
	private static final List<String> usbReports = new ArrayList<String>();

	static {
		// The original stream is kept so the output still shows.
		final PrintStream err = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			private final StringBuilder line = new StringBuilder();

			@Override
			public synchronized void write(int b) {
				err.write(b);
				// A line is kept only once its '\n' is written; a trailing partial line is not
				// matched yet.
				if (b == '\n') {
					synchronized (usbReports) {
						usbReports.add(line.toString());
					}
					line.setLength(0);
				}
				else {
					line.append((char)b);
				}
			}
		}, true));
		// The tests read labels through ThinClient.messages, so the English bundle is set as soon
		// as this class loads.
		ThinClient.messages = ResourceBundle.getBundle("resources/messages_en");
	}

	/**
	 * Plugs in the units of these lines (devices file of the USB stand-in)
	 */
	public static void devices(String... lines) throws Exception {
		// Each call replaces the whole set of plugged-in units. With no lines, nothing is plugged
		// in.
		File file = File.createTempFile("devices", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		System.setProperty("hidapi.devices", file.getPath());
	}

	/**
	 * @return whether a report starting with these hex bytes was written to a USB device since the last call
	 */
	public static boolean sentToUsb(String hexStart) {
		// Every line kept since clearUsbReports is searched and none is removed, so a match stays
		// true until the next clear.
		synchronized (usbReports) {
			boolean sent = false;
			for (String report : usbReports) {
				// The match is case-sensitive, so hexStart must use the case the lines are printed
				// in.
				sent |= report.startsWith("hidapi out " + hexStart);
			}
			return sent;
		}
	}

	public static void clearUsbReports() {
		synchronized (usbReports) {
			usbReports.clear();
		}
	}

	public static int freePort() throws Exception {
		// The port is free once closed, though another process may take it before it is bound
		// again.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * An EcoSmart Live WebSocket: answers clogin and keeps every message it receives. It runs until the
	 * tests end: Java-WebSocket 1.3.0's stop() can deadlock with a connection closing at the same time.
	 */
	public static class Server extends WebSocketServer {
		/**
		 * await() drops every message it passes over, so a message is matched at most once.
		 */
		public final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();
		public volatile WebSocket client;
		public volatile String guid = "guid-1";
		private long userCommandId = 1;

		public Server(int port) throws Exception {
			super(new InetSocketAddress("localhost", port));
			start();
			// start() returns before the server listens; the pause lets it bind before a client
			// connects.
			Thread.sleep(300);
		}

		/**
		 * Connects the program's WebSocket client (ThinClient.wsClient) to this server
		 */
		public WSClient connect() throws Exception {
			ThinClient.wsClient = new WSClient(new URI("ws://localhost:" + getPort() + "/cm/42/1"), new Draft_17(), 42L);
			ThinClient.wsClient.connectBlocking();
			// Waits until the client has logged in before any command is sent, and takes that
			// clogin off the queue.
			await(m -> m.optString("cmd").equals("clogin"), 5);
			return ThinClient.wsClient;
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			client = conn;
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			JSONObject json = new JSONObject(message);
			if (json.optString("cmd").equals("clogin")) {
				// "AA==" is Base64 for one zero byte, read by status() as 0.
				conn.send(new JSONObject().put("cmd", "clogin").put("cm_id", guid).put("status", "AA==").put("user_id", json.optLong("user_id")).toString());
			}
			// Queued after answering, so clogin messages appear in received too.
			received.add(json);
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
		}

		/**
		 * @return the first message received that matches, dropping those before it
		 */
		public JSONObject await(Predicate<JSONObject> match, int seconds) throws InterruptedException {
			long end = System.currentTimeMillis() + seconds * 1000L;
			while (System.currentTimeMillis() < end) {
				JSONObject message = received.poll(100, TimeUnit.MILLISECONDS);
				if (message != null && match.test(message)) {
					return message;
				}
			}
			// fail() throws, so the null below is never returned.
			fail("no matching message from the program within " + seconds + " s");
			return null;
		}

		/**
		 * Sends a command to the program in the wire form ServerRequest reads
		 */
		public void send(int commandId, String target, String targetId, String extra, int... command) {
			byte[] bytes = new byte[command.length];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte)command[i];
			}
			// Each int is cut to its low byte, e.g. 239 becomes 0xEF. cmd_id carries one byte.
			JSONObject json = new JSONObject().put("cmd", "command").put("cm_id", guid).put("user_id", 42).put("user_cmd_id", userCommandId++)
					.put("response_req", true).put("command", Base64.getEncoder().encodeToString(bytes))
					.put("cmd_id", Base64.getEncoder().encodeToString(new byte[] { (byte)commandId })).put("target", target).put("target_id", targetId);
			if (extra != null) {
				json.put("extra", extra);
			}
			client.send(json.toString());
		}
	}

	public static byte[] msg(JSONObject message) {
		return Base64.getDecoder().decode(message.getString("msg"));
	}

	public static int status(JSONObject message) {
		// Only the first byte is used, as a signed value: anything above 127 comes back negative.
		return Base64.getDecoder().decode(message.getString("status"))[0];
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		// getDeclaredField finds only fields declared in the owner's own class, not in its
		// superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T)field.get(owner);
	}

	/**
	 * Waits for a message box showing this text, then presses its button
	 */
	public static void answer(String text, String button) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			for (Window window : Window.getWindows()) {
				// Needs a showing dialog that holds a JOptionPane and a JLabel containing the
				// text, not just equal to it.
				if (window.isShowing() && window instanceof java.awt.Dialog && find(window, JOptionPane.class) != null && contains(window, text)) {
					press(window, button);
					return;
				}
			}
			Thread.sleep(100);
		}
		fail("no message box with " + text);
	}

	/**
	 * Runs a tray menu action or a button that opens a modal window, without waiting for it to close
	 */
	public static void inBackground(Runnable action) {
		Thread thread = new Thread(action);
		// A daemon, so a modal window that is never closed does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	public static void press(Container container, String text) {
		// Depth-first; the first button with exactly this text is clicked.
		for (Component component : all(container)) {
			if (component instanceof AbstractButton && text.equals(((AbstractButton)component).getText())) {
				((AbstractButton)component).doClick();
				return;
			}
		}
		fail("no button " + text);
	}

	public static boolean contains(Container container, String text) {
		for (Component component : all(container)) {
			String shown = component instanceof JLabel ? ((JLabel)component).getText() : null;
			if (shown != null && shown.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public static <T> T find(Container container, Class<T> type) {
		for (Component component : all(container)) {
			if (type.isInstance(component)) {
				return (T)component;
			}
		}
		return null;
	}

	/**
	 * Depth-first, each container before its children.
	 */
	private static List<Component> all(Container container) {
		List<Component> components = new ArrayList<Component>();
		for (Component component : container.getComponents()) {
			components.add(component);
			if (component instanceof Container) {
				components.addAll(all((Container)component));
			}
		}
		return components;
	}
}

/*
 * Stand-in for the EcoSmart Live service (not the real server), for trying the Connection Manager here.
 *
 * Reads the paths of the REST calls from the project's own resources/app.properties and answers them
 * over HTTP (port 80 by default: the code builds the schedules and bridge-addressing URLs from the
 * WebSocket host, with no port). Holds the WebSocket the Connection Manager connects to (port 8887),
 * prints every message it receives, and sends the commands typed on its console.
 *
 * Usage: java -cp target/cm.jar eslstub.EcoSmartLiveServer [httpPort] [wsPort] [dataFolder]
 */
package eslstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valrodor.live.client.util.Enumerations;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class EcoSmartLiveServer extends WebSocketServer {
	private final File dataFolder;
	private WebSocket client;
	private String clientGuid;
	private long clientUserId;
	private long userCommandId = 1;

	public EcoSmartLiveServer(int wsPort, File dataFolder) {
		super(new InetSocketAddress(wsPort));
		this.dataFolder = dataFolder;
	}

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		final int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8887;
		final File data = new File(args.length > 2 ? args[2] : "stubs/server/data");

		Properties app = new Properties();
		app.load(EcoSmartLiveServer.class.getResourceAsStream("/resources/app.properties"));

		final EcoSmartLiveServer server = new EcoSmartLiveServer(wsPort, data);
		server.start();

		HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		final String wsEndpoint = "localhost:" + wsPort;
		http.createContext(app.getProperty("app.url.ecosmartlive.login"), exchange -> {
			Map<String, String> form = form(exchange);
			String email = decode(form.get("l"));
			String password = decode(form.get("l2"));
			JSONObject json = new JSONObject().put("status", "fail");
			for (String line : lines(new File(data, "accounts.txt"))) {
				String[] account = line.trim().split("\\s+");
				if (account.length == 3 && account[0].equalsIgnoreCase(email) && account[1].equals(password)) {
					json = new JSONObject().put("status", "success").put("result", new JSONObject().put("user_id", account[2]).put("wsendpoint", wsEndpoint));
				}
			}
			send(exchange, 200, json.toString().getBytes("UTF-8"));
		});
		for (String key : new String[] { "app.url.ecosmartlive.wsendpoint.get", "app.url.ecosmartlive.wsendpoint.set" }) {
			http.createContext(app.getProperty(key), exchange -> send(exchange, 200, new JSONObject().put("status", "success").put("result", wsEndpoint).toString().getBytes("UTF-8")));
		}
		http.createContext(app.getProperty("app.url.ecosmartlive.firmware"), exchange -> {
			String folder = "B".equals(form(exchange).get("deviceType")) ? "firmware/reeflink" : "firmware/radion";
			File newest = null;
			File[] files = new File(data, folder).listFiles();
			for (File f : files == null ? new File[0] : files) {
				if (newest == null || f.lastModified() > newest.lastModified() || (f.lastModified() == newest.lastModified() && f.getName().compareTo(newest.getName()) > 0)) {
					newest = f;
				}
			}
			JSONObject json = newest == null ? new JSONObject().put("status", "fail")
					: new JSONObject().put("status", "success").put("result", String.format("http://%s/%s/%s", exchange.getRequestHeaders().getFirst("Host"), folder, newest.getName()));
			send(exchange, 200, json.toString().getBytes("UTF-8"));
		});
		http.createContext(app.getProperty("app.url.ecosmartlive.cm"), exchange -> sendFile(exchange, new File(data, "cm_update.jar")));
		final String schedulesPath = app.getProperty("app.url.ecosmartlive.getschedules");
		http.createContext(schedulesPath, exchange -> sendFile(exchange, new File(data, "schedules" + exchange.getRequestURI().getPath().substring(schedulesPath.length()) + ".txt")));
		http.createContext(app.getProperty("app.url.ecosmartlive.bridge.assignaddress"), exchange -> {
			System.out.println("bridge addressing asked: " + form(exchange));
			send(exchange, 200, new JSONObject().put("status", "success").toString().getBytes("UTF-8"));
		});
		http.createContext("/", exchange -> sendFile(exchange, new File(data, exchange.getRequestURI().getPath())));
		http.start();
		System.out.println(String.format("EcoSmart Live stand-in: HTTP on port %d, WebSocket on port %d, data in %s", httpPort, wsPort, data.getPath()));

		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = console.readLine()) != null) {
			try {
				if (!line.trim().isEmpty()) {
					server.command(line.trim());
				}
			}
			catch (Exception ex) {
				System.out.println("not sent: " + ex.getMessage());
			}
		}
	}

	/**
	 * Sends a command typed in readable form, e.g. {"cmd_id":7,"target":"D","target_id":"239","command":[7,239],"response_req":true},
	 * to the connected Connection Manager in the form it reads; "close" closes its connection
	 */
	synchronized void command(String line) throws IOException {
		if (client == null) {
			throw new IOException("no Connection Manager connected");
		}
		if (line.equals("close")) {
			client.close(1000);
			return;
		}
		JSONObject typed = new JSONObject(line);
		JSONArray bytes = typed.getJSONArray("command");
		byte[] command = new byte[bytes.length()];
		for (int i = 0; i < command.length; i++) {
			command[i] = (byte)bytes.getInt(i);
		}
		JSONObject json = new JSONObject();
		json.put("cmd", "command");
		json.put("cm_id", typed.optString("cm_id", clientGuid));
		json.put("user_id", clientUserId);
		json.put("user_cmd_id", userCommandId++);
		json.put("response_req", typed.optBoolean("response_req", true));
		json.put("command", Base64.getEncoder().encodeToString(command));
		json.put("cmd_id", Base64.getEncoder().encodeToString(new byte[] { (byte)typed.getInt("cmd_id") }));
		json.put("target", typed.optString("target", "D"));
		json.put("target_id", typed.optString("target_id", "239"));
		if (typed.has("extra")) {
			json.put("extra", typed.getString("extra"));
		}
		client.send(json.toString());
		System.out.println("sent: " + json);
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		System.out.println("connected: " + handshake.getResourceDescriptor());
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		System.out.println("closed: " + code);
		synchronized (this) {
			if (conn == client) {
				client = null;
			}
		}
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		JSONObject json = new JSONObject(message);
		for (String field : new String[] { "status", "msg" }) {
			if (json.has(field) && !json.getString(field).isEmpty()) {
				json.put(field, readable(Base64.getDecoder().decode(json.getString(field))));
			}
		}
		System.out.println("received: " + json);
		String event = json.optString("event");
		if (event.equals("usb_status") || event.equals("bridge_status")) {
			// acknowledge the USB event, as the Connection Manager repeats it until then
			boolean connected = json.getString("status").equals("01");
			Enumerations.ServerCommand ack = event.equals("usb_status")
					? (connected ? Enumerations.ServerCommand.USBRadionConnectedACK : Enumerations.ServerCommand.USBRadionDisconnectedACK)
					: (connected ? Enumerations.ServerCommand.USBBridgeConnectedACK : Enumerations.ServerCommand.USBBridgeDisconnectedACK);
			try {
				command(new JSONObject().put("cmd_id", ack.getValue()).put("command", new JSONArray().put(ack.getValue())).put("response_req", false).toString());
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		if ("clogin".equals(json.optString("cmd"))) {
			synchronized (this) {
				client = conn;
				clientGuid = UUID.randomUUID().toString();
				clientUserId = json.optLong("user_id", 0);
				JSONObject answer = new JSONObject().put("cmd", "clogin").put("cm_id", clientGuid).put("status", Base64.getEncoder().encodeToString(new byte[1])).put("user_id", clientUserId);
				conn.send(answer.toString());
			}
		}
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		ex.printStackTrace();
	}

	/**
	 * @return the bytes as text where all are printable, else as hex
	 */
	private static String readable(byte[] bytes) {
		boolean text = bytes.length > 1;
		for (byte b : bytes) {
			text &= b >= 0x20 && b < 0x7F;
		}
		if (text) {
			return new String(bytes);
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x ", b & 0xFF));
		}
		return hex.toString().trim();
	}

	private static String decode(String base64) {
		return base64 == null ? "" : new String(Base64.getUrlDecoder().decode(base64.trim()));
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(read(exchange.getRequestBody()), "UTF-8");
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2) {
				form.put(URLDecoder.decode(field[0], "UTF-8"), URLDecoder.decode(field[1], "UTF-8"));
			}
		}
		return form;
	}

	private static String[] lines(File file) throws IOException {
		return new String(read(new FileInputStream(file)), "UTF-8").split("\r?\n");
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		return out.toByteArray();
	}

	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		if (file.isFile() && !exchange.getRequestURI().getPath().contains("..")) {
			send(exchange, 200, read(new FileInputStream(file)));
		}
		else {
			send(exchange, 404, "not found".getBytes("UTF-8"));
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		System.out.println(String.format("%s %s -> %d", exchange.getRequestMethod(), exchange.getRequestURI(), status));
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}

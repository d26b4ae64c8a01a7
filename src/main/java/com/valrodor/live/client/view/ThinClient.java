/*
 * Runs a system-tray client that links a server's WebSocket commands to a USB HID light (Radion)
 * or bridge (Bridge) attached to this computer. Loading the class enforces one instance through a
 * loopback port, detects the OS and loads the HID native library. The constructor then loads
 * properties, messages and the per-user settings file, builds the tray menu, starts the
 * USBHeartbeat monitor, connects to the server, and fetches the newest firmware files in the
 * background. Server commands arrive in commandReceived, which writes 64-byte reports to usbRadion
 * or usbBridge and replies through wsClient. USB plug events arrive in radionUsbEventReceived and
 * bridgeUsbEventReceived, which reopen the device handle and refresh the tray. Public static
 * flags, and Radion.COMMAND_TIMEOUT_SECONDS, carry firmware-update, reset and bridge-setup state
 * across threads and are raised and restored around slow steps.
 */
package com.valrodor.live.client.view;

import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDDeviceNotFoundException;
import com.codeminders.hidapi.HIDManager;
import com.valrodor.live.client.controller.AssignAndGroupProcess;
import com.valrodor.live.client.controller.AssignAndGroupWeb;
import com.valrodor.live.client.controller.Bridge;
import com.valrodor.live.client.controller.BridgeFirmwareUpdateProcess;
import com.valrodor.live.client.controller.ChangeServerEventReceivedListener;
import com.valrodor.live.client.controller.CommandReceivedListener;
import com.valrodor.live.client.controller.ConnectionListener;
import com.valrodor.live.client.controller.DiscoverDevicesProcess;
import com.valrodor.live.client.controller.DiscoverDevicesWeb;
import com.valrodor.live.client.controller.FirmwareUpdateProcess;
import com.valrodor.live.client.controller.FirmwareUpdateWeb;
import com.valrodor.live.client.controller.GuidChangeListener;
import com.valrodor.live.client.controller.ProgramScheduleProcess;
import com.valrodor.live.client.controller.ProgramScheduleWeb;
import com.valrodor.live.client.controller.Radion;
import com.valrodor.live.client.controller.ThinClientKeepAlive;
import com.valrodor.live.client.controller.USBEventReceivedListener;
import com.valrodor.live.client.controller.USBHeartbeat;
import com.valrodor.live.client.controller.WSClient;
import com.valrodor.live.client.model.ClientResponse;
import com.valrodor.live.client.model.Device;
import com.valrodor.live.client.model.ServerRequest;
import com.valrodor.live.client.model.cmd.BridgeFirmwareReport;
import com.valrodor.live.client.model.cmd.FirmwareReport;
import com.valrodor.live.client.model.cmd.GetFirmwareStatus;
import com.valrodor.live.client.model.cmd.GetName;
import com.valrodor.live.client.model.cmd.NameReport;
import com.valrodor.live.client.model.cmd.UsbCommand;
import com.valrodor.live.client.util.Enumerations;
import com.valrodor.live.client.util.Toolbox;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.java_websocket.drafts.Draft_17;
import org.json.JSONObject;

/**
 * The HIDManager callbacks deviceAdded and deviceRemoved are empty here; USB presence changes
 * arrive from USBHeartbeat through the USBEventReceivedListener methods instead. The same instance
 * is registered with wsClient for commands, GUID changes and connection results, with
 * ChangeServerDialog for server changes, and as the window listener of the login and firmware
 * dialogs.
 */
public class ThinClient extends HIDManager implements CommandReceivedListener, USBEventReceivedListener, ChangeServerEventReceivedListener, WindowListener, GuidChangeListener, ConnectionListener {
	public final static int MAJOR_REV = 1;
	public final static int MINOR_REV = 7;
	public final static int BUILD_NUMBER = 6;
	/**
	 * Name passed to System.loadLibrary in the static initializer; the JVM maps it to the
	 * platform's library file name, such as a .dll on Windows.
	 */
	private static String HIDAPI_JNI_LIBRARY = "hidapi-jni";
	/**
	 * Settings file name, resolved under getTempFilePath(); it holds the last login id and email,
	 * the firmware.force flag and an optional server address override.
	 */
	private static final String USER_SETTINGS_FILE = "userSettings.properties";
	private static final String TMP_FIRMWARE_FOLDER = "firmware";
	private static final String TMP_SCHEDULES_FOLDER = "schedules";
	private static final String TMP_LOG_FOLDER = "log";
	/**
	 * Prefix characters for the status menu labels; each label is built as prefix, two spaces,
	 * then the localized text.
	 */
	private static final String CONNECTED_ICON = "\u2713";
	private static final String DISCONNECTED_ICON = "\u00D7";
	/**
	 * Classpath prefix for app.properties, the message bundles and tray images. The constructor
	 * sets it to the empty string whenever any command-line argument is given, so those resources
	 * are then looked up at the classpath root.
	 */
	public static String BASE_RESOURCE_PATH = "resources/";
	public static boolean osSupported = true;
	public static Enumerations.OSType currentOSType = Enumerations.OSType.Windows;
	/**
	 * Device type codes sent to the firmware web service; downloadFirmwareFile also uses them to
	 * pick the per-type firmware subfolder.
	 */
	public static String DEVICE_TYPE_LIGHT = "L";
	public static String DEVICE_TYPE_BRIDGE = "B";
	/**
	 * Cached result of getTempFilePath(), always ending in a file separator once computed; null
	 * until the first call or until setTempFilePath sets it.
	 */
	private String userSettingsPath;
	private String userSettingsPathBase;
	private TrayIcon trayIcon;
	private SystemTray systemTray;
	private boolean isLoggedIn = false;
	private Long userAccountId;
	private String userAccountEmail;
	private String userAccountPassword;
	/**
	 * Shared connection handles: connectToServer replaces wsClient, and the USB connect handlers
	 * replace usbRadion and usbBridge. Being public static, they can be reached without a
	 * ThinClient reference.
	 */
	public static WSClient wsClient;
	public static Radion usbRadion;
	public static Bridge usbBridge;
	private USBHeartbeat usbHeartbeat;
	private ThinClientKeepAlive thinClientKeepAlive;
	/**
	 * One-shot guards: each disconnect refreshes the tray once, and the next connect of the same
	 * device clears the flag again.
	 */
	private boolean showedRadionDisconnectedMessage;
	private boolean showedRadionConnectedMessage;
	private boolean showedBridgeDisconnectedMessage;
	private boolean showedBridgeConnectedMessage;
	private String currentServerAddress;
	private Thread initialUSBConnectionThread;
	private boolean promptingToUpdateUSBFirmware;
	public final static int WEBSOCKET_MIN_POLL_MS = 300000; // 5 min
	public final static int WEBSOCKET_MAX_POLL_MS = 600000; // 10 min
	/**
	 * Source of the random reconnect delay used while connectToServer waits for a server endpoint.
	 */
	private Random randomInterval;
	/**
	 * Set when the server acknowledges a USB connect or disconnect heartbeat (see the ACK branches
	 * of commandReceived). While set, the matching heartbeat is not sent again; a server connect
	 * or disconnect event clears all four flags.
	 */
	private boolean usbRadionDisconnectedAck;
	private boolean usbRadionConnectedAck;
	private boolean usbBridgeDisconnectedAck;
	private boolean usbBridgeConnectedAck;
	public static Properties appProperties;
	public static ResourceBundle messages;
	public static Properties userSettings;	
	private Menu usbDeviceMenu;
	private MenuItem usbFirmwareUpdate;
	private MenuItem usbFactoryReset;
	private MenuItem usbDisableCapSense;
	private MenuItem usbEnableCapSense;
	private MenuItem usbSetValue;
	private MenuItem usbSetSerialNo;
	private Menu allDevicesMenu;
	private MenuItem allDevicesDisableCapSense;
	private MenuItem allDevicesEnableCapSense;
	private Menu usbBridgeMenu;
	private MenuItem usbBridgeFirmwareUpdate;
	private MenuItem usbBridgeFactoryReset;
	private MenuItem usbBridgeChangeWifi;
	private MenuItem usbBridgeSetValue;
	private MenuItem usbBridgeGetUserFiles;
	/**
	 * Becomes true the first time a bridge connects, after which the bridge status item and menu
	 * stay in the popup; no code here sets it back to false.
	 */
	private boolean usbBridgeMenuItemsVisible;
	private PopupMenu popup;
	private MenuItem exit;
	private MenuItem reconnect;
	private MenuItem connectionStatus;
	private MenuItem usbRadionStatus;
	private MenuItem usbBridgeStatus;
	private MenuItem loggedInAsStatus;
	private MenuItem loginLogout;
	private MenuItem setWSServer;
	private MenuItem about;
	private MenuItem goToEcoSmartLive;
	/**
	 * True once the constructor's background thread has saved the newest file for that device
	 * type; the firmware dialogs may then use the file without asking for one.
	 */
	private boolean downloadedLatestRadionFirwmareFile;
	private boolean downloadedLatestBridgeFirwmareFile;
	/**
	 * Local paths of the downloaded firmware files, written by the constructor's background
	 * thread.
	 */
	public static String latestRadionFirmwareFile;
	public static String latestBridgeFirmwareFile;
	/**
	 * Read from firmware.force in the settings file and passed to the tray-started firmware
	 * updates.
	 */
	private boolean forceFirmware;
	/**
	 * Stays false until the last step of the constructor, so setLoggedIn does not start its own
	 * connection while the constructor is still connecting explicitly.
	 */
	private boolean thinClientLoaded;
	private boolean enabledAdvancedCommands;
	/**
	 * exitPending ends the reconnect wait in connectToServer; exitNow is only set at the end of
	 * quitApplication.
	 */
	private boolean exitPending;
	private boolean exitNow;
	/**
	 * Single-flight guard for the 'refresh' status request in commandReceived.
	 */
	private boolean processingRefresh;
	private LoginDialog loginDialog;
	/**
	 * Count of consecutive failed WebSocket connections, raised by notifyConnectionFailed and
	 * reset by notifyConnectionOpened; getWebSocketEndpoint compares it to the configured retry
	 * limit.
	 */
	private int failedAttempts = 0;
	/**
	 * Loopback port bound once per process as a single-instance lock. The ServerSocket is kept in
	 * a static field and is not accepted on here, so the port stays bound until the process ends.
	 */
	private static final int PORT = 9877;
	private static ServerSocket socket;
	/**
	 * Server-supplied 'host:port' string. Its host part, the text before the first colon, also
	 * builds the schedule download and bridge addressing URLs.
	 */
	public static String webSocketEndpoint = null;
	/**
	 * Set while a firmware update started from the tray is running; the USB connect handlers skip
	 * the bricked-device probe while this flag or the web-started flag is set.
	 */
	public static boolean isProcessingCMFirmwareUpdate = false;
	public static boolean isProcessingWebFirmwareUpdate = false;
	/**
	 * Held true during isUSBLightBricked and isUSBBridgeBricked, so a connect event that arrives
	 * during the probe does not start a second probe.
	 */
	public static boolean isCheckingForBrickedUSBDevice = false;
	/**
	 * Set before a SoftReset command is forwarded; the next Radion connect event skips the bricked
	 * probe once and clears it.
	 */
	public static boolean isDeviceResettingFromProgramming = false;
	/**
	 * Bridge setup handshake: isDoingBridgeSetup marks setup in progress; the ConnectedEvent
	 * thread sets uiReadyForBridgeSetup and then waits on receivedBridgeAssignmentMessage, which
	 * commandReceived sets together with bridgeAssignmentSuccess when an AssignAddress reply
	 * arrives. isBridgeDisconnectEventHeard makes the setup unplug path run once.
	 */
	public static boolean isDoingBridgeSetup = false;
	public static boolean uiReadyForBridgeSetup = false;
	public static boolean bridgeAssignmentSuccess = false;
	public static boolean isBridgeDisconnectEventHeard = false;
	public static boolean isBridgeConnectEventHeard = false;
	public static boolean receivedBridgeAssignmentMessage = false;
       
	static {
		// On macOS this system property runs the process as a UI element with no Dock icon or menu
		// bar; it takes effect only if set before AWT starts, which is why it comes first.
		System.setProperty("apple.awt.UIElement", String.valueOf(true));

		// Substring test on the upper-cased os.name; a name matching none of the three keeps the
		// Windows default from the field initializer.
		String OS = (System.getProperty("os.name")).toUpperCase();		
		if (OS.contains("WIN")) {
			currentOSType = Enumerations.OSType.Windows;
		}
		else if (OS.contains("MAC")){
			currentOSType = Enumerations.OSType.Mac;
		}
		else if (OS.contains("NUX")) {
			currentOSType = Enumerations.OSType.Linux;
		}
		// Runs before anything touches USB or the UI, so a second instance ends before doing any
		// work.
		thinClientIsRunning();
		checkIfEcoSmartConfigUtilityRunning();

		try {
			// check os version
			if (currentOSType == Enumerations.OSType.Mac) {
				String v = System.getProperty("os.version");
				// An os.version such as 10.5.8 splits into 10, 5 and 8: major 10 with minor 5 is
				// below 6 and is unsupported. 10.6 passes, and any major version above 10 skips
				// the minor check and passes.
				String[] vFragments = v.split("\\.");
				int minorVersion;
				if (Integer.parseInt(vFragments[0]) < 10) {
					// older than mac os x
					osSupported = false;
				}
				else if (Integer.parseInt(vFragments[0]) == 10) {
					minorVersion = Integer.parseInt(vFragments[1]);
					if (minorVersion < 6) {
						// mac os x older than 10.6
						osSupported = false;
					}
				}				
			}
			else if (currentOSType == Enumerations.OSType.Linux) {
				osSupported = true;
			}
		
			if (osSupported) {
		    	// Loads the native HID library that the device classes need. An
		    	// UnsatisfiedLinkError is an Error rather than an Exception, so the catch below
		    	// does not handle it.
		    	System.loadLibrary(HIDAPI_JNI_LIBRARY);
			}
			else {
				JOptionPane.showMessageDialog(null, "Your computer's operating system isn't supported by EcoSmart Live.\r\n\r\nSupported operating systems include:\r\n - Windows XP or newer\r\n - MacOS X 10.6.x or newer", "Fatal Error", JOptionPane.ERROR_MESSAGE);
				// Status 0 after the user has seen the unsupported-OS message.
				System.exit(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void thinClientIsRunning() {
		try {
			byte[] byteAddress = {127, 0, 0, 1};
			socket = new ServerSocket(PORT, 0, InetAddress.getByAddress(byteAddress));
		}
		catch (BindException e) {
			System.exit(1);
		}
		catch (IOException e) {
			System.exit(2);
		}
	}

	/**
	 * Windows only: runs tasklist.exe /nh (list without a header) and scans each non-blank line,
	 * case-insensitively, for the other utility's process name. A match shows an error and exits
	 * with status 0. Other platforms skip the check, and any failure to run or read tasklist is
	 * ignored so startup goes on.
	 */
	private static void checkIfEcoSmartConfigUtilityRunning() {
		try {
			Process p;
			if (currentOSType == Enumerations.OSType.Windows) {
				p = Runtime.getRuntime().exec("tasklist.exe /nh");
				
				BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			    String line;
			    boolean foundEcoSmartConfigUtility = false;
			    while ((line = input.readLine()) != null) {
			    	if (!(line.trim().equals(""))) {
			    		if (line.toLowerCase().contains("ecosmart config utility")) {
			    			foundEcoSmartConfigUtility = true;
			    			break;
			    		}
			    	}
			    }
	
			    // Closing the reader after the scan releases the process output stream, whether
			    // the loop broke early or read to the end.
			    input.close();
	
			    if (foundEcoSmartConfigUtility) {
					JOptionPane.showMessageDialog(null, "An instance of the EcoSmart Config Utility PC application is currently running on your computer.\r\n\r\nPlease close it and reopen the Connection Manager.", "Error", JOptionPane.ERROR_MESSAGE);
					System.exit(0);
			    }					
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Order matters: properties and messages must load before initSystemTray reads menu labels,
	 * the tray must exist before any status update touches its items, and the heartbeat starts
	 * before any connect so status checks read a live monitor. A failure to load app.properties
	 * propagates to the caller.
	 */
	public ThinClient(String[] args) throws Exception {
		if (args != null && args.length > 0) {
			BASE_RESOURCE_PATH = "";
		}

		setThinClientLoaded(false);
		setShowedRadionDisconnectedMessage(false);
		setShowedRadionConnectedMessage(false);
		setShowedBridgeDisconnectedMessage(false);
		setShowedBridgeConnectedMessage(false);
		setDownloadedLatestRadionFirwmareFile(false);
		setEnabledAdvancedCommands(false);
		setExitPending(false);
		setProcessingRefresh(false);
		setUsbRadionDisconnectedAck(false);
		setUsbRadionConnectedAck(false);
		setUsbBridgeDisconnectedAck(false);
		setUsbBridgeConnectedAck(false);
		// Shared Random for connectToServer's reconnect delays; created before any connection
		// attempt can need it.
		setRandomInterval(new Random());
		
		// load app properties
		appProperties = new Properties();
		appProperties.load(this.getClass().getResourceAsStream(String.format("/%sapp.properties", BASE_RESOURCE_PATH)));
		// load app messages
		String lang = System.getProperty("user.language");
		// Only en, it and de are taken straight from the system language. Any other language uses
		// app.language from app.properties, or en when that key is absent; a system language of fr
		// with app.language=de loads messages_de.
		if (!lang.equalsIgnoreCase("en") && !lang.equalsIgnoreCase("it") && !lang.equalsIgnoreCase("de")) {
			if (appProperties != null && appProperties.containsKey("app.language")) {
				lang = appProperties.getProperty("app.language");
			}
			else {
				lang = "en";
			}
		}
		System.out.println(String.format("Using language: %s", lang));
		if (currentOSType == Enumerations.OSType.Windows) {
			System.out.println(String.format("OS: Windows"));
		}
		else if (currentOSType == Enumerations.OSType.Mac) {
			System.out.println(String.format("OS: Mac"));
		}		
		else if (currentOSType == Enumerations.OSType.Linux) {
			System.out.println(String.format("OS: Linux"));
		}
		// Bundle name is the resource prefix plus messages_<lang>, for example
		// resources/messages_it when launched without arguments.
		messages = ResourceBundle.getBundle(String.format("%smessages_%s", BASE_RESOURCE_PATH, lang));
		// load user preferences
		userSettings = new Properties();
		
		// check for file dir
		if (!applicationFileExists(USER_SETTINGS_FILE)) {
			// create file dir
			createUserSettingsFile();
		}
		// A read or parse failure is ignored, and startup continues with whatever settings were
		// applied before the failure.
		try {
			loadUserSettings();
		} catch (Exception ex) {
		}
		
		// A non-empty server address saved in the user settings, as written by
		// changeServerEventReceived, overrides the packaged default.
		if (userSettings.containsKey("app.url.ecosmartlive") && !userSettings.getProperty("app.url.ecosmartlive").isEmpty()) {
			setCurrentServerAddress(userSettings.getProperty("app.url.ecosmartlive"));
		}
		else {
			setCurrentServerAddress(appProperties.getProperty("app.url.ecosmartlive"));
		}

		// show splash screen
		SplashDialog splashDialog = new SplashDialog();
		splashDialog.setVisible(true);
		
		// A tray failure, including a platform with no system tray, is fatal: the user sees an
		// error and the process exits.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			this.initSystemTray();
		}
		catch (Exception ex) {
			JOptionPane.showMessageDialog(null, messages.getString("ui.init.fatalerror"), messages.getString("notification.caption.fatalerror"), JOptionPane.ERROR_MESSAGE);
			setExitPending(true);
			System.exit(0);
		}

		// instantiate USB heartbeat monitor
		startUSBHeartbeat();
		
		// loadUserSettings may already have restored a saved login, so this connects at once; a
		// failure only refreshes the tray to the disconnected state.
		if (isLoggedIn() && wsClient == null) {			
			try {
				connectToServer(null);
			}
			catch (Exception ex) {
				updateAppConnectionStatusForRadion();
			}
		}
		// With no saved login, tries the one-time installer credentials; if their login dialog
		// completes, the connection is made the same way.
		if(!isLoggedIn()) {
			loginWithInstallerCredentials();
			if (isLoggedIn() && wsClient == null) {			
				try {
					connectToServer(null);
				}
				catch (Exception ex) {
					updateAppConnectionStatusForRadion();
				} 
			}
		}
		
		// Reports a finished self-update to the server when updateConnectionManager left its
		// marker file on the previous run.
		checkForUpdateFile();

		// Fetches the newest light firmware and then the newest bridge firmware, away from the
		// startup path. Each download clears that type's folder first, and a failure only leaves
		// the matching downloaded flag false.
		Thread firmwareFileThread = new Thread(new Runnable() {
			public void run () {
				String latestFirmwareFile = getLatestFirmwareFile(DEVICE_TYPE_LIGHT);
				if (latestFirmwareFile != null && latestFirmwareFile.length() > 0) {
					try {
						latestRadionFirmwareFile = downloadFirmwareFile(latestFirmwareFile, DEVICE_TYPE_LIGHT);
						if (latestRadionFirmwareFile != null && latestRadionFirmwareFile.length() > 0) {						
							setDownloadedLatestRadionFirwmareFile(true);
						}
					}
					catch (Exception ex) {
						setDownloadedLatestRadionFirwmareFile(false);
					}
				}
				latestFirmwareFile = getLatestFirmwareFile(DEVICE_TYPE_BRIDGE);
				if (latestFirmwareFile != null && latestFirmwareFile.length() > 0) {
					try {
						latestBridgeFirmwareFile = downloadFirmwareFile(latestFirmwareFile, DEVICE_TYPE_BRIDGE);
						if (latestBridgeFirmwareFile != null && latestBridgeFirmwareFile.length() > 0) {						
							setDownloadedLatestBridgeFirwmareFile(true);
						}
					}
					catch (Exception ex) {
						setDownloadedLatestBridgeFirwmareFile(false);
					}
				}
			}
		});
		firmwareFileThread.start();

		setThinClientLoaded(true);				
	}
	
	/**
	 * Marker path is 'update' relative to the working directory on Windows, inside the app
	 * bundle's Contents/Resources/Java on macOS, and empty on other systems, where
	 * File("").exists() is false so nothing happens. When the marker exists and a logged-in client
	 * is present, a thread waits 5 s, sends an UpdateConnectionManager response with extra
	 * 'updated', and deletes the marker so the report goes out only once.
	 */
	private void checkForUpdateFile() {
		String updateFileName = "";

		if (currentOSType == Enumerations.OSType.Windows) {
			updateFileName = "update";
		}
		else if (currentOSType == Enumerations.OSType.Mac) {
			updateFileName = String.format("%s%s%s%s%s%s%s%s%s", "EcoSmart Live Connection Manager.app", System.getProperty("file.separator"), "Contents", System.getProperty("file.separator"), "Resources", System.getProperty("file.separator"), "Java", System.getProperty("file.separator"), "update");
		}
		
		File f = new File(updateFileName);
		
		if (f.exists() && wsClient != null && isLoggedIn()) {
			final ServerRequest sr = new ServerRequest();
			byte[] cmd = new byte[1];
			cmd[0] = (byte)Enumerations.ServerCommand.UpdateConnectionManager.getValue();
			sr.setCommandId(cmd[0]);
			sr.setCommand(cmd);
			sr.setTarget("A");
			// Target 'A' and target id 240 match the 'downloaded' report built in
			// updateConnectionManager.
			sr.setTargetId("240");
			sr.setUserId(getUserAccountId());
	
			try {
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(5000);
							wsClient.send(ClientResponse.getCommandResponse(sr, (byte)0, new byte[1], "updated"));
							f.delete();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
				t.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Creates the settings directory, an empty settings file, the firmware folder with one
	 * subfolder per device type, and the schedules folder. getTempFilePath() already ends in a
	 * separator, so folder names are appended to it directly.
	 */
	private void createUserSettingsFile() throws Exception {
		File f = new File(getTempFilePath());
		f.mkdirs();
		
		new File(getTempFilePath() + System.getProperty("file.separator") + USER_SETTINGS_FILE).createNewFile();
				
		// create firmware file dir
		f = new File(getTempFilePath() + TMP_FIRMWARE_FOLDER);
		f.mkdirs();

		// create Radion firmware file dir
		f = new File(getTempFilePath() + TMP_FIRMWARE_FOLDER + System.getProperty("file.separator") + "Radion");
		f.mkdirs();

		// create ReefLink firmware file dir
		f = new File(getTempFilePath() + TMP_FIRMWARE_FOLDER + System.getProperty("file.separator") + "ReefLink");
		f.mkdirs();
		
		f = new File(getTempFilePath() + TMP_SCHEDULES_FOLDER);
		f.mkdirs();
	}
	
	/**
	 * A saved user.lastlogin.id above 0 restores the account id and email and sets the login flag.
	 * An absent id or an id of 0 resets the account to id 0 with an empty email, logged out; a
	 * non-numeric id throws, which the constructor ignores.
	 */
	private void loadUserSettings() throws Exception {
		if (userSettings == null)
			userSettings = new Properties(); 
		
		FileInputStream in = new FileInputStream(getTempFilePath() + System.getProperty("file.separator") + USER_SETTINGS_FILE);
		userSettings.load(in);
		in.close();
		
		if (userSettings.containsKey("user.lastlogin.id") && Long.parseLong(userSettings.getProperty("user.lastlogin.id")) > 0) {
			setUserAccountId(Long.parseLong(userSettings.getProperty("user.lastlogin.id")));
			setUserAccountEmail(userSettings.getProperty("user.lastlogin.email"));
			setLoggedIn(true);
		}
		else {
			userSettings.put("user.lastlogin.id", 0);
			userSettings.put("user.lastlogin.email", "");
			setUserAccountId((long)0);
			setUserAccountEmail("");
			setLoggedIn(false);
		}
		
		if (!userSettings.containsKey("firmware.force")) {
			userSettings.put("firmware.force", "false");
			setForceFirmware(false);
		}
		else {
			// firmware.force is true only for the exact text 'true'; when the key is absent it is
			// added as 'false' and written back the next time the settings are stored.
			setForceFirmware(userSettings.getProperty("firmware.force").equals("true") ? true : false);
		}
	}

	/**
	 * Looks for the file directly under getTempFilePath(). Any error counts as absent, which makes
	 * the constructor rebuild the folder layout.
	 */
	private boolean applicationFileExists(String file) {
		boolean exists = false;
		
		try {
			String path = String.format("%s%s%s", getTempFilePath(), System.getProperty("file.separator"), file);
			File f = new File(path);
			exists = f.exists();
		}
		catch (Exception ex) {
			exists = false;
		}
		
		return exists;
	}
	
	/**
	 * The listener is added before the monitor starts, so the first connect event it reports
	 * reaches this instance.
	 */
	private void startUSBHeartbeat() {
		setUsbHeartbeat(new USBHeartbeat());
		getUsbHeartbeat().addListener(this);
		getUsbHeartbeat().start();
	}
	
	/**
	 * Stops the monitor only while its thread is alive, so a second call or a never-started
	 * monitor does nothing.
	 */
	private void stopUSBHeartbeat() {
		if (getUsbHeartbeat() != null) {
			if (getUsbHeartbeat().isAlive()) {
				getUsbHeartbeat().stop();
			}
		}
	}
	
	/**
	 * Needs a positive account id; otherwise it only refreshes the tray. It closes any previous
	 * client, then uses the endpoint argument or asks the server for one. If that lookup fails, it
	 * blocks the calling thread and retries until an endpoint arrives or an exit is pending. On
	 * success it fills the URL template, connects, starts a short USB poll and restarts the
	 * keep-alive.
	 */
	private void connectToServer(String wsEndpoint) throws Exception {
		updateAppConnectionStatusForRadion();
		
		if (getUserAccountId() > 0) {
			try {
				if (wsClient != null) {
					// The old client is detached from this listener before it is closed; if either
					// call throws, the reference is dropped and a new client is built below.
					wsClient.removeListener(this);
					wsClient.close();
				}
			} catch (Exception ex) {
				wsClient = null;
				ex.printStackTrace();
			}
			if (wsEndpoint != null && wsEndpoint.length() > 0) {
				webSocketEndpoint = wsEndpoint;
			}
			else {
				webSocketEndpoint = getWebSocketEndpoint();
			}
			if (webSocketEndpoint == null) {
				// unable to connect to server
				// keep trying at random intervals
				while (!isExitPending()) {
					System.out.println("Disconnected from ESL. Trying again...");
					try {
						// Random delay in the range 300000 to 599999 ms: nextInt returns 0 to
						// 599999, and any value below the minimum is raised by 300000. So 120000
						// becomes 420000, while 450000 stays as it is.
						int threadSleepMS = getRandomInterval().nextInt(WEBSOCKET_MAX_POLL_MS);
						if (threadSleepMS < WEBSOCKET_MIN_POLL_MS) {
							threadSleepMS += WEBSOCKET_MIN_POLL_MS;
						}
						Thread.sleep(threadSleepMS);
					} catch (InterruptedException e) {					
					}
					
					webSocketEndpoint = getWebSocketEndpoint();
					
					if (webSocketEndpoint != null && webSocketEndpoint.length() > 0) {
						break;
					}
				}
				
				// An exit requested during the wait returns without connecting.
				if (isExitPending()) {
					return;
				}
			}
			
			// A success reply with an empty result skips connecting, and this path does not retry.
			if (!webSocketEndpoint.isEmpty()) {
				// The placeholders <wsendpoint>, <user_id> and <mac_addr> in the
				// websocket.endpoint template are filled from the endpoint, the account id and
				// getMACAddress().
				String websocketURL = appProperties.getProperty("websocket.endpoint")
						.replace("<wsendpoint>", webSocketEndpoint)
						.replace("<user_id>", getUserAccountId().toString())
						.replace("<mac_addr>", getMACAddress());

				wsClient = new WSClient(new URI(websocketURL), new Draft_17(), getUserAccountId());
				wsClient.addListener(this);
				wsClient.addGuidChangeListener(this);
				wsClient.addConnectionListener(this);
				wsClient.connect();
	
				updateAppConnectionStatusForRadion();

				// poll for existing USB connections
				initialUSBConnectionThread = new Thread(new Runnable() {
					public void run() {
						try {
							int count = 1;

							while (count++ <= 5) {
								Thread.sleep(500);
			
								if (getUsbHeartbeat() != null && getUsbHeartbeat().isUSBDeviceConnected(Enumerations.USBDeviceType.RadionOS)) {
			    					wsClient.sendRadionHeartbeatMessage(true);
			    				}
							}
						} catch (Exception ex) {
						}
					}
				});
				initialUSBConnectionThread.start();
				
				// Keeps a single keep-alive: the old one is stopped before a new one is created,
				// and setThinClientKeepAlive starts it; errors here are ignored.
				try {
					if (getThinClientKeepAlive() != null)
						getThinClientKeepAlive().stop();
					setThinClientKeepAlive(new ThinClientKeepAlive());
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Stops the keep-alive only while it is alive; quitApplication calls this during shutdown.
	 */
	private void stopThinClientKeepAlive() {
		if (getThinClientKeepAlive() != null) {
			if (getThinClientKeepAlive().isAlive()) {
				getThinClientKeepAlive().stop();
			}
		}
	}

	/**
	 * Called by setLoggedIn on a change from false to true; a connection error only refreshes the
	 * tray.
	 */
	private void loginAndConnect() {
		if (isLoggedIn()) {			
			try {
				connectToServer(null);
			}
			catch (Exception ex) {
				updateAppConnectionStatusForRadion();
			}
		}
	}
	
	/**
	 * Throws when the platform has no system tray, which the constructor treats as fatal. The icon
	 * starts as the disconnected image for this OS. The advanced items are created here but
	 * attached only after the shift and right-click gesture, and the icon is added to the tray
	 * last, after every listener is set.
	 */
	private void initSystemTray() throws Exception {
		if (!SystemTray.isSupported()) {
			throw new Exception();
		}

	    ClassLoader classLoader = Thread.currentThread().getContextClassLoader(); 
	    String trayImage = String.format("%stray_icon_disconnected_win.png", BASE_RESOURCE_PATH);
	    if (currentOSType == Enumerations.OSType.Mac) {
	    	trayImage = String.format("%stray_icon_disconnected_mac.png", BASE_RESOURCE_PATH);
	    }
	    else if (currentOSType == Enumerations.OSType.Linux) {
	    	trayImage = String.format("%stray_icon_disconnected_linux.png", BASE_RESOURCE_PATH);
	    }
	    // Loaded through the context class loader, so the path has no leading slash, unlike the
	    // constructor's Class.getResourceAsStream lookup of app.properties, which uses a leading
	    // '/'.
	    InputStream input = classLoader.getResourceAsStream(trayImage);
	    
		Image icon = ImageIO.read(input);
		
		trayIcon = new TrayIcon(icon);

		systemTray = SystemTray.getSystemTray();

		popup = new PopupMenu();

		about = new MenuItem(messages.getString("menu.about"));
		goToEcoSmartLive = new MenuItem(messages.getString("menu.gotoecosmartlive"));
		exit = new MenuItem(messages.getString("menu.exit"));
		reconnect = new MenuItem(messages.getString("menu.reconnect"));
		
		// Status lines are disabled items that serve only as labels; the updateAppConnectionStatus
		// methods relabel them and enable them while connected.
		connectionStatus = new MenuItem(String.format("%s  %s", DISCONNECTED_ICON, messages.getString("connection.server.disconnected")));
		connectionStatus.setFont(new Font("Dialog", Font.ITALIC, 12));
		connectionStatus.setEnabled(false);
		
		usbRadionStatus = new MenuItem(String.format("%s  %s", DISCONNECTED_ICON, messages.getString("connection.usb.disconnected")));
		usbRadionStatus.setFont(new Font("Dialog", Font.ITALIC, 12));
		usbRadionStatus.setEnabled(false);
		
		usbBridgeStatus = new MenuItem(String.format("%s  %s", DISCONNECTED_ICON, messages.getString("connection.usb.bridge.disconnected")));
		usbBridgeStatus.setFont(new Font("Dialog", Font.ITALIC, 12));
		usbBridgeStatus.setEnabled(false);

		setWSServer = new MenuItem(messages.getString("menu.changeserver"));
		
		// radion menu items
		usbDeviceMenu = new Menu(messages.getString("menu.usbdevice"));
		usbFirmwareUpdate = new MenuItem(messages.getString("menu.usbdevice.firmware"));
		usbFactoryReset = new MenuItem(messages.getString("menu.usbdevice.factoryreset"));
		usbDisableCapSense = new MenuItem(messages.getString("menu.disablecapsense"));
		usbEnableCapSense = new MenuItem(messages.getString("menu.enablecapsense"));
		usbSetValue = new MenuItem(messages.getString("menu.usbdevice.more"));
		usbSetSerialNo = new MenuItem("Set Serial Number...");
		
		usbDeviceMenu.add(usbFirmwareUpdate);
		usbDeviceMenu.add(usbFactoryReset);
		usbDeviceMenu.addSeparator();
		usbDeviceMenu.add(usbDisableCapSense);
		usbDeviceMenu.add(usbEnableCapSense);

		// all devices menu items
		allDevicesMenu = new Menu(messages.getString("menu.alldevices"));
		allDevicesDisableCapSense = new MenuItem(messages.getString("menu.disablecapsense"));
		allDevicesEnableCapSense = new MenuItem(messages.getString("menu.enablecapsense"));
		
		allDevicesMenu.add(allDevicesDisableCapSense);
		allDevicesMenu.add(allDevicesEnableCapSense);

		// bridge menu items
		usbBridgeMenu = new Menu(messages.getString("menu.usbdevice.bridge"));
		usbBridgeFirmwareUpdate = new MenuItem(messages.getString("menu.usbdevice.firmware"));
		usbBridgeFactoryReset = new MenuItem(messages.getString("menu.usbdevice.bridge.factoryreset"));
		usbBridgeChangeWifi = new MenuItem(messages.getString("menu.usbdevice.bridge.changewifi"));
		usbBridgeSetValue = new MenuItem(messages.getString("menu.usbdevice.more"));
		usbBridgeGetUserFiles = new MenuItem(messages.getString("menu.usbdevice.bridge.getuserfiles"));
				
		usbBridgeMenu.add(usbBridgeFirmwareUpdate);
		usbBridgeMenu.add(usbBridgeFactoryReset);
		usbBridgeMenu.add(usbBridgeChangeWifi);

		trayIcon.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
			}

			@Override
			public void mouseEntered(MouseEvent arg0) {
			}

			@Override
			public void mouseExited(MouseEvent arg0) {
			}

			@Override
			public void mousePressed(MouseEvent arg0) {
			}

			@Override
			public void mouseReleased(MouseEvent arg0) {
				// Runs only once: after the first shift and right-click release, the flag blocks
				// adding the items and their listeners a second time.
				if (arg0.getButton() == MouseEvent.BUTTON3 && arg0.isShiftDown() && !isEnabledAdvancedCommands()) {
					// shift + right-click enables the advanced commands
					setEnabledAdvancedCommands(true);
					usbDeviceMenu.addSeparator();
					usbDeviceMenu.add(usbSetValue);
					usbDeviceMenu.add(usbSetSerialNo);

					usbSetValue.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							UsbCommandDialog usbCommandDialog = new UsbCommandDialog();
		  					usbCommandDialog.setVisible(true);
						}
					});

					usbSetSerialNo.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							SerialNumberDialog serialNumberDialog = new SerialNumberDialog();
		  					serialNumberDialog.setVisible(true);
						}
					});
					
					// Index 3 of the popup built at the end of this method, which is just before
					// the logged-in status line as long as no bridge items have been inserted.
					popup.insert(setWSServer, 3);
					
					setWSServer.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							ChangeServerDialog dialog = new ChangeServerDialog(getCurrentServerAddress());
							dialog.addListener(ThinClient.this);
							dialog.setVisible(true);
						}
					});
					
					// Later firmware dialogs then ask for a file instead of using the downloaded
					// one (see updateUSBLightFirmware); quitApplication sets the value back to
					// false.
					appProperties.setProperty("firmwareupdate.promptforfile", "true");
					
					usbBridgeMenu.addSeparator();
					usbBridgeMenu.add(usbBridgeSetValue);
					usbBridgeMenu.add(usbBridgeGetUserFiles);
					
					usbBridgeSetValue.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							BridgeUsbCommandDialog bridgeUsbCommandDialog = new BridgeUsbCommandDialog();
		  					bridgeUsbCommandDialog.setVisible(true);
						}
					});

					usbBridgeGetUserFiles.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							JOptionPane.showMessageDialog(null, messages.getString("dialog.bridge.getuserfiles.getting"), messages.getString("menu.usbdevice.bridge.getuserfiles"), JOptionPane.INFORMATION_MESSAGE);
							
							Thread getUserFilesThread = new Thread(new Runnable() {
								public void run() {
									// The transfer from the bridge into the log folder runs on its
									// own thread, off the event thread.
									usbBridge.getUserFiles(getTempFilePath() + TMP_LOG_FOLDER);
								}
							});
							getUserFilesThread.start();							
						}
					});
				}
			}			
		});
		
		// An account id of 0 means logged out; otherwise the label shows the email saved in the
		// settings.
		if (getUserAccountId() == 0) {
			loginLogout = new MenuItem(messages.getString("menu.login"));
			loggedInAsStatus = new MenuItem(messages.getString("menu.notloggedin"));
		}
		else {
			loginLogout = new MenuItem(messages.getString("menu.logout"));
			loggedInAsStatus = new MenuItem(String.format("%s %s", messages.getString("menu.loggedin"), userSettings.getProperty("user.lastlogin.email")));
		}
		
		loggedInAsStatus.setFont(new Font("Dialog", Font.ITALIC, 12));
		loggedInAsStatus.setEnabled(false);

		exit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {				
				// Only Yes quits; No, Cancel or closing the dialog leaves the app running.
				int result = JOptionPane.showOptionDialog(null, messages.getString("app.quitprompt"), messages.getString("notification.caption.confirm"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null); 
		        if (result == JOptionPane.YES_OPTION) {
		        	quitApplication(true);
		        }
			}
		});		

		reconnect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// connect off the event thread: a failed endpoint lookup retries for minutes
				new Thread(new Runnable() {
					public void run() {
						try {
							connectToServer(null);
						}
						catch (Exception ex) {
							updateAppConnectionStatusForRadion();
						}
					}
				}).start();
			}
		});		

		loginLogout.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// When logged in, this item logs out first and then opens the login dialog; when
				// logged out it only opens the dialog. The dialog's result is picked up in
				// windowClosing.
				if (isLoggedIn()) {
					logoutAndPersist();
					loggedInAsStatus.setLabel(messages.getString("menu.notloggedin"));
				}
				loginDialog = new LoginDialog(String.format("%s%s", getCurrentServerAddress(), appProperties.getProperty("app.url.ecosmartlive.login")));
				loginDialog.addWindowListener(ThinClient.this);
				loginDialog.setVisible(true);
			}
		});
		
		usbFirmwareUpdate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateUSBLightFirmware();				
			}
		});		

		usbFactoryReset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int result = JOptionPane.showOptionDialog(null, messages.getString("app.factoryresetprompt.usb"), messages.getString("notification.caption.confirm"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null); 
		        if (result == JOptionPane.YES_OPTION) {
					// 64-byte HID output report: byte 0 is report id 0, byte 1 the command, byte 2
					// the target address (USB for the attached device), and the rest are zero.
					// Write errors are ignored.
					byte[] buf = new byte[64];

					buf[0] = 0;
					buf[1] = (byte)Enumerations.RadionCommand.FactoryReset.getValue(); // command
					buf[2] = (byte)Enumerations.DeviceAddress.USB.getValue();
					for (int i = 3; i <= 63; i++)
						buf[i] = 0;

					try {
						usbRadion.write(buf, false, true);
					} catch (Exception ex) {					
					}
		        }
			}
		});		

		usbDisableCapSense.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cap-sense toggles show a balloon only when toggleCapSenseButtons reports
				// success; the USB address targets the attached light, while the all-devices items
				// below use the AllDevices address.
				if (usbRadion.toggleCapSenseButtons(Enumerations.DeviceAddress.USB.getValue(), false)) {
					trayIcon.displayMessage(messages.getString("notification.caption.info"), messages.getString("notification.caption.disablecapsense"), TrayIcon.MessageType.INFO);
				}
			}
		});		
		
		usbEnableCapSense.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (usbRadion.toggleCapSenseButtons(Enumerations.DeviceAddress.USB.getValue(), true)) {
					trayIcon.displayMessage(messages.getString("notification.caption.info"), messages.getString("notification.caption.enablecapsense"), TrayIcon.MessageType.INFO);
				}
			}
		});		
		
		allDevicesDisableCapSense.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (usbRadion.toggleCapSenseButtons(Enumerations.DeviceAddress.AllDevices.getValue(), false)) {
					trayIcon.displayMessage(messages.getString("notification.caption.info"), messages.getString("notification.caption.disablecapsense"), TrayIcon.MessageType.INFO);
				}
			}
		});		

		allDevicesEnableCapSense.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (usbRadion.toggleCapSenseButtons(Enumerations.DeviceAddress.AllDevices.getValue(), true)) {
					trayIcon.displayMessage(messages.getString("notification.caption.info"), messages.getString("notification.caption.enablecapsense"), TrayIcon.MessageType.INFO);
				}
			}
		});		
		
		about.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AboutDialog aboutDialog = new AboutDialog();
  				aboutDialog.setVisible(true);
			}
		});		
		
		goToEcoSmartLive.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Opens the current server address in the default browser; any failure is
					// ignored.
					Desktop.getDesktop().browse(new URI(getCurrentServerAddress())); //opens default browser to open page
				}
				catch (Exception ex) {
					
				}
			}
		});		
		
		usbBridgeFirmwareUpdate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateUSBBridgeFirmware();
			}
		});		

		usbBridgeFactoryReset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int result = JOptionPane.showOptionDialog(null, messages.getString("app.factoryresetprompt.usb.bridge"), messages.getString("notification.caption.confirm"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null); 
		        if (result == JOptionPane.YES_OPTION) {
					byte[] buf = new byte[64];

					buf[0] = 0;
					buf[1] = (byte)Enumerations.BridgeCommand.FactoryReset.getValue(); // command
					buf[2] = (byte)Enumerations.DeviceAddress.USB.getValue();
					for (int i = 3; i <= 63; i++)
						buf[i] = 0;

					try {
						usbBridge.write(buf, false, true);
					} catch (Exception ex) {					
					}
		        }
			}
		});		

		usbBridgeChangeWifi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Set before the browser opens, so a USB unplug during the Wi-Fi change takes the
				// setup path in bridgeUsbEventReceived and is not sent as a normal disconnect
				// heartbeat.
				isDoingBridgeSetup = true;
				launchWebBridgeSetup(false);
			}
		});		

		// add tray items
		popup.add(connectionStatus);
		popup.add(usbRadionStatus);
		popup.addSeparator();
		popup.add(loggedInAsStatus);
		popup.add(loginLogout);
		popup.add(goToEcoSmartLive);
		popup.addSeparator();
		popup.add(usbDeviceMenu);
		popup.addSeparator();
		popup.add(allDevicesMenu);
		popup.addSeparator();
		popup.add(about);
		popup.addSeparator();		
		popup.add(exit);

		trayIcon.setToolTip(messages.getString("app.title"));
		trayIcon.setPopupMenu(popup);
		systemTray.add(trayIcon);
		
		// A first-run or logged-out start shows a warning balloon once the icon is in the tray.
		if (!isLoggedIn()) {
			trayIcon.displayMessage(messages.getString("notification.caption.notloggedin"), messages.getString("login.notloggedin"), TrayIcon.MessageType.WARNING);
		}
	}
	
	/**
	 * Clears the account fields and login flag before closing the socket, then writes id 0 and an
	 * empty email to the settings file; write errors are ignored. The tray is left showing a login
	 * item and the disconnected state.
	 */
	private void logoutAndPersist() {
		setUserAccountId((long)0);
		setUserAccountEmail("");
		setUserAccountPassword("");
		setLoggedIn(false);
		if (wsClient != null)
			wsClient.close();
		userSettings.setProperty("user.lastlogin.id", getUserAccountId().toString());
		userSettings.setProperty("user.lastlogin.email", getUserAccountEmail());
		try {	
			String path = String.format("%s%s%s", getTempFilePath(), System.getProperty("file.separator"), USER_SETTINGS_FILE);			
			FileOutputStream out = new FileOutputStream(path);
			userSettings.store(out, null);
			out.close();
		}
		catch (Exception e) {
				
		}
		loginLogout.setLabel(messages.getString("menu.login"));
		updateAppConnectionStatusForRadion();
	}
	
	/**
	 * Order: exitPending comes first, so a connectToServer retry loop stops at its next check.
	 * Then the settings are saved, the Radion handle is closed, the background threads are stopped
	 * and the tray icon is removed. exitNow is set last, and this method does not end the process
	 * itself.
	 */
	private void quitApplication(boolean exit) {
		setExitPending(true);
		persistUserSettings();
		appProperties.setProperty("firmwareupdate.promptforfile", "false");
		try {
			if (usbRadion != null)
				usbRadion.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			stopUSBHeartbeat();
			stopThinClientKeepAlive();
			systemTray.remove(trayIcon);
		} catch (Exception ex) {
			
		}
		setExitNow(true);
	}
	
	/**
	 * Saves the account fields and the whole userSettings, including any server override, to the
	 * settings file. It then switches the tray labels to the logged-in state and calls
	 * setLoggedIn(true); after startup, a change from false to true there connects to the server.
	 */
	private void persistUserSettings() {
		userSettings.setProperty("user.lastlogin.id", getUserAccountId().toString());
		userSettings.setProperty("user.lastlogin.email", getUserAccountEmail());
		try {		
			String path = getTempFilePath() + USER_SETTINGS_FILE;
			FileOutputStream out = new FileOutputStream(path);
			userSettings.store(out, null);
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		loginLogout.setLabel(messages.getString("menu.logout"));
		loggedInAsStatus.setLabel(String.format("%s %s", messages.getString("menu.loggedin"), userSettings.getProperty("user.lastlogin.email")));

		setLoggedIn(true);
	}
	
	/**
	 * Dispatches on the command id in two tiers. The first chain handles bridge setup, Wi-Fi,
	 * settings, server events, ACKs, kill, update and ping whatever the devices are doing. All
	 * other commands run only when usbRadion or usbBridge exists and is idle; otherwise they are
	 * dropped with no reply. Any exception anywhere closes and reopens usbRadion.
	 */
	@Override
	public void commandReceived(final com.valrodor.live.client.model.ServerRequest deviceCommand) {
		try {
			// BridgeSetupComplete ends the setup handshake and clears its flags, then falls
			// through to the generic forwarding below.
			if (deviceCommand.getCommandId() == Enumerations.BridgeCommand.BridgeSetupComplete.getValue()) {
				isDoingBridgeSetup = false;
				isBridgeDisconnectEventHeard = false;
				isBridgeConnectEventHeard = false;
			}
			else if (deviceCommand.getCommandId() == Enumerations.BridgeCommand.GetWifiScanResults.getValue()) {
				if (usbBridge != null && getUsbHeartbeat().isUSBDeviceConnected(Enumerations.USBDeviceType.BridgeOS)) {
					// Passes true when command byte 2 is 1. The reply format 'count[list' splits
					// on '[' into the count and the list, so '3[a,b,c' gives count '3' and list
					// 'a,b,c'. Any other shape sends count '0' and an empty list.
					String results = usbBridge.getWifiScanResults(deviceCommand.getCommand()[2] == 1 ? true : false);
					String[] resultTokens = results.split("\\[");
					String strCount = "0";
					String wifiNetworkList = "";
					if (resultTokens.length == 2) {
						strCount = resultTokens[0];
						wifiNetworkList = resultTokens[1];
					}					
					// pause execution here
					Thread.sleep(1000);
					wsClient.send(ClientResponse.getCommandResponse(deviceCommand, (byte)0, strCount.getBytes(), wifiNetworkList));					
				}
				// Returns even when no bridge is attached, so in that case no reply is sent.
				return;
			}
			else if (deviceCommand.getCommandId() == Enumerations.BridgeCommand.SetSetting.getValue()) {
				// Long values go to the bridge in chunks of at most
				// BRIDGE_SET_SETTING_MAX_CHUNK_SIZE, each tagged with its 1-based index and the
				// total count. With a chunk size of 32, a 70-character value gives n = 2 + 1 = 3
				// chunks of 32, 32 and 6 characters. success holds the result of the last chunk
				// write.
				if (usbBridge != null && getUsbHeartbeat().isUSBDeviceConnected(Enumerations.USBDeviceType.BridgeOS)) {
					boolean success = false;
					String val = deviceCommand.getExtra();
					if (val != null && val.length() > 0) {
						List<String> chunks = new ArrayList<String>();
						int n = 1;
						if (val.length() > Bridge.BRIDGE_SET_SETTING_MAX_CHUNK_SIZE) {
							// break up into chunks
							n = val.length() / Bridge.BRIDGE_SET_SETTING_MAX_CHUNK_SIZE;
							n += ((val.length() % Bridge.BRIDGE_SET_SETTING_MAX_CHUNK_SIZE) > 0 ? 1 : 0);
							for (int j = 0; j < n; j++) {
								String chunk = val.substring(j * Bridge.BRIDGE_SET_SETTING_MAX_CHUNK_SIZE, Math.min((j + 1) * Bridge.BRIDGE_SET_SETTING_MAX_CHUNK_SIZE, val.length()));
								chunks.add(chunk);
							}
						}
						else {
							chunks.add(val);
						}

						for (int j = 0; j < chunks.size(); j++) {
							// The setting type is command byte 2 read as unsigned, so the byte
							// 0xF0 gives 240, not -16.
							success = usbBridge.setBridgeSetting((int)deviceCommand.getCommand()[2] & 0x00FF, j + 1, chunks.size(), chunks.get(j));
						}
					}
					
					// The reply echoes the command bytes in a 64-byte array. Status 0 means the
					// last chunk succeeded, and extra 'wifi_set' marks the two Wi-Fi network
					// setting types.
					byte[] response = new byte[64];
					for (int i = 0; i < deviceCommand.getCommand().length; i++) {
						response[i] = deviceCommand.getCommand()[i];
					}
					wsClient.send(ClientResponse.getCommandResponse(deviceCommand, (byte)(success ? 0 : 1), response, (deviceCommand.getCommand()[2] == Enumerations.BridgeSetSettingType.SelectDiscoveredWifiNetwork.getValue() || deviceCommand.getCommand()[2] == Enumerations.BridgeSetSettingType.OtherNetwork.getValue()) ? "wifi_set" : ""));					
					// Returns only when a bridge is attached; without one, SetSetting falls
					// through to the generic path below.
					return;
				}
			}
			else if (deviceCommand.getCommandId() == Enumerations.BridgeCommand.VerifyWifiConnection.getValue()) {
				boolean success = usbBridge.verifyWifiConnection();
				// Status 0 for a verified Wi-Fi connection and 1 otherwise, with no payload or
				// extra.
				wsClient.send(ClientResponse.getCommandResponse(deviceCommand, (byte)(success ? 0 : 1), null, null));
				return;
			}
			else if (deviceCommand.getUserCommandId() == Enumerations.ServerCommand.DisconnectedEvent.getValue()) {
				System.out.println("Disconnected from server...");
				setUsbRadionConnectedAck(false);
				setUsbRadionDisconnectedAck(false);
				setUsbBridgeConnectedAck(false);
				setUsbBridgeDisconnectedAck(false);
				Thread connectionThread = new Thread(new Runnable() {
					public void run() {
						try {
							connectToServer(null);						
						}
						catch (Exception ex) {

						}
					}
				});
				connectionThread.start();
				return;
			}
			else if (deviceCommand.getCommandId() == Enumerations.ServerCommand.ConnectedEvent.getValue()) {
				setUsbRadionConnectedAck(false);
				setUsbRadionDisconnectedAck(false);
				setUsbBridgeConnectedAck(false);
				setUsbBridgeDisconnectedAck(false);
				Thread connectionThread = new Thread(new Runnable() {
					public void run() {
						try {
							connectToServer(null);
							if (isDoingBridgeSetup && !uiReadyForBridgeSetup) {
								uiReadyForBridgeSetup = true;
								while (!receivedBridgeAssignmentMessage) {
									Thread.sleep(1000);
								}								
								wsClient.sendBridgeSetupInitMessage(usbBridge.getSerialNumber(), bridgeAssignmentSuccess);
							}
						}
						catch (Exception ex) {

						}
					}
				});
				connectionThread.start();
				return;
			}
			else if (deviceCommand.getCommandId() == Enumerations.ServerCommand.USBRadionConnectedACK.getValue()) {
				setUsbRadionConnectedAck(true);
				setUsbRadionDisconnectedAck(false);
				return;
			}
			else if (deviceCommand.getCommandId() == Enumerations.ServerCommand.USBRadionDisconnectedACK.getValue()) {
				setUsbRadionDisconnectedAck(true);
				setUsbRadionConnectedAck(false);
				return;
			}
			else if (deviceCommand.getCommandId() == Enumerations.ServerCommand.USBBridgeConnectedACK.getValue()) {
				setUsbBridgeConnectedAck(true);
				setUsbBridgeDisconnectedAck(false);
				return;
			}
			else if (deviceCommand.getCommandId() == Enumerations.ServerCommand.USBBridgeDisconnectedACK.getValue()) {
				setUsbBridgeDisconnectedAck(true);
				setUsbBridgeConnectedAck(false);
				return;
			}
			else if (deviceCommand.getCommandId() == Enumerations.ServerCommand.KillConnectionManager.getValue()) {
				// A server kill request runs the same shutdown as the tray's exit item.
				quitApplication(true);
				return;
			}
			else if (deviceCommand.getCommandId() == Enumerations.ServerCommand.UpdateConnectionManager.getValue()) {
				// The balloon shows before the download starts; updateConnectionManager then quits
				// the app once the new jar is saved.
				trayIcon.displayMessage(messages.getString("notification.caption.info"), messages.getString("software.updating"), TrayIcon.MessageType.INFO);
				updateConnectionManager();
				return;
			}
			else if (deviceCommand.getCommandId() == Enumerations.ServerCommand.PingConnectionManager.getValue()) {
				// reply with the USB connection status
				byte status = 1;
				// Status 0 when a Radion is attached, 1 otherwise.
				if (getUsbHeartbeat() != null && getUsbHeartbeat().isUSBDeviceConnected(Enumerations.USBDeviceType.RadionOS)) {
					status = 0;
				}				
				
				String extra = deviceCommand.getExtra();
				if (extra != null && !extra.isEmpty()) {
					// Extra is pipe-separated, with the admin account id in field 1: 'x|77' sends
					// the reply as account 77, and the customer id is put back right after
					// sending. An empty extra falls through to the generic path.
					String[] params = extra.split("\\|");
					Long adminUserAccountId = Long.parseLong(params[1]);
					Long customerUserAccountId = wsClient.getUserAccountId();
					wsClient.setUserAccountId(adminUserAccountId);
					wsClient.send(ClientResponse.getCommandResponse(deviceCommand, status, null, deviceCommand.getExtra()));
					wsClient.setUserAccountId(customerUserAccountId);
					return;
				}
			}
			
			// Gate for device commands: it passes when at least one of the two handles exists and
			// is not executing a command.
			if ((usbRadion != null && !usbRadion.isExecutingCommand()) || (usbBridge != null && !usbBridge.isExecutingCommand())) {
						if (deviceCommand.getCommandId() == Enumerations.ServerCommand.AssignAndGroup.getValue()) {
							// Bridge targets return without action; any other target starts
							// assign-and-group through AssignAndGroupWeb with the request's user
							// id and extra.
							if (!deviceCommand.getTarget().equals(Enumerations.TargetType.Bridge.getValue())) {
								AssignAndGroupProcess assignAndGroupProcess = new AssignAndGroupProcess(deviceCommand.getUserId(), deviceCommand.getExtra());
	
								// instantiate assign and group web handler
								AssignAndGroupWeb assignAndGroupWeb = new AssignAndGroupWeb(deviceCommand, assignAndGroupProcess);
								assignAndGroupWeb.startAssignAndGroup();
							}
							return;
						}
						else if (deviceCommand.getCommandId() == Enumerations.ServerCommand.DiscoverAndQuery.getValue()) {
							if (!deviceCommand.getTarget().equals(Enumerations.TargetType.Bridge.getValue())) {
								DiscoverDevicesProcess discoverDevicesProcess = new DiscoverDevicesProcess(getUserAccountId());
	
								// instantiate device discovery web handler
								DiscoverDevicesWeb discoverDevicesWeb = new DiscoverDevicesWeb(deviceCommand, discoverDevicesProcess);
								discoverDevicesWeb.startDeviceDiscovery();
							}
							return;
						}
						else if (deviceCommand.getCommandId() == Enumerations.ServerCommand.SwitchWebSocket.getValue()) {
							String wsEndpoint = deviceCommand.getExtra();
							if (wsEndpoint != null && wsEndpoint.length() > 0) {
								System.out.println("Switching server address...");
							}
							return;
						}
						else if (deviceCommand.getCommandId() == Enumerations.ServerCommand.ProgramSchedule.getValue()) {
							if (!deviceCommand.getTarget().equals(Enumerations.TargetType.Bridge.getValue())) {
								// The schedule file is downloaded first; a null path from a failed
								// download is handed to ProgramScheduleProcess unchanged.
								String downloadedSchedulesFilePath = downloadSchedulesFile();
								ProgramScheduleProcess programScheduleProcess = new ProgramScheduleProcess(downloadedSchedulesFilePath, deviceCommand.getExtra());
	
								// instantiate program schedule web handler
								ProgramScheduleWeb programScheduleWeb = new ProgramScheduleWeb(deviceCommand, programScheduleProcess);
								programScheduleWeb.startScheduleProgramming();
							}
							return;
						}
						else if (deviceCommand.getCommandId() == Enumerations.ServerCommand.SetGroupLayout.getValue()) {
							if (!deviceCommand.getTarget().equals(Enumerations.TargetType.Bridge.getValue())) {
								// Extra holds entries of colon fields joined by '|', then '_' and
								// an action string; fields 0, 1 and 3 are the device id, layout X
								// and offset. For '5:0:a:10|7:3:a:0_save', device 5 gets layout X
								// 255 (0 maps to 255) and offset 600, device 7 gets X 3 and offset
								// 0, and the reply's extra becomes 'save'.
								String layoutDeviceParams = deviceCommand.getExtra();
								String[] paramsAndAction = layoutDeviceParams.split("_");
								String[] layoutParam = paramsAndAction[0].split("\\|");
								for (String lp : layoutParam) {
									String[] deviceParam = lp.split(":");
									int deviceId = Integer.parseInt(deviceParam[0]);
									int groupLayoutX = Integer.parseInt(deviceParam[1]);
									if (groupLayoutX == 0)
										groupLayoutX = 255;
									int offset = Integer.parseInt(deviceParam[3]);
									
									// set group layout X
									byte[] buf = new byte[64];
									byte[] response;
									
									buf[0] = 0;
									// Sends command byte 22 with the device id and layout X;
									// whether it returns a response decides if the offset is
									// written.
									buf[1] = 22;
									buf[2] = (byte)deviceId;
									buf[3] = (byte)groupLayoutX;
									for (int j = 4 ; j <= 63 ; j++)
										buf[j] = 0;
									
									response = usbRadion.write(buf, deviceCommand.isResponseRequired(), true);

									// pause execution here
									Thread.sleep(200);

									// The time-base offset is written only when the layout write
									// returned a response.
									if (response != null) {
										// set time base offset
										buf[0] = 0;
										buf[1] = (byte)Enumerations.RadionCommand.SetAdvancedSetting.getValue();
										buf[2] = (byte)deviceId;
										buf[3] = (byte)Enumerations.AdvancedSettingType.SetTimeBaseOffset.getValue();												
										byte[] offsetBytes = new byte[2];
										// The offset times 60 is serialized into two bytes, which
										// go into buf[4] and buf[5] in the reverse of their order
										// in offsetBytes.
										Toolbox.SerializeInt16(offsetBytes, offset * 60, 0);
										buf[4] = (byte)(offsetBytes[1] & 0xFF);
										buf[5] = (byte)(offsetBytes[0] & 0xFF);
										for (int j = 6 ; j <= 63 ; j++)
											buf[j] = 0;
										usbRadion.write(buf, false, true);
	
										// pause execution here
										Thread.sleep(200);										
									}
								}
								deviceCommand.setExtra(paramsAndAction[1]);
								wsClient.send(ClientResponse.getCommandResponse(deviceCommand, (byte)0, null));
							}
							return;
						}
						else if (deviceCommand.getCommandId() == Enumerations.ServerCommand.FirmwareUpdate.getValue()) {
							// Extra is the firmware URL. The file is downloaded first, and a
							// failed or empty download replies with status 1 and an error text.
							// Command byte 2 equal to 1 forces the update. For target 'A' with
							// more than three command bytes, every byte from index 3 on is a
							// device id; otherwise the target id is used alone.
							int deviceId = Integer.parseInt(deviceCommand.getTargetId());
							final String target = deviceCommand.getTarget();
							boolean runningOS = true;
							boolean forceFirmware = false;
							String firmwareUpdateUrl = deviceCommand.getExtra();
							String localFirmwareUpdateFile = downloadFirmwareFile(firmwareUpdateUrl, DEVICE_TYPE_LIGHT);
							if (localFirmwareUpdateFile != null && localFirmwareUpdateFile.length() > 0) {
								List<Device> devices = new ArrayList<Device>();
								List<Integer> deviceIds = new ArrayList<Integer>();
								byte[] cmd = deviceCommand.getCommand();
								forceFirmware = (cmd[2] == 1);
								if (target.equals("A") && cmd.length > 3) {
									// all devices
									for (int idx = 3; idx < cmd.length; idx++) {
										deviceIds.add((int)cmd[idx]);
									}
								}
								else {
									deviceIds.add(deviceId);
								}
								// Each device is queried for its firmware status, and when its OS
								// is running its name replaces the default label. A device whose
								// status query fails is still listed, as not running the OS.
								for (int id : deviceIds) {
									String modelAndVersionName = "Unnamed Radion";
									GetFirmwareStatus getFirmwareStatusCmd = new GetFirmwareStatus();
									FirmwareReport currentFirmware = null;
									
									try {
										currentFirmware = new FirmwareReport(usbRadion.write(getFirmwareStatusCmd.toArray(id), getFirmwareStatusCmd.isResponseRequired(), true));
										runningOS = currentFirmware.isOSRunning();
									}
									catch (Exception ex) {
										runningOS = false;
									}
									
									if (runningOS) {
										GetName getNameCmd = new GetName(GetName.NameType.Device);
										NameReport nameReport = null;
										
										try {
											nameReport = new NameReport(usbRadion.write(getNameCmd.toArray(id), getNameCmd.isResponseRequired(), true));
											modelAndVersionName = nameReport.getName();
										}
										catch (IOException ex) {
										}							
									}

									Device device = new Device(DEVICE_TYPE_LIGHT, id, modelAndVersionName);									
									devices.add(device);
								}
								
								FirmwareUpdateProcess firmwareUpdate = new FirmwareUpdateProcess(devices, localFirmwareUpdateFile, false, forceFirmware, true);
								FirmwareUpdateWeb firmwareUpdateWeb = new FirmwareUpdateWeb(deviceCommand, firmwareUpdate);
								firmwareUpdateWeb.startFirmwareUpdate();							
							}
							else {
								wsClient.send(ClientResponse.getCommandResponse(deviceCommand, (byte)1, "An error occurred while downloading the required firmware file.".getBytes(), "0"));
							}
							return;
						}
						else if (deviceCommand.getCommandId() == Enumerations.RadionCommand.SetAdvancedSetting.getValue() && !deviceCommand.getExtra().equalsIgnoreCase("local_control")) {
							String[] deviceIds = deviceCommand.getExtra().split(",");
							boolean previewOrSetTrim = false;
							String trimCommand = "";
							if (deviceIds != null && deviceIds.length == 1 && deviceIds[0].toLowerCase().indexOf("trim") != -1) {
								// process this command only once
								trimCommand = deviceIds[0];
								previewOrSetTrim = true;
								deviceIds[0] = String.valueOf(deviceCommand.getTargetId());
							}
	
							byte[] cmdBytes = deviceCommand.getCommand();
							byte[] buf = new byte[64];
	
							// verify command
							byte[] verifyBuf = new byte[64];
	
							// buf is the command shifted right by one behind report id 0,
							// zero-filled to 64 bytes. verifyBuf is a copy whose command byte
							// becomes ReadByteEEPROM, with bytes 3 and 4 later set to the address
							// to read.
							buf[0] = 0;
							for (int idx = 0; idx < cmdBytes.length; idx++)
								buf[idx + 1] = cmdBytes[idx];
							for (int idx = cmdBytes.length + 1; idx <= 63; idx++)
								buf[idx] = 0;
	
							for (int idx = 0; idx < buf.length; idx++)
								verifyBuf[idx] = buf[idx];
							verifyBuf[1] = UsbCommand.MessageType.ReadByteEEPROM.getValue();
							
							byte[] response = null;
							for (String deviceId : deviceIds) {
								// Each device id from extra overwrites the address byte in turn;
								// buf is reused, so byte 2 is the only byte that differs between
								// devices.
								buf[2] = (byte)Integer.parseInt(deviceId);
								verifyBuf[2] = buf[2];
	
								// pause execution here
								Thread.sleep(200);
	
								// Acclimate and LunarPhases always wait for a reply, even when the
								// request did not ask for one.
								if (buf[3] == Enumerations.AdvancedSettingType.Acclimate.getValue() || buf[3] == Enumerations.AdvancedSettingType.LunarPhases.getValue()) {
									deviceCommand.setResponseRequired(true);
								}
	
								response = usbRadion.write(buf, deviceCommand.isResponseRequired(), true);
	
								if ((buf[3] == Enumerations.AdvancedSettingType.Acclimate.getValue() || buf[3] == Enumerations.AdvancedSettingType.LunarPhases.getValue()) && response != null && response[0] == Enumerations.RadionCommandResponse.Ack.getValue()) {
									// response code 4: skip verification for this device
									continue;
								}

								// pause execution here
								Thread.sleep(200);

								if (!previewOrSetTrim) {
									if (buf[3] == Enumerations.AdvancedSettingType.EcoSmartParticipation.getValue()) {
										// verify new setting
										int address = Enumerations.MemoryAddress.EcoSmartParticipation.getValue();
										verifyBuf[3] = (byte)((address >> 8) & 0xFF);
										verifyBuf[4] = (byte)(address & 0xFF);
		
										response = usbRadion.write(verifyBuf, true, true);
										if (response != null) {
											if (buf[4] != response[4]) {
												// advanced setting didn't get set
												System.out.println("advanced setting error");
											}
										}
									}
									else if (buf[3] == Enumerations.AdvancedSettingType.OverrideTimeout.getValue()) {
										// verify new setting
										int address = Enumerations.MemoryAddress.OverrideTimerHigh.getValue();
										verifyBuf[3] = (byte)((address >> 8) & 0xFF);
										verifyBuf[4] = (byte)(address & 0xFF);
										
										response = usbRadion.write(verifyBuf, true, true);
										if (response != null) {
											if (buf[4] != response[4]) {
												// advanced setting didn't get set
												System.out.println("advanced setting error");
											}
										}
	
										address = Enumerations.MemoryAddress.OverrideTimerLow.getValue();
										verifyBuf[3] = (byte)((address >> 8) & 0xFF);
										verifyBuf[4] = (byte)(address & 0xFF);
	
										response = usbRadion.write(verifyBuf, true, true);
										if (response != null) {
											if (buf[5] != response[4]) {
												// advanced setting didn't get set
												System.out.println("advanced setting error");
											}
										}
									}
								}
							}
							// Always status 0, with the setting type byte as extra, so type 7
							// sends '7'.
							wsClient.send(ClientResponse.getCommandResponse(deviceCommand, (byte)0, null, String.valueOf(buf[3])));
							return;
						}
						else if (deviceCommand.getCommandId() == Enumerations.RadionCommand.GetDeviceStatus.getValue() && deviceCommand.getExtra() != null && deviceCommand.getExtra().equals("refresh")) {
							if (isProcessingRefresh()) {
								// already in progress - do not queue again
								return;
							}
							setProcessingRefresh(true);
						}
						else if (deviceCommand.getCommandId() == Enumerations.RadionCommand.SoftReset.getValue()) {
							// Marks the coming USB reconnect as a reset, so radionUsbEventReceived
							// skips the bricked probe for it.
							isDeviceResettingFromProgramming = true;
						}
	
						// Generic path: the command bytes go behind report id 0 in a zero-filled
						// 64-byte report, the same layout as the advanced-setting buffer.
						byte[] cmdBytes = deviceCommand.getCommand();
						byte[] buf = new byte[64];
	
						buf[0] = 0;
						for (int index = 0; index < cmdBytes.length; index++)
							buf[index + 1] = cmdBytes[index];
						for (int index = cmdBytes.length + 1; index <= 63; index++)
							buf[index] = 0;
	
						byte[] response = null;
						// Bridge targets go to usbBridge; every other target goes to usbRadion.
						if (deviceCommand.getTarget().equals(Enumerations.TargetType.Bridge.getValue())) {
							response = usbBridge.write(buf, deviceCommand.isResponseRequired(), true);
						}
						else {
							if (deviceCommand.getCommandId() == Enumerations.RadionCommand.GetDeviceStatus.getValue()) {
								// Status reads wait 5 s instead of the default; the shared timeout
								// is reset to 30 after the write.
								Radion.COMMAND_TIMEOUT_SECONDS = 5;
							}
	
							response = usbRadion.write(buf, deviceCommand.isResponseRequired(), true);
						}

						if (deviceCommand.getCommandId() == Enumerations.RadionCommand.GetDeviceStatus.getValue()) {
							if (response != null) {
								// pause execution here
								Thread.sleep(200);

								// also read the device name and append it to the status response
								byte[] buf2 = new byte[64];
								buf2[0] = 0;
								buf2[1] = (byte)Enumerations.RadionCommand.GetName.getValue();
								buf2[2] = cmdBytes[1];
								buf2[3] = 1;
								for (int n = 4; n < 64; n++)
									buf2[n] = 0;

								// When the target byte, read as unsigned, is 238, bytes 57 to 63
								// of the original command are copied into the name request.
								if (((int)cmdBytes[1] & 0x00FF) == 238) {
									// get remaining bytes from original command
									for (int i = 57; i < 64; i++) {
										buf2[i] = buf[i];
									}
								}
	
								byte[] response2 = usbRadion.write(buf2, true, true);
								if (response2 != null) {
									// concatenate two arrays
									byte[] tmp = new byte[64];
									for (int i = 0; i < 64; i++)
										tmp[i] = response[i];
									response = new byte[128];
									for (int i = 0; i < 64; i++)
										response[i] = tmp[i];
									for (int i = 0; i < 64; i++)
										response[i + 64] = response2[i];
								}
							}
							else {
								// With no status, extras starting with 'usb|' or 'wireless|' get a
								// zeroed reply with the command id in byte 0 and the target id in
								// byte 1, and '-timeout' is appended, so 'usb|3' becomes
								// 'usb|3-timeout'. Because that reply is not null, the status sent
								// is 0.
								if (deviceCommand.getExtra() != null && deviceCommand.getExtra().length() > 0) {
									if (deviceCommand.getExtra().startsWith("usb|") || deviceCommand.getExtra().startsWith("wireless|")) {
										// request timed out - report back an empty status
										deviceCommand.setExtra(deviceCommand.getExtra() + "-timeout");
										response = new byte[64];
										response[0] = (byte)Enumerations.RadionCommand.GetDeviceStatus.getValue();
										response[1] = (byte)Integer.parseInt(deviceCommand.getTargetId());
										for (int n = 2; n < 64; n++)
											response[n] = 0;
									}
								}
							}
						}
						else {
							// During bridge setup, response byte 2 equal to 0 marks a successful
							// assignment; setting receivedBridgeAssignmentMessage releases the
							// ConnectedEvent thread that is waiting for it.
							if (isDoingBridgeSetup && deviceCommand.getCommandId() == Enumerations.BridgeCommand.AssignAddress.getValue()) {
								bridgeAssignmentSuccess = (response[2] == 0);
								receivedBridgeAssignmentMessage = true;
							}
						}
	
						// Status 1 only when a reply was required and none came; a missing reply
						// to a command that needed none stays 0.
						byte status = 0;
						Radion.COMMAND_TIMEOUT_SECONDS = 30; // reset to default timeout value
						if (response == null && deviceCommand.isResponseRequired()) {
							// no response; but one was expected 
							status = 1;
						}
						
						// AssignDeviceAddress and SetAdvancedSetting (the 'local_control' case)
						// send their reply and return; other replies go on to the refresh
						// follow-up check.
						if (deviceCommand.isResponseRequired()) {
							if (deviceCommand.getCommandId() == Enumerations.RadionCommand.AssignDeviceAddress.getValue()) {
								wsClient.send(ClientResponse.getCommandResponse(deviceCommand, status, response, deviceCommand.getExtra()));
								return;
							}
							else if (deviceCommand.getCommandId() == Enumerations.RadionCommand.SetAdvancedSetting.getValue()) {
								wsClient.send(ClientResponse.getCommandResponse(deviceCommand, status, response, deviceCommand.getExtra()));
								return;
							}
	
							wsClient.send(ClientResponse.getCommandResponse(deviceCommand, status, response, deviceCommand.getExtra()));
	
							if (deviceCommand.getCommandId() == Enumerations.RadionCommand.GetDeviceStatus.getValue() && deviceCommand.getExtra() != null && deviceCommand.getExtra().equals("refresh")) {
								if (response == null) {
									// no status to flag the subnet from: the failure has been sent, take the next refresh
									setProcessingRefresh(false);
									return;
								}
								// flag whether the USB device is on the user's subnet
								final ServerRequest deviceCommandCopy = deviceCommand;
								// The USB device (target id equal to the USB address) is flagged
								// ':0' when the subnet byte in its status differs from the subnet
								// derived from the account id, and ':1' otherwise. Any other
								// target always gets ':1', so 'refresh' becomes 'refresh:1'.
								if (Integer.parseInt(deviceCommand.getTargetId()) == Enumerations.DeviceAddress.USB.getValue() && response[Enumerations.DeviceStatusReportOffset.Subnet.getValue()] != Toolbox.getDeviceSubnetID(getUserAccountId())) {
									deviceCommandCopy.setExtra(String.format("%s:0", deviceCommandCopy.getExtra()));
								}
								else {
									deviceCommandCopy.setExtra(String.format("%s:1", deviceCommandCopy.getExtra()));
								}
		
								// A follow-up QueryDevices to the USB address runs on its own
								// thread with a 120 s timeout, reusing the same request object
								// with its command id changed. The reply carries the
								// subnet-flagged extra, and processingRefresh is cleared after
								// that send.
								Thread t = new Thread(new Runnable() {
									public void run() {
										Radion.COMMAND_TIMEOUT_SECONDS = 120;
										byte[] r = null;
										byte[] buffer = new byte[64];
										deviceCommandCopy.setCommandId((byte)Enumerations.RadionCommand.QueryDevices.getValue());
										buffer = new byte[64];
										buffer[0] = 0;
										buffer[1] = (byte)Enumerations.RadionCommand.QueryDevices.getValue();
										buffer[2] = (byte)Enumerations.DeviceAddress.USB.getValue();
										for (int i = 3; i < 64; i++) {
											buffer[i] = 0;
										}
										
										try {
											r = usbRadion.write(buffer, true, true);
										} catch (Exception e) {
											e.printStackTrace();
										}
										
										byte s = 0;
										if (r == null && deviceCommandCopy.isResponseRequired()) {
											// no response; but one was expected 
											s = 1;
										}
										
										Radion.COMMAND_TIMEOUT_SECONDS = 30; // reset to default timeout value
										try {
											wsClient.send(ClientResponse.getCommandResponse(deviceCommandCopy, s, r, deviceCommandCopy.getExtra()));
											setProcessingRefresh(false);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
								t.start();
							}
						}
						else {
							// Commands that need no reply still get a status-only response.
							wsClient.send(ClientResponse.getCommandResponse(deviceCommand, status, null));
						}
			}
		} catch (Exception ex) {
			// Any failure, including a malformed extra, closes and reopens the Radion handle; no
			// reply is sent for the failed command.
			if (usbRadion != null) {
				try {
					usbRadion.close();
					usbRadion.open();
				} catch (Exception e1) {
				}
			}
		}
	}
	
	/**
	 * Calls the firmware web service with the device type and returns the 'result' URL only when
	 * status is 'success'. A missing status, an error reply or a network failure returns null,
	 * which the constructor's thread treats as nothing to download.
	 */
	private String getLatestFirmwareFile(String deviceType) {
		String firmwareFileUrl = null;
		Map<String, String> request = new HashMap<String, String>();
		request.put("deviceType", deviceType);

		try {		
			String result;
			String response = Toolbox.callRestfulWebService(String.format("%s%s", getCurrentServerAddress(), appProperties.getProperty("app.url.ecosmartlive.firmware")), request);
			JSONObject json = new JSONObject(response);
			if (json.has("status") && json.getString("status").equals("success")) {
				result = json.getString("result");
				firmwareFileUrl = result;
			}			
		}
		catch (Exception ex) {
			firmwareFileUrl = null;			
		}
		
		return firmwareFileUrl;
	}

	/**
	 * After the configured number of consecutive failed connections, counted by
	 * notifyConnectionFailed and reset by notifyConnectionOpened, the 'set' endpoint is called
	 * instead of 'get'. With a retry setting of 3, lookups after three failures use 'set'. Returns
	 * the 'result' host:port on success; any other reply or error returns null.
	 */
	private String getWebSocketEndpoint() {
		String wsEndpoint = null;
		Map<String, String> request = new HashMap<String, String>();
		request.put("userAccountId", String.valueOf(getUserAccountId()));

		try {
			int maxTries = Integer.parseInt(appProperties.getProperty("app.url.ecosmartlive.wsendpoint.retries"));
			String endpoint = failedAttempts >= maxTries ? appProperties.getProperty("app.url.ecosmartlive.wsendpoint.set") : appProperties.getProperty("app.url.ecosmartlive.wsendpoint.get");
			String response = Toolbox.callRestfulWebService(String.format("%s%s", getCurrentServerAddress(), endpoint), request);
			JSONObject json = new JSONObject(response);
			if (json.getString("status").equals("success")) {
				wsEndpoint = json.getString("result");
			}
			else {
				wsEndpoint = null;
			}
		}
		catch (Exception ex) {
			wsEndpoint = null;
		}

		return wsEndpoint;
	}
	
	/**
	 * Deletes every file already in the type's folder first, so only the newest download stays
	 * there. The file name is the URL's last path segment, so .../fw/x.hex gives x.hex. The body
	 * is copied line by line as text and rewritten in ASCII with CRLF endings. Errors reach the
	 * caller after both streams are closed.
	 */
	private String downloadFirmwareFile(String firmwareFileUrl, String deviceType) throws Exception {
		String localFirmwareFile = "";
		BufferedReader iin = null;
		BufferedWriter out = null;
		
		try {
			String firmwareFileName = firmwareFileUrl.substring(firmwareFileUrl.lastIndexOf("/") + 1, firmwareFileUrl.length());

			// check for dir
			String firmwareDir = getTempFilePath() + TMP_FIRMWARE_FOLDER;

			if (deviceType.equalsIgnoreCase(DEVICE_TYPE_LIGHT)) {
				firmwareDir += System.getProperty("file.separator") + "Radion";
			}
			else if (deviceType.equalsIgnoreCase(DEVICE_TYPE_BRIDGE)) {
				firmwareDir += System.getProperty("file.separator") + "ReefLink";
			}

			File file = new File(firmwareDir);

			if (!file.exists()) { // if file not exist
				// create the folder
				file.mkdirs(); // create folders where write files
			} 
			else { // if file exist
				if (file.isDirectory()) { // if parent is a folder
					String[] myFiles = file.list(); // get array of all the files in the folder
					
					for (int i = 0; i < myFiles.length; i++) { // loop for all files
						File myFile = new File(file, myFiles[i]); // create a file object
						myFile.delete(); // delete the file
					}
				}
			}

			localFirmwareFile = firmwareDir + System.getProperty("file.separator") + firmwareFileName;
			iin = new BufferedReader(new InputStreamReader(new URL(firmwareFileUrl).openStream()));
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(localFirmwareFile), "ASCII"));
			String tmp = "";
			while ((tmp = iin.readLine()) != null) {
				out.write(tmp + "\r\n");
			}

			return localFirmwareFile;
		}
		finally {
			if (iin != null) {
				iin.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}
	
	/**
	 * Saves the user's schedules as '<account id>_schedules.txt' in the schedules folder. The
	 * folder is made writable for all users, and any cached copy is deleted before the download.
	 * Lines are rewritten in ISO-8859-1 with CRLF endings, and any failure returns null instead of
	 * a path.
	 */
	private String downloadSchedulesFile() {
		String localSchedulesFile = "";
		BufferedReader iin = null;
		BufferedWriter out = null;
		String schedulesFileName;
		File f;
		String tmp = "";
		
		try {
			schedulesFileName = String.format("%d_%s", getUserAccountId(), "schedules.txt");

			localSchedulesFile = getTempFilePath() + TMP_SCHEDULES_FOLDER;
			f = new File(localSchedulesFile);

			if (!f.exists()) { // if dir not exist			
				f.mkdirs(); // create folders where write files
			}
			f.setWritable(true, false);

			localSchedulesFile = localSchedulesFile + System.getProperty("file.separator") + schedulesFileName;
			f = new File(localSchedulesFile);

			if (f.exists()) {
				// delete cached schedules file
				f.delete();
			}
			
			String schedulesFileUrl = String.format("http://%s%s/%d", webSocketEndpoint.substring(0, webSocketEndpoint.indexOf(":")), appProperties.getProperty("app.url.ecosmartlive.getschedules"), getUserAccountId());
			iin = new BufferedReader(new InputStreamReader(new URL(schedulesFileUrl).openStream()));
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(localSchedulesFile), "ISO-8859-1"));

			while ((tmp = iin.readLine()) != null) {
				out.write(tmp + "\r\n");
			}

			// schedules file downloaded
		}
		catch (Exception ex) {
			localSchedulesFile = null;
		}
		finally {
			if (iin != null) {
				try {
					iin.close();				
				}
				catch (Exception ex) {
				}
			}
			if (out != null) {
				try {
					out.close();				
				}
				catch (Exception ex) {
				}
			}

		}		
		
		return localSchedulesFile;
	}
	
	/**
	 * First step of the self-update: downloads the new jar byte by byte to cm_update.jar (working
	 * directory on Windows, inside the app bundle on macOS), waits 1 s, and creates the 'update'
	 * marker that checkForUpdateFile reports on the next start. It then sends a 'downloaded'
	 * response and quits 2.5 s later. On other systems both names are empty, so opening the output
	 * file fails. Any failure prints, closes the streams and creates no marker.
	 */
	@SuppressWarnings("resource")
	private void updateConnectionManager() throws Exception {
		String localFile = "";
		BufferedInputStream iin = null;
		BufferedOutputStream out = null;
		URL url;
		String cmFileName;
		String updateFileName;
		File f = null;
		int in = 0;

		try {
			cmFileName = "";
			updateFileName = "";
			
			if (currentOSType == Enumerations.OSType.Windows) {
				cmFileName = "cm_update.jar";
				updateFileName = "update";
			}
			else if (currentOSType == Enumerations.OSType.Mac) {
				cmFileName = String.format("%s%s%s%s%s%s%s%s%s", "EcoSmart Live Connection Manager.app", System.getProperty("file.separator"), "Contents", System.getProperty("file.separator"), "Resources", System.getProperty("file.separator"), "Java", System.getProperty("file.separator"), "cm_update.jar");
				updateFileName = cmFileName.replace("cm_update.jar", "update");
			}
			
			localFile = cmFileName;

			url = new URL(String.format("%s%s", getCurrentServerAddress(), appProperties.getProperty("app.url.ecosmartlive.cm")));
			iin = new BufferedInputStream(url.openStream());
			out = new BufferedOutputStream(new FileOutputStream(localFile));
			
			while ((in = iin.read()) != -1) {
				out.write(in);
			}
			iin.close();
			out.flush();
			out.close();
			
			// pause execution here
			Thread.sleep(1000);

			f = new File(updateFileName);
			f.createNewFile();

			final ServerRequest sr = new ServerRequest();
			byte[] cmd = new byte[1];
			cmd[0] = (byte)Enumerations.ServerCommand.UpdateConnectionManager.getValue();
			sr.setCommandId(cmd[0]);
			sr.setCommand(cmd);
			sr.setTarget("A");
			sr.setTargetId("240");
			sr.setUserId(getUserAccountId());

			wsClient.send(ClientResponse.getCommandResponse(sr, (byte)0, new byte[1], "downloaded"));
			
			Thread exitThread = new Thread(new Runnable() {
				public void run () {
					try {
						Thread.sleep(2500);
						quitApplication(true);
					} catch (Exception ex) {
						setDownloadedLatestRadionFirwmareFile(false);
					}
				}
			});
			exitThread.start();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			if (iin != null) {
				iin.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}
	
	/**
	 * Reads one-time credentials from cmlogin.txt (working directory on Windows, home folder on
	 * macOS) using the keys email and pw, and deletes the file right after reading. It then opens
	 * a prefilled login dialog marked as coming from the installer. On other systems the path is
	 * empty, so nothing happens, and any error is ignored.
	 */
	private void loginWithInstallerCredentials() {
		File f = null;
		try {
			String installerCredentialsPath = "";
			if (currentOSType == Enumerations.OSType.Windows) {
				installerCredentialsPath = String.format("%s%s%s", new File("").getAbsolutePath(), System.getProperty("file.separator"), "cmlogin.txt");
			}
			else if (currentOSType == Enumerations.OSType.Mac) {
				installerCredentialsPath = String.format("%s%s%s", System.getProperty("user.home"), System.getProperty("file.separator"), "cmlogin.txt");
			}
			f = new File(installerCredentialsPath);
			if(f.exists()) {
				Properties installerCredentials = new Properties();
				FileInputStream in = new FileInputStream(installerCredentialsPath);
				installerCredentials.load(in);
				String email = installerCredentials.getProperty("email");
				String pw = installerCredentials.getProperty("pw");
				in.close();
				try {
					f.delete();
				}
				catch (Exception ex) {
					
				}
				loginDialog = new LoginDialog(String.format("%s%s", getCurrentServerAddress(), appProperties.getProperty("app.url.ecosmartlive.login")));
				loginDialog.setUserAccountEmail(email);
				loginDialog.setUserAccountPassword(pw);
				loginDialog.setFromInstaller(true);
				loginDialog.addWindowListener(ThinClient.this);
				loginDialog.setVisible(true);
			}
		}
		catch(Exception ex) {
				
		}
	}

	/**
	 * Empty HIDManager callbacks; device plug and unplug reach this class through the USBHeartbeat
	 * listener methods instead.
	 */
	public void deviceAdded(HIDDeviceInfo arg0) {
	}

	public void deviceRemoved(HIDDeviceInfo arg0) {
	}

	/**
	 * Returns login flag
	 *
	 * @return boolean
	 */
	public boolean isLoggedIn() {
		return isLoggedIn;
	}
	
	/**
	 * Sets login flag; connects to the server when newly logged in
	 * after the client has finished loading
	 *
	 * @param isLoggedIn login flag
	 */
	public void setLoggedIn(boolean isLoggedIn) {
		// For example, false then true after startup connects; true to true, or any change to
		// false, does not.
		boolean needToLogin = false;
		if (!isLoggedIn() && isLoggedIn)
			needToLogin = true;
		
		this.isLoggedIn = isLoggedIn;

		if (needToLogin && isThinClientLoaded())
			loginAndConnect();
	}

	/**
	 * Boxed Long: checks such as getUserAccountId() > 0 unbox it, so loadUserSettings or a login
	 * must have set it first.
	 */
	private Long getUserAccountId() {
		return userAccountId;
	}

	private void setUserAccountId(Long userAccountId) {
		this.userAccountId = userAccountId;
	}

	private String getUserAccountEmail() {
		return userAccountEmail;
	}

	private void setUserAccountEmail(String userAccountEmail) {
		this.userAccountEmail = userAccountEmail;
	}

	@Override
	public void windowActivated(WindowEvent arg0) {
		
	}

	@Override
	public void windowClosed(WindowEvent arg0) {
		
	}

	/**
	 * Shared by the login dialog and the firmware dialogs, all of which register this listener. It
	 * acts only when a login dialog is held and reports success: it copies the account fields,
	 * saves them through persistUserSettings (which can trigger the connect), and disposes the
	 * dialog.
	 */
	@Override
	public void windowClosing(WindowEvent arg0) {
		if (loginDialog != null && loginDialog.isLoggedIn()) {
			updateAppConnectionStatusForRadion();
			setUserAccountId(loginDialog.getUserAccountId());
			setUserAccountEmail(loginDialog.getUserAccountEmail());
			setUserAccountPassword(loginDialog.getUserAccountPassword());
			persistUserSettings();
			loginDialog.dispose();
		}
	}

	@Override
	public void windowDeactivated(WindowEvent arg0) {
		
	}

	@Override
	public void windowDeiconified(WindowEvent arg0) {
		
	}

	@Override
	public void windowIconified(WindowEvent arg0) {
		
	}

	@Override
	public void windowOpened(WindowEvent arg0) {
		
	}

	public String getUserAccountPassword() {
		return userAccountPassword;
	}

	public void setUserAccountPassword(String userAccountPassword) {
		this.userAccountPassword = userAccountPassword;
	}

	/**
	 * Computed once and then cached: APPDATA on Windows, the user's Library folder on macOS, the
	 * home folder on Linux, and the working directory otherwise, followed by three fixed vendor
	 * and product folders and a trailing separator. The base before those folders is kept in
	 * userSettingsPathBase.
	 */
	public String getTempFilePath() {
		if (userSettingsPath == null) {
			// check for settings file dir
			if (currentOSType == Enumerations.OSType.Windows) {
				userSettingsPath = System.getenv("APPDATA");
			}
			else if (currentOSType == Enumerations.OSType.Mac) {
				userSettingsPath = System.getProperty("user.home") + System.getProperty("file.separator") + "Library" + System.getProperty("file.separator") + "Application";
			}
			else if (currentOSType == Enumerations.OSType.Linux) {
				userSettingsPath = System.getProperty("user.home");
			}
			else {
				userSettingsPath = System.getProperty("user.dir");
			}
			setUserSettingsPathBase(userSettingsPath);
			userSettingsPath += System.getProperty("file.separator") + "ValroDor Marine" + System.getProperty("file.separator") + "EcoSmart Live" + System.getProperty("file.separator") + "Connection Manager" + System.getProperty("file.separator");
			
			// On macOS an existing settings file under Library/Application is preferred; when none
			// exists there, 'Application' is replaced so the path points to Library/Application
			// Support.
			if (currentOSType == Enumerations.OSType.Mac) {
				File f = new File(userSettingsPath + USER_SETTINGS_FILE);
				if (!f.exists()) {
					userSettingsPath = userSettingsPath.replace("Application", "Application Support");
				}
			}
		}

		return userSettingsPath;
	}

	// check whether the USB light needs a firmware update
	private boolean isUSBLightBricked() {
		isCheckingForBrickedUSBDevice = true;
		boolean usbLightBricked = false;

		try {
			// pause execution here
			Thread.sleep(200);
			// validate firmware
			GetFirmwareStatus getFirmwareStatusCmd = new GetFirmwareStatus();
			FirmwareReport firmwareReport = new FirmwareReport(usbRadion.write(getFirmwareStatusCmd.toArray(Enumerations.DeviceAddress.USB.getValue()), getFirmwareStatusCmd.isResponseRequired(), true));
			// Bricked means the OS is not running and both OS revision bytes read 255 as unsigned
			// (0xFF, stored as -1). A failed query counts as not bricked.
			if (firmwareReport != null && !firmwareReport.isOSRunning() && ((int)firmwareReport.getOSRevMajor() & 0x00FF) == 255 && ((int)firmwareReport.getOSRevMinor() & 0x00FF) == 255) {
				usbLightBricked = true;
			}
		}
		catch (Exception ex) {
			usbLightBricked = false;
		}
		isCheckingForBrickedUSBDevice = false;

		return usbLightBricked;
	}
	
	// check whether the USB bridge needs a firmware update
	private boolean isUSBBridgeBricked() {
		isCheckingForBrickedUSBDevice = true;
		boolean usbBridgeBricked = false;

		try {
			// pause execution here
			Thread.sleep(200);
			// validate firmware
			GetFirmwareStatus getFirmwareStatusCmd = new GetFirmwareStatus();
			BridgeFirmwareReport firmwareReport = new BridgeFirmwareReport(usbBridge.write(getFirmwareStatusCmd.toArray(Enumerations.DeviceAddress.USB.getValue()), getFirmwareStatusCmd.isResponseRequired(), true));
			if (firmwareReport != null && !firmwareReport.isOSRunning() && ((int)firmwareReport.getOSRevMajor() & 0x00FF) == 255 && ((int)firmwareReport.getOSRevMinor() & 0x00FF) == 255) {
				usbBridgeBricked = true;
			}
		}
		catch (Exception ex) {
			usbBridgeBricked = false;
		}
		isCheckingForBrickedUSBDevice = false;

		return usbBridgeBricked;
	}
	
	/**
	 * The prompting flag is held while the dialog is open. Yes starts the update on a new thread;
	 * No, Cancel or closing the dialog quits the app.
	 */
	private void showBrickedUSBLightPrompt() {
		setPromptingToUpdateUSBFirmware(true);
		int result = JOptionPane.showOptionDialog(null, "The USB light requires a firmware update to continue. Select Yes to start the update now.", messages.getString("notification.caption.confirm"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null); 
        if (result == JOptionPane.YES_OPTION) {
        	Thread t = new Thread(new Runnable() {
				public void run() {
					updateUSBLightFirmware();					
				}
			});
			t.start();
        }
        else {
        	quitApplication(true);
        }
        setPromptingToUpdateUSBFirmware(false);
	}
	
	/**
	 * Bridge version of the bricked prompt, with the same Yes-to-update, otherwise-quit choice.
	 */
	private void showBrickedUSBBridgePrompt() {
		setPromptingToUpdateUSBFirmware(true);
		int result = JOptionPane.showOptionDialog(null, "The connected Bridge requires a firmware update to continue. Select Yes to start the update now.", messages.getString("notification.caption.confirm"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null); 
        if (result == JOptionPane.YES_OPTION) {
        	Thread t = new Thread(new Runnable() {
				public void run() {
					updateUSBBridgeFirmware();
				}
			});
			t.start();
        }
        else {
        	quitApplication(true);
        }
        setPromptingToUpdateUSBFirmware(false);
	}
	
	/**
	 * Updates only the attached light, addressed as USB, and the dialog chooses the firmware file.
	 */
	private void updateUSBLightFirmware() {
		List<Device> devices = new ArrayList<Device>();
		String deviceName = "USB Device";
		boolean promptForFirmwareFile = appProperties.getProperty("firmwareupdate.promptforfile").equals("true");
		Device usbDevice = new Device(DEVICE_TYPE_LIGHT, Enumerations.DeviceAddress.USB.getValue(), deviceName);
		devices.add(usbDevice);

		isProcessingCMFirmwareUpdate = true;
		FirmwareUpdateProcess firmwareUpdate = new FirmwareUpdateProcess(devices, null, true, isForceFirmware(), false);

		// The dialog may use the downloaded firmware only when that download succeeded and the
		// advanced prompt-for-file option is off.
		FirmwareUpdateDialog firmwareUpdateDialog = new FirmwareUpdateDialog(firmwareUpdate, isDownloadedLatestRadionFirwmareFile() && !promptForFirmwareFile);
		firmwareUpdateDialog.addWindowListener(this);
		firmwareUpdateDialog.setVisible(true);
	}
	
	/**
	 * Bridge version; it also marks a tray-started update so the connect handlers skip the bricked
	 * probe.
	 */
	private void updateUSBBridgeFirmware() {
		isProcessingCMFirmwareUpdate = true;
		boolean promptForFirmwareFile = appProperties.getProperty("firmwareupdate.promptforfile").equals("true");
		BridgeFirmwareUpdateProcess firmwareUpdate = new BridgeFirmwareUpdateProcess(null, isForceFirmware());

		BridgeFirmwareUpdateDialog firmwareUpdateDialog = new BridgeFirmwareUpdateDialog(firmwareUpdate, isDownloadedLatestBridgeFirwmareFile() && !promptForFirmwareFile);
		firmwareUpdateDialog.addWindowListener(this);
		firmwareUpdateDialog.setVisible(true);
	}
	
	/**
	 * Joins the local host's interface hardware address as uppercase hex pairs, so bytes 0A 1B 2C
	 * 3D 4E 5F give '0A1B2C3D4E5F'. Any failure, including no interface for that address, returns
	 * '123456789'.
	 */
	private String getMACAddress() {
		String macAddress = String.valueOf((new Date()).getTime());
		try {
			InetAddress ip = InetAddress.getLocalHost();

			NetworkInterface network = NetworkInterface.getByInetAddress(ip);

			byte[] mac = network.getHardwareAddress();

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mac.length; i++) {
				sb.append(String.format("%02X", mac[i]));
			}

			macAddress = sb.toString();
		} catch (Exception e) {
			macAddress = "123456789";
			e.printStackTrace();
		}
		
		return macAddress;
	}

	/**
	 * Relabels the server and Radion status lines, enables the Radion menus only while a Radion is
	 * attached, and picks the connected or disconnected tray image for this OS.
	 */
	public void updateAppConnectionStatusForRadion() {		
		try {
			String trayImage = "";
		    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			// 'Connected' means a client object exists and the user is logged in; the socket's
			// real state is not checked.
			boolean wsConnected = wsClient != null && isLoggedIn();
			boolean usbConnected = getUsbHeartbeat().isUSBDeviceConnected(Enumerations.USBDeviceType.RadionOS);

			if (wsConnected) {
				connectionStatus.setLabel(String.format("%s  %s", CONNECTED_ICON, messages.getString("connection.server.connected")));
			} else {
				connectionStatus.setLabel(String.format("%s  %s", DISCONNECTED_ICON, messages.getString("connection.server.disconnected")));
			}
			connectionStatus.setEnabled(wsConnected);

			if (usbConnected) {
				usbRadionStatus.setLabel(String.format("%s  %s", CONNECTED_ICON, messages.getString("connection.usb.connected")));
			} else {
				usbRadionStatus.setLabel(String.format("%s  %s", DISCONNECTED_ICON, messages.getString("connection.usb.disconnected")));
			}
			usbRadionStatus.setEnabled(usbConnected);
			
			usbDeviceMenu.setEnabled(usbConnected);
			allDevicesMenu.setEnabled(usbConnected);

			if (wsConnected && usbConnected) {
				if (currentOSType == Enumerations.OSType.Windows) {
					trayImage = String.format("%stray_icon_connected_win.png", BASE_RESOURCE_PATH);
				}
				else if (currentOSType == Enumerations.OSType.Mac) {
					trayImage = String.format("%stray_icon_connected_mac.png", BASE_RESOURCE_PATH);
				}
			    else if (currentOSType == Enumerations.OSType.Linux) {
			    	trayImage = String.format("%stray_icon_connected_linux.png", BASE_RESOURCE_PATH);
			    }
			}
			else if (!getUsbHeartbeat().isUSBDeviceConnected(Enumerations.USBDeviceType.BridgeOS) && !getUsbHeartbeat().isUSBDeviceConnected(Enumerations.USBDeviceType.BridgeBoot)) {
				if (currentOSType == Enumerations.OSType.Windows) {
					trayImage = String.format("%stray_icon_disconnected_win.png", BASE_RESOURCE_PATH);
				}
				else if (currentOSType == Enumerations.OSType.Mac) {
					trayImage = String.format("%stray_icon_disconnected_mac.png", BASE_RESOURCE_PATH);
				}
			    else if (currentOSType == Enumerations.OSType.Linux) {
			    	trayImage = String.format("%stray_icon_disconnected_linux.png", BASE_RESOURCE_PATH);
			    }
			}
			InputStream input = classLoader.getResourceAsStream(trayImage);
			Image icon = ImageIO.read(input);
			input.close();
			// Updates the first icon registered in the system tray rather than the trayIcon field;
			// any failure is swallowed, so the tray may keep its old image.
			TrayIcon trayIcon = systemTray.getTrayIcons()[0];
			trayIcon.setImage(icon);
		}
		catch (Exception ex) {
			
		}
	}
	
	/**
	 * Same as the Radion version, but it treats a bridge in OS or boot mode as the USB device and
	 * disables the Radion menus regardless of whether a Radion is attached.
	 */
	public void updateAppConnectionStatusForBridge() {		
		try {
			String trayImage = "";
		    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			boolean wsConnected = wsClient != null && isLoggedIn();
			boolean usbConnected = getUsbHeartbeat().isUSBDeviceConnected(Enumerations.USBDeviceType.BridgeOS) || getUsbHeartbeat().isUSBDeviceConnected(Enumerations.USBDeviceType.BridgeBoot);

			if (wsConnected) {
				connectionStatus.setLabel(String.format("%s  %s", CONNECTED_ICON, messages.getString("connection.server.connected")));
			} else {
				connectionStatus.setLabel(String.format("%s  %s", DISCONNECTED_ICON, messages.getString("connection.server.disconnected")));
			}
			connectionStatus.setEnabled(wsConnected);

			if (usbConnected) {
				if (!isUsbBridgeMenuItemsVisible()) {
					setUsbBridgeMenuItemsVisible(true);
					// Trace from the 14-entry base: the status line goes to index 2, giving 15
					// entries. The menu then goes to 15 - 3 = 12, before 'about', and a separator
					// goes to 16 - 3 = 13, giving '... all-devices menu, separator, bridge menu,
					// separator, about, separator, exit'.
					popup.insert(usbBridgeStatus, 2);
					popup.insert(usbBridgeMenu, popup.getItemCount() - 3);
					popup.insertSeparator(popup.getItemCount() - 3);
				}
				usbBridgeStatus.setLabel(String.format("%s  %s", CONNECTED_ICON, messages.getString("connection.usb.bridge.connected")));
			} else {
				usbBridgeStatus.setLabel(String.format("%s  %s", DISCONNECTED_ICON, messages.getString("connection.usb.bridge.disconnected")));
			}
			usbBridgeStatus.setEnabled(usbConnected);
			
			usbBridgeMenu.setEnabled(usbConnected);
			usbDeviceMenu.setEnabled(false);
			allDevicesMenu.setEnabled(false);

			if (wsConnected && usbConnected) {
				if (currentOSType == Enumerations.OSType.Windows) {
					trayImage = String.format("%stray_icon_connected_win.png", BASE_RESOURCE_PATH);
				}
				else if (currentOSType == Enumerations.OSType.Mac) {
					trayImage = String.format("%stray_icon_connected_mac.png", BASE_RESOURCE_PATH);
				}
			    else if (currentOSType == Enumerations.OSType.Linux) {
			    	trayImage = String.format("%stray_icon_connected_linux.png", BASE_RESOURCE_PATH);
			    }
			}
			else {
				if (currentOSType == Enumerations.OSType.Windows) {
					trayImage = String.format("%stray_icon_disconnected_win.png", BASE_RESOURCE_PATH);
				}
				else if (currentOSType == Enumerations.OSType.Mac) {
					trayImage = String.format("%stray_icon_disconnected_mac.png", BASE_RESOURCE_PATH);
				}
			    else if (currentOSType == Enumerations.OSType.Linux) {
			    	trayImage = String.format("%stray_icon_disconnected_linux.png", BASE_RESOURCE_PATH);
			    }
			}
			InputStream input = classLoader.getResourceAsStream(trayImage);
			Image icon = ImageIO.read(input);
			input.close();
			TrayIcon trayIcon = systemTray.getTrayIcons()[0];
			trayIcon.setImage(icon);
		}
		catch (Exception ex) {
			
		}
	}

	/**
	 * Called by USBHeartbeat when a Radion appears or goes away.
	 */
	@Override
	public void radionUsbEventReceived(boolean connected) {
		if (connected) {
			updateAppConnectionStatusForRadion();
			setShowedRadionDisconnectedMessage(false);
			System.out.println("Radion Connected!");
			setUsbRadionDisconnectedAck(false);
			try {
				// Both handles are closed first, so only the newly connected device is open.
				if (usbRadion != null)
					usbRadion.close();
				if (usbBridge != null)
					usbBridge.close();
				
				boolean openedRadion = false;				
				int counter = 1;
				// Up to five open attempts, with one second between failures. If all five fail,
				// usbRadion keeps its old, closed handle and the tray is still refreshed.
				while (!openedRadion && counter <= 5) {					
					try {
						usbRadion = new Radion(USBHeartbeat.RADION_VID, USBHeartbeat.RADION_PID);
						openedRadion = true;
					}
					catch (Exception ex) {
						openedRadion = false;
					}
					
					if (!openedRadion) {
						counter++;
						Thread.sleep(1000);
					}
				}
				updateAppConnectionStatusForRadion();
				setShowedRadionConnectedMessage(true);
			} catch (HIDDeviceNotFoundException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			// The probe runs only when no firmware update, probe or reset is in progress. Because
			// of short-circuiting, isUSBLightBricked runs before the open-prompt check, so a probe
			// can run while a prompt is showing, but no second prompt opens.
			if (!isProcessingCMFirmwareUpdate && !isProcessingWebFirmwareUpdate && !isCheckingForBrickedUSBDevice && !isDeviceResettingFromProgramming && isUSBLightBricked() && !isPromptingToUpdateUSBFirmware()) {
				showBrickedUSBLightPrompt();
			}
			else {
				// Any other connect clears the reset flag and sends a connected heartbeat unless
				// the server has already acknowledged one.
				isDeviceResettingFromProgramming = false;
				// send ping
				if (wsClient != null && !isUsbRadionConnectedAck()) 
					wsClient.sendRadionHeartbeatMessage(true);
			}
		}
		else {
			// send ping
			setShowedRadionConnectedMessage(false);
			setUsbRadionConnectedAck(false);
			
			// The tray shows the Radion as disconnected only once per unplug, and only when no
			// bridge is attached.
			if (!isShowedRadionDisconnectedMessage() && !getUsbHeartbeat().isUSBDeviceConnected(Enumerations.USBDeviceType.BridgeOS) && !getUsbHeartbeat().isUSBDeviceConnected(Enumerations.USBDeviceType.BridgeBoot)) {
				updateAppConnectionStatusForRadion();
				setShowedRadionDisconnectedMessage(true);
			}
			// The disconnect heartbeat is skipped once it has been acknowledged, and during bridge
			// setup.
			if (wsClient != null && !isUsbRadionDisconnectedAck() && !isDoingBridgeSetup) {
				System.out.println("Sending Radion USB Disconnected Event to WS");
				wsClient.sendRadionHeartbeatMessage(false);
			}
		}
	}

	/**
	 * Called by USBHeartbeat when a bridge appears or goes away.
	 */
	@Override
	public void bridgeUsbEventReceived(boolean connected) {
		if (connected) {
			setShowedBridgeDisconnectedMessage(false);
			System.out.println("Bridge Connected!");
			setUsbBridgeDisconnectedAck(false);
			try {
				if (usbBridge != null)
					usbBridge.close();
				if (usbRadion != null)
					usbRadion.close();
				
				boolean openedBridge = false;				
				boolean inBridgeBoot = false;
				int counter = 1;
				while (!openedBridge && counter <= 5) {					
					try {
						// The variant reported by the heartbeat picks the VID/PID pair: legacy OS,
						// boot mode, or current OS. Boot mode skips the serial-number wait below.
						if (getUsbHeartbeat().isLegacyUSBBridgeConnected()) {
							usbBridge = new Bridge(USBHeartbeat.BRIDGE_OS_LEGACY_VID, USBHeartbeat.BRIDGE_OS_LEGACY_PID);
						}
						else if (getUsbHeartbeat().isBridgeBootConnected()) {
							usbBridge = new Bridge(USBHeartbeat.BRIDGE_BOOT_VID, USBHeartbeat.BRIDGE_BOOT_PID);
							inBridgeBoot = true;
						}
						else {
							usbBridge = new Bridge(USBHeartbeat.BRIDGE_OS_VID, USBHeartbeat.BRIDGE_OS_PID);
						}
						openedBridge = true;
					}
					catch (Exception ex) {
						openedBridge = false;
					}
					
					if (!openedBridge) {
						counter++;
						Thread.sleep(1000);
					}
				}

				updateAppConnectionStatusForBridge();
				setShowedBridgeConnectedMessage(true);
				
				// Automatic setup runs only when no setup is already in progress, the user is
				// logged in, an endpoint is known and initBridgeSetup succeeds.
				if (!isDoingBridgeSetup && isLoggedIn() && webSocketEndpoint != null && usbBridge.initBridgeSetup()) {
					int redoCount = 0, maxRedoCount = 10;
					// A serial number of fourteen zeros is retried up to 10 times, one second
					// apart (redoCount 0 to 9), by running initBridgeSetup again.
					while (!inBridgeBoot && usbBridge != null && usbBridge.getSerialNumber().equals("00000000000000") && redoCount++ < maxRedoCount) {
						Thread.sleep(1000);
						usbBridge.initBridgeSetup();
					}
					// An unassigned bridge opens the web setup page in new-bridge mode and then
					// receives the server and account settings.
					if (usbBridge.getBridgeId() == Enumerations.DeviceAddress.UnassignedBridge.getValue()) {
						launchWebBridgeSetup(true);
		
						Thread.sleep(2000);
						
						String currentServer = getCurrentServerAddress();
						// write server and account settings to bridge
						for (int i = Enumerations.BridgeSetSettingType.ApplicationHost.getValue(); i <= Enumerations.BridgeSetSettingType.UserAccountWSEndpointPort.getValue(); i++) {
							int n = 1;
							String val = "";
							if (i == Enumerations.BridgeSetSettingType.ApplicationHost.getValue()) {
								if (currentServer != null && currentServer.length() > 0) {
									val = currentServer;
									if (val.indexOf("http://") != -1) {
										val = val.replace("http://", "");
									}
								}
								else {
									val = appProperties.getProperty("app.url.ecosmartlive").replace("http://", "");
								}
							}
							else if (i == Enumerations.BridgeSetSettingType.UserAccountEmail.getValue()) {
								val = getUserAccountEmail();
							}
							else if (i == Enumerations.BridgeSetSettingType.UserAccountPassword.getValue()) {
								val = getUserAccountPassword();
							}
							else if (i == Enumerations.BridgeSetSettingType.UserAccountToken.getValue()) {
								val = String.valueOf(getUserAccountId());
							}
							else if (i == Enumerations.BridgeSetSettingType.UserAccountWSEndpointHost.getValue()) {
								// Endpoint 'host:8080' gives host 'host' here and port '8080'
								// below.
								val = webSocketEndpoint.substring(0, webSocketEndpoint.indexOf(":"));
							}
							else if (i == Enumerations.BridgeSetSettingType.UserAccountWSEndpointPort.getValue()) {
								val = webSocketEndpoint.substring(webSocketEndpoint.indexOf(":") + 1, webSocketEndpoint.length());
							}
							
							if (val != null && val.length() > 0) {
								List<String> chunks = new ArrayList<String>();
								if (val.length() > Bridge.BRIDGE_SET_SETTING_MAX_CHUNK_SIZE) {
									// break up into chunks
									n = val.length() / Bridge.BRIDGE_SET_SETTING_MAX_CHUNK_SIZE;
									n += ((val.length() % Bridge.BRIDGE_SET_SETTING_MAX_CHUNK_SIZE) > 0 ? 1 : 0);
									for (int j = 0; j < n; j++) {
										String chunk = val.substring(j * Bridge.BRIDGE_SET_SETTING_MAX_CHUNK_SIZE, Math.min((j + 1) * Bridge.BRIDGE_SET_SETTING_MAX_CHUNK_SIZE, val.length()));
										chunks.add(chunk);
									}
								}
								else {
									chunks.add(val);
								}
	
								for (int j = 0; j < chunks.size(); j++) {
									usbBridge.setBridgeSetting(i, j + 1, chunks.size(), chunks.get(j));
								}
							}
						}
						
						// Sets the bridge clock, then asks the server by REST to assign an address
						// for this serial number.
						usbBridge.setCurrentTime(Enumerations.DeviceAddress.USB.getValue());
						requestBridgeAddressing(usbBridge.getSerialNumber());
					}
					else {
						// An already assigned bridge ends any setup state and runs the same
						// guarded bricked probe as the Radion path.
						isDoingBridgeSetup = false;
						if (!isProcessingCMFirmwareUpdate && !isProcessingWebFirmwareUpdate && !isCheckingForBrickedUSBDevice && !isDeviceResettingFromProgramming && isUSBBridgeBricked() && !isPromptingToUpdateUSBFirmware()) {
							showBrickedUSBBridgePrompt();
						}						
					}
				}
			} catch (HIDDeviceNotFoundException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		else {
			// send ping
			if (isDoingBridgeSetup && !isBridgeDisconnectEventHeard) {
				isBridgeDisconnectEventHeard = true;
				wsClient.sendBridgeReconnectMessageForSetup(usbBridge.getSerialNumber(), connected);
				Thread exitThread = new Thread(new Runnable() {
					public void run () {
						try {
							Thread.sleep(2500);
							quitApplication(true);
						} catch (Exception ex) {
							setDownloadedLatestRadionFirwmareFile(false);
						}
					}
				});
				exitThread.start();
			}
			setShowedBridgeConnectedMessage(false);
			setUsbBridgeConnectedAck(false);
			
			// The tray shows the bridge as disconnected only once per unplug, and only when no
			// Radion is attached.
			if (!isShowedBridgeDisconnectedMessage() && !getUsbHeartbeat().isUSBDeviceConnected(Enumerations.USBDeviceType.RadionOS)) {
				updateAppConnectionStatusForBridge();
				setShowedBridgeDisconnectedMessage(true);
			}
			if (wsClient != null && !isUsbBridgeDisconnectedAck() && !isDoingBridgeSetup) {
				System.out.println("Sending Bridge USB Disconnected Event to WS");
				wsClient.sendBridgeHeartbeatMessage(false);
			}
		}
	}
	
	/**
	 * Posts the account id and bridge serial to the addressing service on the endpoint's host, and
	 * returns true only for status 'success'. Any error, including an endpoint without a colon,
	 * returns false.
	 */
	private boolean requestBridgeAddressing(String bridgeSerialNumber) {
		boolean success = false;
		Map<String, String> request = new HashMap<String, String>();
		request.put("user", String.valueOf(getUserAccountId()));
		request.put("bridgeSerialNo", bridgeSerialNumber);

		try {		
			String response = Toolbox.callRestfulWebService(String.format("http://%s%s", webSocketEndpoint.substring(0, webSocketEndpoint.indexOf(":")), appProperties.getProperty("app.url.ecosmartlive.bridge.assignaddress")), request);
			JSONObject json = new JSONObject(response);
			if (json.has("status") && json.getString("status").equals("success")) {
				success = true;
			}			
		}
		catch (Exception ex) {
			success = false;			
		}
		
		return success;
	}

	/**
	 * The new address goes into userSettings, which quitApplication saves through
	 * persistUserSettings, so it is loaded on the next start.
	 */
	@Override
	public void changeServerEventReceived(String serverAddress) {
		setCurrentServerAddress(serverAddress);
		userSettings.setProperty("app.url.ecosmartlive", serverAddress);
		JOptionPane.showMessageDialog(null, "Your server address has been changed. The Connection Manager will now close.", "Server Address Changed", JOptionPane.INFORMATION_MESSAGE);
		quitApplication(true);
	}

	/**
	 * Drops the current client and calls connectToServer up to the configured number of times,
	 * stopping at the first call that returns without throwing. A call that is waiting for an
	 * endpoint does not return until one arrives or an exit is pending.
	 */
	@Override
	public void notifyGuidChange(String guid) {
		wsClient.close();
		wsClient = null;
		int retries = Integer.valueOf(appProperties.getProperty("app.guid.change.retries"));
		System.out.println("Guid has changed! Try to reconnect " + retries + " times");
		for (int i=0; i<retries; i++) {
			try {
				connectToServer(null);
				break;
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Each failed connection brings getWebSocketEndpoint closer to switching from 'get' to 'set'.
	 */
	public void notifyConnectionFailed() { 
		this.failedAttempts++;
	}

	public void notifyConnectionOpened() { 
		this.failedAttempts = 0;
	}

	/**
	 * The setup URL is server, setup path, '/', 1 for a new bridge or 2 for a Wi-Fi change, '/',
	 * then the serial number followed directly by the account id, so serial 'S' with id 42 ends in
	 * 'S42'.
	 */
	private void launchWebBridgeSetup(boolean newBridge) {
		try {
			Desktop.getDesktop().browse(new URI(String.format("%s%s/%d/%s%s", getCurrentServerAddress(), appProperties.getProperty("app.url.ecosmartlive.bridge.setup"), (newBridge ? 1 : 2), usbBridge.getSerialNumber(), getUserAccountId()))); //opens default browser to open page
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Overrides the cached path; getTempFilePath then returns this value as given, without adding
	 * folders, as long as it is not null.
	 */
	public void setTempFilePath(String tempFilePath) {
		this.userSettingsPath = tempFilePath;
	}

	public String getUserSettingsPathBase() {
		return userSettingsPathBase;
	}

	public void setUserSettingsPathBase(String userSettingsPathBase) {
		this.userSettingsPathBase = userSettingsPathBase;
	}

	public boolean isForceFirmware() {
		return forceFirmware;
	}

	public void setForceFirmware(boolean forceFirmware) {
		this.forceFirmware = forceFirmware;
	}

	public boolean isShowedRadionDisconnectedMessage() {
		return showedRadionDisconnectedMessage;
	}

	public void setShowedRadionDisconnectedMessage(
			boolean showedDisconnectedMessage) {
		this.showedRadionDisconnectedMessage = showedDisconnectedMessage;
	}
	
	public boolean isShowedBridgeDisconnectedMessage() {
		return showedBridgeDisconnectedMessage;
	}

	public void setShowedBridgeDisconnectedMessage(
			boolean showedDisconnectedMessage) {
		this.showedBridgeDisconnectedMessage = showedDisconnectedMessage;
	}

	public boolean isShowedRadionConnectedMessage() {
		return showedRadionConnectedMessage;
	}

	public void setShowedRadionConnectedMessage(boolean showedConnectedMessage) {
		this.showedRadionConnectedMessage = showedConnectedMessage;
	}

	public boolean isShowedBridgeConnectedMessage() {
		return showedBridgeConnectedMessage;
	}

	public void setShowedBridgeConnectedMessage(boolean showedConnectedMessage) {
		this.showedBridgeConnectedMessage = showedConnectedMessage;
	}

	public ThinClientKeepAlive getThinClientKeepAlive() {
		return thinClientKeepAlive;
	}

	/**
	 * Starts every object passed in, so each call needs a new, unstarted instance.
	 */
	public void setThinClientKeepAlive(ThinClientKeepAlive connectionThread) {
		this.thinClientKeepAlive = connectionThread;
		this.thinClientKeepAlive.start();
	}
	
	public boolean isDownloadedLatestRadionFirwmareFile() {
		return downloadedLatestRadionFirwmareFile;
	}

	public void setDownloadedLatestRadionFirwmareFile(
			boolean downloadedLatestRadionFirwmareFile) {
		this.downloadedLatestRadionFirwmareFile = downloadedLatestRadionFirwmareFile;
	}

	public boolean isDownloadedLatestBridgeFirwmareFile() {
		return downloadedLatestBridgeFirwmareFile;
	}

	public void setDownloadedLatestBridgeFirwmareFile(
			boolean downloadedLatestBridgeFirwmareFile) {
		this.downloadedLatestBridgeFirwmareFile = downloadedLatestBridgeFirwmareFile;
	}

	public boolean isThinClientLoaded() {
		return thinClientLoaded;
	}

	public void setThinClientLoaded(boolean thinClientLoaded) {
		this.thinClientLoaded = thinClientLoaded;
	}

	public boolean isEnabledAdvancedCommands() {
		return enabledAdvancedCommands;
	}

	public void setEnabledAdvancedCommands(boolean enabledAdvancedCommands) {
		this.enabledAdvancedCommands = enabledAdvancedCommands;
	}

	public boolean isExitPending() {
		return exitPending;
	}

	public void setExitPending(boolean exitPending) {
		this.exitPending = exitPending;
	}

	public boolean isProcessingRefresh() {
		return processingRefresh;
	}

	public void setProcessingRefresh(boolean processingRefresh) {
		this.processingRefresh = processingRefresh;
	}

	public String getCurrentServerAddress() {
		return currentServerAddress;
	}

	public void setCurrentServerAddress(String currentServerAddress) {
		this.currentServerAddress = currentServerAddress;
	}

	private USBHeartbeat getUsbHeartbeat() {
		return usbHeartbeat;
	}

	private void setUsbHeartbeat(USBHeartbeat usbHeartbeat) {
		this.usbHeartbeat = usbHeartbeat;
	}

	public boolean isExitNow() {
		return exitNow;
	}

	public void setExitNow(boolean exitNow) {
		this.exitNow = exitNow;
	}

	public boolean isPromptingToUpdateUSBFirmware() {
		return promptingToUpdateUSBFirmware;
	}

	public void setPromptingToUpdateUSBFirmware(boolean promptingToUpdateUSBFirmware) {
		this.promptingToUpdateUSBFirmware = promptingToUpdateUSBFirmware;
	}

	public boolean isUsbRadionDisconnectedAck() {
		return usbRadionDisconnectedAck;
	}

	public void setUsbRadionDisconnectedAck(boolean usbDisconnectedAck) {
		this.usbRadionDisconnectedAck = usbDisconnectedAck;
	}

	public boolean isUsbRadionConnectedAck() {
		return usbRadionConnectedAck;
	}

	public void setUsbRadionConnectedAck(boolean usbConnectedAck) {
		this.usbRadionConnectedAck = usbConnectedAck;
	}

	public Random getRandomInterval() {
		return randomInterval;
	}

	public void setRandomInterval(Random randomInterval) {
		this.randomInterval = randomInterval;
	}

	public boolean isUsbBridgeDisconnectedAck() {
		return usbBridgeDisconnectedAck;
	}

	public void setUsbBridgeDisconnectedAck(boolean usbBridgeDisconnectedAck) {
		this.usbBridgeDisconnectedAck = usbBridgeDisconnectedAck;
	}

	public boolean isUsbBridgeConnectedAck() {
		return usbBridgeConnectedAck;
	}

	public void setUsbBridgeConnectedAck(boolean usbBridgeConnectedAck) {
		this.usbBridgeConnectedAck = usbBridgeConnectedAck;
	}

	private boolean isUsbBridgeMenuItemsVisible() {
		return usbBridgeMenuItemsVisible;
	}

	private void setUsbBridgeMenuItemsVisible(boolean usbBridgeMenuItemsVisible) {
		this.usbBridgeMenuItemsVisible = usbBridgeMenuItemsVisible;
	}
}

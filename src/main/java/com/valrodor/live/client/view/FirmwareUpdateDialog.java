package com.valrodor.live.client.view;

import com.valrodor.live.client.controller.FirmwareUpdateMessageReceivedListener;
import com.valrodor.live.client.controller.FirmwareUpdateProcess;
import com.valrodor.live.client.view.style.GradientOverlay;
import com.valrodor.live.client.view.util.FirmwareFileFilter;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

/**
 * Dialog that runs a FirmwareUpdateProcess on its own thread and reflects the process callbacks on
 * screen. The file is either the already downloaded latest firmware, which starts at once, or one
 * the user picks with the select button.
 */
public class FirmwareUpdateDialog extends JDialog implements FirmwareUpdateMessageReceivedListener {

	private static final long serialVersionUID = -5942796462523927809L;
	
	/** The number of retry attempts permitted before marking firmware update process as fatal */
	private final static int FIRMWARE_UPDATE_RETRIES = 4;

	/** The firmware dialog close button */
	private JButton btnClose;
	
	/** The firmware dialog select firmware file button */
	private JButton btnSelectFirmwareFile;
	
	/** The firmware dialog progress label */
	private JLabel lblProgress;
	
	/** The firmware dialog estimated time label */
	private JLabel lblEstimatedTime;
	
	/** The firmware dialog file name text field */
	private JTextField txtFirmwareFile;
	
	/** The firmware update process */
	private FirmwareUpdateProcess firmwareUpdateProcess;
	
	/** Label to hold the progress indicator gif */
	private JLabel lblProgressIcon;
	
	/** Heading of the progress label */
	private JLabel lblProgressHeader;
	
	/** Thread to keep track of the estimated time remaining */
	private Thread estimatedTimeThread;
	
	/** Indicates if the estimated time remaining thread should be stopped */
	private volatile boolean stopEstimatedTimerThread;
	
	/** Indicates if the latest firmware file has been downloaded or not */
	private boolean downloadedLatestFirmwareFile;
	
	/** Field to keep track of the current retry count */
	private int currentRetryCount;
	
	/** Thread used to keep track of the firmware upgrade thread */
	private Thread firmwareUpdateThread;
	
	/**
	 * Constructor for the class.
	 * 
	 * @param firmwareUpdateProcess the firmware update process to run
	 * @param downloadedLatestFirmwareFile whether the latest firmware file has been downloaded
	 */
	public FirmwareUpdateDialog(FirmwareUpdateProcess firmwareUpdateProcess, boolean downloadedLatestFirmwareFile) {
		
		// These fields are set first because the layout code below branches on
		// isDownloadedLatestFirmwareFile.
		this.setFirmwareUpdateProcess(firmwareUpdateProcess);
		this.setDownloadedLatestFirmwareFile(downloadedLatestFirmwareFile);
		this.setStopEstimatedTimerThread(false);
		this.setCurrentRetryCount(0);
		
		this.setResizable(false);
        this.setAlwaysOnTop(true);
        this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        this.setTitle(ThinClient.messages.getString("app.title")); //$NON-NLS-1$
		
		Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension dim = toolkit.getScreenSize();
		// Centres the 450 x 305 dialog on the screen. For example, a 1920 x 1080 screen gives x =
		// 960 - 225 = 735 and y = 540 - 170 = 370.
		this.setBounds((int)(dim.getWidth() / 2) - 225, (int)(dim.getHeight() / 2) - 170, 450, 305);
		// With a null layout, every component relies on the absolute bounds set below.
		this.getContentPane().setLayout(null);
		
		GradientOverlay gradient = new GradientOverlay(0, 0, 0, 35, new Color(0x3876a9), new Color(0x075594));
		gradient.setBounds(0, 0, this.getWidth(), 35);
		this.getContentPane().add(gradient);

		JLabel lblConnectionStatus = new JLabel(ThinClient.messages.getString("dialog.firmwareupdate.header")); //$NON-NLS-1$
		lblConnectionStatus.setForeground(new Color(255, 255, 255));
		lblConnectionStatus.setFont(new Font("Helvetica", Font.BOLD, 13)); //$NON-NLS-1$
		lblConnectionStatus.setBounds(20, 10, 260, 18);
		this.getContentPane().add(lblConnectionStatus);
		// Z-order 0 paints the header text above the gradient band, which was added first.
		this.getContentPane().setComponentZOrder(lblConnectionStatus, 0);
		
		this.lblProgress = new JLabel();
		this.lblProgress.setVerticalAlignment(SwingConstants.TOP);
		this.lblProgress.setHorizontalAlignment(SwingConstants.LEFT);
		this.lblProgress.setFont(new Font("Helvetica", Font.BOLD, 12)); //$NON-NLS-1$
		this.lblProgress.setForeground(new Color(0x434445));
		this.lblProgress.setBackground(Color.white);
		this.lblProgress.setBorder(new BevelBorder(BevelBorder.LOWERED));
		this.lblProgress.setBounds(27, 145, 328, 75);
		this.lblProgress.setVisible(false);
		this.getContentPane().add(this.lblProgress);
		
		this.btnClose = new JButton(ThinClient.messages.getString("dialog.firmwareupdate.close")); //$NON-NLS-1$
		this.btnClose.setFont(new Font("SansSerif", Font.PLAIN, 12)); //$NON-NLS-1$
		this.btnClose.setBounds(332, 235, 93, 30);
		this.getContentPane().add(this.btnClose);
		this.btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The global flag is cleared before closing. Dispatching WINDOW_CLOSING closes the
				// dialog the same way the window's close button would.
				ThinClient.isProcessingCMFirmwareUpdate = false;
				dispatchEvent(new WindowEvent(FirmwareUpdateDialog.this, WindowEvent.WINDOW_CLOSING));
			}
		});
		
		// The select button exists only when no downloaded file was supplied. Every later use is
		// guarded by the same check, because the field is null otherwise.
		if (!this.isDownloadedLatestFirmwareFile()) {
			this.btnSelectFirmwareFile = new JButton(ThinClient.messages.getString("dialog.firmwareupdate.selectfile")); //$NON-NLS-1$
			this.btnSelectFirmwareFile.setFont(new Font("SansSerif", Font.PLAIN, 12)); //$NON-NLS-1$
			this.btnSelectFirmwareFile.setBounds(323, 71, 102, 30);
			this.getContentPane().add(this.btnSelectFirmwareFile);
			this.btnSelectFirmwareFile.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// Prompt for the firmware file to be applied
					JFileChooser fc = new JFileChooser();
					fc.addChoosableFileFilter(new FirmwareFileFilter());
					// Only firmware files can be chosen, because the accept-all filter is removed.
					fc.setAcceptAllFileFilterUsed(false);
					fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					int returnVal = fc.showDialog(FirmwareUpdateDialog.this, ThinClient.messages.getString("dialog.firmwareupdate.filechooser.selectfile")); //$NON-NLS-1$
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File firmwareFile = fc.getSelectedFile();
						// Only the name is shown, while the process receives the absolute path.
						txtFirmwareFile.setText(firmwareFile.getName());
						// Set the firmware file name, register to receive messages, and start the firmware upgrade process
						getFirmwareUpdateProcess().setFileName(firmwareFile.getAbsolutePath());
						getFirmwareUpdateProcess().addListener(FirmwareUpdateDialog.this);
						startFirmwareUpdate();
					}
				}
			});
		}
		
		this.txtFirmwareFile = new JTextField();
		this.txtFirmwareFile.setEditable(false);
		this.txtFirmwareFile.setEnabled(false);
		this.txtFirmwareFile.setColumns(10);
		this.txtFirmwareFile.setBounds(25, 75, 273, 23);
		this.getContentPane().add(this.txtFirmwareFile);
		
		JLabel lblFirmwareFile = new JLabel(ThinClient.messages.getString("dialog.firmwareupdate.file").concat(":")); //$NON-NLS-1$ //$NON-NLS-2$
		lblFirmwareFile.setForeground(new Color(0x434445));
		lblFirmwareFile.setFont(new Font("Helvetica", Font.PLAIN, 12)); //$NON-NLS-1$
		lblFirmwareFile.setBounds(27, 56, 80, 14);
		this.getContentPane().add(lblFirmwareFile);
		
		this.lblEstimatedTime = new JLabel();
		this.lblEstimatedTime.setVisible(false);
		this.lblEstimatedTime.setForeground(new Color(0x434445));
		this.lblEstimatedTime.setFont(new Font("Helvetica", Font.ITALIC, 12)); //$NON-NLS-1$
		this.lblEstimatedTime.setBounds(27, 248, 250, 14);
		this.getContentPane().add(this.lblEstimatedTime);
		
		// Load progress indicator icon
		URL imageURL = Thread.currentThread().getContextClassLoader().getResource(ThinClient.BASE_RESOURCE_PATH.concat("ajax-loader.gif")); //$NON-NLS-1$
		Icon icon = new ImageIcon(imageURL);
		this.lblProgressIcon = new JLabel(icon);
		this.lblProgressIcon.setVerticalAlignment(SwingConstants.TOP);
		this.lblProgressIcon.setBounds(365, 145, 60, 75);
		this.lblProgressIcon.setVisible(false);
		this.getContentPane().add(this.lblProgressIcon);
		
		// Setup progress header label
		this.lblProgressHeader = new JLabel();
		this.lblProgressHeader.setForeground(new Color(0x434445));
		this.lblProgressHeader.setFont(new Font("Helvetica", Font.BOLD, 13)); //$NON-NLS-1$
		this.lblProgressHeader.setBounds(27, 120, 400, 18);
		this.getContentPane().add(this.lblProgressHeader);
		
		// This must come after every component is created, because startFirmwareUpdate and the
		// callbacks use the buttons and labels built above.
		if (this.isDownloadedLatestFirmwareFile()) {	
			
			this.txtFirmwareFile.setBounds(25, 75, 395, 23);
			// Only the part after the last separator is shown. With no separator, lastIndexOf
			// gives -1, so the whole path is shown.
			this.txtFirmwareFile.setText(ThinClient.latestRadionFirmwareFile.substring(ThinClient.latestRadionFirmwareFile.lastIndexOf(System.getProperty("file.separator")) + 1)); //$NON-NLS-1$
			
			// Set the firmware file name, register to receive messages, and start the firmware upgrade process
			this.getFirmwareUpdateProcess().setFileName(ThinClient.latestRadionFirmwareFile);
			this.getFirmwareUpdateProcess().addListener(this);
			this.startFirmwareUpdate();
			
		}
		
	}
	
	/**
	 * This method handles the starting of the firmware update process.
	 */
	private void startFirmwareUpdate() {
		
		// Disable buttons
		this.btnClose.setEnabled(false);
		if (!this.isDownloadedLatestFirmwareFile()) {
			this.btnSelectFirmwareFile.setEnabled(false);
		}
		
		// Show progress indicator
		URL imageURL = Thread.currentThread().getContextClassLoader().getResource(ThinClient.BASE_RESOURCE_PATH.concat("ajax-loader.gif")); //$NON-NLS-1$
		Icon icon = new ImageIcon(imageURL);
		this.lblProgressIcon.setIcon(icon);
		this.lblProgressIcon.setVisible(true);
		this.lblProgress.setVisible(true);
		this.lblEstimatedTime.setVisible(true);
		
		// Start or restart upgrade process thread
		if (this.firmwareUpdateThread != null) {
			try {
				// The previous run gets at most one second to finish. A new thread is started on
				// the same process object whether or not it has ended.
				this.firmwareUpdateThread.join(1000);
				this.firmwareUpdateThread = null;
			} catch (InterruptedException e) {
				// Do nothing
			}
		}
		
		this.firmwareUpdateThread = new Thread(this.getFirmwareUpdateProcess());
		this.firmwareUpdateThread.start();
		
	}

	/**
	 * Callback method invoked when all firmware update processes have completed. 
	 * 
	 * @param devicesUpgraded the number of devices upgraded (or that needed firmware installed)
	 * @param totalDevices the total number of devices 
	 *  
	 */
	public void onComplete(int devicesUpgraded, int totalDevices) {
		
		this.lblProgressHeader.setText("Firmware Update Complete");
		
		String progress = "The firmware process completed successfully.\r\n".concat(String.format("%d device(s) where updated.", devicesUpgraded)); //$NON-NLS-1$ //$NON-NLS-2$
		
		// For example, 3 upgraded out of 5 adds a line saying 2 did not require an update. When
		// every device was upgraded, the line is left out.
		int devicesNotUpgraded = totalDevices - devicesUpgraded;
		if (devicesNotUpgraded > 0) {
			progress = progress.concat(String.format("\r\n%d device(s) did not require an update.", totalDevices - devicesUpgraded));	 //$NON-NLS-1$
		}
		
		// Display the progress
		this.displayProgress(progress);
		
		// Show the success icon
		URL imageURL = Thread.currentThread().getContextClassLoader().getResource(ThinClient.BASE_RESOURCE_PATH.concat("firmware_success.png")); //$NON-NLS-1$
		Icon icon = new ImageIcon(imageURL);
		this.lblProgressIcon.setIcon(icon);
		
		// Enable buttons
		this.btnClose.setEnabled(true);
		if (!this.isDownloadedLatestFirmwareFile()) {
			this.btnSelectFirmwareFile.setEnabled(true);
		}
		
		// The countdown thread sees the stop flag on its next check, which can be up to a second
		// later.
		this.lblEstimatedTime.setVisible(false);
		this.setStopEstimatedTimerThread(true);
		
	}

	/**
	 * Callback method invoked when an error is received during the firmware update process.
	 * 
	 * @param message the error message to be displayed
	 */
	public void onError(String message) {
		
		// Display the progress
		this.lblProgress.setForeground(Color.red);
		this.lblProgress.setText(this.formatMessageForDisplay(message));
		
		// Show the error icon
		URL imageURL = Thread.currentThread().getContextClassLoader().getResource(ThinClient.BASE_RESOURCE_PATH.concat("firmware_error.png")); //$NON-NLS-1$
		Icon icon = new ImageIcon(imageURL);
		this.lblProgressIcon.setIcon(icon);
		
		// Enable buttons
		this.btnClose.setEnabled(true);
		if (!this.isDownloadedLatestFirmwareFile()) {
			this.btnSelectFirmwareFile.setEnabled(true);
		}
		
		this.lblEstimatedTime.setVisible(false);
		// The countdown is stopped even when a rerun follows. A fresh estimate restarts it through
		// onEstimatedTimeCalculated.
		this.setStopEstimatedTimerThread(true);
		
		// Indicate that the fatal flag should be ignored as we are going to attempt to rerun the firmware update process
		this.setCurrentRetryCount(this.getCurrentRetryCount() + 1);
		// The count is raised before the check, so errors 1 to 4 each trigger a rerun and the
		// fifth leaves the update incomplete. That allows up to five runs in all.
		if (this.getCurrentRetryCount() <= FirmwareUpdateDialog.FIRMWARE_UPDATE_RETRIES) {
			
			// Clearing the fatal flag and the process's own retry counter lets the rerun start as
			// if fresh.
			this.getFirmwareUpdateProcess().setFatalError(false);
			
			// Reset the retry count of the update process
			this.getFirmwareUpdateProcess().setRetries(0);
			
			try {
				// Sleep for 3 seconds before re-running the firmware update process
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				// Do nothing
			}
			
			// Rerun the firmware update process
			this.startFirmwareUpdate();
			
		} else {
			this.lblProgressHeader.setText(ThinClient.messages.getString("dialog.firmwareupdate.updateincomplete"));
		}
		
	}

	/**
	 * Callback method invoked when messages are received during the firmware upgrade process.
	 * 
	 * @param message the firmware progress message to be displayed
	 */
	public void onFirmwareProgress(String message) {
		this.displayProgress(message);
	}

	/**
	 * Callback method invoked when messages are received during the update process of operating system.
	 * 
	 * @param message the operating system progress message to be displayed
	 */
	public void onOSUpdateProgress(String message) {
		this.displayProgress(message);
	}

	/**
	 * Callback method invoked when messages are received during the update process of RF modules.
	 * 
	 * @param message the RF module progress message to be displayed
	 */
	public void onRFModuleUpdateProgress(String message) {
		this.displayProgress(message);
	}

	/**
	 * Callback method invoked when we are about to process the next device in the firmware update 
	 * process. The progress header will show the current device being processed, the device number, 
	 * and the total number of devices we are trying to update. If the device number is zero, the 
	 * method will simply display the device name only without the device progress.
	 * 
	 * @param deviceName the name of the device we will be updating
	 * @param deviceCount the number of the device we will be updating
	 * @param totalDevices the total number of devices we are trying to update
	 */
	public void onNextDevice(String deviceName, int deviceCount, int totalDevices) {
		
		// Display the number of the device currently being updated
		if (deviceCount > 0) {
			this.lblProgressHeader.setText(String.format("Updating %s (%d of %d)", deviceName, deviceCount, totalDevices));
		} else {
			this.lblProgressHeader.setText(deviceName);
		}
		
		// Display the number of times that we have attempted to update the firmware if there is a previous error
		if (this.getCurrentRetryCount() > 0) {
			this.lblProgressHeader.setText(String.format("%s (Retry %d)", this.lblProgressHeader.getText(), this.getCurrentRetryCount()));
		}
		
	}

	/**
	 * Callback method invoked when the estimated time remaining for the firmware update process 
	 * to complete has been calculated. The label will be continually updated with the 
	 * time remaining. An estimated time remaining thread is started to update the screen. When 
	 * the calling class wishes to stop the thread, it can set the stopEstimatedTimerThread field. The 
	 * displayed time remaining will be calculated and shown in the format mm:ss.
	 * 
	 * @param totalSeconds the total seconds remaining
	 */
	public void onEstimatedTimeCalculated(int totalSeconds) {
		
		// The stop flag is shared by every countdown thread started here, so clearing it lets any
		// earlier countdown that is still looping carry on as well.
		this.setStopEstimatedTimerThread(false);
		
		final int localTotalSeconds = totalSeconds;
		
		this.estimatedTimeThread = new Thread() {
			
			public void run() {
				int seconds = 0;
				// The counter is incremented before the body runs, so the first label shows one
				// second less than the total. For example, 125 seconds first shows 02:04. The loop
				// runs at most totalSeconds times and ends early once the stop flag is set.
				while (seconds++ < localTotalSeconds && !isStopEstimatedTimerThread()) {
					
					// Minutes are the remaining seconds divided by 60, and seconds are what is
					// left after taking out whole minutes. For example, 124 remaining gives 2 and
					// 124 - 120 = 4, shown as 02:04.
					lblEstimatedTime.setText(String.format("%s: %02d:%02d", ThinClient.messages.getString("dialog.firmwareupdate.timeremaining"), TimeUnit.SECONDS.toMinutes(localTotalSeconds - seconds), 
							TimeUnit.SECONDS.toSeconds(localTotalSeconds - seconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(localTotalSeconds - seconds))));
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// Do nothing
					}
					
				}
			}
			
		};
		
		this.estimatedTimeThread.start();
		
	}
	
	/**
	 * Method to display the supplied progress message and formats the message before displaying.
	 * 
	 * @param message the message to be displayed
	 */
	private void displayProgress(String message) {
		this.lblProgress.setForeground(new Color(0x434445));
		this.lblProgress.setText(this.formatMessageForDisplay(message));
	}
	
	/**
	 * Method to format the supplied message to be displayed on the screen. The method
	 * will replace all carriage return/line feed pairs with the html line break
	 * tag and wrap the message in html tags.
	 * 
	 * @param message the message to be displayed
	 * @return the formatted message
	 */
	private String formatMessageForDisplay(String message) {
		
		String formattedMessage = message;
		
		// A null or empty message is returned unchanged and not wrapped in html.
		if (message != null && message.length() > 0) {
		
			// Only CR/LF pairs become line breaks, and a lone line feed is left as it is. The html
			// wrapper makes JLabel render the breaks and wrap the text.
			if (message.contains("\r\n")) { //$NON-NLS-1$
				formattedMessage = message.replace("\r\n", "<br>"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			formattedMessage = "<html><body>".concat(formattedMessage).concat("</body></html>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return formattedMessage;
		
	}

	public FirmwareUpdateProcess getFirmwareUpdateProcess() {
		return this.firmwareUpdateProcess;
	}

	public void setFirmwareUpdateProcess(FirmwareUpdateProcess firmwareUpdate) {
		this.firmwareUpdateProcess = firmwareUpdate;
	}
	
	/**
	 * The flag is volatile because the countdown thread reads it while other threads write it.
	 */
	public boolean isStopEstimatedTimerThread() {
		return this.stopEstimatedTimerThread;
	}

	public void setStopEstimatedTimerThread(boolean stopEstimatedTimerThread) {
		this.stopEstimatedTimerThread = stopEstimatedTimerThread;
	}
	
	public boolean isDownloadedLatestFirmwareFile() {
		return this.downloadedLatestFirmwareFile;
	}

	public void setDownloadedLatestFirmwareFile(boolean downloadedLatestFirmwareFile) {
		this.downloadedLatestFirmwareFile = downloadedLatestFirmwareFile;
	}

	public int getCurrentRetryCount() {
		return this.currentRetryCount;
	}

	public void setCurrentRetryCount(int currentRetryCount) {
		this.currentRetryCount = currentRetryCount;
	}
	
}

/*
 * Runs a bridge firmware update from a modal dialog that is also the update process's listener.
 * The file comes from a file chooser, or from ThinClient.latestBridgeFirmwareFile when the
 * constructor is told it was already downloaded; in that case the update starts inside the
 * constructor. startFirmwareUpdate runs the process on a new thread, and the process reports back
 * through the on... callbacks, which update the header, the progress text, the icon and a
 * one-second countdown thread. onError restarts the run up to FIRMWARE_UPDATE_RETRIES times, and
 * onComplete or a final failure re-enables the buttons.
 */
package com.valrodor.live.client.view;

import com.valrodor.live.client.controller.BridgeFirmwareUpdateProcess;
import com.valrodor.live.client.controller.FirmwareUpdateMessageReceivedListener;
import com.valrodor.live.client.view.style.GradientOverlay;
import com.valrodor.live.client.view.util.FirmwareFileFilter;

import java.awt.Color;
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
 * A custom dialog used to display the progress of the bridge 
 * firmware update. 
 */
public class BridgeFirmwareUpdateDialog extends JDialog implements FirmwareUpdateMessageReceivedListener {

	private static final long serialVersionUID = -5942796462523927809L;
	/**
	 * Number of automatic restarts after a failure: with 4, a run can be attempted five times
	 * before the dialog gives up (see onError).
	 */
	private static final int FIRMWARE_UPDATE_RETRIES = 4;

	private JButton btnClose;
	private JButton btnSelectFirmwareFile;
	private JLabel lblProgress;
	private JLabel lblEstimatedTime;
	private JTextField txtFirmwareFile;

	private BridgeFirmwareUpdateProcess firmwareUpdateProcess;

	private JLabel lblProgressIcon;
	private JLabel lblProgressHeader;

	/**
	 * Countdown thread created by onEstimatedTimeCalculated; it reads stopEstimatedTimerThread and
	 * is never joined.
	 */
	private Thread estimatedTimeThread;
	/**
	 * Volatile so the countdown thread sees the stop request that onComplete or onError writes
	 * from another thread.
	 */
	private volatile boolean stopEstimatedTimerThread;
	/**
	 * Fixed at construction. When true there is no file chooser button, so each use of
	 * btnSelectFirmwareFile is guarded by this flag to avoid a null field.
	 */
	private boolean downloadedLatestFirmwareFile;
	/**
	 * Failures counted so far; the constructor is the only place that sets it to zero.
	 */
	private int currentRetryCount;

	private Thread firmwareUpdateThread;

	public BridgeFirmwareUpdateDialog(BridgeFirmwareUpdateProcess firmwareUpdateProcess, boolean downloadedLatestFirmwareFile) {

		this.setFirmwareUpdateProcess(firmwareUpdateProcess);
		this.setDownloadedLatestFirmwareFile(downloadedLatestFirmwareFile);
		this.setStopEstimatedTimerThread(false);
		this.setCurrentRetryCount(0);

		setResizable(false);
		setAlwaysOnTop(true);
		this.setModalityType(ModalityType.APPLICATION_MODAL);
		this.setTitle(ThinClient.messages.getString("app.title"));

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension dim = toolkit.getScreenSize();
		// Centres the 450 x 305 dialog horizontally and places it slightly above the vertical
		// middle; on a 1920 x 1080 screen it lands at x 735, y 370.
		this.setBounds((int) dim.getWidth()/2-225, (int) dim.getHeight()/2-170, 450, 305);
		this.getContentPane().setLayout(null);

		final GradientOverlay gradient = new GradientOverlay(0, 0, 0, 35, new Color(3700393), new Color(480660) );
		gradient.setBounds( 0, 0, this.getWidth(), 35 );
		this.getContentPane().add( gradient );

		JLabel lblConnectionStatus = new JLabel(ThinClient.messages.getString("dialog.firmwareupdate.header"));
		lblConnectionStatus.setForeground(new Color(255, 255, 255));
		lblConnectionStatus.setFont(new Font("Helvetica", Font.BOLD, 13));
		lblConnectionStatus.setBounds(20, 10, 260, 18);
		this.getContentPane().add(lblConnectionStatus);
		// Index 0 is painted last, so this lifts the header text above the gradient added before
		// it, which would otherwise cover it.
		this.getContentPane().setComponentZOrder(lblConnectionStatus, 0);

		this.lblProgress = new JLabel();
		this.lblProgress.setVerticalAlignment(SwingConstants.TOP);
		this.lblProgress.setHorizontalAlignment(SwingConstants.LEFT);
		this.lblProgress.setFont(new Font("Helvetica", Font.BOLD, 12));
		this.lblProgress.setForeground(new Color(4408389));
		this.lblProgress.setBackground(Color.WHITE);
		this.lblProgress.setBorder(new BevelBorder(BevelBorder.LOWERED));
		this.lblProgress.setBounds(27, 145, 328, 75);
		this.lblProgress.setVisible(false);
		this.getContentPane().add(this.lblProgress);

		this.btnClose = new JButton(ThinClient.messages.getString("dialog.firmwareupdate.close"));
		this.btnClose.setFont(new Font("SansSerif", Font.PLAIN, 12));
		this.btnClose.setBounds(332, 235, 93, 30);
		this.getContentPane().add(this.btnClose);
		this.btnClose.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				ThinClient.isProcessingCMFirmwareUpdate = false;
				// Sends a closing event instead of disposing directly, so the dialog's close
				// operation and any window listeners run as if the user had closed the window.
				BridgeFirmwareUpdateDialog.this.dispatchEvent( new WindowEvent(BridgeFirmwareUpdateDialog.this, WindowEvent.WINDOW_CLOSING ) );
			}
		});

		// Manual mode: choosing a file both configures the process and starts the update.
		if( isDownloadedLatestFirmwareFile() == false ) {
			this.btnSelectFirmwareFile = new JButton(ThinClient.messages.getString("dialog.firmwareupdate.selectfile"));
			this.btnSelectFirmwareFile.setFont(new Font("SansSerif", Font.PLAIN, 12));
			this.btnSelectFirmwareFile.setBounds(323, 71, 102, 30);
			this.getContentPane().add(this.btnSelectFirmwareFile);
			this.btnSelectFirmwareFile.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					final JFileChooser fc = new JFileChooser();
					fc.addChoosableFileFilter(new FirmwareFileFilter());
					fc.setAcceptAllFileFilterUsed(false);      
					fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					int returnVal = fc.showDialog(BridgeFirmwareUpdateDialog.this, ThinClient.messages.getString("dialog.firmwareupdate.filechooser.selectfile"));      
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File firmwareFile = fc.getSelectedFile();
						BridgeFirmwareUpdateDialog.this.txtFirmwareFile.setText(firmwareFile.getName());
						BridgeFirmwareUpdateDialog.this.getFirmwareUpdateProcess().setFileName(firmwareFile.getAbsolutePath());
						BridgeFirmwareUpdateDialog.this.getFirmwareUpdateProcess().addListener(BridgeFirmwareUpdateDialog.this);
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
		this.getContentPane().add( this.txtFirmwareFile );

		final JLabel lblFirmwareFile = new JLabel(ThinClient.messages.getString("dialog.firmwareupdate.file") + ":");
		lblFirmwareFile.setForeground(new Color(4408389));
		lblFirmwareFile.setFont(new Font("Helvetica", Font.PLAIN, 12));
		lblFirmwareFile.setBounds(27, 56, 200, 14);
		this.getContentPane().add(lblFirmwareFile);

		this.lblEstimatedTime = new JLabel();
		this.lblEstimatedTime.setVisible(false);
		this.lblEstimatedTime.setForeground(new Color(4408389));
		this.lblEstimatedTime.setFont(new Font("Helvetica", Font.ITALIC, 12));
		this.lblEstimatedTime.setBounds(27, 248, 250, 14);
		this.getContentPane().add(this.lblEstimatedTime);

		final URL imageURL = Thread.currentThread().getContextClassLoader().getResource( ThinClient.BASE_RESOURCE_PATH + "ajax-loader.gif");
		final Icon icon = new ImageIcon(imageURL);
		this.lblProgressIcon = new JLabel( icon );
		this.lblProgressIcon.setVerticalAlignment(SwingConstants.TOP);
		this.lblProgressIcon.setBounds(365, 145, 60, 75);
		this.lblProgressIcon.setVisible(false);
		this.getContentPane().add(this.lblProgressIcon);

		this.lblProgressHeader = new JLabel();
		this.lblProgressHeader.setForeground(new Color(4408389));
		this.lblProgressHeader.setFont(new Font("Helvetica", Font.BOLD, 13));
		this.lblProgressHeader.setBounds(27, 120, 400, 18);
		this.getContentPane().add(this.lblProgressHeader);

		// Automatic mode: the field widens into the space the missing button would take, shows the
		// part after the last file separator, and the update starts before the dialog is shown.
		if( isDownloadedLatestFirmwareFile() ) {
			txtFirmwareFile.setBounds(25, 75, 395, 23);
			this.txtFirmwareFile.setText( ThinClient.latestBridgeFirmwareFile.substring(
					ThinClient.latestBridgeFirmwareFile.lastIndexOf(System.getProperty("file.separator"))+1));
			this.getFirmwareUpdateProcess().setFileName(ThinClient.latestBridgeFirmwareFile);
			this.getFirmwareUpdateProcess().addListener(this);
			startFirmwareUpdate();
		}

	}

	/**
	 * Locks the buttons so a second run cannot be started. It restores the spinner icon, which
	 * onComplete and onError replace, shows the progress labels, then runs the process on a fresh
	 * thread.
	 */
	private void startFirmwareUpdate() {

		this.btnClose.setEnabled(false);
		if( isDownloadedLatestFirmwareFile() == false ) 
			this.btnSelectFirmwareFile.setEnabled(false);
		final URL imageURL = Thread.currentThread().getContextClassLoader().getResource( ThinClient.BASE_RESOURCE_PATH + "ajax-loader.gif");
		final Icon icon = new ImageIcon(imageURL);
		this.lblProgressIcon.setIcon( icon );
		this.lblProgressIcon.setVisible(true);
		this.lblProgress.setVisible(true);
		this.lblEstimatedTime.setVisible(true);
		
		// Wait briefly for the previous update thread to finish
		if( firmwareUpdateThread != null ) {
			try {
				// Waits at most one second; a new thread is created afterwards whether or not the
				// old one has ended.
				firmwareUpdateThread.join(1000);
				firmwareUpdateThread = null;
			}
			catch( InterruptedException ie ) {	}
		}

		firmwareUpdateThread = new Thread( getFirmwareUpdateProcess() );
		firmwareUpdateThread.start();
		
	}

	@Override
	public void onComplete(int devicesUpgraded, int totalDevices) {

		lblProgressHeader.setText( "Firmware Update Complete" );
		String progress = "The firmware process completed successfully.\r\n" +
				String.format( "%d device(s) where updated.", devicesUpgraded );
		// For 5 total and 3 upgraded the text ends with "2 device(s) did not require an update.";
		// the line is left out when the difference is zero.
		int devicesNotUpgraded = totalDevices - devicesUpgraded;
		if( devicesNotUpgraded > 0 ) {
			progress += String.format( "\r\n%d device(s) did not require an update.", totalDevices - devicesUpgraded );
		}
		displayProgress(progress);

		final URL imageURL = Thread.currentThread().getContextClassLoader().getResource( ThinClient.BASE_RESOURCE_PATH + "firmware_success.png");
		final Icon icon = new ImageIcon(imageURL);
		this.lblProgressIcon.setIcon( icon );
		this.btnClose.setEnabled(true);
		if( isDownloadedLatestFirmwareFile() == false ) {
			this.btnSelectFirmwareFile.setEnabled(true);
		}
		this.lblEstimatedTime.setVisible(false);
		this.setStopEstimatedTimerThread(true);

	}

	/**
	 * Shows the error in red with the error icon, unlocks the buttons and stops the countdown,
	 * then decides whether to retry.
	 */
	@Override
	public void onError(String message) {
		
		this.lblProgress.setForeground(Color.RED);
		this.lblProgress.setText( formatMessageForDisplay(message) );
		final URL imageURL = Thread.currentThread().getContextClassLoader().getResource( ThinClient.BASE_RESOURCE_PATH + "firmware_error.png");
		final Icon icon = new ImageIcon(imageURL);
		this.lblProgressIcon.setIcon( icon );
		this.btnClose.setEnabled(true);
		if( isDownloadedLatestFirmwareFile() == false ) {
			this.btnSelectFirmwareFile.setEnabled(true);
		}
		this.lblEstimatedTime.setVisible(false);
		this.setStopEstimatedTimerThread(true);
		
		// Example: the first failure makes the count 1 and a retry follows. The fifth makes it 5,
		// which exceeds 4, so the header shows the incomplete message and nothing restarts.
		this.setCurrentRetryCount( this.getCurrentRetryCount() + 1 );
		if( this.getCurrentRetryCount() <= FIRMWARE_UPDATE_RETRIES ) {
			// Clears the process's fatal flag and its own retry counter so the restarted run
			// begins from a clean state.
			this.getFirmwareUpdateProcess().setFatalError( false );
			this.getFirmwareUpdateProcess().setRetries( 0 );
			try {
				// Pauses three seconds on whichever thread delivered the error before restarting;
				// an interrupt only ends the pause early.
				Thread.sleep( 3000 );
			} catch (InterruptedException exception) { }
			startFirmwareUpdate();
		}
		else {
			lblProgressHeader.setText( ThinClient.messages.getString("dialog.firmwareupdate.updateincomplete") );
		}

	}

	@Override
	public void onFirmwareProgress(String message) {
		displayProgress(message);
	}
	
	@Override
	public void onOSUpdateProgress(String message) {
		displayProgress(message);
	}

	@Override
	public void onRFModuleUpdateProgress(String message) {
		displayProgress(message);
	}

	/**
	 * With a positive device number the header reads "Updating X (2 of 3)", otherwise just the
	 * name. During a retry the count is appended, as in "Updating X (2 of 3) (Retry 1)".
	 */
	@Override
	public void onNextDevice(String deviceName, int deviceCount, int totalDevices) {

		// If we have a device number, then format the display
		if( deviceCount > 0 )
			lblProgressHeader.setText(String.format( "Updating %s (%d of %d)", deviceName, deviceCount, totalDevices ) );
		else lblProgressHeader.setText( deviceName );
		if( this.getCurrentRetryCount() > 0 ) {
			lblProgressHeader.setText(String.format( "%s (Retry %d)", lblProgressHeader.getText(), this.getCurrentRetryCount() ) );
		}
		
	}

	@Override
	public void onEstimatedTimeCalculated(int totalSeconds) {
		
		// Clears a stop request left by an earlier run; without this the countdown after a retry
		// would end at once.
		this.setStopEstimatedTimerThread(false);
		
		final int localTotalSeconds = totalSeconds;
		this.estimatedTimeThread = new Thread() {
			
			public void run() {
				
				int seconds = 0;
				// Post-increment: for totalSeconds 125, the first pass shows 124 seconds left and
				// the last, with seconds at 125, shows 00:00 before the loop exits.
				while( seconds++ < localTotalSeconds && isStopEstimatedTimerThread() == false ) {

					// Splits the remaining seconds into minutes and leftover seconds: 124 gives 2
					// minutes and 124 - 120 = 4, shown as 02:04.
					lblEstimatedTime.setText(
							String.format( "%s: %02d:%02d", 
							ThinClient.messages.getString("dialog.firmwareupdate.timeremaining"),
							TimeUnit.SECONDS.toMinutes(localTotalSeconds - seconds),
							TimeUnit.SECONDS.toSeconds(localTotalSeconds - seconds) -
							TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(localTotalSeconds - seconds))) );

					try { Thread.sleep(1000); } catch (InterruptedException e) { }

				}
				
			}
			
		};
		this.estimatedTimeThread.start();
		
	}
	
	/**
	 * Uses the normal colour, undoing the red that onError sets.
	 */
	private void displayProgress( String message ) {
		this.lblProgress.setForeground(new Color(4408389));
		this.lblProgress.setText( formatMessageForDisplay(message) );
	}
	
	/**
	 * Null or empty messages are returned unchanged. Anything else is wrapped in HTML so the label
	 * can show line breaks, e.g. "A\r\nB" becomes "<html><body>A<br>B</body></html>". Only CRLF
	 * pairs are converted.
	 */
	private String formatMessageForDisplay(String message) {
		
		String formattedMessage = message;
		if( message != null && message.length() > 0 ) {
			if( message.contains("\r\n") )
				formattedMessage = message.replace("\r\n", "<br>");	
			formattedMessage = "<html><body>" + formattedMessage + "</body></html>";
		}
		return( formattedMessage );
		
	}

	public BridgeFirmwareUpdateProcess getFirmwareUpdateProcess() {
		return firmwareUpdateProcess;
	}

	public void setFirmwareUpdateProcess(BridgeFirmwareUpdateProcess firmwareUpdate) {
		this.firmwareUpdateProcess = firmwareUpdate;
	}

	public boolean isStopEstimatedTimerThread() {
		return stopEstimatedTimerThread;
	}

	public void setStopEstimatedTimerThread(boolean stopEstimatedTimerThread) {
		this.stopEstimatedTimerThread = stopEstimatedTimerThread;
	}

	public boolean isDownloadedLatestFirmwareFile() {
		return downloadedLatestFirmwareFile;
	}

	public void setDownloadedLatestFirmwareFile(boolean downloadedLatestFirmwareFile) {
		this.downloadedLatestFirmwareFile = downloadedLatestFirmwareFile;
	}

	public int getCurrentRetryCount() {
		return currentRetryCount;
	}

	public void setCurrentRetryCount(int currentRetryCount) {
		this.currentRetryCount = currentRetryCount;
	}

}

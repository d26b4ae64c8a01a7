/*
 * Drives a firmware upgrade of the USB bridge device from an image file, reporting each stage to
 * registered listeners. run works in a fixed order: it switches the bridge into its bootloader,
 * checks the image header and compares versions, streams the image in 58-byte acknowledged
 * packets, asks the bridge to apply it, then returns the bridge to its OS. The steps share the
 * fatalError flag and the current device name. A failed bootloader or OS start sets the flag,
 * which makes firmwareUpdateProcess skip the transfer and stops run from reporting completion.
 * Listeners must be added before run starts to receive every message.
 */
package com.valrodor.live.client.controller;

import com.valrodor.live.client.model.cmd.BridgeFileTransfer;
import com.valrodor.live.client.model.cmd.BridgeFirmwareReport;
import com.valrodor.live.client.model.cmd.FirmwareReport;
import com.valrodor.live.client.model.cmd.GetBridgeFirmwareStatus;
import com.valrodor.live.client.model.cmd.GetFirmwareStatus;
import com.valrodor.live.client.model.cmd.StartBridgeBootLoader;
import com.valrodor.live.client.model.cmd.StartBridgeFirmwareUpgrade;
import com.valrodor.live.client.model.cmd.StartBridgeOS;
import com.valrodor.live.client.model.cmd.UsbCommand;
import com.valrodor.live.client.util.Enumerations;
import com.valrodor.live.client.view.ThinClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * run blocks for the whole sequence, which includes sleeps of up to 15 seconds between device
 * commands.
 */
public class BridgeFirmwareUpdateProcess implements Runnable {
    /**
     * Number of status polls allowed after the first StartBootNoFlash command. Each failed poll
     * sleeps 6 seconds (1 s before resending, 5 s after), so giving up takes roughly 72 seconds
     * beyond the initial wait.
     */
    private static final int ENTER_BOOTLOADER_RETRIES = 12;
    /**
     * Number of status polls allowed while waiting for the OS. At 6 seconds of sleep per failed
     * poll, the wait is bounded at about 36 seconds.
     */
    private static final int ENTER_OS_RETRIES = 6;
    private String fileName;
    private boolean forceUpdate;
    /**
     * Counts successful image transfers. It stays 0 when the device is already up to date, so
     * onComplete then reports 0 of 1.
     */
    private int devicesUpgraded;
    /**
     * Set when a bootloader or OS start has used up its retries and a specific error was already
     * sent. Later steps and run's catch block check it, so no second, generic error and no
     * completion message is sent.
     */
    private boolean fatalError;
    private int retries;
    /**
     * Set by both mode-switch methods and used in progress text. firmwareUpdateProcess relies on
     * setBridgeToBootloader having set it first.
     */
    private String currentDeviceName;

    /**
     * Notified in registration order on whatever thread calls run.
     */
    private List<FirmwareUpdateMessageReceivedListener> listeners;

    public BridgeFirmwareUpdateProcess(String fileName, boolean forceUpdate) {
        setFileName(fileName);
        setForceUpdate(forceUpdate);
        setDevicesUpgraded(0);
        setFatalError(false);
        setRetries(0);

        listeners = new ArrayList<FirmwareUpdateMessageReceivedListener>();
    }

    public void run() {
        try {
            // Fixed estimate of 20 minutes: 1 * 20 minutes times 60 gives 1200 seconds. It does
            // not depend on the file size.
            int totalSeconds = (1 * 20) * 60;

        notifyEstimatedTimeCalculated(totalSeconds);

        // Order matters: the transfer needs the bootloader. setBridgeToOS runs even after a fatal
        // bootloader failure, so the bridge is asked to leave bootloader mode either way.
        setBridgeToBootloader();
        firmwareUpdateProcess();
        notifyNextDevice("Finishing Firmware Update", -1, -1);
        setBridgeToOS();

        // Sent only when neither mode switch failed; totalDevices is fixed at 1.
        if(!isFatalError())
            notifyComplete(getDevicesUpgraded(), 1);
    } catch (Exception ex) {
        // Any exception from the update lands here, including an invalid image or a transfer
        // error. A failure inside this recovery attempt is swallowed, so the error below is still
        // reported.
        try {
            // leave the bridge in its OS, not in the bootloader; a bridge that fails to start has been reported
            setBridgeToOS();
        } catch (Exception osEx) {
        }
        // A fatal error has already been announced with a specific message, so the generic one is
        // sent only for exceptions.
        if (!isFatalError())
            notifyError("A fatal error occurred during the firmware update process.");
    }
}

    /**
     * Leaves the bridge alone when its first status shows the bootloader. Otherwise it sends
     * StartBootNoFlash, waits, and polls. The loop condition post-increments, so a break on
     * attempt k leaves retries at k (at most 12). Failing every poll leaves it at 13, which is the
     * only way the retries > 12 test below fires.
     */
    private void setBridgeToBootloader() throws Exception {


        FirmwareReport firmwareReport;
        StartBridgeBootLoader startBootLoaderCmd;
        int retries;
        notifyNextDevice("Updating USB ReefLink Firmware", -1, -1);
        setCurrentDeviceName("USB ReefLink");

        GetFirmwareStatus getFirmwareStatusCmd = new GetFirmwareStatus();
        // This first status check decides whether any mode switch is needed at all.
        firmwareReport = new FirmwareReport(ThinClient.usbBridge.write(getFirmwareStatusCmd.toArray(Enumerations.DeviceAddress.USB.getValue()), getFirmwareStatusCmd.isResponseRequired(), true));
        if (firmwareReport == null || (firmwareReport != null && !firmwareReport.isBootLoaderRunning())) {
            this.notifyOSUpdateProgress(String.format("Starting bootloader on %s...", getCurrentDeviceName()));
            Thread.sleep(1000);

            startBootLoaderCmd = new StartBridgeBootLoader(Enumerations.BridgeBootType.StartBootNoFlash);
            ThinClient.usbBridge.write(startBootLoaderCmd.toArray(Enumerations.DeviceAddress.USB.getValue()), startBootLoaderCmd.isResponseRequired(), false);
            // Polling starts only after this pause. Each failed poll below resends the same
            // command with the same 1 s / 5 s spacing.
            Thread.sleep(5000);

            retries = 0;
            while (retries++ < ENTER_BOOTLOADER_RETRIES) {
                getFirmwareStatusCmd = new GetFirmwareStatus();
                firmwareReport = new FirmwareReport(ThinClient.usbBridge.write(getFirmwareStatusCmd.toArray(Enumerations.DeviceAddress.USB.getValue()), getFirmwareStatusCmd.isResponseRequired(), true));
                if (firmwareReport == null || (firmwareReport != null && firmwareReport.isBootLoaderRunning()))
                    break;

                this.notifyOSUpdateProgress(String.format("Failed to start bootloader on %s. Retry %d...", getCurrentDeviceName(), retries));
                Thread.sleep(1000);
                ThinClient.usbBridge.write(startBootLoaderCmd.toArray(Enumerations.DeviceAddress.USB.getValue()), startBootLoaderCmd.isResponseRequired(), false);
                Thread.sleep(5000);
            }

            // Reached with retries at 13 only when every poll failed. fatalError then makes
            // firmwareUpdateProcess skip the transfer, while run still tries to start the OS.
            if (retries > ENTER_BOOTLOADER_RETRIES) {
                setFatalError(true);
                notifyError(String.format("Failed to start bootloader on %s..", getCurrentDeviceName()));
                return;
            }
        }
    }

    /**
     * Sends StartOS at most once up front, and only when the first status shows the OS is not
     * running. It then always polls at least once. The retry counting works as in
     * setBridgeToBootloader, so retries reaches 7 only after six failed polls.
     */
    private void setBridgeToOS() throws Exception {

        GetFirmwareStatus getFirmwareStatusCmd;
        int retries;
        setCurrentDeviceName("USB ReefLink");

        getFirmwareStatusCmd = new GetFirmwareStatus();
        FirmwareReport firmwareReport = new FirmwareReport(ThinClient.usbBridge.write(getFirmwareStatusCmd.toArray(Enumerations.DeviceAddress.USB.getValue()), getFirmwareStatusCmd.isResponseRequired(), true));
        StartBridgeOS startOSCmd = new StartBridgeOS(Enumerations.BridgeBootType.StartOS);

        if (firmwareReport != null && !firmwareReport.isOSRunning()) {
            Thread.sleep(1000);
            this.notifyOSUpdateProgress(String.format("Starting OS on %s...", getCurrentDeviceName()));

            // Sent with false for the response flag, whatever startOSCmd itself reports, unlike
            // the bootloader command.
            ThinClient.usbBridge.write(startOSCmd.toArray(Enumerations.DeviceAddress.USB.getValue()), false, false);
            Thread.sleep(5000);
        }

        retries = 0;
        while (retries++ < ENTER_OS_RETRIES) {
            getFirmwareStatusCmd = new GetFirmwareStatus();
            firmwareReport = new FirmwareReport(ThinClient.usbBridge.write(getFirmwareStatusCmd.toArray(Enumerations.DeviceAddress.USB.getValue()), getFirmwareStatusCmd.isResponseRequired(), true));
            if (firmwareReport == null || (firmwareReport != null && firmwareReport.isOSRunning()))
                break;

            this.notifyOSUpdateProgress(String.format("Failed to start OS on %s. Retry %d...", getCurrentDeviceName(), retries));
            Thread.sleep(1000);

            ThinClient.usbBridge.write(startOSCmd.toArray(Enumerations.DeviceAddress.USB.getValue()), false, false);
            Thread.sleep(5000);
        }

        // Setting fatalError here suppresses run's completion message even when the image was
        // transferred successfully.
        if (retries > ENTER_OS_RETRIES) {
            setFatalError(true);
            notifyError(String.format("Failed to start OS on %s..", getCurrentDeviceName()));
            return;
        }
    }

    /**
     * Skips all image work when the bootloader could not be started. The heading uses the name set
     * by setBridgeToBootloader.
     */
    private void firmwareUpdateProcess() throws Exception {
        if (isFatalError())
            return;

        notifyNextDevice(String.format("Updating %s", getCurrentDeviceName()), -1, -1);
        updateBridgeFirmware();
    }

    /**
     * Checks the image header, decides from version numbers whether to update, makes sure the
     * bootloader is running, streams the whole file, then asks the bridge to apply it. It returns
     * quietly when no update is needed. Every other failure is thrown to run after its stack trace
     * is printed, and the finally block restores the 30-second command timeout and closes the
     * reader.
     */
    private void updateBridgeFirmware() throws Exception {
        int i, iCodeRevHigh, iCodeRevLow, iBuildNumber, deviceRevMajMin, imgRevMajMin;
        long currentFileCounter, fileSize;
        String sCodeRevHigh, sCodeRevLow, sBuildNumber, newImageFile, line;

        boolean errorTransferringFile, finishedSendingFile, successFlag;
        byte[] outData, response;
        BridgeFirmwareReport currentFirmware = null;
        StartBridgeBootLoader startBootLoaderCmd;
        GetBridgeFirmwareStatus getFirmwareStatusCmd = null;
        BufferedReader firmwareUpgradeFile = null;
        BridgeFileTransfer bridgeFileTransfer;

        sCodeRevHigh = "";
        sCodeRevLow = "";
        sBuildNumber = "";
        iCodeRevHigh = 0;
        iCodeRevLow = 0;
        iBuildNumber = 0;
        line = "";
        errorTransferringFile = false;

        try {
        	
            newImageFile = getFileName();
            
            notifyFirmwareProgress("Opening firmware image file...");

            try {
            	
                // The header is read as ASCII text. Its four lines are fixed-width, so the version
                // fields come from fixed character positions.
                firmwareUpgradeFile = new BufferedReader(new InputStreamReader(new FileInputStream(newImageFile), "ASCII"));
                notifyFirmwareProgress("Firmware image file opened successfully");
                //Read and check the header lines of the file to see if they are the data we expect
                line = firmwareUpgradeFile.readLine();
                // Any problem in this block is turned into the same Invalid firmware image file
                // exception by the catch below. That includes a missing line (readLine returns
                // null, so the call on it throws), a short line, a non-numeric field or a failed
                // status query.
                if(!line.equals("ReefLink_OS"))
                    throw new Exception("Invalid firmware image file");

                line = firmwareUpgradeFile.readLine();
                if(!line.substring(0, 7).equals("Major: "))
                    throw new Exception("Invalid firmware image file");
                
                // Takes the two characters after the Major: prefix; a line Major: 02 gives 2.
                // Minor uses the same two positions, and Build takes three, so Build: 015 gives
                // 15.
                sCodeRevHigh = line.substring(7, 9);
                iCodeRevHigh = Short.parseShort(sCodeRevHigh);

                line = firmwareUpgradeFile.readLine();
                if (!line.substring(0, 7).equals("Minor: "))
                    throw new Exception("Invalid firmware image file");
                
                sCodeRevLow = line.substring(7, 9);
                iCodeRevLow = Short.parseShort(sCodeRevLow);

                line = firmwareUpgradeFile.readLine();
                if (!line.substring(0, 7).equals("Build: "))
                    throw new Exception("Invalid firmware image file");
                
                sBuildNumber = line.substring(7, 10);
                iBuildNumber = Short.parseShort(sBuildNumber);

                getFirmwareStatusCmd = new GetBridgeFirmwareStatus();
                // Status is read before any bootloader check, so the comparison uses what the
                // bridge reports in its current mode.
                currentFirmware = new BridgeFirmwareReport(ThinClient.usbBridge.write(getFirmwareStatusCmd.toArray(Enumerations.DeviceAddress.USB.getValue()), getFirmwareStatusCmd.isResponseRequired(), true));

                boolean needsFirmwareUpdate = true;
                if(currentFirmware != null && !isForceUpdate()) {
                    try {
                        // Packs major and minor into one number so they compare in order: image
                        // 2.5 gives 2*256+5 = 517, and a device at 2.4 gives 516, so the image is
                        // newer. When major and minor are equal, the build decides: an image build
                        // equal to or lower than the device's skips the update. forceUpdate
                        // bypasses this check.
                        deviceRevMajMin = currentFirmware.getOSRevMajor() * 256 + currentFirmware.getOSRevMinor();
                        imgRevMajMin = iCodeRevHigh * 256 + iCodeRevLow;

                        if (imgRevMajMin < deviceRevMajMin || (imgRevMajMin == deviceRevMajMin && iBuildNumber <= currentFirmware.getOSBuildNumber()))
                            needsFirmwareUpdate = false;
                    } catch (Exception ex) {
                        //just update the firmware...
                    }

                }

                // Returning here leaves devicesUpgraded at 0. The finally below still closes the
                // reader before the return completes.
                if (!needsFirmwareUpdate) {
                    notifyFirmwareProgress("The firmware on the device doesn't require an update.");
                    Thread.sleep(3000);
                    return;
                }

            } catch (Exception ex) {
                // The try also covers the version query and the comparison, so device errors in
                // this block are reported as an invalid file.
                throw new Exception("Invalid firmware image file");
            } finally {
                if (firmwareUpgradeFile != null)
                    firmwareUpgradeFile.close();
            }

            Thread.sleep(1000);
            // The bridge must be in its bootloader before the transfer. An OS or bootwriter state
            // triggers one more StartBootNoFlash with a 15-second wait, and any other state aborts
            // the update. These exceptions are outside the inner try, so they keep their own
            // messages.
            if (currentFirmware != null) {
                if (currentFirmware.isBootLoaderRunning()) {
                    notifyFirmwareProgress("Bootloader is currently running");
                } else if (currentFirmware.isOSRunning() || currentFirmware.isBootWriterRunning()) {
                    if (currentFirmware.isOSRunning())
                        notifyFirmwareProgress("OS is currently running");
                    else if (currentFirmware.isBootWriterRunning())
                        notifyFirmwareProgress("Bootwriter is currently running");

                    notifyFirmwareProgress("Starting bootloader...");
                    startBootLoaderCmd = new StartBridgeBootLoader(Enumerations.BridgeBootType.StartBootNoFlash);
                    ThinClient.usbBridge.write(startBootLoaderCmd.toArray(Enumerations.DeviceAddress.USB.getValue()), startBootLoaderCmd.isResponseRequired(), true);
                    Thread.sleep(15000);
                    getFirmwareStatusCmd = new GetBridgeFirmwareStatus();
                    currentFirmware = new BridgeFirmwareReport(ThinClient.usbBridge.write(getFirmwareStatusCmd.toArray(Enumerations.DeviceAddress.USB.getValue()), getFirmwareStatusCmd.isResponseRequired(), true));

                    if (!currentFirmware.isBootLoaderRunning())
                        throw new Exception("Could not start bootloader");
                    else
                        notifyFirmwareProgress("Bootloader is currently running");
                } else
                    throw new Exception("Could not read device status");

                notifyFirmwareProgress(currentFirmware.toString());
            }
               

            Thread.sleep(3000);
            notifyFirmwareProgress("Transferring firmware image...");

            // Opening packet with an empty payload. The bridge must answer with Ack in the first
            // byte, or the data loop never runs and the error path is taken.
            bridgeFileTransfer = new BridgeFileTransfer(1, true, false, 0, new byte[0]);
            response = ThinClient.usbBridge.write(bridgeFileTransfer.toArray(Enumerations.DeviceAddress.USB.getValue()), true, true);
            if (response != null && response.length > 0 && response[0] ==  UsbCommand.ResponseType.Ack.getValue()) {
                finishedSendingFile = false;
                successFlag = true;
                currentFileCounter = 0;
                // The buffer is reused for every packet. Only its first i bytes are given as the
                // length, so bytes left over from the previous chunk are not counted.
                outData = new byte[58];
                
                File f = new File(newImageFile);
                fileSize = f.length();
                
                // Reopened from the start, so the header lines checked above are sent to the
                // bridge along with the rest of the image.
                firmwareUpgradeFile = new BufferedReader(new InputStreamReader(new FileInputStream(newImageFile), "ASCII"));
                
                //read in the image file 58 bytes at a time and send it to the bridge, each time getting
                // an acknowledgement that it was received OK.
                while (!finishedSendingFile && successFlag) {
                    // Fills up to 58 bytes and stops when the running count reaches fileSize. For
                    // a 120-byte file the passes send 58, 58 and 4 bytes. For a 116-byte file the
                    // third pass sends a packet of length 0, which still needs an Ack.
                    for (i = 0; i < 58; i++) {
                        if ((currentFileCounter + i) >= fileSize) {
                            finishedSendingFile = true;
                            break;
                        }
                        // read returns a decoded character, cast to a byte, while fileSize counts
                        // raw bytes from File.length.
                        outData[i] = (byte)firmwareUpgradeFile.read();
                    }
                    currentFileCounter = currentFileCounter + i;
                    Thread.sleep(30);
                    bridgeFileTransfer = new BridgeFileTransfer(1, false, false, i, outData);
                    response = ThinClient.usbBridge.write(bridgeFileTransfer.toArray(Enumerations.DeviceAddress.USB.getValue()), true, true);
                    // A missing, empty or non-Ack reply ends the loop with successFlag false.
                    successFlag = response != null && response.length > 0 && response[0] == UsbCommand.ResponseType.Ack.getValue();

                    // 1450 is 25 full packets of 58 bytes, so a message appears after every 25
                    // full packets.
                    if (currentFileCounter % 1450 == 0) //periodically notify the client that it is still working
                        notifyFirmwareProgress(String.format("Wrote %d of %d bytes", currentFileCounter, fileSize));
                }

                if (successFlag) {
                    // Closing packet, sent only after every data packet was acknowledged.
                    bridgeFileTransfer = new BridgeFileTransfer(1, false, true, 0, new byte[0]);
                    response = ThinClient.usbBridge.write(bridgeFileTransfer.toArray(Enumerations.DeviceAddress.USB.getValue()), true, true);
                    successFlag = response != null && response.length > 0 && response[0] == UsbCommand.ResponseType.Ack.getValue();
                    Thread.sleep(30);

                    if (successFlag) {
                        notifyFirmwareProgress("Updating OS firmware...");

                        // A static field, so the raised value is seen wherever it is read until it
                        // is reset. It is set back to 30 below and again in finally, so an
                        // exception cannot leave it raised.
                        Bridge.COMMAND_TIMEOUT_SECONDS = 300;
                        StartBridgeFirmwareUpgrade startBridgeFirmwareUpgrade = new StartBridgeFirmwareUpgrade();
                        response = ThinClient.usbBridge.write(startBridgeFirmwareUpgrade.toArray(Enumerations.DeviceAddress.USB.getValue()), true, true);

                        // Success needs the second reply byte to equal BridgeOSUpdateComplete. The
                        // status is then read again to refresh currentFirmware.
                        if (response != null && response[1] == UsbCommand.ResponseType.BridgeOSUpdateComplete.getValue()) {
                            getFirmwareStatusCmd = new GetBridgeFirmwareStatus();
                            currentFirmware = new BridgeFirmwareReport(ThinClient.usbBridge.write(getFirmwareStatusCmd.toArray(Enumerations.DeviceAddress.USB.getValue()), getFirmwareStatusCmd.isResponseRequired(), true));
                            notifyFirmwareProgress("Firmware update complete");
                        } else
                            errorTransferringFile = true;
                        Bridge.COMMAND_TIMEOUT_SECONDS = 30;
                    } else
                        errorTransferringFile = true;
                } else //error while transferring the file...
                    errorTransferringFile = true;
            } else
                errorTransferringFile = true;

            // On any failure the closing packet is still sent, and its reply is ignored. The
            // exception then lets run report the error and try to restart the OS.
            if (errorTransferringFile) {
                bridgeFileTransfer = new BridgeFileTransfer(1, false, true, 0, new byte[0]);
                response = ThinClient.usbBridge.write(bridgeFileTransfer.toArray(Enumerations.DeviceAddress.USB.getValue()), true, true);
                notifyFirmwareProgress("Error transferring firmware image");
                throw new Exception("Error transferring firmware image");
            } else
                setDevicesUpgraded(getDevicesUpgraded() + 1);
        } catch (Exception ex) {
        	 // Rethrown unchanged; run's catch turns it into the generic fatal message unless
        	 // fatalError is already set.
        	 ex.printStackTrace();
            throw ex;
        } finally {
            Bridge.COMMAND_TIMEOUT_SECONDS = 30;
            if (firmwareUpgradeFile != null)
                firmwareUpgradeFile.close();
        }
    }

    /**
     * The null check never rejects anything, since the constructor creates the list. Duplicates
     * are allowed and get each message once per registration.
     */
    public void addListener(FirmwareUpdateMessageReceivedListener l) {
        if (listeners != null)
            listeners.add(l);
    }

    private void notifyComplete(int devicesUpgraded, int totalDevices) {
        for (FirmwareUpdateMessageReceivedListener l : listeners) {
            l.onComplete(devicesUpgraded, totalDevices);
        }
    }

    private void notifyError(String message) {
        for (FirmwareUpdateMessageReceivedListener l : listeners) {
            l.onError(message);
        }
    }

    private void notifyFirmwareProgress(String message) {
        for (FirmwareUpdateMessageReceivedListener l : listeners) {
            l.onFirmwareProgress(message);
        }
    }

    private void notifyOSUpdateProgress(String message) {
        for (FirmwareUpdateMessageReceivedListener l : listeners) {
            l.onOSUpdateProgress(message);
        }
    }

    private void notifyRFModuleUpdateProgress(String message) {
        for (FirmwareUpdateMessageReceivedListener l : listeners) {
            l.onRFModuleUpdateProgress(message);
        }
    }

    /**
     * run passes -1 for both counts, so listeners get no device position.
     */
    private void notifyNextDevice(String deviceName, int deviceCount, int totalDevices) {
        for (FirmwareUpdateMessageReceivedListener l : listeners) {
            l.onNextDevice(deviceName, deviceCount, totalDevices);
        }
    }

    private void notifyEstimatedTimeCalculated(int totalSeconds) {
        for (FirmwareUpdateMessageReceivedListener l : listeners) {
            l.onEstimatedTimeCalculated(totalSeconds);
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public int getDevicesUpgraded() {
        return devicesUpgraded;
    }

    public void setDevicesUpgraded(int devicesUpgraded) {
        this.devicesUpgraded = devicesUpgraded;
    }

    public boolean isFatalError() {
        return fatalError;
    }

    public void setFatalError(boolean fatalError) {
        this.fatalError = fatalError;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public String getCurrentDeviceName() {
        return currentDeviceName;
    }

    public void setCurrentDeviceName(String currentDeviceName) {
        this.currentDeviceName = currentDeviceName;
    }
}

/*
 * Runs a firmware upgrade for a list of devices over the USB link, meant for a background thread,
 * and reports progress to registered listeners. run first puts each device into its bootloader.
 * For each device it then reads a text image file, compares the image's OS version with the
 * version the device reports, and streams hex-encoded OS bytes and then RF module bytes in 61-byte
 * commands. Last, it tries to start the OS again on each device. Shared fields carry state between
 * the steps: fatalError stops later steps and suppresses the completion report, and
 * devicesUpgraded counts devices whose new OS was verified.
 */
package com.valrodor.live.client.controller;

import com.valrodor.live.client.model.Device;
import com.valrodor.live.client.model.cmd.CheckOSValidity;
import com.valrodor.live.client.model.cmd.FirmwareReport;
import com.valrodor.live.client.model.cmd.FirmwareUpgradeReport;
import com.valrodor.live.client.model.cmd.GetFirmwareStatus;
import com.valrodor.live.client.model.cmd.OSValidityReport;
import com.valrodor.live.client.model.cmd.RFModuleUpgradeComplete;
import com.valrodor.live.client.model.cmd.SendFirmwareData;
import com.valrodor.live.client.model.cmd.StartBootLoader;
import com.valrodor.live.client.model.cmd.StartFirmwareUpgrade;
import com.valrodor.live.client.model.cmd.StartOS;
import com.valrodor.live.client.model.cmd.StartRFModuleUpgrade;
import com.valrodor.live.client.model.cmd.UsbCommand;
import com.valrodor.live.client.view.ThinClient;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * run blocks for minutes because it sleeps for many seconds between USB commands, so it belongs on
 * its own thread rather than a UI thread.
 */
public class FirmwareUpdateProcess implements Runnable
{
    /**
     * Number of status polls made after the first StartBootLoader. Each failed poll resends the
     * command and waits 1 + 20 s, so a device that never enters the bootloader takes about 16 + 12
     * × 21 = 268 seconds, plus USB time, before it is declared failed.
     */
    private static final int ENTER_BOOTLOADER_RETRIES = 12;
    /**
     * Number of status polls while waiting for the OS to come up. Each failed poll resends StartOS
     * and waits 1 + 15 s, so a stuck device costs about 16 + 6 × 16 = 112 seconds before it is
     * reported.
     */
    private static final int ENTER_OS_RETRIES = 6;
    private List<Device> devices;
    private String fileName;
    private boolean usbOnly;
    private boolean forceUpdate;
    /**
     * Raised only after a device's new OS is verified valid and its RF header is parsed. Devices
     * skipped as already up to date are not counted, so the completion report can read, for
     * example, 1 of 3.
     */
    private int devicesUpgraded;
    /**
     * Set only when a device fails to enter the bootloader or the OS; that failure already sends a
     * specific error to listeners. Once set, it skips the upgrade step and suppresses both the
     * completion report and the generic error in run.
     */
    private boolean fatalError;
    private int retries;
    /**
     * Written by both mode-switch loops; only the bootloader messages read it back.
     */
    private String currentDeviceName;
    private boolean fromWeb;

    /**
     * Iterated directly by every notify method on the thread that executes run. Add listeners
     * before that thread starts, because this is a plain ArrayList and changing it during
     * iteration is not supported.
     */
    private List<FirmwareUpdateMessageReceivedListener> listeners;

    /**
     * run never resets devicesUpgraded or fatalError, so the values cleared here describe a single
     * run of this instance.
     */
    public FirmwareUpdateProcess(List<Device> devices, String fileName, boolean usbOnly, boolean forceUpdate, boolean fromWeb)
    {
        setDevices(devices);
        setFileName(fileName);
        setUsbOnly(usbOnly);
        setForceUpdate(forceUpdate);
        setFromWeb(fromWeb);
        setDevicesUpgraded(0);
        setFatalError(false);
        setRetries(0);
        this.listeners = new ArrayList<FirmwareUpdateMessageReceivedListener>();
    }

    @Override
    public void run()
    {
        try
        {
            // Estimate: 150 s, plus 900 s for each device beyond the first, plus 10 s per device.
            // One device gives 150 + 0 + 10 = 160 s; three devices give 150 + 1800 + 30 = 1980 s.
            int totalSeconds = 150 + ((getDevices().size() - 1) * 900) + (getDevices().size() * 10);  //estimated time in seconds
            notifyEstimatedTimeCalculated(totalSeconds);
            // The order matters: every device is switched to the bootloader before any data is
            // sent. The OS step runs even when the bootloader step has set fatalError, so that
            // devices already switched are started again.
            setAllDevicesToBootloader();
            firmwareUpdateProcess();
            notifyNextDevice("Finishing Firmware Update", -1, -1);
            setAllDevicesToOS();

            // A fatal bootloader or OS failure has already been reported through onError, so
            // completion is announced only when neither happened.
            if(!isFatalError())
            {
                notifyComplete(getDevicesUpgraded(), getDevices().size());
            }
        }
        catch(Exception ex)
        {
            try
            {
                // leave no device in the bootloader; a device that fails to start has been reported
                setAllDevicesToOS();
            }
            catch(Exception osEx)
            {
            }
            // Exceptions from the upgrade itself, such as a bad image file or a refused chunk,
            // arrive here with their own message. If the recovery attempt above set fatalError,
            // only its more specific OS error reaches listeners.
            if(!isFatalError())
                notifyError(String.format("A fatal error occurred during the firmware update process: %s", ex.getMessage()));
        }
    }

    /**
     * Visits each device in list order and switches it to the bootloader if its status report says
     * the bootloader isn't running. Devices already in the bootloader are left alone. The first
     * device that stays out of the bootloader after all retries ends the method.
     */
    private void setAllDevicesToBootloader() throws Exception
    {
        notifyNextDevice("Updating Device Firmware", -1, -1);
        for (Device device : getDevices())
        {
            setCurrentDeviceName(device.getName());
            GetFirmwareStatus getFirmwareStatusCmd = new GetFirmwareStatus();
            // The raw reply bytes from write are wrapped straight into a FirmwareReport, which is
            // then queried for the device's running mode.
            FirmwareReport firmwareReport = new FirmwareReport(ThinClient.usbRadion.write(getFirmwareStatusCmd.toArray(device.getDeviceId()), getFirmwareStatusCmd.isResponseRequired(), true));

            if (firmwareReport == null || (firmwareReport != null && !firmwareReport.isBootLoaderRunning()))
            {
                notifyOSUpdateProgress(String.format("Starting bootloader on %s...", getCurrentDeviceName()));
                Thread.sleep(1000);
                StartBootLoader startBootLoaderCmd = new StartBootLoader();
                // The first start command is sent without waiting for a reply, then the code waits
                // 15 s before polling, presumably to give the device time to restart.
                ThinClient.usbRadion.write(startBootLoaderCmd.toArray(device.getDeviceId()), startBootLoaderCmd.isResponseRequired(), false);
                Thread.sleep(15000);
                // This local counter shadows the retries field; the field is not changed here.
                int retries = 0;

                // The post-increment makes the counter end at 1 to 12 when a poll succeeds and
                // break exits. If all 12 polls fail, the final failed test still increments it to
                // 13.
                while (retries++ < ENTER_BOOTLOADER_RETRIES)
                {
                    getFirmwareStatusCmd = new GetFirmwareStatus();
                    firmwareReport = new FirmwareReport(ThinClient.usbRadion.write(getFirmwareStatusCmd.toArray(device.getDeviceId()), getFirmwareStatusCmd.isResponseRequired(), true));

                    // Success is a report saying the bootloader is running, which ends polling for
                    // this device.
                    if (firmwareReport == null || (firmwareReport != null && firmwareReport.isBootLoaderRunning()))
                    {
                        break;
                    }
                    else
                    {
                        notifyOSUpdateProgress(String.format("Failed to start bootloader on %s. Retry %d...", getCurrentDeviceName(), retries));
                        Thread.sleep(1000);
                        // The command is resent and given a longer 20 s wait. This also happens
                        // after the twelfth failed poll, just before the loop gives up.
                        ThinClient.usbRadion.write(startBootLoaderCmd.toArray(device.getDeviceId()), startBootLoaderCmd.isResponseRequired(), false);
                        Thread.sleep(20000);
                    }
                }

                // Only a counter of 13 passes this test: for example, a success on the first poll
                // leaves 1, but twelve failures leave 13.
                if (retries > ENTER_BOOTLOADER_RETRIES)
                {
                    // Error condition
                    setFatalError(true);
                    notifyError(String.format("Failed to start bootloader on %s..", getCurrentDeviceName()));
                    // Returning here leaves the later devices in the list untouched.
                    // firmwareUpdateProcess then sees fatalError and sends nothing.
                    return;
                }
            }
        }
    }

    /**
     * Used both on the normal path and in run's recovery path. For each device, it sends StartOS
     * if the report says the OS isn't running, then polls until the OS is up or the retries run
     * out.
     */
    private void setAllDevicesToOS() throws Exception
    {
        for(Device device : getDevices())
        {
            setCurrentDeviceName(device.getName());
            GetFirmwareStatus getFirmwareStatusCmd = new GetFirmwareStatus();
            FirmwareReport firmwareReport = new FirmwareReport(ThinClient.usbRadion.write(getFirmwareStatusCmd.toArray(device.getDeviceId()), getFirmwareStatusCmd.isResponseRequired(), true));
            StartOS startOSCmd = new StartOS();

            // Only devices reported as not running the OS get the initial start command and the 15
            // s wait.
            if (firmwareReport != null && !firmwareReport.isOSRunning())
            {
                Thread.sleep(1000);
                notifyOSUpdateProgress(String.format("Starting OS on %s...", device.getName()));
                ThinClient.usbRadion.write(startOSCmd.toArray(device.getDeviceId()), false, false);
                Thread.sleep(15000);
            }
            // Polling runs for every device, even one already in the OS. For such a device the
            // first poll normally succeeds and leaves the counter at 1.
            int retries = 0;

            // Same counting as the bootloader loop: six failed polls leave the counter at 7, which
            // trips the check below.
            while (retries++ < ENTER_OS_RETRIES)
            {
                getFirmwareStatusCmd = new GetFirmwareStatus();
                firmwareReport = new FirmwareReport(ThinClient.usbRadion.write(getFirmwareStatusCmd.toArray(device.getDeviceId()), getFirmwareStatusCmd.isResponseRequired(), true));
                if (firmwareReport == null || (firmwareReport != null && firmwareReport.isOSRunning()))
                {
                    break;
                }
                else
                {
                    notifyOSUpdateProgress(String.format("Failed to start OS on %s. Retry %d...", device.getName(), retries));
                    Thread.sleep(1000);
                    ThinClient.usbRadion.write(startOSCmd.toArray(device.getDeviceId()), false, false);
                    Thread.sleep(15000);
                }
            }

            if (retries > ENTER_OS_RETRIES)
            {
                // Error condition
                setFatalError(true);
                notifyError(String.format("Failed to start OS on %s..", device.getName()));
                // Returning stops the pass, so devices later in the list are not checked or
                // started.
                return;
            }
        }
    }

    /**
     * Upgrades the devices one at a time in list order. An exception from any device propagates to
     * run and skips the devices after it.
     */
    private void firmwareUpdateProcess() throws Exception
    {
        if(!isFatalError())
        {
            int i = 0;
            for(Device device: getDevices())
            {
                // In USB-only mode listeners get a plain "Updating" label with -1 counters.
                // Otherwise they get the name with a 1-based position, for example 2 of 3.
                if(isUsbOnly())
                {
                    notifyNextDevice(String.format("Updating %s", device.getName()), -1, -1);
                }
                else
                {
                    notifyNextDevice(device.getName(), ++i, getDevices().size());
                }
                updateDeviceFirmware(device);
            }
        }
    }

    /**
     * Reads the image file up to three times: to check its header and version, to count the OS
     * data bytes, and to stream the OS data and then the RF module section. The file is a text
     * file. Four header lines come first, then hex digit pairs ending at the first 'R'. The RF
     * section starts with the rest of that marker line and its own header, followed by hex pairs
     * ending at the first 'U'.
     */
    private void updateDeviceFirmware(Device device) throws Exception
    {
        BufferedReader firmwareUpgradeFile = null;
        try
        {
            FirmwareReport currentFirmware = null;
            GetFirmwareStatus getFirmwareStatusCmd = null;
            String sCodeRevHigh = "";
            String sCodeRevLow = "";
            String sBuildNumber = "";
            int iCodeRevHigh = 0;
            int iCodeRevLow = 0;
            int iBuildNumber = 0;
            String line = "";
            String newImageFile = getFileName();
            notifyFirmwareProgress("Opening firmware image file...");

            try
            {
                boolean needsFirmwareUpdate = true;
                firmwareUpgradeFile = new BufferedReader(new InputStreamReader(new FileInputStream(newImageFile), "ASCII"));
                notifyFirmwareProgress("Firmware image file opened successfully");
                // The first header line must read exactly Radion_Driver_OS. A file with no lines
                // makes readLine return null, and the resulting exception is turned into the same
                // invalid-file error below.
                if (!firmwareUpgradeFile.readLine().equals("Radion_Driver_OS"))
                {
                    throw new Exception("Invalid firmware image file");
                }
                line = firmwareUpgradeFile.readLine();
                // Fields are fixed-width: the label takes seven characters and the value starts at
                // index 7. A line shorter than nine characters throws here and is also reported as
                // an invalid image.
                if (line.substring(0, 7).equals("Major: "))
                {
                    // Major and minor use exactly two digits, so "Major: 03" gives 3. A one-digit
                    // "Major: 3" is too short and fails.
                    sCodeRevHigh = line.substring(7, 9);
                    iCodeRevHigh = Short.parseShort(sCodeRevHigh);
                }
                else
                {
                    throw new Exception("Invalid firmware image file");
                }
                line = firmwareUpgradeFile.readLine();
                if (line.substring(0, 7).equals("Minor: "))
                {
                    sCodeRevLow = line.substring(7, 9);
                    iCodeRevLow = Short.parseShort(sCodeRevLow);
                }
                else
                {
                    throw new Exception("Invalid firmware image file");
                }
                line = firmwareUpgradeFile.readLine();
                if (line.substring(0, 7).equals("Build: "))
                {
                    // The build number uses exactly three digits, so "Build: 045" gives 45.
                    sBuildNumber = line.substring(7, 10);
                    iBuildNumber = Short.parseShort(sBuildNumber);
                }
                else
                {
                    throw new Exception("Invalid firmware image file");
                }

                getFirmwareStatusCmd = new GetFirmwareStatus();
                currentFirmware = new FirmwareReport(ThinClient.usbRadion.write(getFirmwareStatusCmd.toArray(device.getDeviceId()), getFirmwareStatusCmd.isResponseRequired(), true));

                //When forcing an update, the version check is skipped
                if (currentFirmware != null && !isForceUpdate())
                {
                    try
                    {
                        // Major and minor are packed into one comparable number, major × 256 +
                        // minor. Version 2.10 becomes 522 and version 2.11 becomes 523.
                        int deviceRevMajMin = currentFirmware.getOSRevMajor() * 256 + currentFirmware.getOSRevMinor();
                        int imgRevMajMin = iCodeRevHigh * 256 + iCodeRevLow;
                        // The device is skipped if the image is older, or if it has the same
                        // major.minor and a build no newer than the device's. For example, an
                        // image of 2.11 build 45 against a device of 2.11 build 45 is skipped, but
                        // build 46 is sent.
                        if (imgRevMajMin < deviceRevMajMin || (imgRevMajMin == deviceRevMajMin && iBuildNumber <= currentFirmware.getOSBuildNumber()))
                        {
                            needsFirmwareUpdate = false;
                        }
                    }
                    catch(Exception ex)
                    {
                        // If the device's version fields can't be read, the code upgrades rather
                        // than skipping.
                        needsFirmwareUpdate = true;
                    }
                }

                if(!needsFirmwareUpdate)
                {
                    notifyFirmwareProgress("The firmware on the device doesn't require an update.");
                    Thread.sleep(3000);
                    // The return still runs both finally blocks, so the reader is closed. The
                    // device is not added to devicesUpgraded.
                    return;
                }
            }
            catch(Exception ex)
            {
                // Every failure in the header and version step, including I/O errors, parse errors
                // and the status query, is replaced by this one message, and the original cause is
                // dropped.
                throw new Exception("Invalid firmware image file");
            }
            finally
            {
                if(firmwareUpgradeFile != null)
                {
                    firmwareUpgradeFile.close();
                }
            }

            Thread.sleep(1000);
            // If the device is in the OS or the bootwriter, it is moved to the bootloader here.
            // This time the code waits for a reply and then checks the status again, because data
            // can only be sent once the bootloader is running.
            if (currentFirmware != null)
            {
                if (currentFirmware.isBootLoaderRunning())
                {
                    notifyFirmwareProgress("Bootloader is currently running");
                } else if (currentFirmware.isOSRunning() || currentFirmware.isBootWriterRunning())
                {
                    if (currentFirmware.isOSRunning())
                    {
                        notifyFirmwareProgress("OS is currently running");
                    } else if (currentFirmware.isBootWriterRunning())
                    {
                        notifyFirmwareProgress("Bootwriter is currently running");
                    }

                    notifyFirmwareProgress("Starting bootloader...");
                    StartBootLoader startBootLoaderCmd = new StartBootLoader();
                    ThinClient.usbRadion.write(startBootLoaderCmd.toArray(device.getDeviceId()), startBootLoaderCmd.isResponseRequired(), true);
                    Thread.sleep(15000);

                    getFirmwareStatusCmd = new GetFirmwareStatus();
                    currentFirmware = new FirmwareReport(ThinClient.usbRadion.write(getFirmwareStatusCmd.toArray(device.getDeviceId()), getFirmwareStatusCmd.isResponseRequired(), true));

                    if (currentFirmware.isBootLoaderRunning())
                    {
                        notifyFirmwareProgress("Bootloader is currently running");
                    } else
                    {
                        throw new Exception("Could not start bootloader");
                    }
                } else
                {
                    // A report that shows neither the bootloader, the OS nor the bootwriter
                    // running ends this device's upgrade.
                    throw new Exception("Could not read device status");
                }

                notifyFirmwareProgress(currentFirmware.toString());
            }

            Thread.sleep(600);
            StartFirmwareUpgrade startFirmwareUpgrade = new StartFirmwareUpgrade();
            // A reply is needed here because its first report decides whether the bootloader
            // accepted the start of the upgrade.
            byte[] response = ThinClient.usbRadion.write(startFirmwareUpgrade.toArray(device.getDeviceId()), getFirmwareStatusCmd.isResponseRequired(), true);
            if (response != null && response.length > 0)
            {
                FirmwareUpgradeReport report = new FirmwareUpgradeReport(response);

                if (report.isReadyForData())
                {
                    notifyFirmwareProgress("Starting firmware upgrade process...");
                    Thread.sleep(1000);
                    notifyFirmwareProgress("OS flash successfully erased");
                    notifyFirmwareProgress("Sending new firmware to device");

                    // The first pass only counts data bytes, so the send loop can tell when the
                    // image is used up.
                    int totalByteCount = 0;

                    try
                    {
                        firmwareUpgradeFile = new BufferedReader(new InputStreamReader(new FileInputStream(newImageFile), "ASCII"));
                        // Skips the four header lines that were checked earlier.
                        String s = firmwareUpgradeFile.readLine();
                        s = firmwareUpgradeFile.readLine();
                        s = firmwareUpgradeFile.readLine();
                        s = firmwareUpgradeFile.readLine();

                        char c;
                        // read returns -1 at end of file, which becomes the char 0xFFFF when cast.
                        // That value also ends the count, as does the 'R' that starts the RF
                        // marker line.
                        while ((c = (char) firmwareUpgradeFile.read()) != 'R' && c != (char) -1)
                        {
                            char h = c;
                            char l = (char) firmwareUpgradeFile.read();
                            s = String.valueOf(h) + l;
                            // Characters are read in pairs, and a CR LF pair is skipped rather
                            // than counted. This relies on each data line holding an even number
                            // of hex digits and ending in CR LF, so that line breaks fall on pair
                            // boundaries.
                            if (!s.equals("\r\n"))
                            {
                                totalByteCount++;
                            }
                        }

                    }
                    catch (Exception ex)
                    {
                        // A failure while counting is only printed, and the send pass uses
                        // whatever count was reached.
                        ex.printStackTrace();
                    }
                    finally
                    {
                        if (firmwareUpgradeFile != null)
                        {
                            firmwareUpgradeFile.close();
                        }
                    }

                    firmwareUpgradeFile = new BufferedReader(new InputStreamReader(new FileInputStream(newImageFile), "ASCII"));
                    char cInCharHi;
                    char cInCharLo;
                    int newData;
                    String inChar = "";
                    String tempIn = "";
                    int bytesWritten = 0;
                    boolean doneReading = false;
                    // Each SendFirmwareData command carries 61 data bytes. The buffer is reused
                    // without clearing, so a final short chunk still sends all 61 bytes, and its
                    // tail holds bytes from the chunk before it.
                    byte[] sRecDataToSend = new byte[61];

                    tempIn = firmwareUpgradeFile.readLine();
                    tempIn = firmwareUpgradeFile.readLine();
                    tempIn = firmwareUpgradeFile.readLine();
                    tempIn = firmwareUpgradeFile.readLine();

                    SendFirmwareData sendFirmwareData;

                    while (!doneReading)
                    {
                        int dataCounter = 0;
                        // Fills the buffer two hex digits at a time until it holds 61 bytes or an
                        // 'R' is read. After the 'R', the reader is left at the rest of the RF
                        // marker line.
                        while (dataCounter < 61 && !doneReading)
                        {
                            char c = (char) firmwareUpgradeFile.read();
                            if (c != 'R')
                            {
                                cInCharHi = c;
                                cInCharLo = (char) firmwareUpgradeFile.read();
                                inChar = String.valueOf(cInCharHi) + cInCharLo;
                                if (!inChar.equals("\r\n"))
                                {
                                    // Each pair is parsed as hex, so "7F" gives 127. "FF" gives
                                    // 255, which becomes -1 when cast to byte.
                                    newData = Short.parseShort(inChar, 16);
                                    sRecDataToSend[dataCounter] = (byte) newData;
                                    dataCounter++;
                                }
                            }
                            else
                            {
                                doneReading = true;
                            }
                        }

                        // This check stops an empty last pass from sending stale data. With 122
                        // counted bytes, two full chunks bring bytesWritten to 122, and the third
                        // pass reads 'R' at once, so nothing more is sent. With 130 bytes, the
                        // third chunk (8 new bytes) is still sent.
                        if (bytesWritten < totalByteCount)
                        {
                            sendFirmwareData = new SendFirmwareData(sRecDataToSend);
                            response = ThinClient.usbRadion.write(sendFirmwareData.toArray(device.getDeviceId()), sendFirmwareData.isResponseRequired(), false);
                            // A missing or empty reply neither counts the chunk nor stops the
                            // transfer. The next chunk is read and sent anyway.
                            if (response != null && response.length > 0)
                            {
                                FirmwareUpgradeReport report1 = new FirmwareUpgradeReport(response);

                                if (report1.isReadyForData())
                                {
                                    // The count grows by the full 61 bytes even for a short final
                                    // chunk, so it can end above totalByteCount.
                                    bytesWritten += sRecDataToSend.length;
                                    // 854 is 14 × 61, so progress is reported after every 14th
                                    // acknowledged chunk: at 854, 1708 and so on.
                                    if (bytesWritten % 854 == 0)
                                    {
                                        notifyFirmwareProgress(String.format("Wrote %d of %d bytes", bytesWritten, totalByteCount));
                                    }
                                }
                                else
                                {
                                    throw new Exception(String.format("Error sending s-record: %s (OS %s)", String.valueOf(report1.getErrorCode()), report1.isOSValid() ? "Valid" : "Invalid"));
                                }
                            }
                        }
                    }

                    notifyFirmwareProgress("Firmware image successfully written to device");
                    Thread.sleep(1000);
                    notifyFirmwareProgress("Verifying OS upgrade...");
                    CheckOSValidity checkOSValidity = new CheckOSValidity();
                    // The device is asked to check the OS it just received before the RF section
                    // is processed.
                    response = ThinClient.usbRadion.write(checkOSValidity.toArray(device.getDeviceId()), checkOSValidity.isResponseRequired(), true);
                    if (response != null && response.length > 0)
                    {
                        OSValidityReport osValidity = new OSValidityReport(response);

                        if (osValidity.isOSValid())
                        {
                            notifyFirmwareProgress("OS is valid");
                            //Get the RF Module Firmware Rev
                            notifyRFModuleUpdateProgress("Determining RF module firmware version...");

                            boolean upgradeRfModule = false;
                            byte bCodeRevHi = 0;
                            byte bCodeRevLo = 0;

                            // The 'R' that ended the OS data was already read, so the rest of its
                            // line must be exactly F_Module_OS; the full marker line in the file
                            // therefore reads RF_Module_OS.
                            if (!firmwareUpgradeFile.readLine().equals("F_Module_OS"))
                            {
                                throw new Exception("Invalid RF firmware image file");
                            }
                            line = firmwareUpgradeFile.readLine();
                            if (line.substring(0, 7).equals("Major: "))
                            {
                                // The RF header uses the same fixed two-digit format as the OS
                                // header, with no build line.
                                String sRFRevHigh = line.substring(7, 9);
                                int iRFRevHigh = Short.parseShort(sRFRevHigh);
                                line = firmwareUpgradeFile.readLine();
                                if (line.substring(0, 7).equals("Minor: "))
                                {
                                    String sRFRevLow = line.substring(7, 9);
                                    int iRFRevLow = Short.parseShort(sRFRevLow);

                                    bCodeRevHi = (byte) iRFRevHigh;
                                    bCodeRevLo = (byte) iRFRevLow;

                                    // The comparison uses the status read before the OS upgrade.
                                    // The RF module is rewritten unless both major and minor match
                                    // exactly, so an older or a newer module is both replaced.
                                    if (currentFirmware != null && currentFirmware.getRFModuleOSRevMajor() == bCodeRevHi && currentFirmware.getRFModuleOSRevMinor() == bCodeRevLo)
                                    {
                                        notifyRFModuleUpdateProgress("RF module firmware doesn't require revisions");
                                    }
                                    else
                                    {
                                        upgradeRfModule = true;
                                    }

                                    if (upgradeRfModule)
                                    {
                                        notifyRFModuleUpdateProgress("Starting RF module firmware upgrade...");
                                        Thread.sleep(1000);

                                        StartRFModuleUpgrade startRFModuleUpgrade = new StartRFModuleUpgrade();
                                        response = ThinClient.usbRadion.write(startRFModuleUpgrade.toArray(device.getDeviceId()), startRFModuleUpgrade.isResponseRequired(), true);
                                        if (response != null && response.length > 0)
                                        {
                                            // Only a non-empty reply is checked. An empty reply
                                            // lets the RF transfer go ahead.
                                            if (response[0] != UsbCommand.ResponseType.ReadyForData.getValue())
                                            {
                                                throw new Exception("Failed to start RF module ugrade");
                                            }
                                        }

                                        notifyRFModuleUpdateProgress("RF module upgrade started");
                                        notifyRFModuleUpdateProgress("Sending new RF module firmware image to device...");

                                        bytesWritten = 0;
                                        doneReading = false;

                                        // Same chunking as the OS loop, but the RF data ends at
                                        // the first 'U'.
                                        while (!doneReading)
                                        {
                                            int dataCounter = 0;
                                            while (dataCounter < 61 && !doneReading)
                                            {
                                                char c = (char) firmwareUpgradeFile.read();
                                                if (c != 'U')
                                                {
                                                    cInCharHi = c;
                                                    cInCharLo = (char) firmwareUpgradeFile.read();
                                                    inChar = String.valueOf(cInCharHi) + cInCharLo;
                                                    if (!inChar.equals("\r\n"))
                                                    {
                                                        newData = Short.parseShort(inChar, 16);
                                                        sRecDataToSend[dataCounter] = (byte) newData;
                                                        dataCounter++;
                                                    }
                                                } else
                                                {
                                                    doneReading = true;
                                                }
                                            }

                                            // Unlike the OS loop there is no byte-count check, so
                                            // every pass sends the full 61-byte buffer, including
                                            // the pass that reads 'U'.
                                            sendFirmwareData = new SendFirmwareData(sRecDataToSend);
                                            response = ThinClient.usbRadion.write(sendFirmwareData.toArray(device.getDeviceId()), sendFirmwareData.isResponseRequired(), false);
                                            if (response != null && response.length > 0)
                                            {
                                                FirmwareUpgradeReport report1 = new FirmwareUpgradeReport(response);

                                                if (report1.isReadyForData())
                                                {
                                                    bytesWritten += sRecDataToSend.length;
                                                    notifyRFModuleUpdateProgress(String.format("Wrote %d total bytes", bytesWritten));
                                                } else
                                                {
                                                    throw new Exception(String.format("Error sending record to RF: %s (OS %s)", String.valueOf(report1.getErrorCode()), report1.isOSValid() ? "Valid" : "Invalid"));
                                                }
                                            }
                                        }

                                        notifyRFModuleUpdateProgress("RF module firmware image successfully written to device");

                                        RFModuleUpgradeComplete rfModuleUpgradeComplete = new RFModuleUpgradeComplete();
                                        // Tells the device the RF image is complete. A non-empty
                                        // reply that isn't ready-for-data fails the device.
                                        response = ThinClient.usbRadion.write(rfModuleUpgradeComplete.toArray(device.getDeviceId()), rfModuleUpgradeComplete.isResponseRequired(), true);
                                        if (response != null && response.length > 0)
                                        {
                                            FirmwareUpgradeReport report1 = new FirmwareUpgradeReport(response);

                                            if (report1.isReadyForData())
                                            {
                                                notifyRFModuleUpdateProgress("RF module upgrade completed");
                                            } else
                                            {
                                                throw new Exception(String.format("Error completing RF module upgrade: %s (OS %s)", String.valueOf(report1.getErrorCode()), report1.isOSValid() ? "Valid" : "Invalid"));
                                            }
                                        }
                                    }

                                    StringBuffer sb = new StringBuffer();
                                    // Minor revisions are zero-padded to two digits, so OS 3, 5,
                                    // build 45 prints as 3.05.45.
                                    sb.append(String.format("Radion OS Rev: %d.%02d.%d\r\n", iCodeRevHigh, iCodeRevLow, iBuildNumber));
                                    sb.append(String.format("RF Module OS Rev: %d.%02d", iRFRevHigh, iRFRevLow));
                                    notifyFirmwareProgress(sb.toString());

                                    //Pause for 2 seconds
                                    Thread.sleep(2000);
                                }
                                else
                                {
                                    throw new Exception("Invalid RF firmware image file");
                                }
                            }
                            else
                            {
                                throw new Exception("Invalid RF firmware image file");
                            }

                            // Reached only after the OS is verified and the RF header parses,
                            // whether or not the RF module needed rewriting.
                            setDevicesUpgraded(getDevicesUpgraded() + 1);
                        }
                        else
                        {
                            throw new Exception("OS is invalid");
                        }
                    }
                    else
                    {
                        throw new Exception("Invalid response to verify OS command");
                    }
                }
                else
                {
                    // Bootloader refusals carry the device's error code and OS validity in the
                    // message. A missing reply gets the plain message in the else branch below.
                    throw new Exception(String.format("Bootloader failed to start the upgrade process: %s (OS %s)", String.valueOf(report.getErrorCode()), report.isOSValid() ? "Valid" : "Invalid"));
                }
            }
            else
            {
                throw new Exception("Bootloader failed to start the upgrade process");
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // The stack trace is printed here, and the exception is still rethrown so the device
            // loop stops and run can report it.
            throw ex;
        }
        finally
        {
            // This closes the reader from the last open, whether the device finished, was skipped
            // or failed.
            if(firmwareUpgradeFile != null)
            {
                firmwareUpgradeFile.close();
            }
        }
    }

    /**
     * Listeners are never removed, and adding the same one twice makes it receive each event
     * twice.
     */
    public void addListener(FirmwareUpdateMessageReceivedListener listener)
    {
        if(listeners != null)
        {
            listeners.add(listener);
        }
    }

    /**
     * Each notify method calls the listeners in the order they were added, on the thread that
     * executes run. An exception from a listener propagates into run and ends the update like any
     * other failure.
     */
    private void notifyComplete(int devicesUpgraded, int totalDevices)
    {
        for(FirmwareUpdateMessageReceivedListener listener : listeners)
        {
            listener.onComplete(devicesUpgraded, totalDevices);
        }
    }

    private void notifyError(String message)
    {
        for(FirmwareUpdateMessageReceivedListener listener : listeners)
        {
            listener.onError(message);
        }
    }

    private void notifyFirmwareProgress(String message)
    {
        for(FirmwareUpdateMessageReceivedListener listener : listeners)
        {
            listener.onFirmwareProgress(message);
        }
    }

    private void notifyOSUpdateProgress(String message)
    {
        for(FirmwareUpdateMessageReceivedListener listener : listeners)
        {
            listener.onOSUpdateProgress(message);
        }
    }

    private void notifyRFModuleUpdateProgress(String message)
    {
        for(FirmwareUpdateMessageReceivedListener listener : listeners)
        {
            listener.onRFModuleUpdateProgress(message);
        }
    }

    /**
     * -1 for the count and total means there is no position to show, as with the phase labels and
     * USB-only mode.
     */
    private void notifyNextDevice(String deviceName, int deviceCount, int totalDevices)
    {
        for(FirmwareUpdateMessageReceivedListener listener : listeners)
        {
            listener.onNextDevice(deviceName, deviceCount, totalDevices);
        }
    }

    private void notifyEstimatedTimeCalculated(int totalSeconds)
    {
        for(FirmwareUpdateMessageReceivedListener listener : listeners)
        {
            listener.onEstimatedTimeCalculated(totalSeconds);
        }
    }

    public List<Device> getDevices()
    {
        return devices;
    }

    /**
     * The list is kept as passed in and read several times during run, so its contents should not
     * change while an update is in progress.
     */
    public void setDevices(List<Device> devices)
    {
        this.devices = devices;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public boolean isUsbOnly()
    {
        return usbOnly;
    }

    public void setUsbOnly(boolean usbOnly)
    {
        this.usbOnly = usbOnly;
    }

    public boolean isForceUpdate()
    {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate)
    {
        this.forceUpdate = forceUpdate;
    }

    public int getDevicesUpgraded()
    {
        return devicesUpgraded;
    }

    public void setDevicesUpgraded(int devicesUpgraded)
    {
        this.devicesUpgraded = devicesUpgraded;
    }

    /**
     * True after a device could not be switched to the bootloader or the OS. Its specific error
     * has then already gone to listeners.
     */
    public boolean isFatalError()
    {
        return fatalError;
    }

    public void setFatalError(boolean fatalError)
    {
        this.fatalError = fatalError;
    }

    public int getRetries()
    {
        return retries;
    }

    public void setRetries(int retries)
    {
        this.retries = retries;
    }

    public String getCurrentDeviceName()
    {
        return currentDeviceName;
    }

    public void setCurrentDeviceName(String currentDeviceName)
    {
        this.currentDeviceName = currentDeviceName;
    }

    public boolean isFromWeb()
    {
        return fromWeb;
    }

    public void setFromWeb(boolean fromWeb)
    {
        this.fromWeb = fromWeb;
    }
}

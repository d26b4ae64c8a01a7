/*
 * Groups the numeric and text codes the client uses for device addresses, Radion and bridge
 * commands, server commands, setting and file subtypes, memory addresses, report offsets and
 * message types. Each enum keeps its code in a final field that getValue returns. No enum maps a
 * code back to its constant, so code reading a received value must compare it with getValue
 * itself.
 */
package com.valrodor.live.client.util;

/**
 * 
 * Values shared by the USB devices, the EcoSmart Live server and the Connection Manager
 * 
 * Codes that are compared with a command byte stay within 1..0x7F. The codes that the
 * device firmware does not pin are chosen apart from every UsbCommand.MessageType code,
 * so that no server or bridge command is taken for a Radion command.
 * 
 */
public class Enumerations {

	public enum OSType {
		Windows,
		Mac,
		Linux
	}

	public enum USBDeviceType {
		None,
		RadionOS,
		BridgeOS,
		BridgeBoot
	}

	/**
	 * These codes fill a whole unsigned byte, and a Java byte is signed, so a received byte must
	 * be masked with 0xFF before comparing; unmasked, (byte)0xEF is -17 and never equals 0xEF.
	 */
	public enum DeviceAddress {
		UnassignedBridge(0x00),
		USB(0xEF),
		AllDevices(0xFF);

		private final int id;

		private DeviceAddress(int id) {
			this.id = id;
		}

		public int getValue() {
			return this.id;
		}
	}

	/**
	 * Radion command codes stay within 0x07..0x27, below every ServerCommand code (0x50 and up),
	 * so the two never collide.
	 */
	public enum RadionCommand {
		GetDeviceStatus(0x07),
		QueryDevices(0x11),
		SoftReset(0x19),
		GetName(0x1D),
		SetAdvancedSetting(0x21),
		SetRFCommunication(0x23),
		AssignDeviceAddress(0x24),
		FactoryReset(0x26),
		SetSerialNumber(0x27);

		private final int id;

		private RadionCommand(int id) {
			this.id = id;
		}

		public int getValue() {
			return this.id;
		}
	}

	public enum RadionCommandResponse {
		Ack(0x04);

		private final int id;

		private RadionCommandResponse(int id) {
			this.id = id;
		}

		public int getValue() {
			return this.id;
		}
	}

	/**
	 * GetDeviceStatus, Reset and AssignAddress share the codes 0x07, 0x19 and 0x24 with
	 * RadionCommand, while FactoryReset uses 0x30 where the Radion uses 0x26, so the code alone
	 * does not tell the two enums apart.
	 */
	public enum BridgeCommand {
		SetBridgeTime(0x01),
		GetDeviceStatus(0x07),
		Reset(0x19),
		AssignAddress(0x24),
		FactoryReset(0x30),
		GetUserFiles(0x31),
		SetSetting(0x32),
		GetWifiScanResults(0x33),
		VerifyWifiConnection(0x34),
		BridgeSetupComplete(0x35);

		private final int id;

		private BridgeCommand(int id) {
			this.id = id;
		}

		public int getValue() {
			return this.id;
		}
	}

	/**
	 * DisconnectedEvent uses -1, outside the 1..0x7F range of the other codes, and
	 * UpdateConnectionManager is written in decimal: 96 is 0x60, which leaves a gap after 0x5C.
	 */
	public enum ServerCommand {
		DisconnectedEvent(-1),
		ConnectedEvent(0x50),
		AssignAndGroup(0x51),
		DiscoverAndQuery(0x52),
		ProgramSchedule(0x53),
		SetGroupLayout(0x54),
		FirmwareUpdate(0x55),
		SwitchWebSocket(0x56),
		KillConnectionManager(0x57),
		PingConnectionManager(0x58),
		USBRadionConnectedACK(0x59),
		USBRadionDisconnectedACK(0x5A),
		USBBridgeConnectedACK(0x5B),
		USBBridgeDisconnectedACK(0x5C),
		UpdateConnectionManager(96);

		private final int id;

		private ServerCommand(int id) {
			this.id = id;
		}

		public int getValue() {
			return this.id;
		}
	}

	public enum BridgeGetStatusType {
		GetDeviceStatusConfigData(0x01);

		private final int id;

		private BridgeGetStatusType(int id) {
			this.id = id;
		}

		public int getValue() {
			return this.id;
		}
	}

	public enum BridgeSetSettingType {
		ApplicationHost(0x01),
		UserAccountEmail(0x02),
		UserAccountPassword(0x03),
		UserAccountToken(0x04),
		UserAccountWSEndpointHost(0x05),
		UserAccountWSEndpointPort(0x06),
		SelectDiscoveredWifiNetwork(0x07),
		OtherNetwork(0x08),
		RfFrequency(0x09);

		private final int id;

		private BridgeSetSettingType(int id) {
			this.id = id;
		}

		public int getValue() {
			return this.id;
		}
	}

	/**
	 * Unlike the other subtype enums, this one starts at 0x00, with Rescan.
	 */
	public enum BridgeWifiScanResultsType {
		Rescan(0x00),
		ResultCount(0x01),
		GetResult(0x02);

		private final int id;

		private BridgeWifiScanResultsType(int id) {
			this.id = id;
		}

		public int getValue() {
			return this.id;
		}
	}

	public enum BridgeUserFileId {
		ESLUserConfig(0x01),
		BridgeConfig(0x02),
		InternetConfig(0x03),
		DebugLog1(0x04),
		DebugLog2(0x05);

		private final int id;

		private BridgeUserFileId(int id) {
			this.id = id;
		}

		public int getValue() {
			return this.id;
		}
	}

	public enum BridgeUserFileAction {
		Start(0x00),
		Continue(0x01),
		EOF(0x02),
		Done(0x03);

		private final int id;

		private BridgeUserFileAction(int id) {
			this.id = id;
		}

		public int getValue() {
			return this.id;
		}
	}

	public enum BridgeBootType {
		StartBootNoFlash(0x01),
		StartOS(0x02);

		private final int id;

		private BridgeBootType(int id) {
			this.id = id;
		}

		public int getValue() {
			return this.id;
		}
	}

	public enum AdvancedSettingType {
		CapSenseButton(0x01),
		EcoSmartParticipation(0x02),
		Acclimate(0x03),
		LunarPhases(0x04),
		OverrideTimeout(0x05),
		SetTimeBaseOffset(0x06);

		private final int id;

		private AdvancedSettingType(int id) {
			this.id = id;
		}

		public int getValue() {
			return this.id;
		}
	}

	/**
	 * EEPROM addresses of the settings, below the schedules that start at 0x200
	 */
	public enum MemoryAddress {
		/**
		 * OverrideTimerHigh sits at the lower address, 0x12, and OverrideTimerLow at 0x13, so the
		 * two bytes are adjacent with the high byte first.
		 */
		ArtificialNaturalMode(0x0010),
		EcoSmartParticipation(0x0011),
		OverrideTimerHigh(0x0012),
		OverrideTimerLow(0x0013);

		private final int id;

		private MemoryAddress(int id) {
			this.id = id;
		}

		public int getValue() {
			return this.id;
		}
	}

	public enum DeviceStatusReportOffset {
		/**
		 * Subnet is the byte index 28 in a status report, so the report must hold at least 29
		 * bytes to be read there.
		 */
		Subnet(28);

		private final int id;

		private DeviceStatusReportOffset(int id) {
			this.id = id;
		}

		public int getValue() {
			return this.id;
		}
	}

	/**
	 * The texts "progress", "complete" and "error" are also used by ProgramScheduleMessageType, so
	 * the text alone does not show which enum a message came from.
	 */
	public enum FirmwareUpdateMessageType {
		GeneralProgress("progress"),
		OSUpdateProgress("os_progress"),
		RFModuleUpdateProgress("rf_progress"),
		NextDevice("next_device"),
		EstimatedTimeRemaining("time_remaining"),
		Complete("complete"),
		Error("error");

		private final String id;

		private FirmwareUpdateMessageType(String id) {
			this.id = id;
		}

		public String getValue() {
			return this.id;
		}
	}

	public enum ProgramScheduleMessageType {
		Progress("progress"),
		Retry("retry"),
		Error("error"),
		Complete("complete");

		private final String id;

		private ProgramScheduleMessageType(String id) {
			this.id = id;
		}

		public String getValue() {
			return this.id;
		}
	}

	public enum ScheduleType {
		Natural("natural");

		private final String id;

		private ScheduleType(String id) {
			this.id = id;
		}

		public String getValue() {
			return this.id;
		}
	}

	public enum TargetType {
		/**
		 * The only target is a one-letter text, "B", not a number.
		 */
		Bridge("B");

		private final String id;

		private TargetType(String id) {
			this.id = id;
		}

		public String getValue() {
			return this.id;
		}
	}
}

/*
 * Holds one device command as a byte array: the first byte is the command code and the rest is the
 * payload. The command also stores the reply length and reply code a caller should wait for.
 * Subclasses choose the array length in the constructor and then write payload bytes from offset
 * 1. toArray wraps the code and payload in a fixed 64-byte frame with a device id.
 * isResponseRequired reports whether any reply should be read.
 */
package com.valrodor.live.client.model.cmd;

public abstract class UsbCommand
{
	public enum MessageType
	{
		SetTime(0x01),
		DirectColorChange(0x10),
		AutoAssign(0x12),
		OutOfBox(0x14),
		SetParentGroupID(0x15),
		SetLocalGroupID(0x16),
		Reset(0x19),
		SetName(0x1C),
		SetDemoMode(0x1F),
		SetAdvancedSetting(0x21),
		StartQuickPlayback(0x22),
		SetRFCommunication(0x23),
		
		GetCurrentTime(0x02),
		GetFirmwareStatus(0x03),
		GetDeviceStatus(0x07),
		QueryDevices(0x11),
		GetName(0x1D),
		GetProgrammingCheckSum(0x20), 
		
		WriteByteEEPROM(0x08),
		WritePageEEPROM(0x09),
		VerifyPageEEPROM(0x0A),
		ReadByteEEPROM(0x18),
		ReadPageEEPROM(0x1E),
		
		StartBootloader(0x04),
		StartOS(0x05),
		StartFirmwareUpgrade(0xC8),
		CheckOSValidity(0xC9),
		SendFirmwareData(0xCA),
		StartRFModuleUpgrade(0xCB),
		RFModuleUpgradeComplete(0xCC),
		StartBridgeFirmwareUpgrade(0xCD),
		
		Identify(0x1A),
		ExitPCMode(0x1B),
		BridgeFileTransfer(0x7A);
		
		
		private final byte id;
		
		/**
		 * Codes above 0x7F, such as 0xC8, become negative bytes, so compare them as bytes rather
		 * than as ints.
		 */
		private MessageType(int id) { 
			this.id = (byte)id; 
		}
		
		public byte getValue() {
			return this.id;
		}
	}
	
	public enum ResponseType
	{
		FirmwareStatus(0x02),
		Ack(0x04),
		Nack(0x05),
		QueryDevices(0x07),
		GetName(0x0A),
		ReadyForData(0xDC),
		OSValidity(0xDD),
		BridgeOSUpdateComplete(0xDE);
				
		private final byte id;
		
		private ResponseType(int id) { 
			this.id = (byte)id; 
		}
		
		public byte getValue() {
			return this.id;
		}
	}	
	
	private int expectedResponseLength;
	private byte expectedResponseCode;
	
	protected byte[] bytes;
	
	/**
	 * With no explicit reply code, the reply is expected to echo the command's own code.
	 */
	protected UsbCommand(MessageType cmd, int length, int responseLength)
	{
		this(cmd, length, responseLength, cmd.getValue());
	}
	
	protected UsbCommand(MessageType cmd, int length, int expectedResponseLength, byte expectedResponseCode)
	{
		this.bytes = new byte[length];
		
		setCommandCode(cmd.getValue());
		setExpectedResponseLength(expectedResponseLength);
		setExpectedResponseCode(expectedResponseCode);
	}
	
	/**
	 * Adopts the given array as it is; reply length and code keep their zero defaults, so no reply
	 * is required.
	 */
	protected UsbCommand(byte[] bytes)
	{
		this.bytes = bytes;
	}
	
	public byte getCommandCode()
	{
		return this.bytes[0];
	}

	protected void setCommandCode(byte value)
	{
		this.bytes[0] = value;
	}
	
	/**
	 * Returns every byte after the command code, for example two bytes for a three-byte command,
	 * or null when the command holds only the code.
	 */
	public byte[] getData()
	{
		if(this.bytes.length > 1)
			return getSegment(1);
		else
			return null;
	}
	
	public int getCommandLength()
	{
		return this.bytes.length;
	}
	
	/**
	 * Frame layout: byte 0 is zero, byte 1 the command code, byte 2 the low 8 bits of deviceId,
	 * then the payload from byte 3. A payload over 61 bytes throws. For StartBridgeOS, cmd[3]
	 * holds the boot type and the rest stay zero.
	 */
	public byte[] toArray(int deviceId)
	{
		byte[] cmd = new byte[64];
		cmd[0] = 0;
		cmd[1] = this.getCommandCode();
		cmd[2] = (byte)(deviceId & 0xFF);
		
		byte[] data = this.getData();
		int i = 3;
		
		if(data != null && data.length > 0)
		{
			for(int j = 0; j < data.length; j++)
			{
				cmd[j + 3] = data[j];
				i++;
			}
		}
		for(;i<cmd.length;i++)
			cmd[i] = 0;
		
		return cmd;
	}
	
	protected void resize(int newLength)
	{
		resize(newLength, Math.min(newLength, this.bytes.length));
	}
	
	/**
	 * Does nothing when the length already matches. Otherwise it copies at most copyCount bytes,
	 * clamped to both lengths: for example, growing 3 bytes to 5 with copyCount 10 copies 3.
	 */
	protected void resize(int newLength, int copyCount)
	{
		if(this.bytes.length != newLength)
		{
			byte[] copy = new byte[newLength];
			int count = Math.min(copyCount, Math.min(newLength, this.bytes.length));
			
			for(int i = 0; i < count; i++)
			{
				copy[i] = this.bytes[i];
			}
			
			this.bytes = copy;
		}
	}

	protected byte[] getSegment(int offset)
	{
		return getSegment(offset, this.bytes.length - offset); 
	}
	
	/**
	 * A zero length yields null rather than an empty array.
	 */
	protected byte[] getSegment(int offset, int length)
	{
		if(length == 0)
			return null;
		else
		{
			byte[] segment = new byte[length];
			
			for(int i = 0; i < segment.length; i++)
			{
				segment[i] = this.bytes[i + offset];
			}
			
			return segment;
		}
	}

	public int getExpectedResponseLength() {
		return expectedResponseLength;
	}

	public void setExpectedResponseLength(int expectedResponseLength) {
		this.expectedResponseLength = expectedResponseLength;
	}

	public byte getExpectedResponseCode() {
		return expectedResponseCode;
	}

	public void setExpectedResponseCode(byte expectedResponseCode) {
		this.expectedResponseCode = expectedResponseCode;
	}
	
	public boolean isResponseRequired() {
		if(this.getExpectedResponseLength() > 0)
			return true;
		else
			return false;		
	}
}

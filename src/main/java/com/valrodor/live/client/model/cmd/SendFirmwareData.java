/*
 * Builds a 62-byte send-firmware-data command that copies a data block in after the command code
 * and waits for a 4-byte reply coded ready-for-data.
 */
package com.valrodor.live.client.model.cmd;

public class SendFirmwareData extends UsbCommand
{
	private static final int EXPECTED_RESPONSE_LEN = 4;
	private final static int OFFSET_DATA = 1;
	
	private byte[] firmwareDataBlock;
	
	public SendFirmwareData(byte[] data)
	{
		super(MessageType.SendFirmwareData, 62, EXPECTED_RESPONSE_LEN, ResponseType.ReadyForData.getValue());
		setFirmwareImageBlock(data);
	}

	/**
	 * The block must fit in the 61 bytes after the code, or the copy throws an index error.
	 */
	public void setFirmwareImageBlock(byte[] block)
	{
		this.firmwareDataBlock = block;
		
		for(int i = 0; i < block.length; i++)
		{
			this.bytes[i + OFFSET_DATA] = block[i];
		}
		
		return;
	}
	
	public byte[] getFirmwareImageBlock()
	{
		return this.firmwareDataBlock;
	}
}

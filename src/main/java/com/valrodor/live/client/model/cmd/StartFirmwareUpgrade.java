/*
 * Builds a three-byte start-firmware-upgrade command with two fixed bytes after the code, the same
 * layout as StartBootLoader but with other bytes. It awaits a 4-byte reply coded ready-for-data.
 */
package com.valrodor.live.client.model.cmd;

public class StartFirmwareUpgrade extends UsbCommand
{
	private static final int EXPECTED_RESPONSE_LEN = 4;
	private final static int OFFSET_DATA = 1;
	private byte[] security = new byte[] { (byte) 0xBE, (byte) 0xEF };
	
	public StartFirmwareUpgrade()
	{
		super(MessageType.StartFirmwareUpgrade, 3, EXPECTED_RESPONSE_LEN, ResponseType.ReadyForData.getValue());
		setSecurity(this.security);
	}
	
	private void setSecurity(byte[] security)
	{
		for(int i = 0; i < security.length; i++)
		{
			this.bytes[i + OFFSET_DATA] = security[i];
		}
		
		return;
	}
}

/*
 * Builds a three-byte start-bootloader command: the command code followed by two fixed bytes, with
 * a zero expected reply length, so no reply is awaited.
 */
package com.valrodor.live.client.model.cmd;

public class StartBootLoader extends UsbCommand
{
	private static final int EXPECTED_RESPONSE_LEN = 0;
	private final static int OFFSET_DATA = 1;
	private byte[] security = new byte[] { (byte) 0xDE, (byte) 0xAD };
	
	public StartBootLoader()
	{
		super(MessageType.StartBootloader, 3, EXPECTED_RESPONSE_LEN);
		setSecurity(this.security);
	}
	
	private void setSecurity(byte[] security)
	{
		for(int i = 0; i < security.length; i++)
		{
			this.bytes[i + OFFSET_DATA] = security[i];
		}
	}	
}

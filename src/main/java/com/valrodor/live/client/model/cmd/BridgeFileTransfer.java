/*
 * Builds a bridge file transfer command on the inherited bytes buffer: byte 1 holds the file type,
 * byte 2 the transfer stage, byte 3 the chunk length and the file data starts at byte 4. An Ack
 * response of length 1 is expected.
 */
package com.valrodor.live.client.model.cmd;

public class BridgeFileTransfer extends UsbCommand {

	private static final int EXPECTED_RESPONSE_LEN = 1;
	
	private static final int OFFSET_FILE_TYPE = 1;
	private static final int OFFSET_TRANSFER_CONTROL = 2;
	private static final int OFFSET_NUM_BYTES = 3;
	private static final int OFFSET_FILE_DATA = 4;
	
	public BridgeFileTransfer (int fileType, boolean start, boolean end, int numBytes, byte[] fileData) {
		super(MessageType.BridgeFileTransfer, 62, EXPECTED_RESPONSE_LEN, ResponseType.Ack.getValue());
		
		setFileType(fileType);
		setTransferControl(start, end);
		setNumBytes(numBytes);
		setData(fileData);
	}

	private void setFileType (int fileType) {
		bytes[OFFSET_FILE_TYPE] = (byte)fileType;
	}
	
	/**
	 * Start wins over end: start gives 0, else end gives 2, else a middle chunk gives 1.
	 */
	private void setTransferControl (boolean start, boolean end) {
		if (start) bytes[OFFSET_TRANSFER_CONTROL] = 0x00;
		else if (end) bytes[OFFSET_TRANSFER_CONTROL] = 0x02;
		else if (!start && !end) bytes[OFFSET_TRANSFER_CONTROL] = 0x01;
	}
	
	/**
	 * Only the low eight bits are kept, so 300 is stored as 44.
	 */
	private void setNumBytes (int numBytes) {
		bytes[OFFSET_NUM_BYTES] = (byte)numBytes;
	}
	
	/**
	 * Copies each data byte from offset 4 on; numBytes is written separately and is not compared
	 * with data.length.
	 */
	private void setData (byte[] data) {
		for (int i = 0; i < data.length; i++) {
			bytes[i+OFFSET_FILE_DATA] = data[i];
		}
	}
	
}

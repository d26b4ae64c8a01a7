/*
 * Command asking for a name, where byte 1 selects device, local group or parent group and a
 * 33-byte GetName response is expected.
 */
package com.valrodor.live.client.model.cmd;

public class GetName extends UsbCommand {

	private static final int EXPECTED_RESPONSE_LEN = (32+1);
	
	private static final int OFFSET_NAME_TYPE = 1; 
	
	public enum NameType {
		Device ( 0x01 ),
		LocalGroup ( 0x02 ),
		ParentGroup ( 0x03 );
		
		private final byte id;
		
		NameType (int id) {
			this.id = (byte)id;
		}
		
		public byte getValue () {
			return id;
		}
	}
	
	private NameType nameType;
	
	public GetName (NameType nameType) {
		super(MessageType.GetName, 2, EXPECTED_RESPONSE_LEN, ResponseType.GetName.getValue());
		setNameType (nameType);
	}

	public NameType getNameType() {
		return nameType;
	}

	/**
	 * Keeps the field and the command byte in step; a null nameType throws NullPointerException.
	 */
	public void setNameType(NameType nameType) {
		this.nameType = nameType;
		bytes[OFFSET_NAME_TYPE] = nameType.getValue();
	}
	
	
}

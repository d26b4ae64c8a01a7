package com.valrodor.live.client.model.cmd;

public class NameReport {

	// Bytes 0, 1 do not appear to be used, byte 2 has the name type, and bytes 3-32 hold the 
	// name of max length 30
	
	private static final int OFFSET_NAME_TYPE = 2;
	private static final int OFFSET_NAME = 3; 
	
	private byte[] data;
	
	public NameReport (byte[] data) {
		setData(data);
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
	
	public GetName.NameType getNameType () {
		byte nt = getData()[OFFSET_NAME_TYPE];

		GetName.NameType nameType = GetName.NameType.Device;
		
		if (nt == GetName.NameType.LocalGroup.getValue()) {
			nameType = GetName.NameType.LocalGroup;
		} else if (nt == GetName.NameType.ParentGroup.getValue()) {
			nameType = GetName.NameType.ParentGroup;
		}
		
		return nameType;
	}
	
	public String getName () {
		char[] nameChars = new char[30];
		
		for (int i = 0; i < 30; i++) {
			nameChars[i] = (char)getData()[i+OFFSET_NAME];
		}
		
		String name = String.copyValueOf(nameChars);
		name = name.trim();
		
		return name;
	}
	
}

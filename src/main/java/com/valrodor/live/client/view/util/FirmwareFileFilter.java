package com.valrodor.live.client.view.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * 
 * Shows folders and firmware image files (.txt) in the file chooser
 * 
 */
public class FirmwareFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".txt");
	}

	@Override
	public String getDescription() {
		return "Firmware image files (*.txt)";
	}
}

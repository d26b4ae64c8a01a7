package com.valrodor.live.client.view.style;

import java.awt.Color;

/**
 * 
 * Colours, border and corners of a button's background; the subclasses set them for the button states
 * 
 */
public class ActiveButtonPainter {

	private Color fromColor;
	private Color toColor;
	private Color borderColor;
	private int stroke;
	private int arcw;
	private int arch;

	public void setFromColor(Color fromColor) {
		this.fromColor = fromColor;
	}

	public void setToColor(Color toColor) {
		this.toColor = toColor;
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	public void setStroke(int stroke) {
		this.stroke = stroke;
	}

	public void setArcw(int arcw) {
		this.arcw = arcw;
	}

	public void setArch(int arch) {
		this.arch = arch;
	}
}

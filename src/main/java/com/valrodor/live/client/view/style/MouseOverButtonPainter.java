/*
 * Reuses ActiveButtonPainter's drawing with pale blue from and to colors, a teal border, stroke 4,
 * and both arc values zeroed.
 */
package com.valrodor.live.client.view.style;

import java.awt.Color;

public class MouseOverButtonPainter extends ActiveButtonPainter {

	public MouseOverButtonPainter() {
			
		setFromColor(new Color(0xEFF9FB));
		setToColor(new Color(0xD2EDF4));
		setBorderColor(new Color(0x70ABB2));
		
		setStroke(4);
		
		setArcw(0);
		setArch(0);
	}
	
}

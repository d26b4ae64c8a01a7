/*
 * Reuses ActiveButtonPainter's drawing, only swapping its from, to and border colors for greys.
 */
package com.valrodor.live.client.view.style;

import java.awt.Color;

public class DisabledButtonPainter extends ActiveButtonPainter {

	public DisabledButtonPainter() {
		
		setFromColor(new Color(0xEEEEEE));
		setToColor(new Color(0xCCCCCC));
		
		setBorderColor(new Color(0xADADAD));
	}
	
}

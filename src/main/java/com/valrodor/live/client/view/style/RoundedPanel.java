/*
 * Paints its background as an antialiased rounded rectangle in its background colour, with corner
 * arcs of 20 pixels.
 */
package com.valrodor.live.client.view.style;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * 
 * A panel whose background is painted with rounded corners
 * 
 */
public class RoundedPanel extends JPanel {

	private static final long serialVersionUID = 4107420263722370741L;
	
	private static final int ARC = 20;

	public RoundedPanel() {
		// Not opaque, so Swing paints the parent first and it shows through the cut corners.
		setOpaque(false);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(getBackground());
		// Width and height minus one keep the right and bottom edges inside the component.
		g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC, ARC);
	}
}

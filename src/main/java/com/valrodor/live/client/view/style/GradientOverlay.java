package com.valrodor.live.client.view.style;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * 
 * Paints a linear gradient from one point to another, used as the header bar of the dialogs
 * 
 */
public class GradientOverlay extends JComponent {

	private static final long serialVersionUID = -2245731203387415604L;
	
	private final GradientPaint gradientPaint;

	public GradientOverlay(int x1, int y1, int x2, int y2, Color fromColor, Color toColor) {
		gradientPaint = new GradientPaint(x1, y1, fromColor, x2, y2, toColor);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		g2.setPaint(gradientPaint);
		g2.fillRect(0, 0, getWidth(), getHeight());
	}
}

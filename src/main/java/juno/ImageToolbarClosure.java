/*
 * Scroll pane whose minimum and preferred heights never drop below 280 pixels, whatever the
 * wrapped component reports.
 */
package juno;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;

final class ImageToolbarClosure extends JScrollPane
{
	private final ImageToolbar imageToolbar;

	ImageToolbarClosure(ImageToolbar imageToolbar, Component img)
	{
		super(img);
		this.imageToolbar = imageToolbar;
	}

	/**
	 * For example, a wrapped image 150 pixels tall still asks for 280.
	 */
	public Dimension getMinimumSize()
	{
		Dimension D = super.getMinimumSize();
		if (D.height < 280) D.height = 280;
		return D;
	}			
	public Dimension getPreferredSize()
	{
		Dimension D = super.getPreferredSize();
		if (D.height < 280) D.height = 280;
		return D;
	}			
}

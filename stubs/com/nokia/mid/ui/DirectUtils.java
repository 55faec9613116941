/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no package registry
 * serves. It holds only the member the game calls; the game discards the result.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	public static Object getDirectGraphics(Graphics g)
	{
		return null;
	}
}

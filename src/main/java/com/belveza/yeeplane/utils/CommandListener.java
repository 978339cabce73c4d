/*
 * Receives recognised voice commands; the four constants are the direction codes that flyTo takes.
 */
package com.belveza.yeeplane.utils;

public interface CommandListener {
	public int
			left = 0,
			right = 1,
			front = 2,
			back = 3;
	public void onMessage(String widgetName);

	void flyTo(int flyRange, String msg);

	void flyUp(String msg);

	void flyDown(String msg);

}

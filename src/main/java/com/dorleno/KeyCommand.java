/*
 * Holds one key event, with position, key code, count and pressed flag, and posts itself to a
 * Handler as a what=2 message ahead of any pending messages.
 */
package com.dorleno;

import android.os.Handler;
import android.os.Message;

final class KeyCommand {
	public int x;
	public int y;
	public int keyCode;
	public int count;
	public int pressed;

	public KeyCommand(int x,int y,int keyCode,int count,int pressed) {
		this.x = x;
		this.y = y;
		this.keyCode = keyCode;
		this.count = count;
		this.pressed = pressed;
	}

	public void send(Handler h) {
		Message msg = h.obtainMessage(2, this);
		h.sendMessageAtFrontOfQueue(msg);
	}

}

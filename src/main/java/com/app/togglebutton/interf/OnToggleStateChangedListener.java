/*
 * Callback contract for receiving a toggle's new boolean state.
 */
package com.app.togglebutton.interf;

public interface OnToggleStateChangedListener{
	public abstract void onToggleStateChanged(boolean state);
}

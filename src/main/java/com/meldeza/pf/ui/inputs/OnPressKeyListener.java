package com.meldeza.pf.ui.inputs;

/**
 * Called after the focused AbsEditText, if any, has received the key.
 */
public interface OnPressKeyListener {
	/**
	 * @param keyCode see Keyboard.KEYCODE_*
	 */
	public void onPressKey(int keyCode);
}

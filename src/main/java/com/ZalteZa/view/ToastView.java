/*
 * Wraps a short-duration platform Toast built once per instance, letting callers move it with
 * setGravity before show.
 */
package com.ZalteZa.view;

import android.content.Context;
import android.widget.Toast;

/**
 * A short toast with a message.
 */
public class ToastView {

	private final Toast toast;

	public ToastView(Context context, String text) {
		toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
	}

	public void setGravity(int gravity, int xOffset, int yOffset) {
		toast.setGravity(gravity, xOffset, yOffset);
	}

	public void show() {
		toast.show();
	}
}

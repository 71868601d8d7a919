package com.ZalteZa.Utils;

import android.content.Context;
import android.view.Gravity;

import com.ZalteZa.view.ToastView;

public class ToastUtil {

	/** Shows text in a toast at the centre of the screen. */
	public static void toastShow(Context context, String text) {
		ToastView toast = new ToastView(context, text);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}

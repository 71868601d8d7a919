/*
 * Builds, but does not show, a centred spinner with a submitting label on a translucent black
 * panel; callers show mDialog themselves, as BaseModel.ajaxSubmitProgress does.
 */
package com.ZalteZa.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;

/**
 * A dialog that shows while a challenge result is uploaded and submitted.
 */
public class SubmitProgressDialog {

	public Dialog mDialog;

	public SubmitProgressDialog(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(40, 40, 40, 40);
		layout.setBackgroundColor(Color.parseColor("#CC000000"));
		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText("正在提交成绩...");
		text.setTextColor(Color.WHITE);
		layout.addView(text);
		mDialog = new Dialog(context, R.style.dialog);
		mDialog.setContentView(layout);
		// Only a touch outside is ignored; the back key can still close the dialog while the
		// request keeps running.
		mDialog.setCanceledOnTouchOutside(false);
	}
}

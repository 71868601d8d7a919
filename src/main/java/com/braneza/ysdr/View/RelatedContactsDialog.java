/*
 * Wraps a Dialog that shows a message beside an animated image. The constructor builds and sets up
 * the dialog, and show, dismiss and setCanceledOnTouchOutside pass straight through to it.
 */
package com.braneza.ysdr.View;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorvotro.ysdr.R;

public class RelatedContactsDialog {
	public Dialog mDialog;
	private AnimationDrawable animationDrawable = null;
	public RelatedContactsDialog(Context context, String message){
		LayoutInflater factory = LayoutInflater.from(context);
		View entryView=factory.inflate(R.layout.c5_related_contacts_dialog, null);
		
		TextView text = (TextView) entryView.findViewById(R.id.related_message);
		text.setText(message);
		
	    ImageView loadingImage = (ImageView) entryView.findViewById(R.id.related_view);
	    Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.related_anim);
	    LinearInterpolator lin = new LinearInterpolator();   
	    // The linear interpolator makes the animation run at a constant speed instead of easing in
	    // and out.
	    operatingAnim.setInterpolator(lin);  
	    loadingImage.startAnimation(operatingAnim);
	    mDialog = new Dialog(context, R.style.dialog);
        mDialog.setContentView(entryView);
        // By default a touch outside the dialog does not cancel it. setCanceledOnTouchOutside can
        // change that later.
        mDialog.setCanceledOnTouchOutside(false);
	}
	
	public void show() {
		mDialog.show();
	}
	public void setCanceledOnTouchOutside(boolean cancel){
		mDialog.setCanceledOnTouchOutside(cancel);
	}
	public void dismiss() {
		mDialog.dismiss();
	}
}

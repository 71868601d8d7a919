/*
 * Draws three tapered sine waves whose height follows a sound level. setSoundPower stores the
 * level and recomputes the point arrays that onDraw reads, and a layout pass recomputes them too.
 * Each recompute advances the phase, so repeated level updates make the waves move, and
 * postInvalidate allows the update to come from a thread other than the UI thread.
 */
package com.braneza.ysdr.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class CurveView extends View {

    private double mPhase = 0;
    /**
     * Radians added to the phase on each recompute, which is about a third of a cycle (2.1 / 2π ≈
     * 0.33).
     */
    private double mPhaseShift = -2.1f;
    /**
     * Number of full sine cycles across the view's width.
     */
    private double mFrequency = 2f;
    private int centerY = 0;
    private double[] Y_axis1;
    private double[] Y_axis2;
    private double[] Y_axis3;
    private int length;
    private Paint mPaint;
    float soundPower = 0;
    /**
     * Loudest absolute level seen so far. It only grows, so amplitudes are measured against it,
     * and its starting value of 0.01 keeps the division from being by zero.
     */
    float maxSoundPower = 0.01f;
    
    public CurveView(Context context) {
    	super(context);
    	init();
    }
    
    public CurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public CurveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setSoundPower(float power) {
    	soundPower = power;
    	updateSinLine();
    }
    public void init() {
        mPaint = new Paint();
        mPaint.setColor(Color.parseColor("#ffffff"));
        mPaint.setStrokeWidth(2);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        length = getWidth();
        // Before layout getWidth() is 0, so the arrays start empty and updateSinLine enlarges them
        // once the view has a size.
        Y_axis1 = new double[length];
        Y_axis2 = new double[length];
        Y_axis3 = new double[length];
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        updateSinLine();
    }

    public void updateSinLine() {
        length = getWidth();
        mPhase += mPhaseShift;
        if (Y_axis1.length < length) {
            Y_axis1 = new double[length];
            Y_axis2 = new double[length];
            Y_axis3 = new double[length];
        }
        int height = getHeight()*2/5;
        centerY = getHeight()/2;
        
        if (Math.abs(soundPower) > maxSoundPower) {
        	maxSoundPower = Math.abs(soundPower);
        }
        // The peak is two fifths of the view height. For example, height 200 gives at most 80, and
        // a level of 0.5 against a maximum of 1.0 gives an amp of 40 around centerY 100.
        float amp = height*Math.abs(soundPower)/maxSoundPower;
       
        for (int i = 0; i < Y_axis1.length; i++) {
            // sin(π·i/n) is 0 at both ends and 1 in the middle, so each wave shrinks to the centre
            // line at the edges. The second and third waves are 90% and 80% as tall as the first.
            final double scaling = Math.sin(Math.PI * i / Y_axis1.length);
            Y_axis1[i] = centerY+amp * Math.sin((2 * Math.PI * i / length * mFrequency) + mPhase) * scaling;
            Y_axis2[i] = centerY+amp * 0.9 * Math.sin((2 * Math.PI * i / length * mFrequency) + mPhase) * scaling;
            Y_axis3[i] = centerY+amp * 0.8 * Math.sin((2 * Math.PI * i / length * mFrequency) + mPhase) * scaling;
        }
        
        postInvalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.parseColor("#00000000"));
        Path lineOne = new Path();
        Path lineTwo = new Path();
        Path lineThree = new Path();
        
        for (int i = 0; i < Y_axis1.length; i++) {
            float y1 = (float)Y_axis1[i];
            float y2 = (float)Y_axis2[i];
            float y3 = (float)Y_axis3[i];
            if (i == 0) {
            	lineOne.moveTo(i, y1);
            	lineTwo.moveTo(i, y2);
            	lineThree.moveTo(i, y3);
            } else {
            	lineOne.lineTo(i, y1);
            	lineTwo.lineTo(i, y2);
            	lineThree.lineTo(i, y3);
            }
        }
        
    	// The outer waves use a partly transparent white and the middle wave uses opaque white.
    	mPaint.setColor(Color.parseColor("#aaffffff"));
        canvas.drawPath(lineOne, mPaint);
        mPaint.setColor(Color.parseColor("#ffffffff"));
        canvas.drawPath(lineTwo, mPaint);
        mPaint.setColor(Color.parseColor("#aaffffff"));
        canvas.drawPath(lineThree, mPaint);
    }
}

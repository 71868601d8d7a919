/*
 * Draws a circular gauge with several layers. When the view has no background drawable, a dark
 * ring is drawn first. Inside it goes a water-like wave, clipped to the circle and tilted by the
 * device's roll, followed by a translucent sub-progress arc and a gradient main-progress arc.
 * Every layer is placed by the oval that CircleAttribute recomputes on each size change. Progress
 * values are clamped to the current maximum, and each change requests a redraw. CartoomEngine
 * animates the main progress: a Timer thread posts a message every 25 ms, and a Handler on the
 * view's thread raises the progress by one until it reaches the maximum scaled by the fill
 * fraction. The orientation sensor is registered only while the view is attached to a window.
 */
package com.ZalteZa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import cn.lorvotro.ysdr.R;

import java.util.Timer;
import java.util.TimerTask;

public class CircleProgress extends View implements SensorEventListener{
	private CircleAttribute mCircleAttribute;
	private Drawable mBackgroundPicture;
	private int mSubCurProgress;
	private int mMainCurProgress;
	private int mMaxProgress;
	public int mBottomPaintColor = Color.BLACK;
	public int mBottomPaintWidth = 30;	
	private CartoomEngine mCartoomEngine;
	private final static boolean DEFAULT_FILL_MODE = false;
    private final static int DEFAULT_PAINT_WIDTH = 26;
    private final static int DEFAULT_PAINT_COLOR = 0xFF000000;
    private final static int DEFAULT_MAX_VALUE = 100;
    private final static int DEFAULT_INSIDE_VALUE = 0;
    
	/**
	 * Fill fraction in the range 0..1. It sets the wave's water level in drawFirstLine and the
	 * point where the animation stops (mMaxProgress × mPercentage).
	 */
	private float mPercentage = 1.0f;
	/**
	 * Frame counter for the wave phase; drawFirstLine increments it once per draw and wraps it
	 * back to 0 at 0x7fffff.
	 */
	private long mWaveTick = 0;

	private boolean mStarted = true;
	/**
	 * Phase advance per draw, as a fraction of one wave period: 0.0165 period per draw, so one
	 * full shift of the wave takes about 61 draws.
	 */
	private final float mWaveSpeed = 0.0165f;
	private int mAlpha = 31;
	private final int mColor = 0xff00ff00;
	private Path mPath;
	private Shader shader;
	/**
	 * Wave height in pixels above and below the water level.
	 */
	private float mAmplitude = 10;
    private final Paint mPaint = new Paint();
    /**
     * Reused segment buffers for drawLines, holding four floats (x0, y0, x1, y1) per segment.
     */
    float[] wateLines = null;
    float[] columnLines = null;
    /**
     * Last roll angle reported by the orientation sensor; the wave is rotated by it at the next
     * draw.
     */
    float mRoll;
    SensorManager sManager;
    
	public CircleProgress(Context context) {
		super(context);
		defaultParam();
        mContext = context;
        sManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Reads max, fill, width, color and interval from the ProgressBar styleable. The stroke width
	 * is applied only in stroke mode, and the colour reaches only the sub-progress paint.
	 */
	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		sManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		defaultParam();
		
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar);

        mMaxProgress = array.getInteger(R.styleable.ProgressBar_max, DEFAULT_MAX_VALUE);
        boolean bFill = array.getBoolean(R.styleable.ProgressBar_fill, DEFAULT_FILL_MODE);
        int paintWidth = array.getInt(R.styleable.ProgressBar_width, DEFAULT_PAINT_WIDTH);
        mCircleAttribute.setFill(bFill);
        if (bFill == false) {
        	mCircleAttribute.setPaintWidth(paintWidth);
		}
        int paintColor = array.getColor(R.styleable.ProgressBar_color, DEFAULT_PAINT_COLOR);
        Log.i("", "paintColor = " + Integer.toHexString(paintColor));
        mCircleAttribute.setPaintColor(paintColor);
        
        mCircleAttribute.mSidePaintInterval = array.getInt(R.styleable.ProgressBar_interval, DEFAULT_INSIDE_VALUE);
        array.recycle();
	}
	
	private Context mContext;

    /**
     * Shared setup for both constructors. It must run before any attribute is applied, because it
     * creates the CircleAttribute and CartoomEngine objects that the constructor then writes to.
     */
    private void defaultParam(){
    	mCircleAttribute = new CircleAttribute();
    	mCartoomEngine = new CartoomEngine();
    	mPath = new Path();
    	mMaxProgress = DEFAULT_MAX_VALUE;
		mMainCurProgress = 0;
		mSubCurProgress = 0;
    }
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a background drawable, the drawable's minimum size replaces the spec sizes. The
        // height is also resolved from the width, so the view asks for a square.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        mBackgroundPicture = getBackground();
        if(mBackgroundPicture != null) {
            width = mBackgroundPicture.getMinimumWidth();
            height = mBackgroundPicture.getMinimumHeight();
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(width, heightMeasureSpec));
    }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Recomputes the drawing oval for the new size; the arcs, the clip circle and the wave are
		// all laid out from mRoundOval.
		mCircleAttribute.autoFix(w, h);
	}
	
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Uses the fastest delivery rate. Each event only stores the roll, which is applied at the
        // next draw.
        sManager.registerListener(this, sManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),SensorManager.SENSOR_DELAY_FASTEST);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops sensor callbacks once the view leaves the window, pairing with the registration
        // made on attach.
        sManager.unregisterListener(this);
    }

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF ovalTemp = new RectF();
		ovalTemp.set(mCircleAttribute.mRoundOval);
		if(mBackgroundPicture == null) {
			canvas.drawArc(mCircleAttribute.mRoundOval, 0, 360, mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mBottomShadowPaint);
			canvas.drawArc(mCircleAttribute.mRoundOval, 0, 360, mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mBottomPaint);
		}

		drawFirstLine(canvas);
		// The sub arc is drawn before the main arc, so the main arc covers it wherever they
		// overlap.
		float subRate = (float)mSubCurProgress / (float)mMaxProgress;
		float subSweep = 360 * subRate;
		canvas.drawArc(mCircleAttribute.mRoundOval, mCircleAttribute.mDrawPos, subSweep, mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mSubPaint);

		// Sweep is proportional to progress / max. For example, main progress 25 of 100 gives 90°,
		// drawn clockwise from mDrawPos at the bottom, so the arc ends at the left side.
		float rate = (float)mMainCurProgress / (float)mMaxProgress;
		float sweep = 360 * rate;
		
		int[] mColors = { 0xff8bf21c, 0xff90ee1b, 0xfffc5101, 0xff8bf21c };
		// SweepGradient positions run clockwise from 3 o'clock, so 0.235 and 0.25 place a sharp
		// colour change between 84.6° and 90°, just before the arcs start.
		float[] mPosition = { 0, 0.235f, 0.25f, 1 };

		// The gradient is built once, centred on the oval as it is at the first draw, and reused
		// by every later draw.
		if (shader == null) {
			shader  = new SweepGradient(mCircleAttribute.mRoundOval.centerX(),mCircleAttribute.mRoundOval.centerY(), mColors, mPosition) ;
			mCircleAttribute.mMainPaints.setShader(shader);
		}
		canvas.drawArc(mCircleAttribute.mRoundOval, mCircleAttribute.mDrawPos, sweep, mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mMainPaints);
	}

	/**
	 * Restarts the wave counter from zero, but only when mStarted is false.
	 */
	public void startWave(){
		if (!mStarted){
			mWaveTick = 0;
			mStarted = true;
		}
	}
	
    /**
     * Draws two phase-shifted sine waves over a filled rectangle, all clipped to a circle just
     * inside the bottom ring and rotated about the oval centre by mRoll. The save/restore pair
     * keeps the rotation and clip from affecting the progress arcs drawn afterwards.
     */
    private void drawFirstLine(final Canvas canvas) {
        float sWidth = mCircleAttribute.mRoundOval.width();
        float sHeight = mCircleAttribute.mRoundOval.height();
        float sLeft = mCircleAttribute.mRoundOval.left;
        
        canvas.save();
        canvas.rotate(mRoll, mCircleAttribute.mRoundOval.centerX(), mCircleAttribute.mRoundOval.centerY());
		if (mWaveTick >= 0x7fffffL) {
			mWaveTick = 0;
		}
		mWaveTick++;
		
		// Worked example of the water level: oval top 13, height 174 and mPercentage 0.5 give
		// defDy = 13 + 87 = 100. With amplitude 10, the solid fill starts at y 110, the wave's
		// lowest point.
		float defDy = mCircleAttribute.mRoundOval.top + sHeight * (1 - mPercentage);
		int top = (int) (defDy + mAmplitude);
        mPath.reset();
        // The clip radius leaves out the bottom ring's stroke: a 174-pixel oval with a 30-pixel
        // bottom width gives (174 - 30) / 2 = 72.
        mPath.addCircle(mCircleAttribute.mRoundOval.centerX(), mCircleAttribute.mRoundOval.centerY(), (mCircleAttribute.mRoundOval.width() - mBottomPaintWidth) / 2.0f, Path.Direction.CW);
        canvas.clipPath(mPath);

		canvas.drawRect(mCircleAttribute.mRoundOval.left, top, mCircleAttribute.mRoundOval.right, mCircleAttribute.mRoundOval.bottom, mCircleAttribute.mMilkPaint);// 在动画下面的矩形 会遮住一部分波纹
		
		// Sine with one full period across the oval width. The phase term mWaveTick × sWidth ×
		// mWaveSpeed shifts the wave by mWaveSpeed of a period on each draw.
		int yPre = (int) (defDy - mAmplitude
				* Math.sin(Math.PI * (2 * (0f + mWaveTick * sWidth * mWaveSpeed)) / sWidth));

		int xStart = (int) mCircleAttribute.mRoundOval.left;
		int xStop = (int) mCircleAttribute.mRoundOval.left;
		
		int count = 0;
		// Rounds the width up past the next multiple of 4, so the buffers hold at least one
		// segment per pixel column. For example, 174 becomes 174 + 4 - 2 = 176.
		int tempWidth = (int) (sWidth + 4 - sWidth % 4);
		// line buffers are kept between draws and only grown when too small
		if (wateLines == null || wateLines.length < tempWidth * 4) {
			wateLines = new float[tempWidth * 4];
			columnLines = new float[tempWidth * 4];
		}
		canvas.clipPath(mPath);
		// Adds one segment per pixel column. wateLines joins the previous wave point to the
		// current one, and columnLines drops a vertical line from the wave down to top, filling
		// the gap between the crest and the rectangle.
		for (; xStop < (mCircleAttribute.mRoundOval.left) + sWidth; xStart = xStop, xStop++) {
			int newY = (int) (defDy - mAmplitude
					* Math.sin(Math.PI * (2 * (xStop + mWaveTick * sWidth * mWaveSpeed)) / sWidth));

			wateLines[count * 4] = xStart;
			wateLines[count * 4 + 1] = yPre;
			wateLines[count * 4 + 2] = xStop;
			wateLines[count * 4 + 3] = newY;

			columnLines[count * 4] = xStop;
			columnLines[count * 4 + 1] = newY;
			columnLines[count * 4 + 2] = xStop;
			columnLines[count * 4 + 3] = top;
			
			yPre = newY;
			count++;
		}
		canvas.drawLines(wateLines, 0, count * 4, mCircleAttribute.mCurvePaint);
		canvas.drawLines(columnLines, 0, count * 4, mCircleAttribute.mCurvePaint);

		xStart = (int) mCircleAttribute.mRoundOval.left;
		xStop = (int) mCircleAttribute.mRoundOval.left;
		count = 0;
		yPre = 0;
		// The second wave uses the same formula shifted by 3π/4 in phase, so its crests fall
		// elsewhere. It is painted with mMilkPaint, while the first wave uses the semi-transparent
		// mCurvePaint.
		for (; xStop < (mCircleAttribute.mRoundOval.left) + sWidth; xStart = xStop, xStop++) {
			int newY = (int) (defDy - mAmplitude
					* Math.sin(Math.PI * (2 * (xStop + mWaveTick * sWidth * mWaveSpeed)) / sWidth + 3 * Math.PI / 4));
			wateLines[count * 4] = xStart;
			wateLines[count * 4 + 1] = yPre;
			wateLines[count * 4 + 2] = xStop;
			wateLines[count * 4 + 3] = newY;
			columnLines[count * 4] = xStop;
			columnLines[count * 4 + 1] = newY;
			columnLines[count * 4 + 2] = xStop;
			columnLines[count * 4 + 3] = top;
			yPre = newY;
			count++;
		}
		canvas.drawLines(wateLines, 0, count * 4, mCircleAttribute.mMilkPaint);
		canvas.drawLines(columnLines, 0, count * 4, mCircleAttribute.mMilkPaint);

		canvas.restore();
    }
    
    /**
     * Only stores the fraction and requests no redraw, so the change takes effect at the next draw
     * or animation tick.
     */
    public synchronized void setMaxPercentage(float percentage) {
		mPercentage = percentage;
	}
    
	/**
	 * Clamps to 0..mMaxProgress (150 with max 100 stores 100) and then requests a redraw. The
	 * animation reaches this method through the engine's Handler, not from the Timer thread.
	 */
	public synchronized void setMainProgress(int progress) {
		mMainCurProgress = progress;
		if (mMainCurProgress < 0) {
			mMainCurProgress = 0;
		}
		if (mMainCurProgress > mMaxProgress) {
			mMainCurProgress = mMaxProgress;
		}
		invalidate();
	}

	public synchronized int getMainProgress() {
		return mMainCurProgress;
	}
	
	public synchronized void setSubProgress(int progress) {
		mSubCurProgress = progress;
		if (mSubCurProgress < 0) {
			mSubCurProgress = 0;
		}
		if (mSubCurProgress > mMaxProgress) {
			mSubCurProgress = mMaxProgress;
		}
		invalidate();
	}

	public synchronized int getSubProgress() {
		return mSubCurProgress;
	}
	
	/**
	 * Zeroes both progress values without a redraw. If time is not positive, or an animation is
	 * already running, the engine does nothing and only these fields change.
	 */
	public void startCartoom(int time){
		mMainCurProgress = 0;
		mSubCurProgress = 0;
		mCartoomEngine.startCartoom(time);
	}
	
	public void stopCartoom(){
		mCartoomEngine.stopCartoom();
	}
	
    /**
     * Drives the main-progress animation. MyTimerTask runs on the Timer's own thread and only
     * posts TIMER_ID. The Handler, created with no arguments while the view is built, runs the
     * progress update on that building thread's looper.
     */
    class CartoomEngine{
    	private static final int TIMER_ID = 0x10;
    	public MyTimerTask mTimerTask;
        public Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
				switch (msg.what) {
				case TIMER_ID:
					// Advances by 1 per tick until progress reaches mMaxProgress × mPercentage,
					// then stops the animation and its timer task.
					if (mCurFloatProcess < mMaxProgress * mPercentage) {
						mCurFloatProcess  += 1.0f;
						setMainProgress((int) mCurFloatProcess);
					}else {
						invalidate();
						stopCartoom();
					}
					break;
				}
            }
        };
        public boolean mBCartoom = false;
    	public Timer mTimer = new Timer();
    	public int mSaveMax = 0;
    	private long timeMil;
    	public int mTimerInterval = 25;
    	public float mCurFloatProcess = 0.0f;

    	public CartoomEngine() {
    	}
    	
    	/**
    	 * Rescales mMaxProgress to the number of ticks in period seconds, at 1000 / 25 = 40 ticks
    	 * per second; period 3 gives 120. The handler adds 1 per tick, filling the circle in 3 s,
    	 * or stopping at 60 after 1.5 s when mPercentage is 0.5. The previous maximum is saved in
    	 * mSaveMax.
    	 */
    	public synchronized void startCartoom(int period) {
			if (period > 0 && mBCartoom == false) {
				timeMil = 0L;
				mBCartoom = true;
				setMainProgress(0);
				setSubProgress(0);
				mSaveMax = mMaxProgress;
				mMaxProgress = (1000 / mTimerInterval) * period;
				mCurFloatProcess = 0.0f;
				mTimerTask = new MyTimerTask();
				// First tick after 25 ms, then one every 25 ms on the engine's single Timer.
				mTimer.schedule(mTimerTask, mTimerInterval, mTimerInterval);
			}
		}

		/**
		 * Cancels only the task. The Timer and its thread stay alive, so a later start can
		 * schedule a new task on it.
		 */
		public synchronized void stopCartoom() {
			if (mBCartoom) {
				mBCartoom = false;
				if (mTimerTask != null) {
					mTimerTask.cancel();
					mTimerTask = null;
				}
			}
		}
		
		class MyTimerTask extends TimerTask {
	        @Override
	        public void run() {
	        	Message msg = mHandler.obtainMessage(TIMER_ID);
	            msg.sendToTarget();
	        }
	    }
    }
	
    /**
     * Holds the drawing oval and every paint. The main and sub stroke widths start at 0 and change
     * only through setPaintWidth.
     */
    class CircleAttribute{
    	public RectF mRoundOval = new RectF();
        public Paint mMainPaints;
    	public boolean mBRoundPaintsFill = DEFAULT_FILL_MODE;
        public Paint mSubPaint;
        public Paint mBottomPaint;
        public Paint mBottomShadowPaint;
        public Paint mCurvePaint;
        public Paint mMilkPaint;//第一个浅色遮罩层
    	public int mSidePaintInterval = DEFAULT_INSIDE_VALUE;
    	public int mPaintWidth = 0;
    	public int mPaintColor = DEFAULT_PAINT_COLOR;;
    	/**
    	 * Start angle of both progress arcs; 90° is the bottom of the circle because canvas angles
    	 * run clockwise from 3 o'clock.
    	 */
    	public int mDrawPos = 90;

    	public CircleAttribute(){
    		mMainPaints = new Paint();
            mMainPaints.setAntiAlias(true);
            mMainPaints.setStyle(Style.FILL);
            mMainPaints.setStrokeWidth(mPaintWidth);
            mMainPaints.setStrokeCap(Cap.ROUND);
            mMainPaints.setColor(DEFAULT_PAINT_COLOR);
            
            mSubPaint = new Paint();
            mSubPaint.setAntiAlias(true);
            mSubPaint.setStyle(Style.FILL);
            mSubPaint.setStrokeWidth(mPaintWidth);
            mSubPaint.setColor(DEFAULT_PAINT_COLOR);

    		mBottomPaint = new Paint();
    		mBottomPaint.setAntiAlias(true);
    		mBottomPaint.setStyle(Style.STROKE);
    		mBottomPaint.setStrokeWidth(mBottomPaintWidth);
    		mBottomPaint.setColor(0xff252a2b);

    		mBottomShadowPaint = new Paint();
    		mBottomShadowPaint.setAntiAlias(true);
    		mBottomShadowPaint.setStyle(Style.STROKE);
    		// The shadow ring is 2 pixels wider and drawn first, so a 1-pixel border of it shows
    		// on each side of the bottom ring.
    		mBottomShadowPaint.setStrokeWidth(mBottomPaintWidth + 2);
    		mBottomShadowPaint.setColor(0xff3c4346);
 
    		mCurvePaint = new Paint();
    		mCurvePaint.setColor(Color.WHITE);
    		mCurvePaint.setStyle(Style.FILL_AND_STROKE);
    		mCurvePaint.setStrokeWidth(2);
    		mCurvePaint.setAntiAlias(true);
    		mCurvePaint.setAlpha(200);
    		mMilkPaint = new Paint();
    		mMilkPaint.setColor(Color.WHITE);
    		mMilkPaint.setStrokeWidth(2);
    		mMilkPaint.setStyle(Style.FILL);
    		mMilkPaint.setAntiAlias(true);
    	}
    	
    	public void setPaintWidth(int data){
    		mPaintWidth = data;
    		mMainPaints.setStrokeWidth(data);
    		mSubPaint.setStrokeWidth(data);
    		mBottomPaint.setStrokeWidth(mBottomPaintWidth);
    	}
    	
    	public void setPaintColor(int data){
    		// Keeps the RGB bits and forces alpha 0x66, so 0xFF112233 becomes 0x66112233. Only the
    		// sub paint takes this colour, and mPaintColor is left unchanged.
    		int tmpData = (0x66 << 24) | (0x00ffffff & data);
    		mSubPaint.setColor(tmpData);
    	}
    	
    	public void setFill(boolean data){
    		mBRoundPaintsFill = data;
    		if (mBRoundPaintsFill) {
        		mMainPaints.setStyle(Style.FILL);
        		mSubPaint.setStyle(Style.FILL);
    		}else{
        		mMainPaints.setStyle(Style.STROKE);
        		mSubPaint.setStyle(Style.STROKE);
    		}
    	}
    	
    	/**
    	 * Insets the oval by half the stroke width plus the side interval, or plus the view
    	 * padding when the interval is 0. For example, 200×200 with stroke 26 and no padding gives
    	 * (13, 13, 187, 187).
    	 */
    	public void autoFix(int w, int h) {
			if (mSidePaintInterval != 0){
				mRoundOval.set(mPaintWidth / 2 + mSidePaintInterval,
						mPaintWidth / 2 + mSidePaintInterval, w
								- mPaintWidth / 2 - mSidePaintInterval, h
								- mPaintWidth / 2 - mSidePaintInterval);
			}else {
				int sl = getPaddingLeft();
				int sr = getPaddingRight();
				int st = getPaddingTop();
				int sb = getPaddingBottom();
				mRoundOval.set(mPaintWidth / 2 + sl,
						mPaintWidth / 2 + st, w - sr
								- mPaintWidth / 2, h - sb
								- mPaintWidth / 2);
			}
    	}
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		double pitch=event.values[1];//pitch围绕自身x轴的旋转，右手定则
		mRoll = event.values[2];//Roll围绕自身y轴的旋转，右手定则
	}
}

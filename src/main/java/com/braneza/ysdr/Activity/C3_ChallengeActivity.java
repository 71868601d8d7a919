/*
 * Runs one timed speaking challenge for the topic passed in the Intent: a countdown dialog,
 * microphone capture, live speed feedback, pausing, then scoring and submission. Audio flows
 * through a TarsosDSP dispatcher on its own thread into a file writer, a band-pass filter and a
 * word detector. During the countdown the detector's amplitudes calibrate a silence average and
 * threshold; after it they drive per-second speed samples and tips. Each start or resume of
 * capture opens a new segment in mRecordDataArrayList, and mRecordState decides what a finished
 * segment means: only one ending while RECORDING, as when the Timer runs mTime out, merges every
 * segment into one AMR file and submits it. The server reply updates the topic and user rows, then
 * leads to achievement screens, an address screen or the results screen through onActivityResult.
 */
package com.braneza.ysdr.Activity;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.filters.BandPass;
import be.tarsos.dsp.io.android.AudioDispatcherFactory;

import cn.lorvotro.ysdr.R;

import com.ZalteZa.model.BusinessResponse;
import com.external.activeandroid.query.Select;
import com.external.androidquery.callback.AjaxStatus;
import com.external.shikii.widgets.SAutoBgButton;
import com.braneza.ysdr.Common.SpeakWordDetector;
import com.braneza.ysdr.Common.SpeakWordHandler;
import com.braneza.ysdr.Common.VoiceFileWriter;
import com.braneza.ysdr.SESSION;
import com.braneza.ysdr.View.CountDownDialog;
import com.braneza.ysdr.View.CurveView;
import com.braneza.ysdr.YSDRAppConst;
import com.braneza.ysdr.model.ChallengeModel;
import com.braneza.ysdr.model.TopicModel;
import com.braneza.ysdr.protocol.ApiInterface;
import com.braneza.ysdr.protocol.TOPIC;
import com.braneza.ysdr.protocol.USER;
import com.braneza.ysdr.protocol.challengesubmitResponse;
import com.braneza.ysdr.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

//正在挑战页面
@SuppressLint("NewApi")
public class C3_ChallengeActivity extends Activity implements View.OnClickListener, SpeakWordHandler,VoiceFileWriter.VoiceFileWriterHandler, BusinessResponse{
	
	/**
	 * Intent extra key for the serialized TOPIC; the extra is required, since showCountDialog
	 * reads mTopicData.expert directly.
	 */
	public static final String TOPIC_DATA = "TOPIC_DATA";
	/**
	 * Request code for the achievement detail screen; onActivityResult uses it to step to the next
	 * achievement.
	 */
	public final static int ACHIEVEMENT_RESUELT = 1;
	/**
	 * Request code for the address screen; its result leads straight to the results screen.
	 */
	public final static int ASSOCIATE_CONTA_RESULT = 2;
	
	//使用一个枚举表示当前的录音状态，可能的状态有idle, count_down, recording, paused
	public enum ENUM_RECORD_STATE {IDLE(0), COUNT_DOWN(1), RECORDING(2), PAUSED(3);
		private int value = 0;
		ENUM_RECORD_STATE(int value) {
	        this.value = value;
	    }
	    public int value() {
	        return this.value;
	    }
	}
	
	//录音的状态
	private ENUM_RECORD_STATE mRecordState;
	//倒计时对话框
	private CountDownDialog mCountDownDialog;
	//声音检测
	private AudioDispatcher mDispatcher;
	//文件写入
	private VoiceFileWriter mFileWriter;
	//单词数及时长检测
	private SpeakWordDetector mSpeakWordDetector;
	//最终生成的amr文件
	private String mFinalAmrFilePath;
	
	//播放状态面板
	private Dialog mPlayPanel;
	//波形动画
	private CurveView mCurveView; 
	//语速
	private TextView mSpeakWord; 
	
	//录音的数据结构
	public class RecordData
	{
		/**
		 * AMR file of this segment, set when finishVoiceRecord reports the segment finished and
		 * null until then.
		 */
		String amrFilePath;
		/**
		 * Latest duration the detector reported for this segment; the durations of all segments
		 * are summed at submission.
		 */
		long recordDutation;
		/**
		 * Latest word count the detector reported for this segment.
		 */
		int wordCount;
	}
	//最新的录音数据
	private RecordData mCurrentRecordData;
	//录音数据列表
	private ArrayList<RecordData> mRecordDataArrayList = new ArrayList<RecordData>();
	
	//开始录制的倒计时
	private CountDownTimer mCountDownTimer;
	
	//挑战剩余时长
	private int mTime;
	/**
	 * Seconds left. Starts at challenge_time, is decremented on the TimerTask thread and is read
	 * by the handler for display; resuming keeps it, start again resets it.
	 */
	private TextView mTimeLeftTextView;
	//转轮动画
	private ObjectAnimator mAnim;
	
	/**
	 * Shared by the expert-voice button and the ending sound; whoever releases it sets it to null,
	 * which the expert button reads as nothing playing.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Preferences file whose associated_address flag intentResultActivity reads.
	 */
	private SharedPreferences shared;
	
	private BandPass mBandPass;
	//停止录制按钮
	private SAutoBgButton mStopRecord;
	private TextView mChallengeContent;
	//挑战主题的对象
	private TOPIC mTopicData = null;
	//旧的TOPIC数据
	private TOPIC mOldTopic=null;
	//分数
	private int mScore = 0;
	
	//等级
	private int mLevel;
	//平均语速
	private int mAverageVelocity,mChallengeResultId;
	//挑战标题
	private TextView mChallengeTitle;
	/**
	 * Shows the topic's claim, the required speed in characters per minute, which also colours the
	 * live speed and scales the levels.
	 */
	private TextView mChallengeRequire;
	//获得的称号
	private String mObtainTitle;
	/**
	 * Writes the local topic table; OnMessageResponse passes it the old and new topic with the
	 * average speed and level.
	 */
	private TopicModel mTopicModel;
	
	//每1秒一个语速点
	private ArrayList<Integer> mVoiceDataList = new ArrayList<Integer>();
	
	//挑战网络请求Model
	private ChallengeModel mChallengeModel;
	
	// Timer
	private Timer mTimer=null;
	/**
	 * Task that counts mTime down; it is rebuilt by startTimer after every stopTimer.
	 */
	private TimerTask mTimerTask=null;

	/**
	 * Handler codes: TIMER_START starts the Timer once the countdown ends, TIMER_RUNNING refreshes
	 * the display each second, TIMER_CANCEL ends the challenge when time is up.
	 */
	public static final int TIMER_START = 0;
	public static final int TIMER_RUNNING = 1;
	public static final int TIMER_CANCEL = 2;

	//提示
	private TextView mTipsTextView;
	//背景动画
	private ImageView mChallengeAnim;
	//上次提示检测的时间
	private double mVoiceThreholdTimestamp;
	
	
	/**
	 * Binds views, fills them from the topic, registers for the submit reply and opens the
	 * countdown dialog; capture starts only when the user taps start in that dialog.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c3_challenge_activity);
        
        shared = this.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        //语速
        mSpeakWord = (TextView)findViewById(R.id.speak_speed);
        //停止按钮
        mStopRecord = (SAutoBgButton)findViewById(R.id.stop_record);
        mStopRecord.setOnClickListener(this);
        //挑战内容
        mChallengeContent = (TextView)findViewById(R.id.challenge_content);
        // Lets long challenge text scroll inside its TextView.
        mChallengeContent.setMovementMethod(new ScrollingMovementMethod());
        //波形动画
        mCurveView = (CurveView)findViewById(R.id.sin_view);
        //主题
        mTopicData  = (TOPIC) getIntent().getSerializableExtra(TOPIC_DATA);
        //挑战时长
        mTimeLeftTextView = (TextView)findViewById(R.id.time_left);
        //主题标题
        mChallengeTitle = (TextView)findViewById(R.id.challenge_title);
        mChallengeRequire = (TextView)findViewById(R.id.challenge_require);
        
        //提示信息
        mTipsTextView = (TextView)findViewById(R.id.tips);
        mChallengeAnim = (ImageView)findViewById(R.id.challenge_anim);
        // Background animation, started when three seconds remain and ended when the challenge
        // finishes or restarts.
        mAnim = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.animator.challenge_anim);
		mAnim.setTarget(mChallengeAnim);

        if(mTopicData != null)
        {	
        	mChallengeContent.setText(mTopicData.content);
        	mTimeLeftTextView.setText(mTopicData.challenge_time+"");
        	mChallengeTitle.setText(mTopicData.title);
        	mChallengeRequire.setText("要求:"+mTopicData.claim+"字/分");
        	// The time budget is in seconds, because the Timer decrements it once per 1000 ms.
        	mTime = mTopicData.challenge_time;
        }
        
        mChallengeModel = new ChallengeModel(this);
        mChallengeModel.addResponseListener(this);
        
        mTopicModel = new TopicModel(this);//用于修改topic表
          
        showCountDialog();
    }
	
	//倒计时对话框
	private void showCountDialog() { 
		// Builds a new non-cancellable dialog with fresh listeners each time, both on first open
		// and after start again.
		mCountDownDialog = new CountDownDialog(this,R.style.fullScreenDialog);
		mCountDownDialog.setCancelable(false);
		mCountDownDialog.setCanceledOnTouchOutside(false);
		mCountDownDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				
			}
		});
		mCountDownDialog.mStartRecordTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(C3_ChallengeActivity.this, "1004");
				// COUNT_DOWN makes handleOnset feed amplitudes into silence calibration instead of
				// speed data.
				mRecordState = ENUM_RECORD_STATE.COUNT_DOWN;
				mCountDownDialog.startCountDown();
				
				// Capture starts during the countdown so the silence average and threshold are
				// measured before the user speaks.
				startRecording();
				
				// 3100 ms with 1000 ms ticks shows 3, 2, 1: the first tick at about 3100 ms left
				// gives 3100/1000 = 3, then about 2100 gives 2 and 1100 gives 1, and onFinish
				// follows about 100 ms later.
				mCountDownTimer = new CountDownTimer(3100, 1000) {
					public void onTick(long millisUntilFinished) {
						mCountDownDialog.mCountTextView.setText(millisUntilFinished/1000+"");
					}
					public void onFinish() {
						mCountDownDialog.cancel();
						
						//清空录音数据
						mRecordDataArrayList.clear();
						// Clearing before stopping keeps the countdown segment, which only served
						// calibration, out of the merge and the statistics.
						mVoiceDataList.clear();
						//停掉之前正在录音的
						stopRecording();
						// The countdown's take is dropped, and its file with it
						if (mCurrentRecordData != null && mCurrentRecordData.amrFilePath != null)
							new File(mCurrentRecordData.amrFilePath).delete();
						//如果状态不是暂停，则开始录音
						if(mRecordState != ENUM_RECORD_STATE.PAUSED)
						{
							// Opens the first real segment in the emptied list; TIMER_START then
							// starts the Timer through the handler.
							startRecording();
							mRecordState = ENUM_RECORD_STATE.RECORDING;
							Message m = new Message();
							m.what = TIMER_START;
							handler.sendMessage(m);
						}
					}
				};
				mCountDownTimer.start();
			}
		});
		
		// An empty expert string hides the expert-voice button; a non-empty one becomes the
		// player's data source.
		if (mTopicData.expert.equals("")) {
			mCountDownDialog.mStarVoice.setVisibility(View.INVISIBLE);
		}else {
			mCountDownDialog.mStarVoice.setVisibility(View.VISIBLE);					
			//添加明星音频事件
			mCountDownDialog.mStarVoice.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// A null mPlayer means nothing plays, so the tap starts playback; otherwise
					// the tap stops it.
					if (mPlayer == null) {
						mCountDownDialog.mStarIcon.setImageResource(R.drawable.ico_pause);
		
						//设置来源
						if (!mTopicData.voice_from.equals("")) {
							// The source label changes only when voice_from is non-empty.
							mCountDownDialog.mStarFrom.setText(mTopicData.voice_from);
						}
							
						mPlayer = new MediaPlayer();
						// prepare() blocks until the source is ready, so it runs off the UI
						// thread, on this player: a tap or onStop meanwhile releases it and nulls
						// the field.
						final MediaPlayer player = mPlayer;
						new Thread() {
							public void run() {
								super.run();
								try {
									player.setDataSource(mTopicData.expert);
									player.prepare();
									player.start();
									// On completion the player is reset, the field cleared and the
									// button restored to its play state.
									player.setOnCompletionListener( new OnCompletionListener() {
									
										@Override
										public void onCompletion(MediaPlayer mp) {
											mp.reset();
											mPlayer = null;
											mCountDownDialog.mStarFrom.setText("听达人之声");
											mCountDownDialog.mStarIcon.setImageResource(R.drawable.ico_play);
										}
									});
								} catch (IOException e) {
									e.printStackTrace();
								} catch (IllegalStateException e) {
									// Released while preparing: it was stopped, nothing to play
								}
							}
						}.start();
					}else {
						// Second tap: release and clear, so the next tap creates a new player.
						mPlayer.release();
						mPlayer = null;
						mCountDownDialog.mStarIcon.setImageResource(R.drawable.ico_play);
						mCountDownDialog.mStarFrom.setText("听达人之声");
					}
				}
			});
		}
	
		// Back in the dialog stops any countdown and capture and leaves; with IDLE set, onStop
		// opens no play panel.
		mCountDownDialog.mBackLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mRecordState == ENUM_RECORD_STATE.COUNT_DOWN) {
					// Cancelling keeps onFinish from starting capture after the activity has begun
					// finishing.
					mCountDownTimer.cancel();
				}
				stopRecording();
				mRecordState = ENUM_RECORD_STATE.IDLE;
				finish();
			}
		});
		mCountDownDialog.show();
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		// A dialog still showing when its activity is destroyed would leak its window, so it is
		// dismissed here.
		if (mCountDownDialog.isShowing()) {
			mCountDownDialog.dismiss();
		}
	}
	
	//开始录音
	private void startRecording()
	{
		// Capture is 8 kHz mono 16-bit PCM.
		int sampleRate = 8000 ;
		int bufferSize = 1024;
		int bufferOverlap = 0;
		int minAudioBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);
		// Converts bytes to 16-bit samples at 2 bytes each.
		int minAudioBufferSizeInSamples = minAudioBufferSize / 2;
		// The byte count is compared with 1024 samples; e.g. a 1280-byte minimum passes and the
		// buffer becomes 640 samples, while a 640-byte minimum keeps 1024.
		if (minAudioBufferSize >= bufferSize) {
			bufferSize = minAudioBufferSizeInSamples;
		}
		
		//录音设置
		mDispatcher = AudioDispatcherFactory.fromDefaultMicrophone(sampleRate,bufferSize,bufferOverlap);
		//录音数据
		mCurrentRecordData = new RecordData();
		// Each call opens a new segment: its RecordData joins the list at once and receives its
		// AMR path later through finishVoiceRecord.
		mRecordDataArrayList.add(mCurrentRecordData);
		mFileWriter = new VoiceFileWriter();
		mFileWriter.setHandler(this);
		// Processors run in the order added, so the writer gets the raw microphone audio before
		// the band pass alters the buffer for the detector.
		mDispatcher.addAudioProcessor(mFileWriter);
		// Band of 382 to 435 Hz at the capture rate; the detector's onsets and amplitudes come
		// from this filtered signal.
		mBandPass = new BandPass(382, 435, sampleRate);
		mDispatcher.addAudioProcessor(mBandPass);

		//设置静音阈值
		if (mSilenceThreshold > 0.3f) {
			// Clamps the threshold to the range 0.03 to 0.3 and stores the clamp; an uncalibrated
			// 0 becomes 0.03, and so does a calibrated 0.02.
			mSilenceThreshold = 0.3f;
		}else if (mSilenceThreshold < 0.03) {
			mSilenceThreshold = 0.03;
		}
		// The average is reset only until calibration has computed it, so the detector and the
		// tips compare against the calibrated average, as they do against the calibrated threshold.
		if (mSilenceSize < MAX_SILENCE_SIZE/2)
			mAverageSilenceAmp = 0.0;
		// Each segment gets a new detector seeded with the current values; calibration finishing
		// after this call does not reach the running detector.
		mSpeakWordDetector = new SpeakWordDetector();
		mSpeakWordDetector.setHandler(this);
		mSpeakWordDetector.setSilenceAvgAndThreshold(mAverageSilenceAmp, mSilenceThreshold);
		mDispatcher.addAudioProcessor(mSpeakWordDetector);
		//启动录音
		new Thread(mDispatcher, "Audio dispatching").start();
	}
	
	/**
	 * Stops the current segment's dispatcher and drops it; with nothing running it does nothing.
	 */
	private void stopRecording()
	{
		if(mDispatcher != null)
			mDispatcher.stop();
		mDispatcher = null;
	}
	
	//成为停止状态
	protected void onStop() {
		// Leaving mid-countdown or mid-recording takes the stop button's path, so the user returns
		// to the play panel.
		if (mRecordState == ENUM_RECORD_STATE.COUNT_DOWN || mRecordState == ENUM_RECORD_STATE.RECORDING) {
			mRecordState = ENUM_RECORD_STATE.PAUSED;
			stopRecording();
			// A countdown still on screen ends here, as it would have while away: its onFinish
			// drops its take and, paused, starts nothing, so the panel's resume starts the take.
			if (mCountDownDialog.isShowing()) {
				mCountDownTimer.cancel();
				mCountDownTimer.onFinish();
			}
			showPlayPanel();
		}
		// Any player, expert voice or ending sound, is released when the screen stops.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
			mCountDownDialog.mStarFrom.setText("听达人之声");
			mCountDownDialog.mStarIcon.setImageResource(R.drawable.ico_play);
		}
		super.onStop();
	}
	
	/**
	 * PAUSED is set before stopping so that finishVoiceRecord only stores the segment's path
	 * instead of submitting.
	 */
	public void onClick(View v) {
		switch (v.getId()) 
		{
		case R.id.stop_record:
			mRecordState = ENUM_RECORD_STATE.PAUSED;
			stopRecording();
			showPlayPanel();
			break;

		default:
			break;
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		
		// Back is consumed in every state and finishes the activity only when IDLE.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// some one wants to quit
			if(mRecordState == ENUM_RECORD_STATE.IDLE)
				finish();
		}	
		else
			ret = super.onKeyDown(keyCode, event);
		
		return ret;
	}
	
	//显示暂停面板
	private void showPlayPanel()
	{	
		//停止计时器
		stopTimer();
		
		// The Timer was stopped above, so mTime holds the seconds left while the panel is up; a
		// new non-cancellable dialog is built for every pause.
		View vv = LayoutInflater.from(this).inflate(R.layout.c3_play_panel, null);
		
		mPlayPanel = new Dialog(this, R.style.dialog);
        mPlayPanel.setContentView(vv);
        
        LinearLayout mResumeRecord = (LinearLayout)mPlayPanel.findViewById(R.id.resume_record);
        mResumeRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// RECORDING is set before capture so that the new segment's end can submit; the
				// Timer restarts from the stored mTime.
				mRecordState = ENUM_RECORD_STATE.RECORDING;
				
				startRecording();
				
				mPlayPanel.cancel();
				
				//重新启动计时器
				startTimer();
			}
		});
        
        LinearLayout mStartAgain = (LinearLayout)mPlayPanel.findViewById(R.id.start_again);
        mStartAgain.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Start again resets the time budget and animation, deletes every segment file,
				// clears the lists and shows the countdown again; silence calibration is not
				// redone, because mSilenceSize keeps its count.
				mPlayPanel.cancel();
				mTimeLeftTextView.setText(mTopicData.challenge_time+"");
				mTime = mTopicData.challenge_time;
				
				if(mAnim.isRunning()){
					mChallengeAnim.setAlpha(0);
					mAnim.end();
				}
				
				// COUNT_DOWN is already set before the user taps start in the new dialog.
				mRecordState = ENUM_RECORD_STATE.COUNT_DOWN;
				
				mCurrentRecordData = null;
				// The dropped takes' files go with them
				for (int i = 0; i < mRecordDataArrayList.size(); i++) {
					if (mRecordDataArrayList.get(i).amrFilePath != null)
						new File(mRecordDataArrayList.get(i).amrFilePath).delete();
				}
				mRecordDataArrayList.clear();
				mVoiceDataList.clear();
				
				showCountDialog();
			}
		});
        
        LinearLayout mCancelRecord = (LinearLayout)mPlayPanel.findViewById(R.id.cancel_record);
        mCancelRecord.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Cancel stops capture and finishes without merging or submitting.
				mRecordState = ENUM_RECORD_STATE.IDLE;
				
				mPlayPanel.cancel();
				stopRecording();
				finish();
			}
		});
        mPlayPanel.setCancelable(false);
        mPlayPanel.show();	
	}
	
	//生成最终的录音文件
	private String generateRecoderFile()
	{
		// Merges the segments in list order into voice/<topic id>_<uid>_<AMRName()> under FILEPATH
		// and returns its absolute path; an existing file is overwritten, and each segment file is
		// deleted after copying.
		String amrName = "";//amr文件名
		String resultPath = "";//输出结果文件路径
		File file = new File(YSDRAppConst.FILEPATH + "/voice/");
		if (!file.exists()) {
			file.mkdirs();
		}
		
		amrName = mTopicData.id+"_"+SESSION.getInstance().uid+"_"+YSDRAppConst.AMRName();
		resultPath = file.getAbsolutePath() +"/"+amrName;
		File appendFile = new File(resultPath);
		if(!appendFile.exists()){
			try {
				appendFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileOutputStream appendFileOutputStream = null;
		try {
			appendFileOutputStream = new FileOutputStream(appendFile);
		} catch (IOException e) {
			e.printStackTrace();
		}		
				
		//将录音的每个文件的内容合并到一个文件
		for(int i=0; i<mRecordDataArrayList.size(); i++)
		{
			RecordData tempData = mRecordDataArrayList.get(i);
			File bufferFile = new File(tempData.amrFilePath);

			try {
					// 创建文件输入流
	                FileInputStream in = new FileInputStream(bufferFile);
	                // 创建存储功字节数组
	                byte[] buffer = new byte[in.available()];
	                int len = buffer.length;
	                
	                //将第一个文件整个合并到目标amr文件
	                if(i == 0)
	                {
	                	while(in.read(buffer) != -1){
		                	appendFileOutputStream.write(buffer, 0, len);
		         		}
	                }
	                else
	                {
	                	//去除文件头，合并后面的文件
	                	while(in.read(buffer) != -1){
		                	// Later segments skip their first 6 bytes, the AMR header the first
		                	// segment already supplied; e.g. a 1006-byte segment adds 1000 bytes.
		                	appendFileOutputStream.write(buffer, 6, len-6);
		         		}
	                }
	                appendFileOutputStream.flush();  
	                in.close();
	            } catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					// Deleted even when copying failed.
					bufferFile.delete();
				}
		}
		
		if(appendFileOutputStream != null)
		{
			try {
				appendFileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return resultPath;
	}

	//语速回调处理
	@Override
	public void handleOnset(int wordCount, final double speed, long duration, final double amplitude) {
		// During the countdown amplitudes only calibrate silence; no speed, tip or wave update
		// happens.
		if (mRecordState == ENUM_RECORD_STATE.COUNT_DOWN) {
			calcSilenceVoice(amplitude);
			return;
		}
		
		//之前的时长加上当前的时长
		long duration_total = duration;
		// The list's last entry is the current segment, so only earlier segments are added to this
		// one's duration.
		for(int i=0; i<mRecordDataArrayList.size()-1; i++)
		{
			RecordData tempData = mRecordDataArrayList.get(i);
			duration_total += tempData.recordDutation;
		}
		// Detector values cover this segment alone, so they overwrite rather than add.
		mCurrentRecordData.recordDutation = duration;
		mCurrentRecordData.wordCount = wordCount;
		// detectVoice samples the speed at most once per second for the curve and the average.
		detectVoice(speed);//检测当前语速
		
		runOnUiThread(new Runnable() { 

			@Override
			public void run() {
				mSpeakWord.setText(((int)speed)+"");
				// Green at or above the topic's claim, white below it.
				if (speed >= mTopicData.claim) {
					mSpeakWord.setTextColor(Color.parseColor("#84FA6C"));
				}else {
					mSpeakWord.setTextColor(Color.parseColor("#FFFFFF"));
				}
				
				int detection = 1000;//每1秒检测一次提示
				long now = System.currentTimeMillis();
				long measurementTime = (long)(now-mVoiceThreholdTimestamp);
				// Tips update at most once per second. E.g. average 0.05, threshold 0.03:
				// amplitude 0.07 (deviation 0.02) asks the user to speak, 0.10 (0.05) asks for
				// louder, 0.15 clears the tip.
				if (measurementTime >= detection) {
					if (Math.abs(amplitude - mAverageSilenceAmp) < mSilenceThreshold) {
						mTipsTextView.setText("请说话");
					}else if (Math.abs(amplitude - mAverageSilenceAmp) < 2*mSilenceThreshold) {
						mTipsTextView.setText("太小声了，请大声点");
					}else {
						mTipsTextView.setText("");
					}
					mVoiceThreholdTimestamp = now;
				}
			}
		});
		
		//波形动画
		mCurveView.setSoundPower((float)amplitude);
		
	}
	
	//静音阈值
	private final static int MAX_SILENCE_SIZE=20;
	/**
	 * Calibration samples taken over the whole activity: 0 to 9 collect amplitudes, 10 to 19
	 * collect deviations, 20 means done.
	 */
	private int mSilenceSize=0;
	/**
	 * Holds the first 10 amplitudes; only half of the 20 slots are used.
	 */
	private double mSilenceAmpData[] = new double[MAX_SILENCE_SIZE];
	/**
	 * Mean of the first 10 countdown amplitudes.
	 */
	private double mAverageSilenceAmp;
	/**
	 * Mean absolute deviation of the next 10 amplitudes from that mean, clamped at each
	 * startRecording.
	 */
	private double mSilenceThreshold;
	
	/**
	 * E.g. ten amplitudes averaging 0.05, then ten deviations summing 0.4, give a threshold of
	 * 0.04; later samples are ignored.
	 */
	private void calcSilenceVoice(double amplitude)
	{
		if (mSilenceSize < MAX_SILENCE_SIZE/2) {
			mSilenceAmpData[mSilenceSize] = amplitude;
			if (mSilenceSize == (MAX_SILENCE_SIZE/2-1)) {
				for (int i=0; i<(MAX_SILENCE_SIZE/2); i++) {
					mAverageSilenceAmp += mSilenceAmpData[i];
				}
				mAverageSilenceAmp = mAverageSilenceAmp/(MAX_SILENCE_SIZE/2);
				// The threshold sums from 0, not from the value the start clamped it to
				mSilenceThreshold = 0;
			}
			mSilenceSize++;
		}else if (mSilenceSize < MAX_SILENCE_SIZE) {
			mSilenceThreshold += Math.abs(amplitude - mAverageSilenceAmp);
			if (mSilenceSize == (MAX_SILENCE_SIZE -1)) {
				// Sum of the 10 deviations divided by 10.
				mSilenceThreshold = mSilenceThreshold/(MAX_SILENCE_SIZE/2);
			}
			mSilenceSize ++;
		}
	}
	
	//当前片段录制结束
	@Override
	public void finishVoiceRecord(String amrFilePath) {
		// Receives the finished segment's AMR path from the file writer. The pause paths set
		// PAUSED before stopping, so a segment ending while RECORDING is the one the timer ended,
		// and only it merges and submits.
		if(mCurrentRecordData != null)
		{
			mCurrentRecordData.amrFilePath = amrFilePath;

			if(mRecordState == ENUM_RECORD_STATE.RECORDING)
			{
				if(mAnim.isRunning())
					mAnim.end();
				
				if(mPlayer != null){
					mPlayer.release();
					mPlayer = null;
				}
				
				// Disabling stop keeps a late tap from pausing while the result is submitted.
				mStopRecord.setEnabled(false);
				//合成文件
				mFinalAmrFilePath = generateRecoderFile();
				
				//计算时长，字数
				int wordCount = 0;
				int recordDutation = 0;
				for(int i=0; i<mRecordDataArrayList.size(); i++)
				{
					recordDutation += mRecordDataArrayList.get(i).recordDutation;
					wordCount += mRecordDataArrayList.get(i).wordCount;
				}
				
				int topic_id = mTopicData.id;
				// voiceData pads mVoiceDataList to challenge_time entries first, so the maximum
				// and the average below include the padded copies.
				String challenge_voice_data=voiceData();
				//最高语速
				int challenge_voice_max = Collections.max(mVoiceDataList);
				
				mAverageVelocity = 0;
				for (int i = 0; i < mVoiceDataList.size(); i++) {
					Integer voice_data = mVoiceDataList.get(i);
					mAverageVelocity += voice_data;
				}
				// Integer mean: e.g. samples 180, 190 and 205 sum to 575, giving 191.
				mAverageVelocity = mAverageVelocity/mVoiceDataList.size();
				mObtainTitle = StringUtil.getObtainTitle(mAverageVelocity);
				//等级
				mLevel = getLevel(mAverageVelocity);
				
				//提交挑战结果
				mChallengeModel.submit(topic_id, mFinalAmrFilePath, challenge_voice_data, challenge_voice_max, mLevel, mAverageVelocity);

			}
		}
	}
	
	//均衡的将容器填满
	public String voiceData() {
		// E.g. challenge_time 5 and samples [120,130,140] gain two random copies, say 130 and 120,
		// giving "120,130,140,130,120"; the list itself keeps the padding.
		String voice_data = "";
		while (mVoiceDataList.size() < mTopicData.challenge_time) {
			Random rd = new Random();
			int index = rd.nextInt(mVoiceDataList.size());
			mVoiceDataList.add(mVoiceDataList.get(index));
		}
		for (int i = 0; i < mVoiceDataList.size(); i++) {
			if (i < (mVoiceDataList.size()-1)) {
				voice_data += mVoiceDataList.get(i) + ",";
			}else {
				voice_data += mVoiceDataList.get(i);
			}
		}
		return voice_data;
	}

	//获取语速等级
	public int getLevel(int voiceSpeed) {
		// Levels 0 to 3 by where the speed falls among claim times level_one, level_two and
		// level_three; e.g. if those products are 160, 200 and 240, a speed of 210 gives 2 and 240
		// gives 3.
		int level = 0;
		if (voiceSpeed < mTopicData.claim * SESSION.getInstance().level_one) {
			level = 0;
		}else if ((mTopicData.claim * SESSION.getInstance().level_one <= voiceSpeed) && (voiceSpeed < mTopicData.claim * SESSION.getInstance().level_two)) {
			level = 1;
		}else if ((mTopicData.claim * SESSION.getInstance().level_two <= voiceSpeed) && (voiceSpeed < mTopicData.claim * SESSION.getInstance().level_three)) {
			level = 2;
		}else if (mTopicData.claim * SESSION.getInstance().level_three <= voiceSpeed) {
			level = 3;
		}
		return level;
	}
	
	private double mDetectTimestamp;
	public void detectVoice(double voiceSpeed)
	{
		// Sampling stops at challenge_time samples; mDetectTimestamp starts at 0, so the first
		// call always records.
		if (mVoiceDataList.size() < mTopicData.challenge_time) {
			long now = System.currentTimeMillis();
			long measurementTime = (long)(now-mDetectTimestamp);
			if (measurementTime >= 1000) {
				mDetectTimestamp = now;
				mVoiceDataList.add((int)voiceSpeed);	
			}
		}
	}

	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status)
			throws JSONException {
		// Only the challenge submit reply is handled.
		if(url.endsWith(ApiInterface.CHALLENGE_SUBMIT))
		{
			challengesubmitResponse responseObject = new challengesubmitResponse();
			responseObject.fromJson(jo);
			// Keeps the topic as it was before the reply, for the topic table update and the
			// results screen.
			mOldTopic = mTopicData;
			if(responseObject.succeed == 1)
			{	
				//设置topic的Response数据
				mChallengeModel.topic.expert = mTopicData.expert;
				mChallengeModel.topic.offline = mTopicData.offline;
				mTopicData=mChallengeModel.topic;
				//修改挑战成功状态
				mTopicData.is_unlock = 1;
				mTopicData.is_challenge = 0;
				
				mScore = responseObject.score;
			}
			
			// Only a level above 0 counts toward the user's local challenge_num, which
			// intentResultActivity reads.
			if (mLevel > 0) {
			    //设置挑战次数为了挑战结束后设置挑战奖项
			    USER up = new Select().from(USER.class).where("USER_id = ?", SESSION.getInstance().uid).executeSingle();
			    up.challenge_num++;
			    up.save();
			}
		    
		    //更改topic表
		    mTopicModel.changeTopicData(mOldTopic,mAverageVelocity,mLevel,mTopicData);
			
			mChallengeResultId = responseObject.challenge_result_id;
			
			//修改数据后判断是否弹出阶段奖项
			if (mChallengeModel.achievementList.size() > 0) {
				// IDLE before leaving, so that onStop does not open the play panel.
				mRecordState = ENUM_RECORD_STATE.IDLE;
				Intent intent = new Intent(C3_ChallengeActivity.this,D1_AchievementDetailActivity.class);
				intent.putExtra(D1_AchievementDetailActivity._ACHIEVEMENT, mChallengeModel.achievementList.get(mActivityIndex));
				intent.putExtra(D1_AchievementDetailActivity._FLAG, true);
				startActivityForResult(intent , ACHIEVEMENT_RESUELT);
				overridePendingTransition(R.anim.my_scale_action, R.anim.my_alpha_action);
				
			}else {
				intentResultActivity();
			}
		}
	}
	
	private int mActivityIndex = 0;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each returning achievement screen advances the index; when none remain,
		// intentResultActivity continues.
		if (requestCode == ACHIEVEMENT_RESUELT) {
			mActivityIndex++;
			if (mActivityIndex < mChallengeModel.achievementList.size()) {
				mRecordState = ENUM_RECORD_STATE.IDLE;
				Intent intent = new Intent(C3_ChallengeActivity.this,D1_AchievementDetailActivity.class);
				intent.putExtra(D1_AchievementDetailActivity._ACHIEVEMENT, mChallengeModel.achievementList.get(mActivityIndex));
				intent.putExtra(D1_AchievementDetailActivity._FLAG, true);
				startActivityForResult(intent , ACHIEVEMENT_RESUELT);
				overridePendingTransition(R.anim.my_scale_action, R.anim.my_alpha_action);
			}else {
				intentResultActivity();
			}
		}else if (requestCode == ASSOCIATE_CONTA_RESULT) {
			mRecordState = ENUM_RECORD_STATE.IDLE;
			Intent intent = new Intent(C3_ChallengeActivity.this,C6_ChallengeResultsActivity.class);
			intent.putExtra(C6_ChallengeResultsActivity.OLD_TOPIC_DATA, mOldTopic);
			intent.putExtra(C6_ChallengeResultsActivity.TOPIC_DATA, mTopicData);
			intent.putExtra(C6_ChallengeResultsActivity.OBTAIN_TITLE, mObtainTitle);
			intent.putExtra(C6_ChallengeResultsActivity.SCORE, mScore);
			intent.putExtra(C6_ChallengeResultsActivity.AVERAGE_VELOCITY, mAverageVelocity);
			intent.putExtra(C6_ChallengeResultsActivity.LEVEL, mLevel);
			intent.putExtra(C6_ChallengeResultsActivity.AMR_FILEPATH, mFinalAmrFilePath);
			intent.putExtra(C6_ChallengeResultsActivity.VOICE_DATALIST, mVoiceDataList);
			intent.putExtra(C6_ChallengeResultsActivity.CHALLENGE_RESULT_ID, mChallengeResultId);

			startActivity(intent);
			finish();
		}
	}
	
	//跳去挑战结果页面
	public void intentResultActivity() {
		// The address screen opens only when the associated_address flag is 0, the user's
		// challenge_num is exactly 2 and this level is above 0; otherwise the results screen opens
		// directly.
		shared = this.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		int associated_address = shared.getInt("associated_address", 0);
		//获取用户信息，目的是为了看挑战次数
		USER user = new Select().from(USER.class).where("USER_id = ?", SESSION.getInstance().uid).executeSingle();
		if ((associated_address == 0) && (user.challenge_num == 2) && (mLevel > 0)) {
			mRecordState = ENUM_RECORD_STATE.IDLE;
			Intent intent = new Intent(C3_ChallengeActivity.this,C5_AssociateAddressActivity.class);
			startActivityForResult(intent , ASSOCIATE_CONTA_RESULT);
			overridePendingTransition(R.anim.my_scale_action, R.anim.my_alpha_action);
		}else {
			// IDLE before leaving, so that onStop does not open the play panel.
			mRecordState = ENUM_RECORD_STATE.IDLE;
			Intent intent = new Intent(C3_ChallengeActivity.this,C6_ChallengeResultsActivity.class);
			intent.putExtra(C6_ChallengeResultsActivity.OLD_TOPIC_DATA, mOldTopic);
			intent.putExtra(C6_ChallengeResultsActivity.TOPIC_DATA, mTopicData);
			intent.putExtra(C6_ChallengeResultsActivity.OBTAIN_TITLE, mObtainTitle);
			intent.putExtra(C6_ChallengeResultsActivity.SCORE, mScore);
			intent.putExtra(C6_ChallengeResultsActivity.AVERAGE_VELOCITY, mAverageVelocity);
			intent.putExtra(C6_ChallengeResultsActivity.LEVEL, mLevel);
			intent.putExtra(C6_ChallengeResultsActivity.AMR_FILEPATH, mFinalAmrFilePath);
			intent.putExtra(C6_ChallengeResultsActivity.VOICE_DATALIST, mVoiceDataList);
			intent.putExtra(C6_ChallengeResultsActivity.CHALLENGE_RESULT_ID, mChallengeResultId);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking for the analytics service, paired with onPause.
		MobclickAgent.onPageStart("正在挑战页");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("正在挑战页");
		MobclickAgent.onPause(this);
	}
	
	//开启定时器
	private void startTimer() {
		//开一个计时器
		if (mTimer == null) {
			mTimer = new Timer();
		}
				
		if (mTimerTask == null) {
			mTimerTask = new TimerTask() {
		
				@Override
				public void run() {
					// Runs on the Timer thread: posts TIMER_RUNNING while mTime is above 0 and
					// TIMER_CANCEL once it reaches 0, then decrements; the handler reads mTime
					// itself, not a value carried in the message.
					if (mTime <= 0) {
						Message message = new Message();      
						message.what = TIMER_CANCEL;      
						handler.sendMessage(message); 
					}else {
						Message message = new Message();      
						message.what = TIMER_RUNNING;      
						handler.sendMessage(message);    
					}
					mTime--;
				}
			};
		}
								
		// First tick 500 ms after scheduling, then one every 1000 ms.
		if(mTimer != null && mTimerTask != null )
			mTimer.schedule(mTimerTask, 500, 1000);	
	}
	
	//停止定时器
	private void stopTimer() {
		// A cancelled Timer or TimerTask cannot be scheduled again, so both are dropped for
		// startTimer to rebuild.
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		if(mTimerTask != null){
			mTimerTask.cancel();  
			mTimerTask = null;
		}
	}	
	/**
	 * Created on the UI thread with the activity, so the TimerTask's messages are handled there
	 * and may touch views.
	 */
	Handler handler = new Handler()
    {
    	public void handleMessage(Message msg)
    	{
    		super.handleMessage(msg);
    		switch(msg.what)
    		{
    			case TIMER_START:    			
    				//启动计时器，计时器独立于录音流程
    				startTimer();   		
    				break;
    			case TIMER_RUNNING:    				
    				mTimeLeftTextView.setText(mTime+"");  				
    				// Three seconds left: plays the bundled ending sound and starts the background
    				// animation.
    				if (mTime == 3) {
    					try {
	    					mPlayer = new MediaPlayer();
	    					AssetFileDescriptor fileDescriptor = C3_ChallengeActivity.this.getAssets().openFd("ending.mp3");
	    					mPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
	    					fileDescriptor.close();
	    					mPlayer.prepare();
	    					mPlayer.start();
	    				} catch (IOException e) {
	    					e.printStackTrace();
	    				}
    					
			    		if (!mAnim.isRunning()) {
			    			mChallengeAnim.setAlpha(255);
			    			mAnim.start();
						}
    				}
    				break;
    			// Time up: capture stops while the state is still RECORDING, so finishVoiceRecord
    			// merges and submits.
    			case TIMER_CANCEL: 	
    				mTimeLeftTextView.setText("0");
    				stopTimer();
    				stopRecording();
    				break;
    			default:
    				break;
    		}
    	}
    };

}

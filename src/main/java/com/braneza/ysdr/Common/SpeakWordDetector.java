/*
 * Estimates speaking rate from a TarsosDSP audio stream by counting word-like swings in loudness.
 * Each process call runs three stages in order: updateSample cuts the buffer into 72-sample frames
 * and queues their scaled min, max and average in a ring buffer; detectVoice, at most once per
 * third of a second, drains that buffer in groups of three, labels each group silence, up, down or
 * hold, and adds the words it finds to _count; computeSpeed turns the growth of _count into words
 * per minute, averaged over the last three intervals, and reports it to the handler. setHandler
 * must be called before processing, since computeSpeed calls the handler as soon as a speed
 * exists.
 */
package com.braneza.ysdr.Common;

import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.AudioProcessor;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SpeakWordDetector implements AudioProcessor{

	/**
	 * Smoothed speeds above this cap are replaced by a value between 500 (exclusive) and 600.
	 */
	public static final int MAX_WORD_SPEED = 600;
	/**
	 * Audio samples per frame; each full frame becomes one FifoSample.
	 */
	public static final int FRAME_LENGTH = 72;
	
	/**
	 * Capacity of the sample ring; frames arriving while it is full are dropped.
	 */
	public static int kMaxFIFOSize = 1024;
	
	private SpeakWordHandler handler;
	
	/**
	 * Running total of words counted by detectVoice; it only grows.
	 */
	int _count;
	double _speed;
	/**
	 * Milliseconds summed over completed speed intervals, reported to the handler in whole
	 * seconds.
	 */
	long _duration;
	/**
	 * Scaled average of the last frame of the latest buffer, passed through to the handler.
	 */
	double _currentAverageAmp;
	
	long _timerCountStamp;
	
	float[] audioFloatBuffer;
	
	/**
	 * Statistics of one frame, or of a group of three frames, in units of sample × 1000; diff is
	 * max − min.
	 */
	public class FifoSample{
		double min;
		double max;
		double aver;
		double diff;
	};
	
	/**
	 * 最近的采样
	 */
    FifoSample[] _sample = new FifoSample[kMaxFIFOSize];

	/**
	 * Label given to each group of three samples by detectVoice.
	 */
	public enum ENUM_DETECT_STATE{
		DETECT_STATE_SILENCE(0),	// 静默状态
		DETECT_STATE_UP(1),			// 向上的波动
		DETECT_STATE_DOWN(2),		// 向下的波动
    	DETECT_STATE_HOLD(3);		// 水平波动
    	
    	private int value = 0;
    	private ENUM_DETECT_STATE(int initValue){
    		value = initValue;
    	}
    	
    	public int value(){
    		return value;
    	}
	};
	
	int _wordSpeedLastCount;
	public static final int kMaxSpeedSize = 3;
	/**
	 * Ring of the last three per-interval speeds, stored truncated to int; _speed is their mean.
	 */
	int[] _wordSpeedHistory = new int[kMaxSpeedSize];
	/**
	 * Set at construction, so the first speed interval is timed from object creation.
	 */
	long _wordSpeedLastTimestamp = System.currentTimeMillis();

	/**
	 * Head index and fill count of the sample ring: the i-th oldest sample sits at (_sampleHead +
	 * i) % kMaxFIFOSize.
	 */
	int _sampleHead = 0;
	int _sampleSize = 0;
	
	/**
	 * 采样放大倍数
	 */
	double _sampleScale = 1000;
	/**
	 * 采样跳跃大小
	 */
	int _sampleSkipSize = 3;
	
	/**
	 * 基准平均声音大小
	 */
	private double mSilenceAverageAmp = 0.0;
	
	/**
	 * 基准范围声音大小
	 */
	private double mSilenceRange = 0.03f;

	/**
	 * 静默状态
	 */
	ENUM_DETECT_STATE _detectState = ENUM_DETECT_STATE.DETECT_STATE_SILENCE;
	/**
	 * 两次检测之间的间隔（毫秒）
	 */
	double _detectInterval = 1000.0 / 3.0;
	/**
	 * 最近一次检测的时间戳
	 */
	double _detectTimestamp = 0;
	
	/**
	 * 最近禅上检测时的阀值
	 */
	double _detectThreshold = 0.0;
	/**
	 * 最近检测精度，采样与采样间的基准距离，作为是否有剧烈变化的参考
	 */
	double _detectPrecision = 0.03f;
	
	/**
	 * 采样的幅度，变大，用于表示是否加大/减小
	 */
	double _detectAmpRange = 0.03f;
	
	/**
	 * wordSpeed的历史采样
	 */
	int _wordSpeedHead = 0;
	/**
	 * Fill count of the speed ring, at most kMaxSpeedSize.
	 */
	int _wordSpeedSize = 0;
	/**
	 * wordSpeed计算的间隔时间
	 */
	double _wordSpeedInterval = 1000.0 / 3.0;
	
	/**
	 * 处理每一段音频：更新采样、检测状态、计算语速
	 */
	public boolean process(AudioEvent audioEvent) {
		this.audioFloatBuffer = audioEvent.getFloatBuffer().clone();
		updateSample(audioFloatBuffer);
		detectVoice();
		computeSpeed();
		// Returning true lets TarsosDSP pass the event on to the next processor in the chain.
		return true;
	}

	private void updateSample(float[] audioBuffer) {
		double unitAver = 0.0;
		double unitMin = 0.0;
		double unitMax = 0.0;
		double tempValue;
		
		FifoSample tempSampleRef;
		// A trailing partial frame is ignored: a 1024-sample buffer gives 14 frames and leaves 16
		// samples unused.
		int frameCount = audioBuffer.length / FRAME_LENGTH;
		
		for(int j=0; j<frameCount; ++j){
			// Each frame's statistics start afresh
			unitAver = 0.0;
			unitMin = 0.0;
			unitMax = 0.0;
			int start = j*FRAME_LENGTH;
			int end = (j+1)*FRAME_LENGTH;
			for(int i=start; i<end && i<audioBuffer.length; ++i){
				// Min and max start at 0, so a frame of only positive samples keeps min 0 and one
				// of only negative samples keeps max 0.
				tempValue = audioBuffer[i]*_sampleScale;
				unitMin = Math.min(tempValue, unitMin);
				unitMax = Math.max(tempValue, unitMax);
				unitAver += tempValue;
			}
			unitAver = unitAver/(FRAME_LENGTH*1.0);
			
			// 统计最近一次比重
			_currentAverageAmp = unitAver;
			
			// When the ring is full the frame's statistics are discarded, though
			// _currentAverageAmp above has already taken its average.
			if(_sampleSize < kMaxFIFOSize){	// 队列未满时才写入
				tempSampleRef = new FifoSample();
				tempSampleRef.min = unitMin;
				tempSampleRef.max = unitMax;
				tempSampleRef.aver = unitAver;
				tempSampleRef.diff = unitMax-unitMin;
				
				_sample[(_sampleHead+_sampleSize)%kMaxFIFOSize] = tempSampleRef;
				_sampleSize += 1;
			}
		}
	}

	/**
	 * 设置基准平均声音大小
	 * @param avg 平均声音大小
	 */
	public void setSilenceAvgAndThreshold(double avg, double range) {
		 mSilenceAverageAmp = avg;
		 mSilenceRange = range;
		 // For example, a range of 0.03 gives an amplitude band of 0.01 and a precision of 0.003.
		 _detectAmpRange = range / 3.0; 
		 _detectPrecision = range / 10;
	}
	
	/**
	 * 检测声音状态，将声音情况拆分，转换成状态表达
	 * 结果集合格式：
	 * 
	 * <br>▄ 振动的谷值
	 * <br>█ 振动的峰值
	 * <br>_ 振动的静默状态
	 * <br>= 振动的水平状态
	 */
	private void detectVoice() {
		// 时差，将大数据量，分解成每秒 n 次
		long now = System.currentTimeMillis();
		// _detectTimestamp starts at 0, so the first call always passes the interval check.
		long diff = (long) (now-_detectTimestamp);
		
		_timerCountStamp = now;
		
		// Detection runs at most once per interval; samples keep queuing between runs.
		if(diff < _detectInterval) return;
		// At least one full group of three samples is needed.
		if(_sampleSize < _sampleSkipSize) return;
		
		int count = 0;
		FifoSample tempSampleRef;
		
		// State labels for this run only; the word count below sees no labels from earlier runs.
		ENUM_DETECT_STATE[] sampleState = new ENUM_DETECT_STATE[512];
		
		/**
		 * 时差标记
		 */
		_detectTimestamp = now;
		
		/**
		 * 实时监测阀值计算
		 */
		_detectThreshold = 0.0;
		// The threshold is the mean average of every queued sample before draining, e.g. averages
		// 2, 4 and 9 give 5.
		for(int i=0; i<_sampleSize; ++i){	
			tempSampleRef = _sample[(_sampleHead+i)%kMaxFIFOSize];
			_detectThreshold += tempSampleRef.aver/(_sampleSize*1.0);
		}
		
		// In one frame, it has _sampleSize count samples.
		// Set a rule: We all treat every (_sampleSkipSize = 3) count in the same frame be down sample; Try it~
		
		while(_sampleSize >= _sampleSkipSize){
			double sample_aver = 0;
			double sample_min = 0;
			double sample_max = 0;

			double currentDiff = 0.0;
			double absCurrentDiff = 0.0;
			double lowThresOfTurnUp = 0.0;
			double highThresOfTurnDown = 0.0;
			
			boolean shouldLowerAmp = false;
			boolean shouldHigherAmp = false;
			
			// 降采样 down sample
			for(int i=0; i<_sampleSkipSize; ++i){
				// Sums the three oldest samples, which are averaged into _sampleNew below.
				tempSampleRef = _sample[(_sampleHead+i)%kMaxFIFOSize];
				sample_min += tempSampleRef.min;
				sample_max += tempSampleRef.max;
				sample_aver += tempSampleRef.aver;
			}
			
			// 重置样本值
			_sampleOld.min = _sampleNew.min;
			_sampleOld.max = _sampleNew.max;
			_sampleOld.aver = _sampleNew.aver;
			_sampleOld.diff = _sampleNew.diff;
			
			// _sampleOld now holds the previous group, from an earlier run when this is the first
			// group here; the very first group compares against zeros.
			_sampleNew.aver = sample_aver/_sampleSkipSize;
			_sampleNew.max = sample_max/_sampleSkipSize;
			_sampleNew.min = sample_min/_sampleSkipSize;
			_sampleNew.diff = _sampleNew.max-_sampleNew.min;
			
	        // The group is consumed; one or two leftover samples wait for the next run.
	        _sampleSize -= _sampleSkipSize;
	        _sampleHead = (_sampleHead + _sampleSkipSize) % kMaxFIFOSize;
	        
	        // Silence needs the whole group inside the baseline band: with average 0 and range
	        // 0.03 that is −30 to 30 in scaled units.
	        if(_sampleNew.min >= (mSilenceAverageAmp*1.0 - mSilenceRange)*_sampleScale && 
	        		_sampleNew.max <= (mSilenceAverageAmp*1.0 + mSilenceRange)*_sampleScale){
	        	sampleState[count++] = ENUM_DETECT_STATE.DETECT_STATE_SILENCE;
	            continue;
	        }
	        
	        // 计算当前样本的跳跃幅度差值
	        // Calculate the current fluctuation magnitude difference of sampling. 
	        currentDiff = _sampleOld.aver - _sampleNew.aver;
			
	        // 参考绝对值差, 小于 _detectPrecision 时，表明变化微小可忽略不计
	        // 否则，判定为识别是正常发音
	        absCurrentDiff = Math.abs(currentDiff);
	        
	        // 判定是踩着阀值的上下方作为标准波的查找，加大或者减小
	        lowThresOfTurnUp = _detectThreshold - _detectAmpRange;
	        // For example, with threshold 5 and band 0.01, an average above 5.01 is up and one
	        // below 4.99 is down.
	        highThresOfTurnDown = _detectThreshold + _detectAmpRange;
	        
	        // A change smaller than the precision counts as hold even when the average lies
	        // outside the band.
	        if(absCurrentDiff >= _detectPrecision){
	        	if(_sampleNew.aver > highThresOfTurnDown){
	        		shouldLowerAmp = false;
	            	shouldHigherAmp = true;	            	
	        	}else if(_sampleNew.aver < lowThresOfTurnUp){
	        		shouldLowerAmp = true;
	            	shouldHigherAmp = false;	            	
	        	}
	        }else{	// 变化太小了(如刚刚开始识别是正常发音时)，属于静止
	        	shouldLowerAmp = false;
	        	shouldHigherAmp = false;
	        }
	        
	        if(shouldHigherAmp){
	        	sampleState[count++] = ENUM_DETECT_STATE.DETECT_STATE_UP;
	        	continue;
	        }
	        
	        if(shouldLowerAmp){
	        	sampleState[count++] = ENUM_DETECT_STATE.DETECT_STATE_DOWN;
	        	continue;
	        }else{
	        	// Also reached when the change is large but the average stays between the two
	        	// limits.
	        	sampleState[count++] = ENUM_DETECT_STATE.DETECT_STATE_HOLD;
	        }
		}
	    
		/**
		 * 输出整理最后结果字符串
		 */
		String stateResultStr = "";
		
	    // 拐点的查找
	    /**
	     * 一次完整的峰谷交替变化记为一个字；
	     * 连续 6 次以上的非静默状态也记为一个字
	     */
	    int tempCount = 0;
	    int downNum = 0;
	    int upNum = 0;
	    int waveCount = 0;

	    // With groups of three this needs at least two labels, (3 + 1) / 2.
	    if(count >= (_sampleSkipSize + 1) / 2){
	    	for(int i=0; i<count; ++i){
	            if(ENUM_DETECT_STATE.DETECT_STATE_DOWN == sampleState[i]){
	            	stateResultStr += "▄";

	                // The first label of a run has no predecessor, so a swing that spans two runs
	                // is not paired.
	                if(i > 0){
		                ENUM_DETECT_STATE lastState = sampleState[i-1];
		                if(ENUM_DETECT_STATE.DETECT_STATE_UP == lastState){
		                    downNum += 1;	// down++
		                }
	                }
	                tempCount += 1;	// tempcount++
	            }else if(ENUM_DETECT_STATE.DETECT_STATE_UP == sampleState[i]){
	                stateResultStr += "█";
	                
	                if(i > 0){
		                ENUM_DETECT_STATE lastState = sampleState[i-1];
		                if(ENUM_DETECT_STATE.DETECT_STATE_DOWN == lastState){
		                	upNum += 1;	// up++
		                }
	                }
	                tempCount += 1;
	            }else if(ENUM_DETECT_STATE.DETECT_STATE_SILENCE == sampleState[i]){
	            	stateResultStr += "_";
	            	// Silence restarts the run of non-silent labels but keeps any half-finished
	            	// swing in downNum and upNum.
	            	tempCount = 0;
	            }else if(ENUM_DETECT_STATE.DETECT_STATE_HOLD == sampleState[i]){
	            	stateResultStr += "=";
	            	tempCount += 1;
	            }
	        
	            // Trace: UP, DOWN, UP makes downNum 1 at the DOWN and upNum 1 at the second UP,
	            // counting one word; six non-silent labels without a full swing also count one.
	            if(downNum>0 && upNum>0){	// 如果产生了一次完整的波峰变化, 那么记次waveCount字
	                if(tempCount >= 1){
	                	waveCount += 1;
	                }
	                
	                downNum = upNum = tempCount = 0;
	            }else if(tempCount >= 6){	// 如果产生了一次完整的全水平变化, 那么也记次waveCount字
	                waveCount += 1;
	                
	            	downNum = upNum = tempCount = 0;
	            }
	    	}
	    	
	    	if(waveCount > 0){
	    		// 防饱和猛增
	    	    if(waveCount>4){
	    	    	waveCount = 4;
	    	    }
	    		this._count += waveCount;
	    	}
	    	
	    	stateResultStr += "\n";
	    }
	}
	
	SpeakWordDetector.FifoSample _sampleNew = new FifoSample();
	SpeakWordDetector.FifoSample _sampleOld = new FifoSample();
	
	private void computeSpeed() {
		long now = System.currentTimeMillis();
		long diff = now - _wordSpeedLastTimestamp;
		
		if(diff >= _wordSpeedInterval){
			// Elapsed minutes: 2 new words over 400 ms give 2 / 0.00667 = 300 words per minute.
			double duration = diff*1.0f / (60 * 1000);
			double handleSpeed = (this._count-this._wordSpeedLastCount)/duration;
			
			// When the ring holds three speeds the oldest is dropped to make room.
			if(_wordSpeedSize >= kMaxSpeedSize){
				_wordSpeedHead = (_wordSpeedHead + 1) % kMaxSpeedSize;
				_wordSpeedSize -= 1;
		    }
		
		    // 池子历史上加入新的采样点
			_wordSpeedHistory[(_wordSpeedHead+_wordSpeedSize)%kMaxSpeedSize] = (int) handleSpeed;
		    _wordSpeedSize += 1;
		    double currentSum = 0.0;
  	    
			for(int i=0; i<_wordSpeedSize; ++i){
				int sample = _wordSpeedHistory[(_wordSpeedHead+i)%kMaxSpeedSize];
				currentSum += sample;
			}
			
			// Mean of the stored speeds, e.g. 300, 240 and 285 give 275.0.
			if(_wordSpeedSize > 0) _speed = currentSum / (_wordSpeedSize*1.0);
			_speed = Double.parseDouble(getDToSDeci("#.#", _speed));	// only 1 deci
			
			// 简单的数据清洗
			if(_speed > MAX_WORD_SPEED){
				// dic is 100, so a capped speed lands above 500 and at most 600.
				double dic = MAX_WORD_SPEED * 1 / 6.0;
				double ran = Math.random() * dic;
				_speed = MAX_WORD_SPEED - ran;
			}
		
			this._duration += diff;
			// Later reports carry the count as of this update, not the latest _count.
			this._wordSpeedLastCount = _count;
			
			this._wordSpeedLastTimestamp = now;
		}
		
	    if(_wordSpeedSize > 0){
	    	// Called on every process call once a speed exists, also between speed updates, with
	    	// duration truncated to whole seconds.
	    	handler.handleOnset(_wordSpeedLastCount, _speed, (long)(this._duration*1.0 / 1000), this._currentAverageAmp);
	    }
		
    	@SuppressWarnings("unused")
		DecimalFormat df = new DecimalFormat("#.#####");
	}

	/**
	 * Formats with the given pattern; "#.#" keeps at most one decimal, e.g. 312.66 becomes
	 * "312.7".
	 */
	private static String getDToSDeci(String pattern, Object value) {
		// A fixed '.' separator, so that parseDouble reads the result in every locale
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
	}

	/**
	 * Nothing is held that needs releasing when the stream ends.
	 */
	@Override
	public void processingFinished() {
	}
	
	/**
	 * Must be set before processing, since computeSpeed calls the handler without checking it.
	 */
	public void setHandler(SpeakWordHandler handler) {
		this.handler = handler;
	}

}

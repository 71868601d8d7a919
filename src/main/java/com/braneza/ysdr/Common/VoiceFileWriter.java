package com.braneza.ysdr.Common;

import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.AudioProcessor;

import com.braneza.ysdr.YSDRAppConst;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Streams raw audio bytes to a PCM file under FILEPATH/voice. On finish it converts the file to
 * AMR, deletes the PCM file and reports the AMR path.
 */
public class VoiceFileWriter implements AudioProcessor {
	
	private VoiceFileWriterHandler handler;
	private String pcmFileName;
	private String amrFileName;
	private FileOutputStream rawOutputStream;

	public VoiceFileWriter(){
		String audioName = YSDRAppConst.VoiceName();
		File file = new File(YSDRAppConst.FILEPATH + "/voice/");
		
		if (!file.exists()) {
			file.mkdirs();
		}
		
		String amrName = YSDRAppConst.AMRName();
		
		String amrPath = file.getAbsolutePath()+"/"+amrName;
		String pcmPath = file.getAbsolutePath()+"/"+audioName;
		
		try {
			pcmFileName = pcmPath;
			amrFileName = amrPath;
			rawOutputStream = new FileOutputStream(pcmFileName);
		} catch (FileNotFoundException e1) {
			rawOutputStream = null;
		}
	}

	@Override
	public boolean process(AudioEvent audioEvent) {
		byte[] byteBuffer = audioEvent.getByteBuffer();
    	try {
			// No stream when the file could not be opened: nothing is written
			if (rawOutputStream != null)
				rawOutputStream.write(byteBuffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void processingFinished() {
		try {
			// The stream is closed first so every byte is in the file before conversion. An
			// IOException at any step skips the rest; the catch still deletes the PCM file and tells
			// the handler.
			if (rawOutputStream != null)
				rawOutputStream.close();
			
			Pcm2Amr.pcm2Amr(pcmFileName, amrFileName);
			
			File file = new File(pcmFileName);     
			file.delete();
			
			handler.finishVoiceRecord(amrFileName);
		} catch (IOException e) {
			e.printStackTrace();
			// the AMR path: its file holds whatever the conversion wrote, if anything
			new File(pcmFileName).delete();
			handler.finishVoiceRecord(amrFileName);
		}
	}
	
	public void setHandler(VoiceFileWriterHandler handler) {
		this.handler = handler;
	}
	
	//在 VoiceFileWriterHandler 里实现 finishVoiceRecord(String amrPath) 这个接口
	//在 amrPath 中获得转换后的 amr 语音文件所在路径
	public interface VoiceFileWriterHandler {
		public void finishVoiceRecord(String amrPath);
	}

}

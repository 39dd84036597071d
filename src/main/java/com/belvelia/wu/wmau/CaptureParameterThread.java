/*
 * Serializes capture-parameter changes onto one background worker thread that the class starts
 * when first loaded. Callers push items into a shared unbounded queue. The worker takes the oldest
 * item and folds in any later queued items of the same type, so only the newest value is sent. It
 * applies that value through PtpInterface and posts the result to a Handler.
 */
package com.belvelia.wu.wmau;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Capture parameter thread
 *
 */

public class CaptureParameterThread {
	private static BlockingQueue<CaptureParameterItem> commandQueue = new LinkedBlockingQueue<CaptureParameterItem>();
	private static Thread worker = null;
	private static Handler handler = null;
	
	static {
		worker = new Thread(new SendCommandWorker());
		worker.start();
		
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				CaptureParameterResult item = (CaptureParameterResult)msg.obj;
				if(item != null){
					int result = item.result;
				}
			}
		};
	}

	/**
	 * Type of capture parameter
	 */
	public enum CaptureParamType{ExposureBiasComp, reserve}
	
	/**
	 * Capture parameter item
	 *
	 */
	public class CaptureParameterItem{
		public CaptureParamType type;
		public int newValue;
	}
	
	/**
	 * Never blocks; the queue is unbounded, so offer accepts any non-null item.
	 */
	public static void pushCaptureParameter(CaptureParameterItem item){
		commandQueue.offer(item);
	}
	
	/**
	 * Command worker class
	 * 
	 */
	private static class SendCommandWorker implements Runnable{

		public void run() {
			Object[] array;

			while(true){
				CaptureParameterItem item = null;

				try{
					item = commandQueue.take();
					// Collapse queued items of the same type to the latest one
					array = commandQueue.toArray();
					for(int nLoop = 0;  nLoop < array.length; nLoop++){
						CaptureParameterItem param = (CaptureParameterItem)array[nLoop];
						if(item.type == param.type){
							item = param;
							commandQueue.remove(item);
						}
					}
				} catch(Exception e) {continue;}

				CaptureParameterResult result = SendCommand(item);

				// The Handler was built with no Looper argument, so this message is handled on the
				// thread that loaded the class, not on the worker.
				Message msg = new Message();
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}
		
	}
	
	/**
	 * Result of CaptureParameter
	 *
	 */
	public static class CaptureParameterResult{
		public CaptureParameterItem sendItem;
		public int result;
	}
	
	/**
	 * Send command
	 */
	public static CaptureParameterResult SendCommand(CaptureParameterItem item){
		CaptureParameterResult ret = new CaptureParameterResult();
		ret.sendItem = item;
		PtpInterface ptp = PtpInterface.getInstance();
		// Only ExposureBiasComp issues a command; any other type returns result 0, the int
		// default.
		switch(item.type){
			// Exposure Bias Compensation 
			case ExposureBiasComp:
				ret.result = ptp.SetExposureBiasCompensation(item.newValue);
				break;
		}
		
		return ret;
		
	}
	
}

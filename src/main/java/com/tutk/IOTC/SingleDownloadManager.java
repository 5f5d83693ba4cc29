/*
 * Downloads files from a camera by queuing file names, asking the camera for each one through IO
 * control messages, and reading the returned data on an AV client. startDownload runs a request
 * thread that sends one request per queued name and then waits on responseLock. receiveIOCtrlData
 * handles the camera's reply: the first successful reply starts a ConnectThread, and later ones
 * send the ready message directly and wake the waiters. Once connected, a ReceiveThread reads
 * frames while download_list is non-empty and passes each chunk to the listener. stopDownload
 * stops all three threads and unregisters from the camera.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

import com.tutk.avioctrldefine.AVIOCTRLDEFs;
import com.tutk.avioctrldefine.int32_t;
import com.tutk.log.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Registers itself with the camera on construction; stopDownload removes that registration again.
 * Its AV clients log in with the camera's own view account and password, which the caller gives.
 */
public class SingleDownloadManager implements IRegisterIOTCListener {
	private Camera camera;
	/**
	 * Camera channel named in each download request.
	 */
	private int channelIndex = -1;
	private String viewAccount;
	private String viewPassword;
	private ConnectThread connectThread;
	private RequestThread requestThread;
	private ReceiveThread receiveThread;
	/**
	 * Holds the file names waiting to be requested. Enqueuing does not wake the request thread, so
	 * callers call startDownload after adding names.
	 */
	public RequestQuene mRequestQuene = new  RequestQuene();
	/**
	 * The request thread waits on this lock after each request. The reply handler and the connect
	 * thread notify it, and an idle receive thread also waits on it, so one notifyAll wakes both.
	 */
	private Object responseLock = new Object();
	/**
	 * Used only to park the request thread while the queue is empty; startDownload notifies it.
	 */
	private Object requestLock = new Object();
	/**
	 * Session index of the reply that produced the AV client; the receive thread copies it when it
	 * starts.
	 */
	private int readyIndex = -1;
	/**
	 * AV client handle, set by the connect thread on success and -1 until then.
	 */
	private int clientHandle = -1;
	/**
	 * Once true, later successful replies skip ConnectThread and send the ready message straight
	 * away.
	 */
	private boolean connected = false;
	/**
	 * The receive loop reads only while this list is non-empty, and this class never removes its
	 * entries.
	 */
	public List<String> download_list = new ArrayList<>();
	private static String TAG = "SingleDownloadManager";
	private SingelDownloadListener downloadListener;
	public SingleDownloadManager(Camera camera,int channelIndex, String viewAccount, String viewPassword) {
		this.camera = camera;
		this.channelIndex = channelIndex;
		this.viewAccount = viewAccount;
		this.viewPassword = viewPassword;
		camera.registerIOTCListener(this);
		
	}


	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {

	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel,
			byte[] buf, int length, int pFrmInfoBuf, byte[] pFrmInfoBufByte,
			boolean isIframe, int codecId) {

	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType,
			byte[] data) {
		// download file response
		if (this.camera == camera && avIOCtrlMsgType == 2130706437) {
			// Reply layout as read here: a 32-bit session index at byte offset 4 and a result byte
			// at offset 8, so data must hold at least 9 bytes.
			int sindex = int32_t.toInteger(data, 4);
			byte result = data[8];
			Log.i(TAG, "DOWNLOAD FILE RESP "+sindex +" "+result);
			//success
			if (sindex > 0 && camera != null && result == 2) {
				if (!connected) {//not connected
					// A connect already in progress is left to finish, and its own notify releases
					// the request thread.
					if (null == connectThread) {
						connectThread = new ConnectThread(sindex);
						connectThread.start();
					}
				}else {//connected
					//send ready for receive
					camera.sendIOCtrl(0, 2130706434, 
							AVIOCTRLDEFs.SMsgAVIoctrlSetClientRecvReadyReq.parseContent(sindex));
					// Wakes the request thread so it sends the next queued name, and wakes an idle
					// receive thread so it resumes reading.
					synchronized (responseLock) {
						responseLock.notifyAll();
					}
				}
			} else {
				// a rejected request still releases the waiting request thread
				synchronized (responseLock) {
					responseLock.notifyAll();
				}
			}
		}
	}


	public void setSingelDownloadListener(SingelDownloadListener listener){
		this.downloadListener = listener;
	}






	private class ConnectThread extends Thread{
		private int sessionIndex = -1;
		private int clientHandle = -1;
		private int[] resendCount = new int[1];
		private int[] sessionInfo= new int[1];

		private boolean running = false;
		
		public ConnectThread(int sindex){
			this.sessionIndex = sindex;
		}
		
		
		@Override
		public void run() {
			running = true;
			if (this.sessionIndex > 0) {
				// Opens an AV client on the reply's session with the view account. resendCount and
				// sessionInfo receive outputs from the call.
				clientHandle  = AVAPIs.avClientStart2(camera.getMSID(), viewAccount, viewPassword, 30, sessionInfo, sessionIndex, resendCount);
	            Log.i(TAG, "avClientStart2 "+clientHandle+" resend =  "+ resendCount[0]);
	            // If stopDownload cleared connectThread in the meantime, the new client is stopped
	            // instead of kept.
	            if (clientHandle > 0 && connectThread != this) {
	            	AVAPIs.avClientStop(clientHandle);
	            } else if (clientHandle > 0) {
	            	// Publishes the session and handle that ReceiveThread reads when it starts, so
	            	// these assignments must come before it is started.
	            	readyIndex = sessionIndex;
	            	SingleDownloadManager.this.clientHandle = clientHandle;
	            	connected = true;
	            	// send ready for receive
	            	camera.sendIOCtrl(0, 2130706434, 
							AVIOCTRLDEFs.SMsgAVIoctrlSetClientRecvReadyReq.parseContent(sessionIndex));
	            	synchronized (responseLock) {
						responseLock.notifyAll();
					}
	            	
	            	if (null == receiveThread) {
						receiveThread = new ReceiveThread();
						receiveThread.start();
					}
				} else {
					// Clearing connectThread lets a later successful reply try to connect again.
					// The notify lets the request thread move on.
					connectThread = null;
					synchronized (responseLock) {
						responseLock.notifyAll();
					}
				}
			}
		}
	}
	


	private class RequestThread extends Thread{
		private boolean running = false;
		public void stopRequesting(){
			running = false;
		}
		@Override
		public void run() {
			running = true;
			// Each pass sends at most one request and then blocks until responseLock is notified,
			// so requests go out one at a time.
			while (running) {


				if (!mRequestQuene.isEmpty()) {
					String filename = mRequestQuene.Dequeue();

					Log.i(TAG, "send req = " + filename);
					// download file request
					synchronized (responseLock) {
						// The request is sent while holding responseLock, so the reply's notifyAll
						// cannot run before wait begins and be lost.
						camera.sendIOCtrl(0, 2130706436,
								AVIOCTRLDEFs.SMsgAVIoctrlDownloadReq.parseContent(channelIndex, filename, (byte) 2));
						try {
							// stopDownload clears running and then interrupts, which ends this
							// wait and then the loop.
							responseLock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}else {
					synchronized (requestLock) {
						try {
							requestLock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	




	private class ReceiveThread extends Thread{
		private int sessionIndex = -1;
		private int clientHandle = -1;
		private int[] resendCount = new int[1];
		private int[] sessionInfo= new int[1];

		private boolean running = false;
		
		public ReceiveThread(){
		}
		
		/**
		 * Stopping the client lets a blocked receive return. Until run starts, the shared handle
		 * is the one stopped.
		 */
		public void stopReceiving(){
			running = false;

			int handle = clientHandle >= 0 ? clientHandle : SingleDownloadManager.this.clientHandle;
			if (handle >= 0)
				AVAPIs.avClientStop(handle);

		}
		
		@Override
		public void run() {
			running = true;
			// Takes a snapshot of the handle and session that ConnectThread set before starting
			// this thread.
			clientHandle = SingleDownloadManager.this.clientHandle;
			sessionIndex = readyIndex;
			while (running) {
				// With no valid handle the thread skips reading and only waits on responseLock.
				if (clientHandle > 0) {



					while (download_list.size() > 0 && running) {
						// New buffers are allocated for each frame, so the array handed to the
						// listener is not overwritten by the next read.
						byte[] data = new byte[256 * 1024];
						int[] outBufSize = new int[1];
						int[] outFrmSize = new int[1];
						int[] outFrmInfoSize = new int[1];
						byte[] outFrmInfoBuf = new byte[16];
						int[] pnTimeStamp = new int[1];
						int nReadSize = -1;

						// Negative results are retried every 200 ms. A result of 0 ends the inner
						// loop without calling the listener, and any non-negative result moves on
						// to fresh buffers.
						while (nReadSize < 0 && running) {
							nReadSize = AVAPIs
									.avRecvFrameData2(
											clientHandle,
											data,
											data.length,
											outBufSize,
											outFrmSize,
											outFrmInfoBuf,
											outFrmInfoBuf.length,
											outFrmInfoSize, pnTimeStamp);
							Log.i(TAG, "nReadSize = " + nReadSize);

							if (nReadSize > 0 && downloadListener != null) {
								downloadListener.getDownload(data, nReadSize);
							}

							try {
								sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Reached when the list is empty or the handle is invalid. The next notifyAll on
				// responseLock, or an interrupt from stopDownload, starts another pass.
				synchronized (responseLock) {
					try {
						responseLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}









	/**
	 * Synchronized FIFO of file names shared by callers and the request thread; Dequeue returns
	 * null when it is empty.
	 */
	public class RequestQuene {
	    LinkedList<String> queue = new LinkedList<String>();
	    public synchronized String Dequeue()
	    {
	        return queue.isEmpty() ? null : queue.removeFirst();
	    }
	    public synchronized void Enqueue(String inttemp)
	    {
	        queue.addLast(inttemp);
	    }
	    public synchronized boolean isEmpty()
	    {
	        return queue.isEmpty();
	    }
		public synchronized void removeAll(){
			if (!queue.isEmpty()) {
				queue.clear();
			}
		}
	}

	/**
	 * Starts the request thread once and wakes it in case it is parked on an empty queue.
	 */
	public void startDownload(){
		if (requestThread == null){
			requestThread = new RequestThread();
			requestThread.start();
		}
		synchronized (requestLock){
			requestLock.notifyAll();
		}
	}
	/**
	 * Each thread's stop flag is set before it is interrupted, so the interrupted wait ends its
	 * loop instead of repeating it. The fields are nulled, so a later startDownload creates a new
	 * request thread.
	 */
	public void stopDownload(){
		if (requestThread != null){
			requestThread.stopRequesting();
			requestThread.interrupt();
			requestThread = null;
		}
		if (receiveThread != null){
			receiveThread.stopReceiving();
			receiveThread.interrupt();
			receiveThread = null;
		}
		if (connectThread != null){
			connectThread.interrupt();
			connectThread = null;
		}
		camera.unregisterIOTCListener(this);
	}
	/**
	 * Without a listener, the receive thread still reads chunks but drops them.
	 */
	public void unregisterSingleDownload(){
		downloadListener = null;
	}
}

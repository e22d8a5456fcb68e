/*
 * Runs call operations in order for each remote URI. Each public call method finds or creates a
 * UriCallQueue keyed by the call's SIP URI and posts a coded Message to that queue's handler. The
 * handler, running on the looper from that queue's LooperThreadHolder, unpacks the message and
 * calls the matching handle method on the AbstractSipCallsManager. A separate MainHandlerThread
 * runs Runnables given to post, and checkMainThread compares the current thread against it.
 * Operations are dropped until start is called, and stop quits every looper and discards all
 * queues.
 */
package com.jalvatra.sip;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvatra.util.LogFacade;
import com.jalvatra.util.Uri;

import java.util.Vector;

import unique.packagename.util.LooperThreadHolder;

public class AsyncCallsManager implements CallExecutor {

	/**
	 * Receives every handle* call and supplies the error status that lastResult is compared
	 * against.
	 */
	private AbstractSipCallsManager sipManager;
	/**
	 * Holds one entry per distinct URI seen while running; queueFor and stop both lock it, and
	 * only stop empties it.
	 */
	private final Vector<UriCallQueue> callQueues = new Vector<UriCallQueue>();
	
	/**
	 * Holds the message handler for one URI, so operations on calls to that URI are handled one at
	 * a time, in the order they were sent.
	 */
	private class UriCallQueue {
		public Uri uri;
		/**
		 * Starts as the manager's error status; onMakeCall replaces it only with results that
		 * differ from that status, so it keeps the latest non-error make-call result.
		 */
		public int lastResult;
		/**
		 * Created lazily by getHandler and nulled by stop; a getHandler call after stop builds a
		 * new looper.
		 */
		private Handler handler;
		
		private class CallMessageHandler extends Handler {
			public CallMessageHandler(Looper looper) {
				super(looper);
			}
			
			@Override
			public void handleMessage(Message message) {
				super.handleMessage(message);
				// message codes match the ones used by the senders below
				switch(message.what) {
				case 1:
					onMakeCall(message);
					break;
				case 2: 
					onEndCall(message);
					break;
				case 3:
					onAcceptCall(message);
					break;
				case 4:
					onSetCallHold(message);
					break;
				case 5:
					onSetVideo(message);
					break;				
				case 6:
					onSendDtmf(message);
					break;				
				case 7:
					onTransferCall(message);
					break;				
				case 8:
					onJoinCalls(message);
					break;
				}
			}
		}
		
		private UriCallQueue() {
			// Reads sipManager from the enclosing instance, so queues are only built through an
			// existing manager.
			lastResult = sipManager.getErrorStatus();
		}

		/**
		 * Looper.quit ends the loop without running messages still pending, so queued operations
		 * for this URI are dropped.
		 */
		public synchronized void stop() {
			if(handler != null) {
				handler.getLooper().quit();
				handler = null;
			}
		}

		/**
		 * Removes only pending make-call messages (code 1); queued end, accept and other
		 * operations still run. This goes through getHandler, so it creates a looper if none
		 * exists yet.
		 */
		public void cancelCalls() {
			getHandler()
				.removeMessages(1);
		}

		public void makeCall(SipCall call) {
			Handler h = getHandler();
			h.sendMessage(h.obtainMessage(1, call));
		}
		
		/**
		 * Synchronized so two threads sending at once cannot each create their own looper for the
		 * same URI.
		 */
		private synchronized Handler getHandler() {
			if (handler == null) {
				LooperThreadHolder thread = new LooperThreadHolder();
				handler = new CallMessageHandler(thread.getLooper());
			}
			return handler;
		}
		
		/**
		 * Runs on the queue's looper. If the manager throws, the remaining queued make-calls for
		 * this URI are cancelled as well.
		 */
		private void onMakeCall(final Message msg) {
			try {
				SipCall call = (SipCall)msg.obj;
				
				final int result = sipManager.handleMakeCall(call);
				
				// For example, if handleMakeCall returns the error status, lastResult keeps its
				// previous value.
				if(sipManager.getErrorStatus() != result) {
					lastResult = result;
				}
				
			} catch (Exception e) {
				LogFacade.warning("AsyncCallHandler - makeCall: "+e);
				cancelCalls();
			}
		}
		
		public void endCall(SipCall call) {
			Handler h = getHandler();
			h.sendMessage(h.obtainMessage(2, call));
		}
		
		private void onEndCall(Message msg) {
			try {
				final SipCall call = (SipCall)msg.obj;
				sipManager.handleEndCall(call);
			} catch (Exception e) {
				LogFacade.warning("AsyncCallHandler - endCall: "+e);
			}
		}			
		
		public void acceptCall(SipCall call, boolean video) {
			Handler h = getHandler();
			// The video flag travels in arg1 as 1 or 0, and onAcceptCall decodes it by testing
			// arg1 == 1.
			h.sendMessage(h.obtainMessage(3,
											video ? 1 : 0, 0, call));
		}

		private void onAcceptCall(Message msg) {
			try {
				final SipCall call = (SipCall)msg.obj;
				final boolean video = msg.arg1 == 1;
				sipManager.handleAcceptCall(call, video);
			} catch (Exception e) {
				LogFacade.warning("AsyncCallHandler - acceptCall: "+e);
			}
		}
		
		public void setCallHold(SipCall call, boolean state) {
			Handler h = getHandler();
			// The hold state uses the same arg1 encoding as acceptCall.
			h.sendMessage(h.obtainMessage(4,
											state ? 1 : 0, 0, call));
		}
		
		private void onSetCallHold(Message msg) {
			try {
				final SipCall call = (SipCall)msg.obj;
				final boolean onhold = msg.arg1 == 1;
				sipManager.handleSetCallHold(call, onhold);
			} catch (Exception e) {
				LogFacade.warning("AsyncCallHandler - setCallHold: "+e);
			}
		}

		public void setVideo(SipCall call) {
			Handler h = getHandler();
			h.sendMessage(h.obtainMessage(5, call));
		}
		
		private void onSetVideo(Message msg) {
			try {
				final SipCall call = (SipCall)msg.obj;
				sipManager.handleSetCallVideo(call);
			} catch (Exception e) {
				LogFacade.warning("AsyncCallHandler - setVideo: "+e);
			}
		}
		
		public void sendDtmf(SipCall call, String digit) {
			Handler h = getHandler();
			// The call and digit are packed into an Object[] in that order; onSendDtmf reads them
			// back by index, and a cast failure there is caught and logged.
			h.sendMessage(h.obtainMessage(6, 
											new Object[] {call,  digit}));
		}
		
		private void onSendDtmf(Message msg) {
			try {
				final Object[] args = (Object[])msg.obj;
				final SipCall call = (SipCall)args[0];
				final String digit = (String)args[1];
				sipManager.handleSendDtmf(call, digit);
			} catch (Exception e) {
				LogFacade.warning("AsyncCallHandler - sendDTMF: "+e);
			}
		}		
		
		public void transferCall(SipCall call, SipUri target) {
			Handler h = getHandler();
			// Uses the same {call, payload} array order that onTransferCall reads back.
			h.sendMessage(h.obtainMessage(7,
											new Object[] {call, target}));
		}
		
		private void onTransferCall(Message msg) {
			try {
				final Object[] args = (Object[])msg.obj;
				final SipCall call = (SipCall)args[0];
				final SipUri target = (SipUri)args[1];
				sipManager.handleTransferCall(call, target);
			} catch (Exception e) {
				LogFacade.warning("AsyncCallHandler - handleTransferCall: "+e);
			}
		}

		/**
		 * Expects an Object[] holding two calls; any cast or index failure is logged and no call
		 * is joined.
		 */
		private void onJoinCalls(Message msg) {
			try {
				final Object[] args = (Object[])msg.obj;
				final SipCall call0 = (SipCall)args[0];
				final SipCall call1 = (SipCall)args[1];
				sipManager.handleJoinCalls(call0, call1);
			} catch (Exception e) {
				LogFacade.warning("AsyncCallHandler - handleTransferCall: "+e);
			}
		}
	}
	
	/**
	 * Created with the manager; it gets its looper only on the first post.
	 */
	private final MainHandlerThread mainHandler = new MainHandlerThread();
	
	/**
	 * Holds the single looper used for posted Runnables and records that looper's thread for
	 * checkMainThread.
	 */
	private class MainHandlerThread {
		private Handler handler;
		/**
		 * Set together with handler. quit clears only handler, so this keeps the last thread after
		 * stop.
		 */
		private Thread thread;
		
		private class MainLooperHandler extends Handler {
			public MainLooperHandler(Looper looper) {
				super(looper);
			}
			
			@Override
			public void handleMessage(Message message) {
				super.handleMessage(message);
				// Empty on purpose: Runnables given to post run through the message callback and
				// never reach this switch.
				switch(message.what) {
				}
			}
		}
		
		private synchronized Handler getOrCreateHandler() {
			if(handler == null) {
				LooperThreadHolder thread = new LooperThreadHolder();
				handler = new MainLooperHandler(thread.getLooper());
				this.thread = thread.getThread();
			}
			return handler;
		}
		
		public synchronized void quit() {
			if (handler != null) {
				handler.getLooper().quit();
				handler = null;
			}
		}	
	}
	
	public AsyncCallsManager(AbstractSipCallsManager m) {
		sipManager = m;
	}	
	
	@Override
	public void checkMainThread(String context) {
		Thread thread = mainHandler.thread; 
		if(thread == null) {
			LogFacade.warning("AsyncCallsManagerExecutor main handler thread not yet created");
			return;
		}
		if(!Thread.currentThread().equals(thread)) {
			LogFacade.error("AsyncCallsManagerExecutor NOT A MAIN HANDLER THREAD code: "+context);
		}
	}

	/**
	 * Locks the manager so the queue lookup and the enqueue happen together, with no stop in
	 * between.
	 */
	public synchronized void makeCall(SipCall call) {
		UriCallQueue queue = queueFor(call.getSipUri());
		if (queue != null) queue.makeCall(call);
	}
	
	
	@Override
	public synchronized void endCall(SipCall call) {
		UriCallQueue queue = queueFor(call.getSipUri());
		if (queue != null) queue.endCall(call);
	}

	public synchronized void acceptCall(SipCall call, boolean video) {
		UriCallQueue queue = queueFor(call.getSipUri());
		if (queue != null) queue.acceptCall(call, video);
	}
	
	public synchronized void setCallHold(SipCall call, boolean state) {
		UriCallQueue queue = queueFor(call.getSipUri());
		if (queue != null) queue.setCallHold(call, state);
	}

	public synchronized void setVideo(SipCall call) {
		UriCallQueue queue = queueFor(call.getSipUri());
		if (queue != null) queue.setVideo(call);	
	}	

	public void sendDtmf(SipCall call, String digit) {
		UriCallQueue queue = queueFor(call.getSipUri());
		if (queue != null) queue.sendDtmf(call,  digit);	
	}

	
	public void transferCall(SipCall call, SipUri target) {
		UriCallQueue queue = queueFor(call.getSipUri());
		if (queue != null) queue.transferCall(call, target);	
	}
	
	/**
	 * Finds a queue by linear search with Uri.equals and creates one on a miss, so two calls with
	 * equal URIs share a queue. It returns null when not running, and callers then drop the
	 * operation. The uri must be non-null, since equals is called on it.
	 */
	private synchronized UriCallQueue queueFor(Uri uri) {
		if(!running) return null;
		synchronized (callQueues) {
			UriCallQueue result = null;
			for (UriCallQueue uriQueue : callQueues) {
				if(uri.equals(uriQueue.uri)) {
					result = uriQueue;
					break;
				}
			}
			if(result == null) {
				result = new UriCallQueue();
				result.uri = uri;
				callQueues.add(result);
			}
			return result;
		}
	}
	
	/**
	 * Stays false until start, so no operation is queued before then.
	 */
	private boolean running = false;
	
	public synchronized void start() {
		running = true;
	}
	
	public synchronized void stop() {
		// Clearing running first makes queueFor return null, so no new queue appears while the
		// existing ones are being shut down.
		running = false;
		mainHandler.quit();
		synchronized (callQueues) {
			for (UriCallQueue uriQueue : callQueues) {
				uriQueue.stop();
			}
			// Emptying the list means a later start begins with new queues, and lastResult values
			// are reset.
			callQueues.clear();
		}
	}

	@Override
	public void post(Runnable r) {
		// Does not check running: after stop, the next post creates a new main looper.
		mainHandler.getOrCreateHandler().post(r);
	}

}

/*
 * Keeps one process-wide binding to the remote service started by the "com.zalrelor.uac.START_SSO"
 * action and hands its SSOInvoker proxy to callers. getConnection either answers at once from the
 * cached invoker or queues the listener and starts a bind if none is in flight. The
 * ServiceConnection callback stores the proxy, and a single-thread executor then delivers it to
 * every queued listener. invoker, isConnecting and listeners are all guarded by the instance
 * monitor, and a disconnect or reset clears the cached invoker so the next getConnection binds
 * again.
 */
package com.zalrelor.uac.android.api.comm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalrelor.uac.android.common.aidl.SSOInvoker;
import com.zalrelor.uac.android.common.util.LOG;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class SSOConnMgr {
	
	private final static String TAG = "SSOConnMgr";
	
	public interface OnConnListener {
		void onConnected(SSOInvoker invoker);
	}
	
	private static SSOConnMgr connMgr = null;
	
	/**
	 * Lazily creates the single instance; only the context passed on the first call is kept and
	 * used for every later bind.
	 */
	public static synchronized SSOConnMgr getSSOConnMgr(Context context) {
		if (connMgr == null) {
			connMgr = new SSOConnMgr(context);
		}
		return connMgr;
	}
	
	
	private Context context = null;
	
	/**
	 * Non-null means getConnection can call the listener synchronously without binding.
	 */
	private SSOInvoker invoker = null;
	/**
	 * True only after bindService accepted the request and before a connect or disconnect
	 * callback, so concurrent callers queue instead of binding twice.
	 */
	private boolean isConnecting = false;
	
	/**
	 * Listeners are notified on this background thread rather than on the thread running the
	 * ServiceConnection callback.
	 */
	private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	
	private List<OnConnListener> listeners = new ArrayList<OnConnListener>();
	
	private SSOConnMgr(Context context) {
		this.context = context;
	}
	
	public void reset() {
		synchronized (this) {
			invoker = null;
		}
	}
	
	/**
	 * Returns true when the listener was served at once, queued behind a bind already running, or
	 * queued behind a newly accepted bind; false when bindService refuses or throws, and then the
	 * listener is dequeued and never called.
	 */
	public boolean getConnection(OnConnListener listener) {
		synchronized (this) {
			if (invoker != null) {
				listener.onConnected(invoker);
				
				return true;
			}
			
			// Queued before binding so the connected callback finds it, since that callback cannot
			// enter its synchronized block until this method releases the lock.
			addListener(listener);
			
			if (!isConnecting) {
				LOG.i(TAG, "connect the sso service ...");
				
				boolean result = false;
				
				try {
					Intent intent = new Intent("com.zalrelor.uac.START_SSO");
					intent.setPackage("com.zalrelor.uac.android");
					result = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
					
					// only wait for a callback if the bind was accepted
					isConnecting = result;
				} catch (Exception e) {
					LOG.e(TAG, "start sso stub service failed(Exception)", e);
					
					isConnecting = false;
				}
				
				// result is still false if bindService threw, so this covers both refusal and
				// exception.
				if (!result) {
					removeListener(listener);
				}
				
				return result;
			} else {
				LOG.i(TAG, "sso service is connecting ...");
				
				return true;
			}
		}
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			LOG.i(TAG, "on sso service disconnected ...");
			
			synchronized (SSOConnMgr.this) {
				invoker = null;
				isConnecting = false;
			}
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LOG.i(TAG, "on sso service connected ...");
			
			synchronized (SSOConnMgr.this) {
				isConnecting = false;
				// Runs under the monitor; the nested synchronized(this) inside is reentrant on the
				// same lock.
				onServiceConnectedCallback(service);
			}
		}
	};
	
	private void onServiceConnectedCallback(IBinder service) {
		final SSOInvoker sso = SSOInvoker.Stub.asInterface(service);
		
		synchronized (this) {
			invoker = sso;
		}
		
		// Delivery runs off the lock; callers arriving after invoker is set are answered directly
		// by getConnection and never enter this queue.
		execute(new Runnable() {
			
			@Override
			public void run() {
				List<OnConnListener> cls = getAndClearListeners();
				for (OnConnListener listener : cls) {
					listener.onConnected(sso);
				}
			}
		});
	}
	
	private void execute(Runnable runnable) {
		// If the executor is shut down the runnable is dropped and queued listeners stay in the
		// list without being called.
		if (executor.isShutdown() || executor.isTerminated()) {
			LOG.e(TAG, "[executor:" + executor.hashCode() + "] executor is shutdown");
			
			return;
		}
		
		executor.execute(runnable);
	}

	private void addListener(OnConnListener listener) {
		synchronized (this) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}
	
	private void removeListener(OnConnListener listener) {
		synchronized (this) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Swapping in a fresh list instead of clearing lets the runnable iterate the old one outside
	 * the lock while new listeners go to the new list.
	 */
	private List<OnConnListener> getAndClearListeners() {
		synchronized (this) {
			List<OnConnListener> cls = listeners;
			listeners = new ArrayList<OnConnListener>();
			
			return cls;
		}
	}
	
}

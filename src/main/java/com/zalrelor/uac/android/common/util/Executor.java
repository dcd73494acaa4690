package com.zalrelor.uac.android.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's worker threads.
 */
public class Executor {
	private static final String TAG = "Executor";

	/**
	 * A cached pool: idle threads are reused, and new ones are made without bound when none is
	 * free.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool();

	public static void execute(Runnable runnable) {
		executor.execute(runnable);
	}

	/**
	 * A task whose throwables are caught and logged under its name, so none escapes its thread.
	 */
	public static abstract class RunNoThrowable implements Runnable {
		private String name = null;

		public RunNoThrowable(String name) {
			this.name = name;
		}

		@Override
		public void run() {
			try {
				rundo();
			} catch (Throwable t) {
				// Catching Throwable keeps a task's failure from reaching its thread's
				// uncaught-exception handler; it is only logged.
				LOG.e(TAG, name + " run failed(Throwable)", t);
			}
		}

		public abstract void rundo();
	}
}

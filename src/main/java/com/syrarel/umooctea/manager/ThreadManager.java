package com.syrarel.umooctea.manager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shared thread pools.
 */
public class ThreadManager {

	private static ThreadPoolProxy mDownloadPool;

	/** Runs up to three downloads at once; the rest wait in order. */
	public static synchronized ThreadPoolProxy downloadPool() {
		if (mDownloadPool == null) {
			mDownloadPool = new ThreadPoolProxy(3);
		}
		return mDownloadPool;
	}

	public static class ThreadPoolProxy {
		private final ThreadPoolExecutor mPool;

		ThreadPoolProxy(int size) {
			mPool = new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS,
					new LinkedBlockingQueue<Runnable>());
		}

		public void execute(Runnable task) {
			mPool.execute(task);
		}

		/** Drops the task if it is still waiting; a running task is left to finish. */
		public void cancelTo(Runnable task) {
			mPool.getQueue().remove(task);
		}
	}
}

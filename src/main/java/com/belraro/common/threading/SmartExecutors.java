/*
 * Gives out two kinds of executor: one that runs each task at once on the calling thread, and
 * cached thread pools whose daemon threads are named by a prefix plus a counter.
 */
package com.belraro.common.threading;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class SmartExecutors {

	private static final Executor CURRENT_THREAD_EXECUTOR = new Executor() {
		@Override
		public void execute(final Runnable command) {
			command.run();
		}
	};

	public static Executor newSyncExecutor() {
		return CURRENT_THREAD_EXECUTOR;
	}

	public static ExecutorService newDaemonExecutor() {
		return newDaemonExecutor("daemon-");
	}

	public static ExecutorService newDaemonExecutor(final String prefix) {
		return Executors.newCachedThreadPool(newDaemonThreadFactory(prefix));
	}

	public static ThreadFactory newDaemonThreadFactory(final String prefix) {
		// Each factory has its own counter, which starts at 1, so the prefix "daemon-" gives
		// threads named "daemon-1", "daemon-2" and so on.
		final AtomicInteger count = new AtomicInteger();
		return new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable r) {
				final Thread t = new Thread(r);
				t.setName(prefix + count.incrementAndGet());
				// Daemon threads do not keep the JVM alive, so tasks still running can be cut off
				// when the application exits.
				t.setDaemon(true);
				return t;
			}
		};
	}

}

package com.zenvivio.liborbwebiot.request;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pool the library's AsyncTasks run on (session-id requests, tunnel connects, log uploads),
 * so a tunnel connect that blocks for seconds never waits behind the app's own AsyncTasks.
 */
public class RequestExecutor {
	private static ExecutorService executor = null;

	public static synchronized Executor getExecutor() {
		if ( executor == null )
			executor = Executors.newCachedThreadPool();
		return executor;
	}
}

/*
 * Shares one cached pool, where each submitted task runs on an idle worker or a new thread, so no
 * task waits in a queue behind another.
 */
package com.dorrito.ecall.util.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在界面线程之外执行网络请求和通讯录的读取
 */
public class ThreadPool {
	private static final ExecutorService pool = Executors.newCachedThreadPool();

	public static void submit(Runnable task) {
		pool.execute(task);
	}
}

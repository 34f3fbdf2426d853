package bap.plugins.weixin.util;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;

/**
 * 插件共用的线程池
 */
public class ExecutorUtil {

	/**
	 * 缓存（access_token、ticket）异步刷新用
	 */
	public static final ListeningExecutorService commonReloadExecutorService = MoreExecutors.listeningDecorator(
			Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("weixin-reload-%d").setDaemon(true).build()));

	/**
	 * 异步任务（红包、企业付款）用，submit返回ListenableFuture
	 */
	public static final ListeningExecutorService taskExecutorService = MoreExecutors.listeningDecorator(
			Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("weixin-task-%d").setDaemon(true).build()));
}

/*
 * Keeps one shared pool. execute records each request in mRequests and queues it as a Task
 * numbered by mSequence, and the PriorityBlockingQueue hands Tasks to workers in compareTo order.
 * mRequests is guarded by its own monitor. A request leaves it only through removeRequest, a
 * cancelled queued Task, or shutdown.
 */
package net.bribetra.smartmallmobile.net.thread;


import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.bribetra.smartmallmobile.net.request.BaseRequest;

/**
 * Runs requests on daemon worker threads, higher RequestMessage priority first, then in order
 * of arrival. Tracks queued and running requests until they remove themselves.
 */
public class DefaultThreadPool {

	public static final String TAG = "DefaultThreadPool";

	/**
	 * Core and maximum are both 4; with the unbounded queue the executor never adds threads beyond
	 * the core, so at most four requests run at once.
	 */
	private static final int POOL_SIZE = 4;

	private static DefaultThreadPool mInstance = null;

	private final ThreadPoolExecutor mExecutor;

	private final List<BaseRequest> mRequests = new ArrayList<BaseRequest>();

	private final AtomicLong mSequence = new AtomicLong();

	private DefaultThreadPool() {
		mExecutor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 30, TimeUnit.SECONDS,
				new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
					private final AtomicInteger mCount = new AtomicInteger();

					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, TAG + "-" + mCount.incrementAndGet());
						t.setDaemon(true);
						return t;
					}
				});
		// With the 30-second keep-alive, idle workers exit, core ones included; the next execute
		// starts new ones.
		mExecutor.allowCoreThreadTimeOut(true);
	}

	public static synchronized void newInstance() {
		if (mInstance == null) {
			mInstance = new DefaultThreadPool();
		}
	}

	/**
	 * Created on first use if newInstance was not called.
	 */
	public static synchronized DefaultThreadPool getInstance() {
		if (mInstance == null) {
			mInstance = new DefaultThreadPool();
		}
		return mInstance;
	}

	public void execute(BaseRequest request) {
		synchronized (mRequests) {
			// Recorded before queuing, so isAddedQueue already sees a url whose task no worker has
			// taken yet.
			mRequests.add(request);
		}
		mExecutor.execute(new Task(request, mSequence.getAndIncrement()));
	}

	public void removeRequest(BaseRequest request) {
		synchronized (mRequests) {
			mRequests.remove(request);
		}
	}

	/**
	 * True when a queued or running request has this url.
	 */
	public boolean isAddedQueue(String url) {
		if (url == null) {
			return false;
		}
		synchronized (mRequests) {
			for (BaseRequest request : mRequests) {
				if (url.equals(request.getMessage().getUrl())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Queued requests of that belong are dropped, running ones are cancelled.
	 */
	public void cancelThreadByBelong(String belong) {
		if (belong == null) {
			return;
		}
		for (Object queued : mExecutor.getQueue().toArray()) {
			Task task = (Task) queued;
			// A task removed here never runs, so its request is dropped from mRequests now; if
			// remove returns false, a worker took it first and the loop below treats it as
			// running.
			if (belong.equals(task.mRequest.getMessage().getBelong()) && mExecutor.remove(task)) {
				removeRequest(task.mRequest);
			}
		}
		List<BaseRequest> running = new ArrayList<BaseRequest>();
		synchronized (mRequests) {
			for (BaseRequest request : mRequests) {
				if (belong.equals(request.getMessage().getBelong())) {
					running.add(request);
				}
			}
		}
		// onCancel runs on a copy outside the lock, so mRequests is not held while request code
		// runs.
		for (BaseRequest request : running) {
			request.onCancel();
		}
	}

	public void shutdown() {
		synchronized (DefaultThreadPool.class) {
			if (mInstance == this) {
				mInstance = null;
			}
		}
		mExecutor.shutdownNow();
		List<BaseRequest> all;
		synchronized (mRequests) {
			all = new ArrayList<BaseRequest>(mRequests);
			mRequests.clear();
		}
		for (BaseRequest request : all) {
			request.onCancel();
		}
	}

	private static class Task implements Runnable, Comparable<Task> {
		final BaseRequest mRequest;
		final long mSequence;

		Task(BaseRequest request, long sequence) {
			mRequest = request;
			mSequence = sequence;
		}

		@Override
		public void run() {
			mRequest.run();
		}

		@Override
		public int compareTo(Task other) {
			int p1 = mRequest.getMessage().getPriority();
			int p2 = other.mRequest.getMessage().getPriority();
			if (p1 != p2) {
				// Higher priority sorts first: priorities 3 and 1 give -1 for the 3. Equal
				// priorities fall back to sequence, so tasks 5 and 7 run 5 first.
				return p1 > p2 ? -1 : 1;
			}
			return mSequence < other.mSequence ? -1 : (mSequence > other.mSequence ? 1 : 0);
		}
	}
}

// Stand-in for Red5: not the real Red5 class.
package org.red5.server.scheduling;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.red5.server.api.scheduling.IScheduledJob;
import org.red5.server.api.scheduling.ISchedulingService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs jobs at a fixed rate; intervals and delays are in milliseconds.
 */
public class SchedulingService implements ISchedulingService {

	private static final Logger log = LoggerFactory.getLogger(SchedulingService.class);

	private final Map<String, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();

	private final ScheduledThreadPoolExecutor executor;

	public SchedulingService() {
		AtomicInteger count = new AtomicInteger();
		executor = new ScheduledThreadPoolExecutor(4, r -> {
			Thread t = new Thread(r, "scheduler-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
		executor.setRemoveOnCancelPolicy(true);
	}

	public String addScheduledJob(int interval, IScheduledJob job) {
		return addScheduledJobAfterDelay(interval, job, interval);
	}

	public String addScheduledJobAfterDelay(int interval, IScheduledJob job, int delay) {
		String name = UUID.randomUUID().toString();
		Runnable run = () -> {
			try {
				job.execute(this);
			} catch (Throwable t) {
				log.error("Scheduled job {} failed", name, t);
			}
		};
		jobs.put(name, executor.scheduleAtFixedRate(run, Math.max(0, delay), Math.max(1, interval), TimeUnit.MILLISECONDS));
		return name;
	}

	public void removeScheduledJob(String name) {
		ScheduledFuture<?> future = name == null ? null : jobs.remove(name);
		if (future != null) {
			future.cancel(false);
		}
	}

	public List<String> getScheduledJobNames() {
		return new ArrayList<>(jobs.keySet());
	}

}

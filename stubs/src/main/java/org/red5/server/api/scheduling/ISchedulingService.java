// Stand-in for Red5: not the real Red5 interface.
package org.red5.server.api.scheduling;

import java.util.List;

public interface ISchedulingService {

	String addScheduledJob(int interval, IScheduledJob job);

	String addScheduledJobAfterDelay(int interval, IScheduledJob job, int delay);

	void removeScheduledJob(String name);

	List<String> getScheduledJobNames();

}

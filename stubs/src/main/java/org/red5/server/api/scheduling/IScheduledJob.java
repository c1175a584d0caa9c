// Stand-in for Red5: not the real Red5 interface.
package org.red5.server.api.scheduling;

public interface IScheduledJob {

	void execute(ISchedulingService service);

}

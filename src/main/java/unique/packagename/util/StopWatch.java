/*
 * Times a labelled span in wall-clock milliseconds. Call start, then stop, then logDuration, e.g.
 * new StopWatch("load").start() and later stop().logDuration(); without stop, the logged duration
 * is 0.
 */
package unique.packagename.util;

import com.jalvatra.util.LogFacade;

public class StopWatch {

	private String label;
	private long startTime;
	private long endTime;
	private long duration;

	public StopWatch(String label) {
		this.label = label;
	}

	public StopWatch start(){
		this.startTime = System.currentTimeMillis();
		return this;
	}

	public StopWatch stop(){
		this.endTime = System.currentTimeMillis();
		this.duration = this.endTime - this.startTime;
		return this;
	}

	public void logDuration(){
		LogFacade.info(label + " duration: " + duration + " ms");
	}
}

/* Stand-in for Repast Simphony's ISchedule: only the members this project calls. */
package repast.simphony.engine.schedule;

public interface ISchedule {

	/** Takes obj into the schedule. */
	void schedule(Object obj);
}

/* Stand-in for Repast Simphony's ScheduleRegistry: only the members this project calls. */
package repast.simphony.engine.environment;

import repast.simphony.engine.schedule.ISchedule;

public interface ScheduleRegistry {

	/** The model schedule, or null when none is set. */
	ISchedule getModelSchedule();

	void setModelSchedule(ISchedule schedule);
}

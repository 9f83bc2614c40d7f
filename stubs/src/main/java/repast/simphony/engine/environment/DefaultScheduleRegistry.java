/* Stand-in for Repast Simphony's DefaultScheduleRegistry: only the members this project calls. */
package repast.simphony.engine.environment;

import repast.simphony.engine.schedule.ISchedule;

public class DefaultScheduleRegistry implements ScheduleRegistry {

	private ISchedule modelSchedule;

	@Override
	public ISchedule getModelSchedule() {
		return modelSchedule;
	}

	@Override
	public void setModelSchedule(ISchedule schedule) {
		this.modelSchedule = schedule;
	}
}

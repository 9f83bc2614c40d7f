/* Stand-in for Repast Simphony's Schedule: only the members this project calls. It runs nothing. */
package repast.simphony.engine.schedule;

import java.util.ArrayList;
import java.util.List;

public class Schedule implements ISchedule {

	private final List<Object> scheduled = new ArrayList<Object>();

	@Override
	public void schedule(Object obj) {
		scheduled.add(obj);
	}
}

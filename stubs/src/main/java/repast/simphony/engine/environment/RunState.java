/* Stand-in for Repast Simphony's RunState: only the members this project calls. */
package repast.simphony.engine.environment;

public class RunState {

	private static RunState instance;

	private ScheduleRegistry scheduleRegistry = new DefaultScheduleRegistry();

	/** Starts a fresh run state whose schedule registry holds no model schedule. */
	public static RunState init() {
		instance = new RunState();
		return instance;
	}

	/** The run state of the last {@link #init()}, or null before the first. */
	public static RunState getInstance() {
		return instance;
	}

	public ScheduleRegistry getScheduleRegistry() {
		return scheduleRegistry;
	}

	public void setScheduleRegistry(ScheduleRegistry scheduleRegistry) {
		this.scheduleRegistry = scheduleRegistry;
	}
}

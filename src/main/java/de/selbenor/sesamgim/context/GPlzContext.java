package de.selbenor.sesamgim.context;

import de.selbenor.sesamgim.init.agent.GimMilieuAgent;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import repast.simphony.context.Context;
import repast.simphony.context.DefaultContext;

/**
 * This class is used for &quot;Postleitzahl&quot; (*kommunaler Postdienst:* PLZ, *engl.:* ZCA for Zip Code Area) contexts. It is
 * placed directly below the {@link GimAreaContext}s.
 * 
 * 
 * @param <AgentType>
 */
public class GPlzContext<AgentType extends GimMilieuAgent<AgentType>> extends DefaultContext<AgentType> implements
		GimPlzContext<AgentType> {

	private static Logger logger = Logger.getLogger(GPlzContext.class);

	private static int number = 0; // count up to uniquely identify each instance
	/**
	 * Runs after the super call has pre-incremented number, so id equals the name suffix, but
	 * number advances by two per instance: ids are 1, 3, 5, ...
	 */
	protected int id = number++;

	public GPlzContext() {
		super("GPlzContext_" + ++number);
		logger.info("Create PlzContext: GPlzContext_" + id);
	}

	@Override
	public int getPlzId() {
		return id;
	}

	@Override
	public Set<AgentType> getDirectObjects(Class<?> clazz) {
		Set<AgentType> set = new HashSet<AgentType>();
		// Collects the agents whose class key is clazz or a subtype; the set drops duplicates.
		for (Map.Entry<Class, List<AgentType>> entry : objectMap.entrySet()) {
			if (clazz.isAssignableFrom(entry.getKey())) {
				set.addAll(entry.getValue());
			}
		}
		return set;
	}

	@Override
	public void assignSuperContext(Context<? super AgentType> areaContext) {
		if (logger.isDebugEnabled())
			logger.debug("Assign SuperContext (" + areaContext + ")");
		// Always adds itself to the given context, without checking its type.
		areaContext.addSubContext(this);
	}

}

package de.selbenor.sesamgim.param;

import de.selbenor.parma.definition.PmParameterDefinition;
import de.selbenor.sesamgim.util.GDefaultMilieuKeysMap;
import de.selbenor.sesamgim.util.GimMilieuKeyMap;

/**
 * Milieu, household and placing parameters.
 */
public enum GMilieuPa implements PmParameterDefinition {

	/** Milieu keys and their 1-based ids. */
	MILIEUS(GimMilieuKeyMap.class, new GDefaultMilieuKeysMap()),
	/** Number of years with household statistics. */
	NUM_YEARS(Integer.class, 4),
	/** Number of household sizes. */
	NUM_HHSIZES(Integer.class, 5),
	/** Number of agents per group. */
	GROUP_SIZE(Integer.class, 10),
	/** Whether the agent sums of a cell are cut to a multiple of GROUP_SIZE. */
	GROUP_FORCE_SIZE(Boolean.class, Boolean.FALSE),
	/** Whether agents may be placed outside their area. */
	ALLOW_AGENTS_TO_LEAVE_AREA_BOUNDARIES(Boolean.class, Boolean.FALSE),
	/** Whether agents may be placed outside the inhabited areas. */
	ALLOW_AGENTS_TO_LEAVE_INHABITED_AREAS(Boolean.class, Boolean.FALSE),
	/** Whether agents may be placed outside their market cell. */
	ALLOW_AGENTS_TO_LEAVE_MC_BOUNDARIES(Boolean.class, Boolean.FALSE),
	/** Whether agents are placed around the centre of their group. */
	DISTRIBUTE_AGENTS_AROUND_GROUP(Boolean.class, Boolean.TRUE),
	/** Whether agents are placed uniformly in their market cell. */
	DISTRIBUTE_AGENTS_UNIFORMLY_IN_MC(Boolean.class, Boolean.FALSE),
	/** Standard deviation for placing agents, as fraction of the envelope width. */
	STD_DEV_PLACE_AGENTS(Double.class, 0.1),
	/** Standard deviation for placing group centres, as fraction of the envelope width. */
	STD_DEV_PLACE_NEIGHBOURHOODS(Double.class, 0.1),
	/** Number of rejected points before the standard deviation is doubled. */
	STD_DEV_EXTENSION_COUNTER_TRESHOLD(Integer.class, 50),
	/** Largest standard deviation factor before points are taken without restrictions. */
	MAX_STD_DEV_EXTENSION(Double.class, 1.0);

	private final Class<?> type;
	private final Object defaultValue;

	private GMilieuPa(Class<?> type, Object defaultValue) {
		this.type = type;
		this.defaultValue = defaultValue;
	}

	@Override
	public Class<?> getType() {
		return type;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}
}

package de.selbenor.sesamgim.param;

import de.selbenor.parma.definition.PmParameterDefinition;

/**
 * Seeds, random stream names and distribution names.
 */
public enum GRandomPa implements PmParameterDefinition {

	/** Seed of the general initialisation stream. */
	RANDOM_SEED_INITIALISATION(Integer.class, 1),
	/** Seed of the area initialisation stream. */
	RANDOM_SEED_AREA_INITIALISATION(Integer.class, 1),
	/** Seed of the group initialisation stream. */
	RANDOM_SEED_GROUP_INITIALISATION(Integer.class, 1),
	/** Seed of the agent initialisation stream. */
	RANDOM_SEED_AGENT_INITIALISATION(Integer.class, 1),
	/** Seed of the generator choosing the surviving agent of an aggregated pair. */
	RANDOM_SEED_AGENT_AGGREGATION(Integer.class, 1),
	/** Name of the general initialisation stream. */
	RANDOM_STREAM_INITIALISATION(String.class, "initialisation"),
	/** Name of the area initialisation stream. */
	RANDOM_STREAM_AREA_INITIALISATION(String.class, "areaInitialisation"),
	/** Name of the group initialisation stream. */
	RANDOM_STREAM_GROUP_INITIALISATION(String.class, "groupInitialisation"),
	/** Name of the agent initialisation stream. */
	RANDOM_STREAM_AGENT_INITIALISATION(String.class, "agentInitialisation"),
	/** Name of the population update stream. */
	RANDOM_STREAM_POP_UPDATE(String.class, "popUpdate"),
	/** Name of the uniform distribution of the agent initialisation. */
	RANDOM_DIST_AGENT_INITIALISATION(String.class, "agentInitialisationUniform"),
	/** Name of the uniform distribution of the population update. */
	RANDOM_DIST_POP_UPDATE(String.class, "popUpdateUniform");

	private final Class<?> type;
	private final Object defaultValue;

	private GRandomPa(Class<?> type, Object defaultValue) {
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

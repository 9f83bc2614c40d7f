package de.selbenor.sesamgim.param;

import de.selbenor.parma.definition.PmParameterDefinition;
import de.selbenor.sesamgim.aggregate.GimAgentPropertyAggregator;

/**
 * Agent aggregation parameters.
 */
public enum GAggregatePa implements PmParameterDefinition {

	/** Merges the properties of an aggregated pair; null: properties are not merged. */
	AGENT_PROPERTY_AGGREGATOR(GimAgentPropertyAggregator.class, null),
	/** Table of the stored matchings. */
	AGGREGATE_MYSQL_TABLE(String.class, "aggregate_matching"),
	/** Table of the parameter ID aliases of stored matchings. */
	AGGREGATE_ALIA_MYSQL_TABLE(String.class, "aggregate_alias"),
	/** Parameter ID stored matchings are kept under. */
	AGGREGATE_PARAM_ID(Integer.class, 1);

	private final Class<?> type;
	private final Object defaultValue;

	private GAggregatePa(Class<?> type, Object defaultValue) {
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

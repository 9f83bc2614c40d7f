package de.selbenor.sesamgim.param;

import de.selbenor.parma.definition.PmParameterDefinition;

/**
 * Postcode (PLZ) area parameters.
 */
public enum GPlzPa implements PmParameterDefinition {

	/** Shapefile of the postcode areas. */
	PLZ_SHAPEFILE(String.class, null),
	/** Whether agents may be placed outside their postcode area. */
	PLZ_ALLOW_AGENT_TO_LEAVE_PLZ_AREAS(Boolean.class, Boolean.FALSE);

	private final Class<?> type;
	private final Object defaultValue;

	private GPlzPa(Class<?> type, Object defaultValue) {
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

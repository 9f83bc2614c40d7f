/* Stand-in for PARMA's PmFrameworkPa: only the definitions this project uses. */
package de.selbenor.parma.definition;

public enum PmFrameworkPa implements PmParameterDefinition {

	/** Path of the XML file that PmDbXmlParameterReader reads. */
	DB_SETTINGS_FILE(String.class, null);

	private final Class<?> type;
	private final Object defaultValue;

	PmFrameworkPa(Class<?> type, Object defaultValue) {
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

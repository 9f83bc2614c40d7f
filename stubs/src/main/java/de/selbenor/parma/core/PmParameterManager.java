/* Stand-in for PARMA's PmParameterManager: only the members this project calls. */
package de.selbenor.parma.core;

import de.selbenor.parma.definition.PmParameterDefinition;

import java.util.HashMap;
import java.util.Map;

/** Holds the parameter values set since the last reset; null is a value like any other. */
public class PmParameterManager {

	private static final Map<PmParameterDefinition, Object> values = new HashMap<PmParameterDefinition, Object>();

	/** The value set for the definition, else its default. */
	public static Object getParameter(PmParameterDefinition definition) {
		return values.containsKey(definition) ? values.get(definition) : definition.getDefaultValue();
	}

	public static void setParameter(PmParameterDefinition definition, Object value) {
		values.put(definition, value);
	}

	/** Whether a value was set for the definition since the last reset. */
	public static boolean isCustomised(PmParameterDefinition definition) {
		return values.containsKey(definition);
	}

	/** Forgets all values set, so every definition is back to its default. */
	public static void reset() {
		values.clear();
	}
}

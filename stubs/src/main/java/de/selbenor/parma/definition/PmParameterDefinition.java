/* Stand-in for PARMA's PmParameterDefinition: only the members this project calls. */
package de.selbenor.parma.definition;

/** A parameter: the type of its values and the value used while none is set. */
public interface PmParameterDefinition {

	Class<?> getType();

	Object getDefaultValue();
}

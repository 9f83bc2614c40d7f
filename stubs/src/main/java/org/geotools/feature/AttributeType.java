/* Stand-in for GeoTools' AttributeType: only the members this project and the Repast stand-in use. */
package org.geotools.feature;

/** A named attribute of a feature type and the class of its values. */
public class AttributeType {

	private final String name;
	private final Class<?> type;

	public AttributeType(String name, Class<?> type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Class<?> getType() {
		return type;
	}
}

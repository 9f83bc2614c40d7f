/* Stand-in for GeoTools' FeatureType: only the members this project and the Repast stand-in use. */
package org.geotools.feature;

import java.util.List;

public class FeatureType {

	private final List<AttributeType> attributes;

	public FeatureType(List<AttributeType> attributes) {
		this.attributes = attributes;
	}

	public int getAttributeCount() {
		return attributes.size();
	}

	public AttributeType getAttributeType(int index) {
		return attributes.get(index);
	}
}

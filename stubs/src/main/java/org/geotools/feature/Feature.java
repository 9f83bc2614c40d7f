/* Stand-in for GeoTools' Feature: only the members this project and the Repast stand-in use. */
package org.geotools.feature;

import java.util.Map;

import com.vividsolutions.jts.geom.Geometry;

/** A geometry with attribute values by attribute name. */
public class Feature {

	private final Geometry geometry;
	private final Map<String, Object> attributes;

	public Feature(Geometry geometry, Map<String, Object> attributes) {
		this.geometry = geometry;
		this.attributes = attributes;
	}

	public Geometry getDefaultGeometry() {
		return geometry;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}
}

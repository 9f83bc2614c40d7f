/* Stand-in for GeoTools' GeometryAttributeType: only the members this project and the Repast stand-in use. */
package org.geotools.feature;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

import com.vividsolutions.jts.geom.Geometry;

/** The geometry attribute of a feature type, with the CRS of its geometries (null when unknown). */
public class GeometryAttributeType extends AttributeType {

	private final CoordinateReferenceSystem crs;

	public GeometryAttributeType(String name, CoordinateReferenceSystem crs) {
		super(name, Geometry.class);
		this.crs = crs;
	}

	public CoordinateReferenceSystem getCoordinateSystem() {
		return crs;
	}
}

/* Stand-in for Repast Simphony's WithinQuery: only the members this project calls. */
package repast.simphony.query.space.gis;

import com.vividsolutions.jts.geom.Geometry;

import repast.simphony.space.gis.Geography;

/** The objects of the geography whose geometry the given geometry lies within (the area around a point). */
public class WithinQuery<T> extends GeometryQuery<T> {

	public WithinQuery(Geography<T> geography, Geometry geometry) {
		super(geography, geometry);
	}

	@Override
	boolean matches(Geometry objGeometry) {
		return geometry.within(objGeometry);
	}
}

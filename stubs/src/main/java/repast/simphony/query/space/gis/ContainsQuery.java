/* Stand-in for Repast Simphony's ContainsQuery: only the members this project calls. */
package repast.simphony.query.space.gis;

import com.vividsolutions.jts.geom.Geometry;

import repast.simphony.space.gis.Geography;

/** The objects of the geography whose geometry the given geometry contains (the agents inside an area). */
public class ContainsQuery<T> extends GeometryQuery<T> {

	public ContainsQuery(Geography<T> geography, Geometry geometry) {
		super(geography, geometry);
	}

	@Override
	boolean matches(Geometry objGeometry) {
		return geometry.contains(objGeometry);
	}
}

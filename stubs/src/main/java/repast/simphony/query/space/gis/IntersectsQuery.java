/* Stand-in for Repast Simphony's IntersectsQuery: only the members this project calls. */
package repast.simphony.query.space.gis;

import com.vividsolutions.jts.geom.Geometry;

import repast.simphony.space.gis.Geography;

/** The objects of the geography whose geometry intersects the given geometry. */
public class IntersectsQuery<T> extends GeometryQuery<T> {

	public IntersectsQuery(Geography<T> geography, Geometry geometry) {
		super(geography, geometry);
	}

	@Override
	boolean matches(Geometry objGeometry) {
		return objGeometry.intersects(geometry);
	}
}

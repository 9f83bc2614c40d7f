/* Stand-in for Repast Simphony's GIS queries: the part WithinQuery, IntersectsQuery and ContainsQuery share. */
package repast.simphony.query.space.gis;

import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.List;

import repast.simphony.query.Query;
import repast.simphony.space.gis.Geography;

abstract class GeometryQuery<T> implements Query<T> {

	protected final Geography<T> geography;
	protected final Geometry geometry;

	GeometryQuery(Geography<T> geography, Geometry geometry) {
		this.geography = geography;
		this.geometry = geometry;
	}

	/** Whether an object placed at objGeometry is a hit. */
	abstract boolean matches(Geometry objGeometry);

	@Override
	public Iterable<T> query() {
		return query(geography.getAllObjects());
	}

	/** The hits among the given objects; objects the geography does not hold are left out. */
	public Iterable<T> query(Iterable<? extends T> objects) {
		List<T> hits = new ArrayList<T>();
		for (T obj : objects) {
			Geometry objGeometry = geography.getGeometry(obj);
			if (objGeometry != null && matches(objGeometry))
				hits.add(obj);
		}
		return hits;
	}
}

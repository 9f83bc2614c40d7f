/* Stand-in for Repast Simphony's Geography: only the members this project calls. */
package repast.simphony.space.gis;

import com.vividsolutions.jts.geom.Geometry;

import java.util.Collection;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

import repast.simphony.space.projection.Projection;
import repast.simphony.space.projection.ProjectionListener;

public interface Geography<T> extends Projection<T> {

	/** Places or moves obj to the given geometry (kept as given); null takes obj out. */
	void move(T obj, Geometry geometry);

	/** The geometry of obj, or null when obj is not placed. */
	Geometry getGeometry(Object obj);

	Iterable<T> getAllObjects();

	int size();

	CoordinateReferenceSystem getCRS();

	/** Sets the CRS and reprojects the held geometries into it. */
	void setCRS(CoordinateReferenceSystem crs);

	void addProjectionListener(ProjectionListener<T> listener);

	/** One name per class of the held objects: "&lt;class name&gt;.FeatureType". */
	Collection<String> getLayerNames();

	/** The held objects of the named layer, or null when none is held. */
	Collection<T> getLayer(String layerName);
}

/* Stand-in for Repast Simphony's DefaultGeography: only the members this project calls. */
package repast.simphony.space.gis;

import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

import repast.simphony.space.projection.ProjectionEvent;
import repast.simphony.space.projection.ProjectionListener;

/**
 * Keeps each object's geometry in memory, in order of first placement, in WGS 84 until setCRS
 * reprojects every held geometry. In move a geometry adds or moves the object and null removes it,
 * each change told to a snapshot of the listeners; layers group objects by class name.
 */
public class DefaultGeography<T> implements Geography<T> {

	private static final String LAYER_SUFFIX = ".FeatureType";

	private final String name;
	private CoordinateReferenceSystem crs = DefaultGeographicCRS.WGS84;
	private final Map<T, Geometry> geometries = new LinkedHashMap<T, Geometry>();
	private final List<ProjectionListener<T>> listeners = new ArrayList<ProjectionListener<T>>();

	public DefaultGeography(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void move(T obj, Geometry geometry) {
		ProjectionEvent.Type type;
		if (geometry == null) {
			if (geometries.remove(obj) == null)
				return;
			type = ProjectionEvent.Type.OBJECT_REMOVED;
		} else {
			type = geometries.put(obj, geometry) == null ? ProjectionEvent.Type.OBJECT_ADDED
					: ProjectionEvent.Type.OBJECT_MOVED;
		}
		ProjectionEvent<T> evt = new ProjectionEvent<T>(obj, type);
		for (ProjectionListener<T> listener : new ArrayList<ProjectionListener<T>>(listeners))
			listener.projectionEventOccurred(evt);
	}

	@Override
	public Geometry getGeometry(Object obj) {
		return geometries.get(obj);
	}

	@Override
	public Iterable<T> getAllObjects() {
		return new ArrayList<T>(geometries.keySet());
	}

	@Override
	public int size() {
		return geometries.size();
	}

	@Override
	public CoordinateReferenceSystem getCRS() {
		return crs;
	}

	@Override
	public void setCRS(CoordinateReferenceSystem crs) {
		if (!geometries.isEmpty()) {
			try {
				MathTransform transform = CRS.transform(this.crs, crs, true);
				for (Map.Entry<T, Geometry> entry : geometries.entrySet())
					entry.setValue(JTS.transform(entry.getValue(), transform));
			} catch (FactoryException e) {
				throw new IllegalArgumentException("No transform to " + crs, e);
			} catch (TransformException e) {
				throw new IllegalArgumentException("Could not transform geometries to " + crs, e);
			}
		}
		this.crs = crs;
	}

	@Override
	public void addProjectionListener(ProjectionListener<T> listener) {
		listeners.add(listener);
	}

	@Override
	public Collection<String> getLayerNames() {
		Collection<String> names = new LinkedHashSet<String>();
		for (T obj : geometries.keySet())
			names.add(obj.getClass().getName() + LAYER_SUFFIX);
		return names;
	}

	@Override
	public Collection<T> getLayer(String layerName) {
		List<T> layer = new ArrayList<T>();
		for (T obj : geometries.keySet())
			if (layerName.equals(obj.getClass().getName() + LAYER_SUFFIX))
				layer.add(obj);
		return layer.isEmpty() ? null : layer;
	}
}

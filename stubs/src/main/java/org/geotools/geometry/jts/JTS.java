/* Stand-in for GeoTools' JTS utility class: only the members this project and the Repast stand-in use. */
package org.geotools.geometry.jts;

import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;
import org.opengis.spatialschema.geometry.MismatchedDimensionException;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

public final class JTS {

	private JTS() {
	}

	/** A copy of the geometry with every coordinate transformed; the given geometry stays as it is. */
	public static Geometry transform(Geometry geometry, MathTransform transform)
			throws MismatchedDimensionException, TransformException {
		Geometry result = (Geometry) geometry.clone();
		Coordinate[] coords = result.getCoordinates();
		double[] pts = new double[2 * coords.length];
		for (int i = 0; i < coords.length; i++) {
			pts[2 * i] = coords[i].x;
			pts[2 * i + 1] = coords[i].y;
		}
		transform.transform(pts, 0, pts, 0, coords.length);
		for (int i = 0; i < coords.length; i++) {
			coords[i].x = pts[2 * i];
			coords[i].y = pts[2 * i + 1];
		}
		result.geometryChanged();
		return result;
	}
}

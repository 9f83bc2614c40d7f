/* Stand-in for Repast Simphony's UTMFinder: only the members this project calls. CRS work by the GeoTools stand-in. */
package repast.simphony.space.gis;

import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.TransformException;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

public final class UTMFinder {

	private UTMFinder() {
	}

	/** WGS 84 / UTM zone of the geometry's centroid: EPSG 326zz north of the equator, 327zz south. */
	public static CoordinateReferenceSystem getUTMFor(Geometry geometry, CoordinateReferenceSystem crs) {
		try {
			Point centre = (Point) JTS.transform(geometry.getCentroid(),
					CRS.transform(crs, DefaultGeographicCRS.WGS84, true));
			int zone = Math.min(60, Math.max(1, (int) Math.floor((centre.getX() + 180) / 6) + 1));
			return CRS.decode("EPSG:" + ((centre.getY() >= 0 ? 32600 : 32700) + zone));
		} catch (FactoryException | TransformException e) {
			throw new IllegalArgumentException("No UTM zone for " + geometry + ": " + e.getMessage(), e);
		}
	}
}

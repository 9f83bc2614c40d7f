/* Stand-in for GeoTools' referencing FactoryFinder: only the members this project uses. */
package org.geotools.referencing;

import java.util.Map;

import org.opengis.referencing.operation.CoordinateOperationFactory;
import org.opengis.referencing.operation.MathTransform;

public final class FactoryFinder {

	private FactoryFinder() {
	}

	/** A factory whose operations transform as CRS.transform does; the hints are not used. */
	public static CoordinateOperationFactory getCoordinateOperationFactory(Map<?, ?> hints) {
		return (source, target) -> {
			MathTransform transform = CRS.transform(source, target, false);
			return () -> transform;
		};
	}
}

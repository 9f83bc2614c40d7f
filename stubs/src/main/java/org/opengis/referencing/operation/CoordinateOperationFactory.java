/* Stand-in for GeoAPI's CoordinateOperationFactory: only the members this project uses. */
package org.opengis.referencing.operation;

import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public interface CoordinateOperationFactory {

	CoordinateOperation createOperation(CoordinateReferenceSystem source, CoordinateReferenceSystem target)
			throws FactoryException;
}

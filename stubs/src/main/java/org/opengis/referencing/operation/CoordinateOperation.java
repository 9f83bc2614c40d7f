/* Stand-in for GeoAPI's CoordinateOperation: only the members this project uses. */
package org.opengis.referencing.operation;

public interface CoordinateOperation {

	MathTransform getMathTransform();
}

/* Stand-in for GeoAPI's CoordinateSystem: only the members this project uses. */
package org.opengis.referencing.cs;

public interface CoordinateSystem {

	CoordinateSystemAxis getAxis(int dimension);
}

/* Stand-in for GeoAPI's CoordinateSystemAxis: only the members this project uses. */
package org.opengis.referencing.cs;

import javax.units.Unit;

public interface CoordinateSystemAxis {

	Unit getUnit();
}

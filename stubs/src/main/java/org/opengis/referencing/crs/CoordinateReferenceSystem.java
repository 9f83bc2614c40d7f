/* Stand-in for GeoAPI's CoordinateReferenceSystem: only the members this project and the Repast stand-in use. */
package org.opengis.referencing.crs;

import java.util.Set;

import org.opengis.referencing.ReferenceIdentifier;
import org.opengis.referencing.cs.CoordinateSystem;

public interface CoordinateReferenceSystem {

	/** The authority codes of this CRS; empty when it has none. */
	Set<ReferenceIdentifier> getIdentifiers();

	CoordinateSystem getCoordinateSystem();
}

/*
 * Stand-in for GeoTools' CRS implementations: a CRS backed by a proj4j definition, as the GeoTools stand-in makes
 * them.
 */
package org.geotools.referencing.crs;

import java.util.Collections;
import java.util.Set;

import javax.units.NonSI;
import javax.units.SI;
import javax.units.Unit;

import org.locationtech.proj4j.units.Units;
import org.opengis.referencing.ReferenceIdentifier;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.cs.CoordinateSystem;

public class DefaultCRS implements CoordinateReferenceSystem {

	private final String name;
	private final Set<ReferenceIdentifier> identifiers;
	private final org.locationtech.proj4j.CoordinateReferenceSystem proj;

	public DefaultCRS(String name, Set<ReferenceIdentifier> identifiers,
			org.locationtech.proj4j.CoordinateReferenceSystem proj) {
		this.name = name;
		this.identifiers = Collections.unmodifiableSet(identifiers);
		this.proj = proj;
	}

	/** The proj4j definition that does the projection math. */
	public org.locationtech.proj4j.CoordinateReferenceSystem getProj() {
		return proj;
	}

	@Override
	public Set<ReferenceIdentifier> getIdentifiers() {
		return identifiers;
	}

	/** Two axes (x, y), both in degrees for a geographic CRS, else in the projection's unit. */
	@Override
	public CoordinateSystem getCoordinateSystem() {
		Unit unit;
		if (proj.isGeographic()) {
			unit = NonSI.DEGREE_ANGLE;
		} else if (Units.METRES.equals(proj.getProjection().getUnits())) {
			unit = SI.METER;
		} else {
			unit = Unit.valueOf(proj.getProjection().getUnits().abbreviation);
		}
		return dimension -> () -> unit;
	}

	@Override
	public String toString() {
		return name + " " + identifiers + " (" + proj.getParameterString().trim() + ")";
	}
}

package de.selbenor.sesamgim.util;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.geotools.referencing.CRS;
import org.geotools.referencing.NamedIdentifier;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Utilities for GeoTools.
 * 
 * 
 */
public class GGeoUtils {

	private static Logger logger = Logger.getLogger(GGeoUtils.class);

	/**
	 * Get SRID of the given {@link CoordinateReferenceSystem}. Returns
	 * -1 if the system is <code>null</code> or the SRID could not be
	 * determined.
	 * 
	 * @param refSys the coordinate reference system
	 * @return the SRID or -1
	 */
	public static int getSRID(CoordinateReferenceSystem refSys) {
		if (logger.isDebugEnabled())
			logger.debug("Called getSRID with refenrence system " + refSys);
		// Stays -1 for a null system and for any exception thrown below, since the catch swallows
		// all of them.
		int SRID = -1;
		try {
			if (refSys != null) {

				Set ident = refSys.getIdentifiers();

				if (ident == null || ident.isEmpty()) {
					if (logger.isDebugEnabled()) {
						if (ident == null)
							logger.debug("Identifiers are null!");
						else
							logger.debug("Identifiers are empty!");
					}

					// sometimes the identifier is an empty set
					if (refSys == DefaultGeographicCRS.WGS84) {
						SRID = 4326;
						if (logger.isDebugEnabled())
							logger
									.debug("Reference System is DefaultGeographicCRS.WGS84");
					} else {
						Set<String> set = new HashSet<String>();
						set.add("EPSG");
						// A full scan of the EPSG authority. If nothing is found, the result is
						// null and the substring call throws, which leaves SRID at -1.
						String EPSG = CRS.lookupIdentifier(refSys, set, true);
						// Keeps the part after the colon, so "EPSG:4326" gives 4326.
						SRID = new Integer(EPSG.substring(EPSG.indexOf(":") + 1));

						if (logger.isDebugEnabled())
							logger.debug("Looked up identifier: " + SRID);
					}
				} else {
					// Only the first identifier is used. A code that is not a plain integer throws
					// and gives -1.
					NamedIdentifier namId = (NamedIdentifier) ident.toArray()[0];
					String code = namId.getCode();
					SRID = Integer.parseInt(code);
				}
			} else
				logger
						.warn("Given Coordinate Reference System was null!");
		} catch (Exception e) {
			// pass - SRID = -1
			logger.warn("SRID could not be determined");
		}

		return SRID;
	}
}

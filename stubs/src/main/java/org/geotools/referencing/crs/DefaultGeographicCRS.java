/* Stand-in for GeoTools' DefaultGeographicCRS: only the members this project uses. */
package org.geotools.referencing.crs;

import java.util.Collections;

import org.locationtech.proj4j.CRSFactory;

public class DefaultGeographicCRS extends DefaultCRS {

	/** WGS 84, longitude before latitude, in degrees; it carries no identifiers. */
	public static final DefaultGeographicCRS WGS84 = new DefaultGeographicCRS();

	private DefaultGeographicCRS() {
		super("WGS84", Collections.emptySet(),
				new CRSFactory().createFromParameters("WGS84", "+proj=longlat +datum=WGS84 +no_defs"));
	}
}

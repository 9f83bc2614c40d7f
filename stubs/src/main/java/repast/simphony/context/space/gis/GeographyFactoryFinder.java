/* Stand-in for Repast Simphony's GeographyFactoryFinder: only the members this project calls. */
package repast.simphony.context.space.gis;

import java.util.Map;

public class GeographyFactoryFinder {

	/** @param hints ignored */
	public static GeographyFactory createGeographyFactory(Map hints) {
		return new GeographyFactory();
	}
}

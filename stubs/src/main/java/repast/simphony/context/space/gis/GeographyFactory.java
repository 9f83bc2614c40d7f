/* Stand-in for Repast Simphony's GeographyFactory: only the members this project calls. */
package repast.simphony.context.space.gis;

import org.geotools.referencing.CRS;
import org.opengis.referencing.FactoryException;

import repast.simphony.context.Context;
import repast.simphony.space.gis.DefaultGeography;
import repast.simphony.space.gis.Geography;
import repast.simphony.space.gis.GeographyParameters;

public class GeographyFactory {

	/**
	 * Makes a geography in the CRS the parameters name (WGS 84 when they name none) and registers it
	 * on the context under its name.
	 */
	public <T> Geography<T> createGeography(String name, Context<T> context, GeographyParameters<T> params) {
		DefaultGeography<T> geography = new DefaultGeography<T>(name);
		if (params.getCrs() != null) {
			try {
				geography.setCRS(CRS.decode(params.getCrs()));
			} catch (FactoryException e) {
				throw new IllegalArgumentException("Unknown CRS " + params.getCrs(), e);
			}
		}
		context.addProjection(geography);
		return geography;
	}
}

/* Stand-in for GeoTools' FactoryNotFoundException: only the members this project uses. */
package org.geotools.factory;

public class FactoryNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}

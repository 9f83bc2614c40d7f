/* Stand-in for GeoAPI's MismatchedDimensionException: only the members this project uses. */
package org.opengis.spatialschema.geometry;

public class MismatchedDimensionException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;
}

/* Stand-in for GeoAPI's ReferenceIdentifier: only the members this project and the GeoTools stand-in use. */
package org.opengis.referencing;

/** An identifier given by an authority, e.g. code "4326" in code space "EPSG". */
public interface ReferenceIdentifier {

	String getCode();

	String getCodeSpace();
}

/* Stand-in for GeoAPI's FactoryException: only the members this project and the GeoTools stand-in use. */
package org.opengis.referencing;

public class FactoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public FactoryException(String message) {
		super(message);
	}

	public FactoryException(String message, Throwable cause) {
		super(message, cause);
	}
}

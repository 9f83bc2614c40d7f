/* Stand-in for GeoAPI's TransformException: only the members this project and the GeoTools stand-in use. */
package org.opengis.referencing.operation;

public class TransformException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransformException(String message, Throwable cause) {
		super(message, cause);
	}
}

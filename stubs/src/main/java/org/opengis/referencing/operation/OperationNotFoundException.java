/* Stand-in for GeoAPI's OperationNotFoundException: only the members this project uses. */
package org.opengis.referencing.operation;

import org.opengis.referencing.FactoryException;

public class OperationNotFoundException extends FactoryException {

	private static final long serialVersionUID = 1L;

	public OperationNotFoundException(String message) {
		super(message);
	}
}

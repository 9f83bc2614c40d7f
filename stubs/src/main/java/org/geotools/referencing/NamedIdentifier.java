/* Stand-in for GeoTools' NamedIdentifier: only the members this project and the GeoTools stand-in use. */
package org.geotools.referencing;

import org.opengis.referencing.ReferenceIdentifier;

public class NamedIdentifier implements ReferenceIdentifier {

	private final String codeSpace;
	private final String code;

	public NamedIdentifier(String codeSpace, String code) {
		this.codeSpace = codeSpace;
		this.code = code;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getCodeSpace() {
		return codeSpace;
	}

	@Override
	public String toString() {
		return codeSpace + ":" + code;
	}
}

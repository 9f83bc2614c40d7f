/*
 * Bidirectional map from milieu key strings to integer ids, prefilled with four keys numbered from
 * 1 in insertion order.
 */
package de.selbenor.sesamgim.util;

import org.apache.commons.collections15.bidimap.DualHashBidiMap;

public class GDefaultMilieuKeysMap extends DualHashBidiMap<String, Integer> implements GimMilieuKeyMap{

	
	/**
	 * default serial UID
	 */
	private static final long serialVersionUID = 1L;

	public GDefaultMilieuKeysMap() {
		super();
		// The pre-increment makes the first id 1, not 0.
		int id = 0;
		put("GLM", new Integer(++id));
		put("TRA", new Integer(++id));
		put("MAI", new Integer(++id));
		put("HED", new Integer(++id));
	}
}

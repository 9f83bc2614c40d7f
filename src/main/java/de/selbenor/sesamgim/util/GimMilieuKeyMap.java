/*
 * Bidirectional map between String keys and Integer values, searchable both ways.
 */
package de.selbenor.sesamgim.util;

import org.apache.commons.collections15.BidiMap;

public interface GimMilieuKeyMap extends BidiMap<String, Integer> {
}

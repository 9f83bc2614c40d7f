/* Stand-in for GeoTools' FeatureCollection: only the members this project and the Repast stand-in use. */
package org.geotools.feature;

public interface FeatureCollection {

	FeatureIterator features();
}

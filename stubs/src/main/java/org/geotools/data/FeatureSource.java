/* Stand-in for GeoTools' FeatureSource: only the members this project and the Repast stand-in use. */
package org.geotools.data;

import java.io.IOException;

import org.geotools.feature.FeatureCollection;

public interface FeatureSource {

	FeatureCollection getFeatures() throws IOException;
}

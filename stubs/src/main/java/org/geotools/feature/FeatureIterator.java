/* Stand-in for GeoTools' FeatureIterator: only the members this project and the Repast stand-in use. */
package org.geotools.feature;

import java.util.Iterator;

public class FeatureIterator {

	private final Iterator<Feature> features;

	public FeatureIterator(Iterator<Feature> features) {
		this.features = features;
	}

	public boolean hasNext() {
		return features.hasNext();
	}

	public Feature next() {
		return features.next();
	}

	/** The features are held in memory, so there is nothing to release. */
	public void close() {
	}
}

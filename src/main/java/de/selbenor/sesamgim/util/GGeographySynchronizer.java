/*
 * Mirrors additions and removals from one geography into a second: an added object is placed in
 * the target at the geometry it has in the source, and a removed one is moved to null there.
 */
package de.selbenor.sesamgim.util;

import repast.simphony.space.gis.Geography;
import repast.simphony.space.projection.ProjectionEvent;
import repast.simphony.space.projection.ProjectionListener;

/**
 * A simple synchronizer for {@link Geography Geographies}.
 * 
 */
public class GGeographySynchronizer<T> implements ProjectionListener<T> {

	Geography<T> source;
	Geography<T> target;

	
	public GGeographySynchronizer(Geography<T> source, Geography<T> target) {
		super();
		this.source = source;
		this.target = target;
	}

	@Override
	public void projectionEventOccurred(ProjectionEvent<T> evt) {
		switch (evt.getType()) {
		case OBJECT_ADDED:
			target.move(evt.getSubject(),source.getGeometry(evt.getSubject()));
			break;
		case OBJECT_REMOVED:
			target.move(evt.getSubject(), null);
			break;
		// Any other event type is ignored, so the target keeps the geometry copied when the object
		// was added.
		default:
			break;
		}

	}

}

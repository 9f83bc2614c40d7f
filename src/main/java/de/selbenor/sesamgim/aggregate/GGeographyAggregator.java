package de.selbenor.sesamgim.aggregate;

import com.vividsolutions.jts.algorithm.CentroidPoint;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;

import de.selbenor.sesamgim.context.GimAreaContext;
import de.selbenor.sesamgim.core.GManager;

import java.util.Iterator;

import org.apache.log4j.Logger;

import repast.simphony.query.space.gis.WithinQuery;
import repast.simphony.space.gis.Geography;

public class GGeographyAggregator {
	private static Logger logger = Logger.getLogger(GGeographyAggregator.class);

	/**
	 * Moves the survivor to the midpoint of both positions and drops the other agent from the
	 * geography. Does nothing if either agent has no geometry.
	 */
	public static <AgentType> void aggregateAgents(Geography<? super AgentType> geography, AgentType survivingAgent, AgentType other) {
		if (geography.getGeometry(survivingAgent) == null || geography.getGeometry(other) == null) return;
		// geometry
		Coordinate surviving = geography.getGeometry(survivingAgent).getCoordinate();
		Coordinate dead = geography.getGeometry(other).getCoordinate();
		// check area context
		GimAreaContext<AgentType> originalAC = identifyAreaContext(survivingAgent);
		//new coordinates
		CentroidPoint centroid = new CentroidPoint();
		centroid.add(surviving);
		centroid.add(dead);

		// CentroidPoint weights both points equally, e.g. (0,0) and (4,2) give (2,1).
		Coordinate average = centroid.getCentroid();
		geography.move(survivingAgent, GManager.getMan().getGeomFactory().createPoint(average));

		// check again area context
		GimAreaContext<AgentType> newAC = identifyAreaContext(survivingAgent);
		// Area contexts are compared by identity. If the midpoint falls into another area context,
		// the survivor switches contexts; null stands for no area on either side.
		if (originalAC!= newAC) {
			if (originalAC != null) originalAC.remove(survivingAgent);
			if (newAC != null) newAC.add(survivingAgent);
			logger.info("Moved " + survivingAgent + " from Area " + originalAC + " to area " + newAC);
		}
		// again: add to geography, since it may have been removed by the area context
		geography.move(survivingAgent, GManager.getMan().getGeomFactory().createPoint(average));

		// remove the other agent
		geography.move(other, null);
	}

	@SuppressWarnings("unchecked")
	public static <AgentType> GimAreaContext<AgentType> identifyAreaContext(Object o) {
		Point p = (Point)GManager.getMan().getRootGeography().getGeometry(o);
		Iterator<?> iterator = new WithinQuery(GManager.getMan().getRootGeography(), p).query().iterator();

		while (iterator.hasNext()) {
			Object obj = iterator.next();
			if (obj instanceof GimAreaContext){
				return (GimAreaContext< AgentType>) obj; 
			}
		}
		return null;
	}
}

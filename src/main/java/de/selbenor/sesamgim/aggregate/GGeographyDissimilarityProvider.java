/*
 * Builds a pairwise dissimilarity matrix from the planar distance between agents' coordinates in a
 * geography, scaled by a fixed maximum distance, as one weighted term in agent aggregation.
 */
package de.selbenor.sesamgim.aggregate;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.Map;

import org.apache.log4j.Logger;

import repast.simphony.space.gis.Geography;

public class GGeographyDissimilarityProvider<AgentT> implements
		GimAgentDissimilarityProvider<AgentT> {
	private static Logger logger = Logger.getLogger(GGeographyDissimilarityProvider.class);
	
	Geography<? super AgentT> geography;
	/**
	 * Pairs exactly this far apart score 1.0, and results are not clamped.
	 */
	double maxDistance;
	
	public GGeographyDissimilarityProvider(
			Geography<? super AgentT> geography, double maxDistance) {
		this.geography = geography;
		this.maxDistance = maxDistance;
	}
	@Override
	public double[][] getVertexDissimilarity(Map<AgentT, Integer> agents) {
		double [][] similarities = new double[agents.keySet().size()][agents.keySet().size()];

		for (AgentT outerVertex : agents.keySet()) {
			Coordinate outer = geography.getGeometry(outerVertex).getCoordinate();
			logger.debug("Similarities for agent " + outerVertex);
			for (AgentT innerVertex : agents.keySet()) {
				// The identity check leaves the diagonal at 0. For example, points at (0,0) and
				// (3,4) are 5 apart, so with maxDistance 10 both of their cells get 0.5.
				if (outerVertex == innerVertex) continue;
				logger.debug("Similarities for agent " + outerVertex + " with " +innerVertex);
				similarities[agents.get(outerVertex)][agents.get(innerVertex)] = 
					outer.distance(geography.getGeometry(innerVertex).getCoordinate()) / maxDistance;

			}
		}
		return similarities;
	}

}

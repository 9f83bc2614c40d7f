package de.selbenor.sesamgim.aggregate;

import org.apache.log4j.Logger;
import org.jgrapht.Graph;
import org.jgrapht.alg.interfaces.MatchingAlgorithm.Matching;
import org.jgrapht.alg.matching.blossom.v5.KolmogorovWeightedPerfectMatching;
import org.jgrapht.alg.matching.blossom.v5.ObjectiveSense;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleWeightedGraph;

/**
 * Weighted perfect matching on the complete graph of the rows of a cost matrix. Only the entries
 * costs[i][j] with i &lt; j are read.
 */
public class GWeightedPerfectMatching {
	private static Logger logger = Logger.getLogger(GWeightedPerfectMatching.class);

	private final double[][] costs;

	public GWeightedPerfectMatching(double[][] costs) {
		this.costs = costs;
	}

	/**
	 * Computes a perfect matching of least or greatest total cost.
	 * 
	 * @param minimize true for least, false for greatest total cost
	 * @return 1-based mates in an array of n + 2 slots: mate[i + 1] = j + 1 where rows i and j
	 *         are paired
	 */
	public int[] weightedMatch(boolean minimize) {
		int n = costs.length;
		Graph<Integer, DefaultWeightedEdge> graph = new SimpleWeightedGraph<Integer, DefaultWeightedEdge>(
				DefaultWeightedEdge.class);
		for (int i = 0; i < n; i++)
			graph.addVertex(i);
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++)
				graph.setEdgeWeight(graph.addEdge(i, j), costs[i][j]);
		}

		Matching<Integer, DefaultWeightedEdge> matching = new KolmogorovWeightedPerfectMatching<Integer, DefaultWeightedEdge>(
				graph, minimize ? ObjectiveSense.MINIMIZE : ObjectiveSense.MAXIMIZE).getMatching();
		if (logger.isDebugEnabled())
			logger.debug("Matching of " + n + " rows with total cost " + matching.getWeight());

		int[] mate = new int[n + 2];
		for (DefaultWeightedEdge e : matching) {
			int s = graph.getEdgeSource(e);
			int t = graph.getEdgeTarget(e);
			mate[s + 1] = t + 1;
			mate[t + 1] = s + 1;
		}
		return mate;
	}
}

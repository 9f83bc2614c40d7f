/* Stand-in for MoRe's MAggregator: only the members this project calls. */
package de.selbenor.more.manipulate.network;

import de.selbenor.more.basic.network.MoreNetwork;

import edu.uci.ics.jung.graph.Graph;

public class MAggregator {

	/**
	 * Moves the edges of other to surviving, keeping their direction, leaving out self-loops and
	 * edges surviving already has; then removes other from the network.
	 */
	public static <V, E> void aggregateNodes(MoreNetwork<V, E> network, V surviving, V other) {
		Graph<V, E> graph = network.getJungGraph();
		for (E edge : graph.getInEdges(other)) {
			V neighbour = graph.getOpposite(other, edge);
			if (!neighbour.equals(surviving) && !neighbour.equals(other)
					&& graph.findEdge(neighbour, surviving) == null) {
				network.connect(neighbour, surviving);
			}
		}
		for (E edge : graph.getOutEdges(other)) {
			V neighbour = graph.getOpposite(other, edge);
			if (!neighbour.equals(surviving) && !neighbour.equals(other)
					&& graph.findEdge(surviving, neighbour) == null) {
				network.connect(surviving, neighbour);
			}
		}
		graph.removeVertex(other);
	}
}

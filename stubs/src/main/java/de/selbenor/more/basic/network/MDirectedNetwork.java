/* Stand-in for MoRe's MDirectedNetwork: a directed network on a JUNG DirectedSparseGraph. */
package de.selbenor.more.basic.network;

import de.selbenor.more.basic.edge.MoreEdge;
import de.selbenor.more.building.edge.MDefaultEdgeFactory;

import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Graph;

public class MDirectedNetwork<V> implements MoreNetwork<V, MoreEdge<V>> {

	private final Graph<V, MoreEdge<V>> graph = new DirectedSparseGraph<V, MoreEdge<V>>();
	private final MDefaultEdgeFactory edgeFactory;

	/** The name is taken as callers pass it; nothing reads it. */
	public MDirectedNetwork(MDefaultEdgeFactory edgeFactory, String name) {
		this.edgeFactory = edgeFactory;
	}

	@Override
	public boolean addNode(V node) {
		return graph.addVertex(node);
	}

	@Override
	public MoreEdge<V> connect(V source, V target) {
		MoreEdge<V> edge = edgeFactory.createEdge();
		graph.addEdge(edge, source, target);
		return edge;
	}

	@Override
	public int numNodes() {
		return graph.getVertexCount();
	}

	@Override
	public Graph<V, MoreEdge<V>> getJungGraph() {
		return graph;
	}
}

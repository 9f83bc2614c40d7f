/* Stand-in for MoRe's MoreNetwork: only the members this project and the MoRe stand-ins call. */
package de.selbenor.more.basic.network;

import edu.uci.ics.jung.graph.Graph;

/** A network of nodes V and edges E, kept in a JUNG graph. */
public interface MoreNetwork<V, E> {

	boolean addNode(V node);

	/** Adds an edge from source to target, adding either node if missing. */
	E connect(V source, V target);

	int numNodes();

	Graph<V, E> getJungGraph();
}

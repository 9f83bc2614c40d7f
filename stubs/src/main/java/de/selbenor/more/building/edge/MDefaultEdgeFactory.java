/* Stand-in for MoRe's MDefaultEdgeFactory: makes the edges of MDirectedNetwork. */
package de.selbenor.more.building.edge;

import de.selbenor.more.basic.edge.MoreEdge;

public class MDefaultEdgeFactory {

	/** A new edge, distinct from every other. */
	public <V> MoreEdge<V> createEdge() {
		return new MoreEdge<V>() {
		};
	}
}

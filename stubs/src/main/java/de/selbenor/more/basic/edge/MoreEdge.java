/* Stand-in for MoRe's MoreEdge: an edge between nodes of type V; the JUNG graph holds its ends. */
package de.selbenor.more.basic.edge;

public interface MoreEdge<V> {
}

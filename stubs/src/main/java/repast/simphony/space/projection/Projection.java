/* Stand-in for Repast Simphony's Projection: only the members this project calls. */
package repast.simphony.space.projection;

public interface Projection<T> {

	String getName();
}

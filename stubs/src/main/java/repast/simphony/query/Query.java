/* Stand-in for Repast Simphony's Query: only the members this project calls. */
package repast.simphony.query;

public interface Query<T> {

	Iterable<T> query();
}

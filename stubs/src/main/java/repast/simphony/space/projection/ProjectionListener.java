/* Stand-in for Repast Simphony's ProjectionListener: only the members this project calls. */
package repast.simphony.space.projection;

public interface ProjectionListener<T> {

	void projectionEventOccurred(ProjectionEvent<T> evt);
}

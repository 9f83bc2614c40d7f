/* Stand-in for Repast Simphony's ProjectionEvent: only the members this project calls. */
package repast.simphony.space.projection;

public class ProjectionEvent<T> {

	public enum Type {
		OBJECT_ADDED, OBJECT_MOVED, OBJECT_REMOVED
	}

	private final T subject;
	private final Type type;

	public ProjectionEvent(T subject, Type type) {
		this.subject = subject;
		this.type = type;
	}

	public T getSubject() {
		return subject;
	}

	public Type getType() {
		return type;
	}
}

/* Stand-in for Repast Simphony's Context: only the members this project calls. */
package repast.simphony.context;

import repast.simphony.space.projection.Projection;

/**
 * A collection of objects in a hierarchy of contexts: an object added here is added to every context
 * above; an object removed here is removed from every context below and from this context's
 * projections. A context equals only itself.
 */
public interface Context<T> extends Iterable<T> {

	/** Adds obj here and above; true when it was not held here before. */
	boolean add(Object obj);

	/** Removes obj here, below and from the projections made on this context; true when it was held here. */
	boolean remove(Object obj);

	int size();

	Object getId();

	void setId(Object id);

	/** Adds a sub context (the context may have other parents) and its present objects to this one. */
	void addSubContext(Context<?> context);

	/** The sub contexts in the order added. */
	Iterable<Context<? extends T>> getSubContexts();

	/** The objects of that class, its subclasses or implementations, in the order added. */
	Iterable<T> getObjects(Class<?> clazz);

	void addProjection(Projection<?> projection);

	/** The projection of that name, or null. */
	Projection<?> getProjection(String name);
}

/* Stand-in for Repast Simphony's DefaultContext: only the members this project calls. */
package repast.simphony.context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import repast.simphony.space.gis.Geography;
import repast.simphony.space.projection.Projection;

/** A context that is equal only to itself (identity equals and hashCode). */
public class DefaultContext<T> implements Context<T> {

	private static int count = 0;

	/** The objects held, by their class. */
	protected Map<Class, List<T>> objectMap = new LinkedHashMap<Class, List<T>>();

	private final Set<T> objects = new LinkedHashSet<T>();
	private final List<Context<? extends T>> subContexts = new ArrayList<Context<? extends T>>();
	private final List<DefaultContext<?>> parents = new ArrayList<DefaultContext<?>>();
	private final Map<String, Projection<?>> projections = new LinkedHashMap<String, Projection<?>>();
	private Object id;

	/** Gives the context a String id of its own. */
	public DefaultContext() {
		id = getClass().getSimpleName() + "_" + ++count;
	}

	public DefaultContext(Object id) {
		this.id = id;
	}

	/**
	 * Unlike Repast's DefaultContext, which fires a context event to its listeners on each add and
	 * remove, this stub keeps no listeners; it only passes an add up to its parents.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean add(Object obj) {
		if (!objects.add((T) obj))
			return false;
		List<T> list = objectMap.get(obj.getClass());
		if (list == null)
			objectMap.put(obj.getClass(), list = new ArrayList<T>());
		list.add((T) obj);
		for (DefaultContext<?> parent : parents)
			parent.add(obj);
		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean remove(Object obj) {
		if (!objects.remove(obj))
			return false;
		List<T> list = objectMap.get(obj.getClass());
		list.remove(obj);
		if (list.isEmpty())
			objectMap.remove(obj.getClass());
		for (Context<? extends T> sub : subContexts)
			sub.remove(obj);
		for (Projection<?> projection : projections.values())
			if (projection instanceof Geography)
				((Geography<Object>) projection).move(obj, null);
		return true;
	}

	@Override
	public int size() {
		return objects.size();
	}

	@Override
	public Iterator<T> iterator() {
		return objects.iterator();
	}

	@Override
	public Object getId() {
		return id;
	}

	@Override
	public void setId(Object id) {
		this.id = id;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void addSubContext(Context<?> context) {
		if (subContexts.contains(context))
			return;
		subContexts.add((Context<? extends T>) context);
		((DefaultContext<?>) context).parents.add(this);
		for (Object obj : context)
			add(obj);
	}

	@Override
	public Iterable<Context<? extends T>> getSubContexts() {
		return subContexts;
	}

	@Override
	public Iterable<T> getObjects(Class<?> clazz) {
		List<T> result = new ArrayList<T>();
		for (T obj : objects)
			if (clazz.isInstance(obj))
				result.add(obj);
		return result;
	}

	@Override
	public void addProjection(Projection<?> projection) {
		projections.put(projection.getName(), projection);
	}

	@Override
	public Projection<?> getProjection(String name) {
		return projections.get(name);
	}
}

/*
 * Turns the features of a shapefile into agent objects placed inside area contexts of a Repast
 * geography. The constructor must run first. It pairs shapefile attributes with writable bean
 * properties of the agent class, builds the coordinate transform into the geography's CRS, and
 * opens the feature iterator that all later calls share. Each call of a next variant advances that
 * iterator by one feature, except when nextWithArgs finds no constructor. The call asks
 * checkWithinArea for a containing GimAreaContext, obtains an object, lets processNext set its
 * properties and move it into the geography, then assigns the area as super context. hasNext and
 * load drive the iteration to its end.
 */
package de.selbenor.sesamgim.util;

import com.vividsolutions.jts.geom.Geometry;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.context.GimAreaContext;
import de.selbenor.sesamgim.context.GimSuperContextAssignable;
import de.selbenor.sesamgim.init.agent.GimMilieuAgent;
import de.selbenor.sesamgim.init.mc.GimMcInitialiseService;
import de.selbenor.sesamgim.init.plz.GimPlzInitialiseService;
import de.selbenor.sesamgim.param.GBasicPa;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.AttributeType;
import org.geotools.feature.Feature;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.FeatureType;
import org.geotools.feature.GeometryAttributeType;
import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.geotools.referencing.FactoryFinder;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.OperationNotFoundException;
import org.opengis.referencing.operation.TransformException;
import org.opengis.spatialschema.geometry.MismatchedDimensionException;

import repast.simphony.query.Query;
import repast.simphony.query.space.gis.IntersectsQuery;
import repast.simphony.query.space.gis.WithinQuery;
import repast.simphony.space.gis.Geography;
import repast.simphony.space.gis.ShapefileLoader;

import simphony.util.messages.MessageCenter;

/**
 * Reads features from a shapefile and places each inside the GimAreaContext found at its location
 * in the geography. Bean properties are filled from attributes of the same name. The next variants
 * return null, or the object unchanged, when a feature lies in no area context, and null when a
 * property or the geometry of a feature in an area cannot be set.
 */
@SuppressWarnings("unchecked")
public class GShapefileLoader<AgentT extends GimMilieuAgent<AgentT>, T extends GimSuperContextAssignable<AgentT>> {

	/**
	 * Every failure below is reported twice, to this log4j logger and to the Repast message
	 * center.
	 */
	private static Logger logger = Logger.getLogger(GShapefileLoader.class);

	private static final MessageCenter msg = MessageCenter
			.getMessageCenter(ShapefileLoader.class);
	/**
	 * Lets a setter or constructor parameter of a primitive type accept the matching wrapper
	 * class, since attribute types and runtime argument classes are always wrapper classes.
	 */
	private static Map<Class, Class> primToObject = new HashMap<Class, Class>();

	static {
		primToObject.put(Integer.TYPE, Integer.class);
		primToObject.put(Long.TYPE, Long.class);
		primToObject.put(Double.TYPE, Double.class);
		primToObject.put(Float.TYPE, Float.class);
		primToObject.put(Boolean.TYPE, Boolean.class);
		primToObject.put(Byte.TYPE, Byte.class);
		primToObject.put(Character.TYPE, Character.class);
	}

	/**
	 * Set only by initTransform, and stays unset when the geography is null or the schema has no
	 * "the_geom" attribute.
	 */
	private MathTransform transform;
	private final Geography<Object> geography;
	/**
	 * Keyed by the attribute name exactly as the schema spells it, because fillAgent reads feature
	 * attributes with these keys.
	 */
	private final Map<String, Method> attributeMethodMap = new HashMap<String, Method>();
	private final Class agentClass;
	/**
	 * Shared cursor over all features; hasNext closes it once it is exhausted.
	 */
	private FeatureIterator iter;

	protected Class<? extends GimAreaContext> areaContextClass = null;

	/**
	 * Creates a loader that loads the specified shapefile. This assumes a
	 * one-to-one mapping between the fields in the Shapefile and the specified
	 * agent class' {@link java.beans.PropertyDescriptor}s.
	 * 
	 * @param agentClass
	 *            Class of agents to be generated from the shapefile.
	 * @param shapefile
	 *            the url to the shapefile representing an ESRI shapefile
	 * @param geography
	 *            the geography to use in projecting the shapefile contents
	 */
	public GShapefileLoader(Class<T> agentClass, URL shapefile,
			Geography geography) {
		logger.info(new StringBuilder("Init ShapefileLoader with geograpy ")
				.append(geography).append(", agent Class ")
				.append(agentClass).append(" and shapefile ").append(shapefile)
				.toString());

		this.geography = geography;
		this.agentClass = agentClass;

		try {
			// Stopping at Object keeps inherited Object properties such as getClass out of the
			// descriptors.
			BeanInfo info = Introspector.getBeanInfo(agentClass, Object.class);
			Map<String, Method> methodMap = new HashMap<String, Method>();
			for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
				if (pd.getWriteMethod() != null) {
					// Keys are lowercased so attribute matching ignores case. For example,
					// property "plzCode" is stored as "plzcode" and is reached by attribute
					// "PLZ_CODE" on the second, underscore-free lookup.
					methodMap.put(pd.getName().toLowerCase(),
							pd.getWriteMethod());
				}
			}

			ShapefileDataStore store = new ShapefileDataStore(shapefile);
			// Only the first type name in the store is read.
			FeatureType schema = store.getSchema(store.getTypeNames()[0]);

			for (int i = 0, len = schema.getAttributeCount(); i < len; i++) {
				AttributeType type = schema.getAttributeType(i);
				String name = type.getName();

				// The geometry attribute only sets up the transform and is never passed to a
				// setter.
				if (name.equals("the_geom")) {
					initTransform(geography, type);
				} else {
					Method method = methodMap.get(name.toLowerCase());
					if (method == null) {
						// try underscores replaced by nothing
						method = methodMap.get(name.replace("_", "")
								.toLowerCase());
					}
					// Bean write methods take exactly one parameter. An int setter accepts an
					// Integer attribute through primToObject, but a Long setter rejects an Integer
					// attribute.
					if (method != null
							&& isCompatible(method.getParameterTypes()[0],
									type.getType())) {
						attributeMethodMap.put(name, method);
					}
				}
			}
			// Only reached when nothing above threw; otherwise the constructor throws
			// IllegalStateException.
			iter = store.getFeatureSource().getFeatures().features();
		} catch (IntrospectionException ex) {
			logger.error(new StringBuilder(
					"Error while introspecting class. Message: ").append(
					ex.getMessage()).toString());
			msg.error("Error while introspecting class", ex);
			// Checked failures are rethrown unchecked, so a loader without an open iterator is
			// never returned.
			throw new IllegalStateException(ex);
		} catch (IOException e) {
			logger.error(new StringBuilder(
					"Error opening shapefile '%S'. Message: ").append(
					e.getMessage()).toString());
			msg.error(String.format("Error opening shapefile '%S'", shapefile),
					e);
			throw new IllegalStateException(e);
		} catch (FactoryException e) {
			logger.error(new StringBuilder(
					"Error creating transform between shapefile CRS and Geography CRS. Message: ")
					.append(e.getMessage()).toString());
			msg.error(String
					.format("Error creating transform between shapefile CRS and Geography CRS"),
					e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Matching uses class equality, so a subclass of the parameter type does not count. A
	 * primitive parameter matches only its own wrapper class.
	 */
	private boolean isCompatible(Class methodParam, Class attributeType) {
		if (methodParam.equals(attributeType))
			return true;
		Class clazz = primToObject.get(methodParam);
		if (clazz != null)
			return clazz.equals(attributeType);
		return false;
	}

	/**
	 * Tries the referencing factory's coordinate operation first and falls back to a lenient
	 * CRS.transform when no operation is found. A null geography leaves the transform unset.
	 */
	private void initTransform(Geography geography, AttributeType type)
			throws FactoryException {
		GeometryAttributeType gType = (GeometryAttributeType) type;
		if (geography != null) {
			try {
				transform = FactoryFinder.getCoordinateOperationFactory(null)
						.createOperation(gType.getCoordinateSystem(),
								geography.getCRS()).getMathTransform();
			} catch (OperationNotFoundException ex) {
				transform = CRS.transform(gType.getCoordinateSystem(),
						geography.getCRS(), true);
			}
		}
	}

	/**
	 * Finds the area context for a feature geometry. useCentroid tests only the centroid.
	 * allowOverhang chooses an intersects query instead of a within query. The geometry is
	 * transformed into the geography's CRS before querying. Transform errors are logged and yield
	 * null, the same result as finding no area.
	 */
	protected GimAreaContext<AgentT> checkWithinArea(Geometry geometry,
			boolean allowOverhang, boolean useCentroid) {
		Geometry geom = null;
		if (useCentroid == true)
			geom = geometry.getCentroid();
		else
			geom = geometry;

		try {
			Query query = null;
			if (allowOverhang == true)
				query = new IntersectsQuery(geography,
						JTS.transform(geom, transform));
			else
				query = new WithinQuery(geography,
						JTS.transform(geom, transform));

			// Objects in the geography that are not area contexts are skipped. When several areas
			// match, the first one the query yields is returned.
			for (Iterator i = query.query().iterator(); i.hasNext();) {
				Object obj = i.next();
				if (obj instanceof GimAreaContext) {
					return (GimAreaContext) obj;
				}
			}
		} catch (MismatchedDimensionException e) {
			logger.error(new StringBuilder("Error transforming geometry (")
					.append(geom)
					.append("). ismatchedDimensionException. Message: ")
					.append(e.getMessage()).toString());
			msg.error(
					new StringBuilder("Error transforming geometry (")
							.append(geom).append("). ismatchedDimensionException.")
							.toString(), e);
			e.printStackTrace();
		} catch (TransformException e) {
			logger.error(new StringBuilder("Error transforming geometry (")
					.append(geom).append("). TransformException. Message: ")
					.append(e.getMessage()).toString());
			msg.error(
					new StringBuilder("Error transforming geometry (")
							.append(geom).append("). TransformException.")
							.toString(), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Discards the returned objects. Agents that lie in an area are still moved into the geography
	 * and assigned to it through next().
	 */
	public void load() {
		while (hasNext()) {
			next();
		}
	}

	/**
	 * Uses the agent class's no-argument constructor and requires the whole feature geometry to
	 * lie within an area.
	 */
	public T next() {
		T obj = null;
		try {
			Feature feature = iter.next();
			GimAreaContext<AgentT> areaContext = checkWithinArea(
					feature.getDefaultGeometry(), false, false);

			if (areaContext != null) {
				// An agent is created only after an area is found, so features outside every area
				// produce no object.
				obj = (T) agentClass.newInstance();
				obj = processNext(obj, feature);
				// The super context is assigned only after processNext has both filled the object
				// and placed it in the geography.
				if (obj != null) obj.assignSuperContext(areaContext);
			}
		} catch (InstantiationException e) {
			logger.error(new StringBuilder(
					"Error creating agent instance from class. Message: ")
					.append(e.getMessage()).toString());
			msg.error("Error creating agent instance from class", e);
		} catch (IllegalAccessException e) {
			logger.error(new StringBuilder(
					"Error creating agent instance from class. Message: ")
					.append(e.getMessage()).toString());
			msg.error("Error creating agent instance from class", e);
		}
		return obj;
	}

	/**
	 * Properties are set before the geometry is moved. If the transform then fails, the already
	 * filled object is dropped and null is returned.
	 */
	private T processNext(T obj, Feature feature) {
		try {
			obj = fillAgent(feature, obj);
			if (geography != null) {
				geography.move(obj,
						JTS.transform(feature.getDefaultGeometry(), transform));
			}
			return obj;
		} catch (IllegalAccessException e) {
			logger.error(new StringBuilder(
					"Error setting agent property from feature attribute. Message: ")
					.append(e.getMessage()).toString());
			msg.error("Error setting agent property from feature attribute", e);
		} catch (java.lang.reflect.InvocationTargetException e) {
			logger.error(new StringBuilder(
					"Error setting agent property from feature attribute. Message: ")
					.append(e.getMessage()).toString());
			msg.error("Error setting agent property from feature attribute", e);
		} catch (TransformException e) {
			logger.error(new StringBuilder(
					"Error transforming feature geometry to geography's CRS. Message: ")
					.append(e.getMessage()).toString());
			msg.error(
					"Error transforming feature geometry to geography's CRS", e);
		}
		return null;
	}

	/**
	 * The constructor is resolved before the iterator is touched, so a failed match throws without
	 * consuming a feature. The lookup repeats on every call.
	 */
	public T nextWithArgs(Object... constructorArgs) throws IllegalArgumentException {
		Constructor constructor = findConstructor(constructorArgs);
		if (constructor == null) {
		    logger.error("Unable to find matching constructor for arguments");
			throw new IllegalArgumentException(
					"Unable to find matching constructor for arguments");
		}

		try {
			T obj = null;
			Feature feature = iter.next();
			GimAreaContext<AgentT> areaContext = checkWithinArea(
					feature.getDefaultGeometry(), false, false);

			if (areaContext != null) {
				obj = (T) constructor.newInstance(constructorArgs);				
                obj = processNext(obj, feature);
                if (obj != null) obj.assignSuperContext(areaContext);
			}
			return obj;
		} catch (InstantiationException e) {
			logger.error(new StringBuilder(
					"Error creating agent instance from class. Message: ")
					.append(e.getMessage()).toString());
			msg.error("Error creating agent instance from class", e);
		} catch (IllegalAccessException e) {
			logger.error(new StringBuilder(
					"Error creating agent instance from class. Message: ")
					.append(e.getMessage()).toString());
			msg.error("Error creating agent instance from class", e);
		} catch (java.lang.reflect.InvocationTargetException e) {
			logger.error(new StringBuilder(
					"Error creating agent instance from class. Message: ")
					.append(e.getMessage()).toString());
			msg.error("Error creating agent instance from class", e);
		}
		return null;
	}

	/**
	 * The caller's object is filled in place, so any property with a matching attribute is
	 * overwritten.
	 */
	public T next(T obj) {
		Feature feature = iter.next();
		GimAreaContext<AgentT> areaContext = checkWithinArea(
				feature.getDefaultGeometry(), false, false);

		if (areaContext != null) {
			obj = processNext(obj, feature);
			if (obj != null) obj.assignSuperContext(areaContext);
		}
		return obj;
	}

	/**
	 * Allows overhang, so a postcode shape that merely intersects an area is accepted. The object
	 * comes from initPlz only once an area is found.
	 */
	public T next(GimPlzInitialiseService<AgentT> plzInitService) {
		Feature feature = iter.next();
		GimAreaContext<AgentT> areaContext = checkWithinArea(
				feature.getDefaultGeometry(), true, false);

        T obj = null;
		if (areaContext != null) {
			obj = (T) plzInitService.initPlz();
			obj = processNext(obj, feature);
			if (obj != null) obj.assignSuperContext(areaContext);
		}
		return obj;
	}

	/**
	 * The same parameter drives both flags. When it is true, the centroid must intersect an area.
	 * When it is false, the whole geometry must lie within one. Each feature needs an "MZ_ID"
	 * attribute, whose string form names the new context.
	 */
	public T next(GimMcInitialiseService<AgentT> mcInitService) {
		Feature feature = iter.next();
		GimAreaContext<AgentT> areaContext = checkWithinArea(
				feature.getDefaultGeometry(),
				(Boolean) PmParameterManager
						.getParameter(GBasicPa.USE_CENTROID_TO_INIT_MC),
				(Boolean) PmParameterManager
						.getParameter(GBasicPa.USE_CENTROID_TO_INIT_MC));

        T obj = null;
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("Area context: ").append(areaContext)
					.toString());
		}

		if (areaContext != null) {
			obj = (T) mcInitService.getNewMcContext(areaContext, feature
					.getAttribute("MZ_ID").toString());
			obj = processNext(obj, feature);
			if (obj != null) obj.assignSuperContext(areaContext);
		}
		return obj;
	}

	/**
	 * Matches on the runtime classes of the arguments, so no argument may be null. For arguments
	 * (5, "a") the classes are Integer and String, which match a public constructor (int, String).
	 * The first public constructor of the same arity whose parameters all match is returned.
	 */
	private Constructor findConstructor(Object[] constructorArgs) {
		Class[] args = new Class[constructorArgs.length];
		int argIndex = 0;
		for (Object obj : constructorArgs) {
			args[argIndex++] = obj.getClass();
		}

		for (Constructor constructor : agentClass.getConstructors()) {
			Class[] params = constructor.getParameterTypes();
			if (params.length == args.length) {
				boolean pass = true;
				for (argIndex = 0; argIndex < args.length; argIndex++) {
					if (!isCompatible(params[argIndex], args[argIndex])) {
						pass = false;
						break;
					}
				}
				if (pass) {
					return constructor;
				}
			}
		}
		return null;
	}

	/** Closes the feature iterator once every feature has been read. */
	public boolean hasNext() {
		boolean hasNext = iter.hasNext();
		if (!hasNext)
			iter.close();
		return hasNext;
	}

	/**
	 * Each mapped setter receives the raw attribute value. The calls follow HashMap iteration
	 * order, so no setter should rely on another property being set first.
	 */
	private T fillAgent(Feature feature, T agent) throws IllegalAccessException,
			java.lang.reflect.InvocationTargetException {
		for (Iterator<String> i = attributeMethodMap.keySet().iterator(); i
				.hasNext();) {
			String attribName = i.next();
			Object val = feature.getAttribute(attribName);
			Method write = attributeMethodMap.get(attribName);
			write.invoke(agent, val);
		}
		return agent;
	}
}

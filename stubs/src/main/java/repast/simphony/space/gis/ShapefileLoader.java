/*
 * Stand-in for Repast Simphony's ShapefileLoader: only the members this project calls. Reading and CRS work by the
 * GeoTools stand-in.
 */
package repast.simphony.space.gis;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.AttributeType;
import org.geotools.feature.Feature;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.FeatureType;
import org.geotools.feature.GeometryAttributeType;
import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

import repast.simphony.context.Context;

/**
 * Makes or fills one object per feature of a shapefile: its bean properties are set from the
 * attributes of the same name (case and underscores ignored) where the setter takes the attribute's
 * type, its geometry is transformed into the geography's CRS, and it is moved into the geography and
 * added to the context.
 */
public class ShapefileLoader<T> {

	private static final Map<Class<?>, Class<?>> WRAPPERS = Map.of(int.class, Integer.class, long.class,
			Long.class, double.class, Double.class, float.class, Float.class, boolean.class, Boolean.class,
			short.class, Short.class, byte.class, Byte.class, char.class, Character.class);

	private final Class<? extends T> clazz;
	private final Geography<? super T> geography;
	private final Context<?> context;
	/** Setter by attribute name. */
	private final Map<String, Method> setters = new HashMap<>();
	private final MathTransform transform;
	private final FeatureIterator features;

	public ShapefileLoader(Class<? extends T> clazz, URL shapefile, Geography<? super T> geography,
			Context<?> context) {
		this.clazz = clazz;
		this.geography = geography;
		this.context = context;
		try {
			Map<String, Method> properties = new HashMap<>();
			for (PropertyDescriptor pd : Introspector.getBeanInfo(clazz, Object.class).getPropertyDescriptors()) {
				if (pd.getWriteMethod() != null) properties.put(key(pd.getName()), pd.getWriteMethod());
			}
			ShapefileDataStore store = new ShapefileDataStore(shapefile);
			FeatureType schema = store.getSchema(store.getTypeNames()[0]);
			MathTransform transform = null;
			for (int i = 0; i < schema.getAttributeCount(); i++) {
				AttributeType type = schema.getAttributeType(i);
				if (type instanceof GeometryAttributeType) {
					transform = CRS.transform(((GeometryAttributeType) type).getCoordinateSystem(),
							geography.getCRS(), true);
				} else {
					Method setter = properties.get(key(type.getName()));
					if (setter != null && fits(setter.getParameterTypes()[0], type.getType())) {
						setters.put(type.getName(), setter);
					}
				}
			}
			this.transform = transform;
			features = store.getFeatureSource().getFeatures().features();
		} catch (IntrospectionException | IOException | FactoryException e) {
			throw new IllegalArgumentException("Cannot load " + shapefile + ": " + e.getMessage(), e);
		}
	}

	private static String key(String name) {
		return name.replace("_", "").toLowerCase();
	}

	/** The type itself, its wrapper, a supertype, or a widening of int or long as Java calls allow. */
	private static boolean fits(Class<?> param, Class<?> type) {
		if (WRAPPERS.getOrDefault(param, param).isAssignableFrom(type)) return true;
		return (type == Integer.class && (param == long.class || param == float.class || param == double.class))
				|| (type == Long.class && (param == float.class || param == double.class));
	}

	public boolean hasNext() {
		return features.hasNext();
	}

	/** Fills obj from the next feature, places it in the geography and adds it to the context. */
	public T next(T obj) {
		Feature feature = features.next();
		try {
			for (Map.Entry<String, Method> setter : setters.entrySet()) {
				Object value = feature.getAttribute(setter.getKey());
				if (value != null || !setter.getValue().getParameterTypes()[0].isPrimitive()) {
					setter.getValue().invoke(obj, value);
				}
			}
			geography.move(obj, JTS.transform(feature.getDefaultGeometry(), transform));
		} catch (ReflectiveOperationException | TransformException e) {
			throw new IllegalStateException("Cannot load a feature into " + obj + ": " + e.getMessage(), e);
		}
		context.add(obj);
		return obj;
	}

	/** Makes an object by the public constructor that takes these arguments, then as next(obj). */
	public T nextWithArgs(Object... args) {
		for (Constructor<?> constructor : clazz.getConstructors()) {
			Class<?>[] params = constructor.getParameterTypes();
			boolean match = params.length == args.length;
			for (int i = 0; match && i < args.length; i++) {
				match = args[i] == null ? !params[i].isPrimitive() : fits(params[i], args[i].getClass());
			}
			if (match) {
				try {
					return next(clazz.cast(constructor.newInstance(args)));
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot make a " + clazz.getName() + ": " + e.getMessage(), e);
				}
			}
		}
		throw new IllegalArgumentException("No constructor of " + clazz.getName() + " takes these arguments");
	}
}

/*
 * Stand-in for GeoTools' CRS utility class: only the members this project and the Repast stand-in use. Math by
 * proj4j.
 */
package org.geotools.referencing;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.geotools.referencing.crs.DefaultCRS;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.Proj4jException;
import org.locationtech.proj4j.ProjCoordinate;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.ReferenceIdentifier;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

public final class CRS {

	private static final CRSFactory FACTORY = new CRSFactory();
	private static final Map<String, CoordinateReferenceSystem> DECODED = new HashMap<>();

	private static final MathTransform IDENTITY =
			(src, srcOff, dst, dstOff, numPts) -> System.arraycopy(src, srcOff, dst, dstOff, 2 * numPts);

	private CRS() {
	}

	/** The CRS of an authority code such as "EPSG:32632", carrying that code as its identifier. */
	public static synchronized CoordinateReferenceSystem decode(String code) throws FactoryException {
		String key = code.trim().toUpperCase();
		CoordinateReferenceSystem crs = DECODED.get(key);
		if (crs == null) {
			int colon = key.indexOf(':');
			if (colon < 0) throw new FactoryException("No authority in code " + code);
			try {
				crs = new DefaultCRS(key, Collections.singleton(
						new NamedIdentifier(key.substring(0, colon), key.substring(colon + 1))),
						FACTORY.createFromName(key));
			} catch (Proj4jException e) {
				throw new FactoryException("Cannot decode " + code + ": " + e.getMessage(), e);
			}
			DECODED.put(key, crs);
		}
		return crs;
	}

	/**
	 * "AUTHORITY:code" of the CRS in one of the given authorities, or null. With fullScan, a CRS
	 * without such an identifier is looked up by its definition in the EPSG database.
	 */
	public static String lookupIdentifier(CoordinateReferenceSystem crs, Set<String> authorities,
			boolean fullScan) throws FactoryException {
		for (ReferenceIdentifier id : crs.getIdentifiers()) {
			if (authorities.contains(id.getCodeSpace())) return id.getCodeSpace() + ":" + id.getCode();
		}
		if (fullScan && authorities.contains("EPSG")) {
			try {
				String code = FACTORY.readEpsgFromParameters(proj(crs).getParameterString());
				return code == null ? null : "EPSG:" + code;
			} catch (IOException e) {
				throw new FactoryException("Cannot read the EPSG database", e);
			}
		}
		return null;
	}

	/**
	 * The transform from source to target: the identity when both are the same or the source is
	 * unknown (null). proj4j needs no lenient mode, so the flag changes nothing.
	 */
	public static MathTransform transform(CoordinateReferenceSystem source, CoordinateReferenceSystem target,
			boolean lenient) throws FactoryException {
		if (source == null || source == target
				|| proj(source).getParameterString().equals(proj(target).getParameterString())) {
			return IDENTITY;
		}
		CoordinateTransform transform;
		try {
			transform = new CoordinateTransformFactory().createTransform(proj(source), proj(target));
		} catch (Proj4jException e) {
			throw new FactoryException("No transform from " + source + " to " + target, e);
		}
		return (src, srcOff, dst, dstOff, numPts) -> {
			ProjCoordinate in = new ProjCoordinate();
			ProjCoordinate out = new ProjCoordinate();
			for (int i = 0; i < 2 * numPts; i += 2) {
				in.setValue(src[srcOff + i], src[srcOff + i + 1]);
				try {
					transform.transform(in, out);
				} catch (Proj4jException e) {
					throw new TransformException("Cannot transform " + in, e);
				}
				dst[dstOff + i] = out.x;
				dst[dstOff + i + 1] = out.y;
			}
		};
	}

	private static org.locationtech.proj4j.CoordinateReferenceSystem proj(CoordinateReferenceSystem crs) {
		return ((DefaultCRS) crs).getProj();
	}
}

/*
 * Stand-in for GeoTools' ShapefileDataStore: only the members this project and the Repast stand-in use. Reads .shp,
 * .dbf (JavaDBF), .prj (a CRS without AUTHORITY by its name in proj4j's EPSG table) and .cpg.
 */
package org.geotools.data.shapefile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.geotools.data.FeatureSource;
import org.geotools.feature.AttributeType;
import org.geotools.feature.Feature;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.FeatureType;
import org.geotools.feature.GeometryAttributeType;
import org.geotools.referencing.CRS;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFReader;
import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

/**
 * A shapefile: point, multipoint, polyline and polygon records (Z and M values are left out), its
 * DBF attributes and the CRS named in its .prj (none without a .prj).
 */
public class ShapefileDataStore {

	private static final GeometryFactory FACTORY = new GeometryFactory();
	private static final Pattern AUTHORITY = Pattern.compile("AUTHORITY\\[\\s*\"EPSG\"\\s*,\\s*\"?(\\d+)\"?\\s*\\]");
	private static final Pattern NAME = Pattern.compile("^\\s*(PROJCS|GEOGCS)\\[\\s*\"([^\"]*)\"");
	private static final Pattern UTM =
			Pattern.compile("(?i)WGS[ _]?(?:19)?84[ _/]+UTM[ _]zone[ _](\\d{1,2})([NS])");
	private static final Pattern WGS84 = Pattern.compile("(?i)(GCS_)?WGS[ _]?(19)?84");
	private static final Pattern EPSG_ENTRY = Pattern.compile("^<(\\d+)>");
	/** Normalised CRS names of proj4j's EPSG table and their codes, read on first use. */
	private static final Map<String, String> EPSG_NAMES = new HashMap<>();

	private final File shp;
	private final String name;

	public ShapefileDataStore(URL url) throws MalformedURLException {
		try {
			shp = new File(url.toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new MalformedURLException("Not a file URL: " + url);
		}
		name = shp.getName().replaceFirst("(?i)\\.shp$", "");
	}

	/** The one type of a shapefile, named after the file. */
	public String[] getTypeNames() {
		return new String[] { name };
	}

	/** the_geom first, then one attribute per DBF field. */
	public FeatureType getSchema(String typeName) throws IOException {
		List<AttributeType> types = new ArrayList<>();
		types.add(new GeometryAttributeType("the_geom", readCrs()));
		try (DBFReader dbf = openDbf()) {
			// Field 0 is the reader's deleted flag.
			for (int i = 1; i < dbf.getFieldCount(); i++) {
				DBFField field = dbf.getField(i);
				types.add(new AttributeType(field.getName(), typeOf(field)));
			}
		}
		return new FeatureType(types);
	}

	/** All features of the file, read when getFeatures is called. */
	public FeatureSource getFeatureSource() {
		return () -> {
			List<Feature> features = readFeatures();
			return () -> new FeatureIterator(features.iterator());
		};
	}

	private File sibling(String extension) {
		File parent = shp.getAbsoluteFile().getParentFile();
		File lower = new File(parent, name + extension);
		File upper = new File(parent, name + extension.toUpperCase());
		return !lower.exists() && upper.exists() ? upper : lower;
	}

	private DBFReader openDbf() throws IOException {
		Charset charset = null;
		File cpg = sibling(".cpg");
		if (cpg.exists()) {
			String name = new String(Files.readAllBytes(cpg.toPath()), StandardCharsets.US_ASCII).trim();
			charset = Charset.forName(name.matches("\\d+") ? "windows-" + name : name);
		}
		InputStream in = Files.newInputStream(sibling(".dbf").toPath());
		// Deleted rows are read too (flagged in field 0), so that rows stay paired with the .shp records.
		return new DBFReader(in, charset, true);
	}

	/** C: String; N or F with decimals: Double; N without: Integer, or Long from 10 digits on; L: Boolean; D: Date. */
	private static Class<?> typeOf(DBFField field) {
		switch (field.getType().getCharCode()) {
		case 'C':
			return String.class;
		case 'N':
			if (field.getDecimalCount() == 0) return field.getLength() < 10 ? Integer.class : Long.class;
			return Double.class;
		case 'F':
			return Double.class;
		case 'L':
			return Boolean.class;
		case 'D':
			return Date.class;
		default:
			return Object.class;
		}
	}

	/** The CRS named in the .prj, or null when there is none. */
	private CoordinateReferenceSystem readCrs() throws IOException {
		File prj = sibling(".prj");
		if (!prj.exists()) return null;
		String wkt = new String(Files.readAllBytes(prj.toPath()), StandardCharsets.ISO_8859_1).trim();
		String code = null;
		Matcher authority = AUTHORITY.matcher(wkt);
		while (authority.find()) {
			if (depth(wkt, authority.start()) == 1) code = authority.group(1);
		}
		Matcher name = NAME.matcher(wkt);
		if (code == null && name.find()) {
			Matcher utm = UTM.matcher(name.group(2));
			if (name.group(1).equals("PROJCS") && utm.matches()) {
				code = String.valueOf((utm.group(2).equalsIgnoreCase("N") ? 32600 : 32700)
						+ Integer.parseInt(utm.group(1)));
			} else if (name.group(1).equals("GEOGCS") && WGS84.matcher(name.group(2)).matches()) {
				code = "4326";
			} else {
				code = epsgCode(name.group(2));
			}
		}
		if (code == null) throw new IOException("Unsupported CRS in " + prj + ": " + wkt);
		try {
			return CRS.decode("EPSG:" + code);
		} catch (FactoryException e) {
			throw new IOException("Unsupported CRS in " + prj + ": " + wkt, e);
		}
	}

	/** The code of the CRS of that name (ESRI or EPSG form) in proj4j's EPSG table, or null. */
	private static synchronized String epsgCode(String name) throws IOException {
		if (EPSG_NAMES.isEmpty()) {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					CRS.class.getResourceAsStream("/proj4/nad/epsg"), StandardCharsets.ISO_8859_1))) {
				String title = null;
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					Matcher entry = EPSG_ENTRY.matcher(line);
					if (line.startsWith("#")) title = line.substring(1);
					else if (title != null && entry.find()) EPSG_NAMES.putIfAbsent(normalise(title), entry.group(1));
				}
			}
		}
		return EPSG_NAMES.get(normalise(name));
	}

	/**
	 * What ESRI and EPSG names of one CRS share: lower case without a GCS_ prefix, years as two digits
	 * (ETRS_1989, ETRS89), no "Kruger" (DHDN_3_Degree_Gauss_Zone_4), letters and digits only.
	 */
	private static String normalise(String name) {
		return name.toLowerCase().replaceFirst("^\\s*gcs_", "").replaceAll("(?<!\\d)19(\\d\\d)(?!\\d)", "$1")
				.replace("kruger", "").replaceAll("[^a-z0-9]", "");
	}

	private static int depth(String wkt, int end) {
		int depth = 0;
		for (int i = 0; i < end; i++) {
			char c = wkt.charAt(i);
			if (c == '[' || c == '(') depth++;
			else if (c == ']' || c == ')') depth--;
		}
		return depth;
	}

	private List<Feature> readFeatures() throws IOException {
		FeatureType schema = getSchema(name);
		ByteBuffer shapes = ByteBuffer.wrap(Files.readAllBytes(shp.toPath()));
		List<Feature> features = new ArrayList<>();
		try (DBFReader dbf = openDbf()) {
			int position = 100;
			Object[] row;
			while (position + 8 <= shapes.limit() && (row = dbf.nextRecord()) != null) {
				int length = 2 * shapes.order(ByteOrder.BIG_ENDIAN).getInt(position + 4);
				shapes.order(ByteOrder.LITTLE_ENDIAN).position(position + 8);
				Geometry geometry = readShape(shapes);
				position += 8 + length;
				if (Boolean.TRUE.equals(row[0])) continue;

				Map<String, Object> attributes = new HashMap<>();
				attributes.put("the_geom", geometry);
				for (int i = 1; i < schema.getAttributeCount(); i++) {
					AttributeType type = schema.getAttributeType(i);
					attributes.put(type.getName(), convert(row[i], type.getType()));
				}
				features.add(new Feature(geometry, attributes));
			}
		}
		return features;
	}

	private static Object convert(Object value, Class<?> type) {
		if (value instanceof Date) {
			// "00000000", the empty date, comes out of the reader as a date before year 1.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime((Date) value);
			return calendar.get(Calendar.ERA) == GregorianCalendar.BC ? null : value;
		}
		if (!(value instanceof Number)) return value;
		Number number = (Number) value;
		if (type == Integer.class) return number.intValue();
		if (type == Long.class) return number.longValue();
		if (type == Double.class) return number.doubleValue();
		return value;
	}

	private static Geometry readShape(ByteBuffer in) throws IOException {
		int type = in.getInt();
		if (type == 0) return null;
		if (type == 31) throw new IOException("Multipatch records are not supported");
		switch (type % 10) {
		case 1:
			return FACTORY.createPoint(new Coordinate(in.getDouble(), in.getDouble()));
		case 8:
			in.position(in.position() + 32);
			return FACTORY.createMultiPoint(readPoints(in, in.getInt()));
		case 3:
		case 5:
			in.position(in.position() + 32);
			int numParts = in.getInt();
			int numPoints = in.getInt();
			int[] starts = new int[numParts + 1];
			for (int i = 0; i < numParts; i++) starts[i] = in.getInt();
			starts[numParts] = numPoints;
			List<Coordinate[]> parts = new ArrayList<>();
			for (int i = 0; i < numParts; i++) parts.add(readPoints(in, starts[i + 1] - starts[i]));
			return type % 10 == 3 ? lines(parts) : polygons(parts);
		default:
			throw new IOException("Unknown shape type " + type);
		}
	}

	private static Coordinate[] readPoints(ByteBuffer in, int count) {
		Coordinate[] points = new Coordinate[count];
		for (int i = 0; i < count; i++) points[i] = new Coordinate(in.getDouble(), in.getDouble());
		return points;
	}

	private static Geometry lines(List<Coordinate[]> parts) {
		if (parts.size() == 1) return FACTORY.createLineString(parts.get(0));
		LineString[] lines = new LineString[parts.size()];
		for (int i = 0; i < lines.length; i++) lines[i] = FACTORY.createLineString(parts.get(i));
		return FACTORY.createMultiLineString(lines);
	}

	/**
	 * Clockwise rings are shells, counter-clockwise ones holes of the shell that covers them (a
	 * hole that no shell covers counts as a shell). One shell gives a Polygon, several a MultiPolygon.
	 */
	private static Geometry polygons(List<Coordinate[]> rings) {
		List<LinearRing> shells = new ArrayList<>();
		List<LinearRing> holes = new ArrayList<>();
		for (Coordinate[] ring : rings) {
			(CGAlgorithms.isCCW(ring) ? holes : shells).add(FACTORY.createLinearRing(ring));
		}
		List<List<LinearRing>> holesOf = new ArrayList<>();
		List<Polygon> shellAreas = new ArrayList<>();
		for (LinearRing shell : shells) {
			holesOf.add(new ArrayList<>());
			shellAreas.add(FACTORY.createPolygon(shell, null));
		}
		int shellCount = shells.size();
		for (LinearRing hole : holes) {
			int owner = -1;
			for (int i = 0; i < shellCount && owner < 0; i++) {
				if (shellCount == 1 || shellAreas.get(i).covers(hole)) owner = i;
			}
			if (owner < 0) {
				shells.add(hole);
				holesOf.add(new ArrayList<>());
			} else {
				holesOf.get(owner).add(hole);
			}
		}
		Polygon[] polygons = new Polygon[shells.size()];
		for (int i = 0; i < polygons.length; i++) {
			polygons[i] = FACTORY.createPolygon(shells.get(i), holesOf.get(i).toArray(new LinearRing[0]));
		}
		return polygons.length == 1 ? polygons[0] : FACTORY.createMultiPolygon(polygons);
	}
}

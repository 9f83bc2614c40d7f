/*
 * Stand-in for Repast Simphony's ShapefileWriter: only the members this project calls. DBF by JavaDBF, CRS work by
 * the GeoTools stand-in.
 */
package repast.simphony.space.gis;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.geotools.referencing.CRS;
import org.locationtech.proj4j.CRSFactory;
import org.opengis.referencing.FactoryException;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;
import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

/**
 * Writes the objects of one layer of a geography as a shapefile (.shp, .shx, .dbf in UTF-8 with its
 * .cpg, and a .prj when the geography's CRS has an EPSG code): their geometries and their readable
 * bean properties of number, boolean and string type; a getter that throws gives an empty value.
 */
public class ShapefileWriter {

	private final Geography<?> geography;

	public ShapefileWriter(Geography<?> geography) {
		this.geography = geography;
	}

	public void write(String layerName, URL url) {
		Collection<?> layer = geography.getLayer(layerName);
		List<Object> objects = layer == null ? new ArrayList<>() : new ArrayList<>(layer);
		try {
			String base = new File(url.toURI()).getPath().replaceFirst("(?i)\\.shp$", "");
			writeShapes(objects, base);
			writeDbf(objects, base);
			Files.write(new File(base + ".cpg").toPath(), "UTF-8".getBytes(StandardCharsets.US_ASCII));
			String wkt = wkt();
			// In this stub a .prj is written only when the geography's CRS has an EPSG code that
			// is found in proj4j's table; Repast, which writes through GeoTools' shapefile store,
			// writes a .prj from the WKT of any CRS that the layer has.
			if (wkt != null) Files.write(new File(base + ".prj").toPath(), wkt.getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write " + url, e);
		} catch (URISyntaxException | IntrospectionException e) {
			throw new IllegalArgumentException("Cannot write " + url + ": " + e.getMessage(), e);
		}
	}

	// ---- .shp and .shx

	private void writeShapes(List<Object> objects, String base) throws IOException {
		List<Geometry> geometries = new ArrayList<>();
		int type = 0;
		Envelope bounds = new Envelope();
		for (Object obj : objects) {
			Geometry geometry = geography.getGeometry(obj);
			geometries.add(geometry);
			if (geometry == null || geometry.isEmpty()) continue;
			int t = shapeType(geometry);
			if (type != 0 && t != type) {
				if ((t == 1 || t == 8) && (type == 1 || type == 8)) t = 8;
				else throw new IllegalArgumentException("Layer mixes geometry types: " + geometry.getGeometryType());
			}
			type = t;
			bounds.expandToInclude(geometry.getEnvelopeInternal());
		}
		List<ByteBuffer> records = new ArrayList<>();
		int shpLength = 100;
		for (Geometry geometry : geometries) {
			ByteBuffer record = record(geometry, type);
			records.add(record);
			shpLength += 8 + record.capacity();
		}
		try (OutputStream shp = new FileOutputStream(base + ".shp");
				OutputStream shx = new FileOutputStream(base + ".shx")) {
			shp.write(header(type, bounds, shpLength));
			shx.write(header(type, bounds, 100 + 8 * records.size()));
			int offset = 100;
			for (int i = 0; i < records.size(); i++) {
				int length = records.get(i).capacity();
				ByteBuffer head = ByteBuffer.allocate(8).putInt(i + 1).putInt(length / 2);
				shp.write(head.array());
				shp.write(records.get(i).array());
				shx.write(ByteBuffer.allocate(8).putInt(offset / 2).putInt(length / 2).array());
				offset += 8 + length;
			}
		}
	}

	private static int shapeType(Geometry geometry) {
		if (geometry instanceof Point) return 1;
		if (geometry instanceof MultiPoint) return 8;
		if (geometry instanceof LineString || geometry instanceof MultiLineString) return 3;
		if (geometry instanceof Polygon || geometry instanceof MultiPolygon) return 5;
		throw new IllegalArgumentException("No shapefile type for " + geometry.getGeometryType());
	}

	private static byte[] header(int type, Envelope bounds, int length) {
		ByteBuffer header = ByteBuffer.allocate(100);
		header.putInt(0, 9994).putInt(24, length / 2);
		header.order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, type);
		if (!bounds.isNull()) {
			header.putDouble(36, bounds.getMinX()).putDouble(44, bounds.getMinY())
					.putDouble(52, bounds.getMaxX()).putDouble(60, bounds.getMaxY());
		}
		return header.array();
	}

	/** The record content: shells clockwise, holes counter-clockwise; an empty geometry as a null shape. */
	private static ByteBuffer record(Geometry geometry, int type) {
		if (geometry == null || geometry.isEmpty()) {
			return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0);
		}
		if (type == 1) {
			Coordinate c = geometry.getCoordinate();
			return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putDouble(c.x).putDouble(c.y);
		}
		List<Coordinate[]> parts = new ArrayList<>();
		if (type == 8) {
			parts.add(geometry.getCoordinates());
		}
		for (int i = 0; i < geometry.getNumGeometries(); i++) {
			Geometry part = geometry.getGeometryN(i);
			if (type == 3) {
				parts.add(part.getCoordinates());
			} else if (type == 5) {
				Polygon polygon = (Polygon) part;
				parts.add(oriented(polygon.getExteriorRing().getCoordinates(), false));
				for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
					parts.add(oriented(polygon.getInteriorRingN(h).getCoordinates(), true));
				}
			}
		}
		int numPoints = 0;
		for (Coordinate[] part : parts) numPoints += part.length;
		boolean multiPoint = type == 8;
		ByteBuffer record = ByteBuffer.allocate((multiPoint ? 40 : 44 + 4 * parts.size()) + 16 * numPoints)
				.order(ByteOrder.LITTLE_ENDIAN);
		Envelope envelope = geometry.getEnvelopeInternal();
		record.putInt(type).putDouble(envelope.getMinX()).putDouble(envelope.getMinY())
				.putDouble(envelope.getMaxX()).putDouble(envelope.getMaxY());
		if (!multiPoint) record.putInt(parts.size());
		record.putInt(numPoints);
		int start = 0;
		for (Coordinate[] part : parts) {
			if (!multiPoint) record.putInt(start);
			start += part.length;
		}
		for (Coordinate[] part : parts) {
			for (Coordinate c : part) record.putDouble(c.x).putDouble(c.y);
		}
		return record;
	}

	private static Coordinate[] oriented(Coordinate[] ring, boolean counterClockwise) {
		if (CGAlgorithms.isCCW(ring) == counterClockwise) return ring;
		Coordinate[] reversed = new Coordinate[ring.length];
		for (int i = 0; i < ring.length; i++) reversed[i] = ring[ring.length - 1 - i];
		return reversed;
	}

	// ---- .dbf

	private void writeDbf(List<Object> objects, String base) throws IOException, IntrospectionException {
		List<Method> getters = new ArrayList<>();
		List<String> names = new ArrayList<>();
		if (!objects.isEmpty()) {
			for (PropertyDescriptor pd : Introspector.getBeanInfo(objects.get(0).getClass(), Object.class)
					.getPropertyDescriptors()) {
				Class<?> type = pd.getPropertyType();
				if (pd.getReadMethod() != null && type != null && (type == String.class || isNumber(type)
						|| type == boolean.class || type == Boolean.class)) {
					getters.add(pd.getReadMethod());
					names.add(pd.getName());
				}
			}
		}
		Object[][] rows = new Object[objects.size()][getters.size()];
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < getters.size(); c++) {
				try {
					rows[r][c] = getters.get(c).invoke(objects.get(r));
				} catch (ReflectiveOperationException | RuntimeException e) {
					rows[r][c] = null;
				}
			}
		}
		List<DBFField> fields = new ArrayList<>();
		Set<String> used = new HashSet<>();
		for (int c = 0; c < getters.size(); c++) {
			fields.add(field(fieldName(names.get(c), used), getters.get(c).getReturnType(), rows, c));
		}
		if (fields.isEmpty()) {
			// A DBF needs a field: the record number stands in.
			fields.add(new DBFField("FID", DBFDataType.NUMERIC, Math.max(1, String.valueOf(rows.length).length()), 0));
			for (int r = 0; r < rows.length; r++) rows[r] = new Object[] { r };
		}
		try (OutputStream out = new FileOutputStream(base + ".dbf")) {
			DBFWriter writer = new DBFWriter(out, StandardCharsets.UTF_8);
			writer.setFields(fields.toArray(new DBFField[0]));
			for (Object[] row : rows) writer.addRecord(row);
			writer.close();
		}
	}

	private static boolean isNumber(Class<?> type) {
		return Number.class.isAssignableFrom(type) || type == int.class || type == long.class
				|| type == short.class || type == byte.class || type == double.class || type == float.class;
	}

	/** At most 10 characters, unique. */
	private static String fieldName(String name, Set<String> used) {
		String field = name.length() > 10 ? name.substring(0, 10) : name;
		for (int i = 1; !used.add(field.toUpperCase()); i++) {
			String suffix = String.valueOf(i);
			field = (name.length() > 10 - suffix.length() ? name.substring(0, 10 - suffix.length()) : name) + suffix;
		}
		return field;
	}

	/**
	 * String: C as wide as the longest value; boolean: L; int, short, byte: N as wide as the longest
	 * value; long: N at least 10 wide; other numbers: N(32, 15).
	 */
	private static DBFField field(String name, Class<?> type, Object[][] rows, int column) {
		if (type == boolean.class || type == Boolean.class) return new DBFField(name, DBFDataType.LOGICAL);
		boolean whole = type == int.class || type == Integer.class || type == short.class || type == Short.class
				|| type == byte.class || type == Byte.class || type == long.class || type == Long.class;
		if (type != String.class && !whole) return new DBFField(name, DBFDataType.NUMERIC, 32, 15);
		int width = 1;
		for (Object[] row : rows) {
			if (row[column] != null) {
				width = Math.max(width, row[column].toString().getBytes(StandardCharsets.UTF_8).length);
			}
		}
		if (type == String.class) return new DBFField(name, DBFDataType.CHARACTER, Math.min(254, width));
		if (type == long.class || type == Long.class) width = Math.max(10, width);
		return new DBFField(name, DBFDataType.NUMERIC, width, 0);
	}

	// ---- .prj

	/** WKT 1 of the geography's CRS from proj4j's EPSG table, or null when it has no EPSG code. */
	private String wkt() throws IOException {
		String code;
		try {
			code = CRS.lookupIdentifier(geography.getCRS(), Set.of("EPSG"), true);
		} catch (FactoryException e) {
			return null;
		}
		if (code == null) return null;
		Properties table = new Properties();
		try (InputStream in = CRSFactory.class.getResourceAsStream("/proj4/wkt/epsg.properties")) {
			table.load(in);
		}
		String wkt = table.getProperty(code.substring(code.indexOf(':') + 1));
		// Without AXIS the WKT 1 order is east (longitude) before north, as in shapefiles; GDAL then
		// tells the EPSG code of a geographic CRS as well.
		return wkt == null ? null : wkt.replaceAll(",\\s*AXIS\\[[^\\]]*\\]", "");
	}
}

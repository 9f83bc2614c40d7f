package de.selbenor.sesamgim.param;

import com.vividsolutions.jts.geom.Coordinate;

import de.selbenor.parma.definition.PmParameterDefinition;
import de.selbenor.sesamgim.util.GCalendarProvider;

import java.util.Calendar;

/**
 * Basic parameters: input files, geography, output and agent scale.
 */
public enum GBasicPa implements PmParameterDefinition {

	/** Whether created agents are also added to their market cell context. */
	ADD_AGENTS_TO_MC(Boolean.class, Boolean.TRUE),
	/** Whether market cell contexts are added to the area context they lie in. */
	ADD_MC_TO_AREA(Boolean.class, Boolean.TRUE),
	/** CSV file with the agents' milieu groups and positions (GFileAgentInitialiser). */
	AGENT_POS_FILENAME(String.class, null),
	/** Shapefile of the areas. */
	AREAS_SHAPEFILE(String.class, null),
	/** Name of the root context's area geography projection. */
	AREA_PROJECTION_NAME(String.class, "AreaGeography"),
	/** Coordinate class with a (double, double) constructor used for read positions. */
	COORDINATE_CLASS(Class.class, Coordinate.class),
	/** Coordinate reference system of the root geography. */
	CRS(String.class, "EPSG:4326"),
	/** SRID of the geometry factory; must fit the CRS. */
	SPATIALREFERENCEID(Integer.class, 4326),
	/** Lower x bound of the (toroidal) field. */
	FIELD_LOWER_X(Double.class, 0.0),
	/** Lower y bound of the (toroidal) field. */
	FIELD_LOWER_Y(Double.class, 0.0),
	/** Upper x bound of the (toroidal) field. */
	FIELD_UPPER_X(Double.class, 100.0),
	/** Upper y bound of the (toroidal) field. */
	FIELD_UPPER_Y(Double.class, 100.0),
	/**
	 * Radius of the circle groups are placed on: around their cell by GAreaAgentInitialiser (0 places them
	 * at random), around their area's centroid by the database and CSV initialisers (0: at the centroid).
	 */
	GROUP_POSITION_RADIUS(Float.class, 0f),
	/** Shapefile of the inhabited areas. */
	INHABITED_AREAS_SHAPEFILE(String.class, null),
	/** Name of the inhabited area geography; null uses the root geography. */
	INHABITED_AREA_GEOGRAPHY_NAME(String.class, null),
	/** ID of the initialisation parameter set (e.g. in the agent table). */
	INIT_PARAM_ID(Integer.class, 1),
	/** Shapefile of the market cells. */
	MC_SHAPEFILE(String.class, null),
	/** Number of households one agent stands for. */
	NUM_HH_PER_AGENT(Integer.class, 1),
	/** Whether the root geography is written to shapefiles after initialisation. */
	OUTPUT_ROOT_GEOGRAPHY_SHAPEFILE(Boolean.class, Boolean.FALSE),
	/** Folder shapefile output is written to. */
	SHAPEFILE_OUTPUT_FOLDER(String.class, "./output"),
	/** Start date of the simulation. */
	START(Calendar.class, GCalendarProvider.getCalendar(2010, 0, 1, 0, 0, 0)),
	/**
	 * Whether a market cell goes to the area its shape's centroid lies in; false: to the area its whole
	 * shape lies within.
	 */
	USE_CENTROID_TO_INIT_MC(Boolean.class, Boolean.TRUE);

	private final Class<?> type;
	private final Object defaultValue;

	private GBasicPa(Class<?> type, Object defaultValue) {
		this.type = type;
		this.defaultValue = defaultValue;
	}

	@Override
	public Class<?> getType() {
		return type;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}
}

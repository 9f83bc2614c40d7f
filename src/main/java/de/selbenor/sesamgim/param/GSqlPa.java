package de.selbenor.sesamgim.param;

import de.selbenor.parma.definition.PmParameterDefinition;

/**
 * Database connection, table and column names.
 */
public enum GSqlPa implements PmParameterDefinition {

	/** Location (host) of the database server. */
	LOCATION(String.class, null),
	/** Name of the database. */
	DBNAME(String.class, null),
	/** Database user. */
	USER(String.class, null),
	/** Password of the database user. */
	PASSWORD(String.class, null),
	/** Table of the initial agents (id, x, y, milieu). */
	TBLNAME_INIT_AGENTS(String.class, "init_agents"),
	/** Table of the households per market cell (MZ_ID, year, milieu, hhsize, households). */
	TBLNAME_MC_HOUSEHOLDS(String.class, "mc_households"),
	/** Column of the x coordinate. */
	COL_NAME_X_COORD(String.class, "x"),
	/** Column of the y coordinate. */
	COL_NAME_Y_COORD(String.class, "y"),
	/** Column of the milieu group. */
	COL_NAME_MILIEU_GROUP(String.class, "milieu");

	private final Class<?> type;
	private final Object defaultValue;

	private GSqlPa(Class<?> type, Object defaultValue) {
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

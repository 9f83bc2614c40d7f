-- Tables of the sesamgim database (MariaDB); loaded by config/db/setup.sh.

-- Agents of GDbAgentInitialiser (GSqlPa.TBLNAME_INIT_AGENTS; columns GSqlPa.COL_NAME_*), one set per id (GBasicPa.INIT_PARAM_ID).
CREATE TABLE IF NOT EXISTS init_agents (
  id INT NOT NULL,
  x DOUBLE NOT NULL,
  y DOUBLE NOT NULL,
  milieu INT NOT NULL,
  KEY (id)
);

-- Stored matchings of GAggregateAgents (GAggregatePa.AGGREGATE_MYSQL_TABLE).
CREATE TABLE IF NOT EXISTS aggregate_matching (
  number INT NOT NULL,
  groupID INT NOT NULL,
  paramID INT NOT NULL,
  agent INT NOT NULL,
  matching INT NOT NULL,
  KEY (number, groupID, paramID)
);

-- Parameter ids whose matchings a parameter id may reuse (GAggregatePa.AGGREGATE_ALIA_MYSQL_TABLE).
CREATE TABLE IF NOT EXISTS aggregate_alias (
  paramID INT NOT NULL,
  alias INT NOT NULL
);

-- Household statistics of the market cells (GSqlPa.TBLNAME_MC_HOUSEHOLDS):
CREATE TABLE IF NOT EXISTS mc_households (
  MZ_ID VARCHAR(32) NOT NULL,
  year INT NOT NULL,
  milieu INT NOT NULL,
  hhsize INT NOT NULL,
  households INT NOT NULL,
  PRIMARY KEY (MZ_ID, year, milieu, hhsize)
);

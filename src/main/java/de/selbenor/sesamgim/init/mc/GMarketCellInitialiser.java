/*
 * Builds the market cell contexts in one pass. The shapefile loader reads each feature into the
 * root geography and calls back getNewMcContext on this object to create the cell. Once all cells
 * are read, the household table is loaded once into structures keyed by MZ_ID, and every cell then
 * gets its centroid as location, its structure and, optionally, one milieu context per milieu id.
 * Cells must already be in the geography when their centroid is taken, so the loading loop comes
 * first.
 */
package de.selbenor.sesamgim.init.mc;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.context.GMarketCellContext;
import de.selbenor.sesamgim.context.GimAreaContext;
import de.selbenor.sesamgim.context.GimMarketCellContext;
import de.selbenor.sesamgim.context.GimMilieuContext;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.agent.GimMilieuAgent;
import de.selbenor.sesamgim.param.GBasicPa;
import de.selbenor.sesamgim.param.GInitialisersPa;
import de.selbenor.sesamgim.param.GMilieuPa;
import de.selbenor.sesamgim.param.GSqlPa;
import de.selbenor.sesamgim.util.GMarketCellStructure;
import de.selbenor.sesamgim.util.GMySqlService;
import de.selbenor.sesamgim.util.GShapefileLoader;
import de.selbenor.sesamgim.util.GimMilieuKeyMap;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import repast.simphony.space.gis.Geography;

/**
 * This class provides market cell contexts.
 * 
 * Market cells are loaded from the shapefile GBasicPa.MC_SHAPEFILE into the root geography; the
 * attribute MZ_ID of each feature identifies the cell. Each cell gets its location (the centroid
 * of its geometry), its household structure from the table GSqlPa.TBLNAME_MC_HOUSEHOLDS and, if
 * GInitialisersPa.INITIALISER_MILIEU is set, one milieu context per milieu of GMilieuPa.MILIEUS.
 * The initialiser serves as its own {@link GimMcInitialiseService}.
 * 
 * @param <AgentT>
 *            agent class
 */
public class GMarketCellInitialiser<AgentT extends GimMilieuAgent<AgentT>> implements GimMarketCellInitialiser<AgentT>,
		GimMcInitialiseService<AgentT> {
	private static Logger logger = Logger.getLogger(GMarketCellInitialiser.class);

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void initMarketCells() {
		// A missing file stops initialisation with IllegalArgumentException instead of reading an
		// empty set of cells.
		File mcShapeFile = new File((String) PmParameterManager.getParameter(GBasicPa.MC_SHAPEFILE));
		if (!mcShapeFile.exists()) {
			logger.error(new StringBuilder().append("The specified shape file (").append(mcShapeFile).append(") does not exist!").toString());
			throw new IllegalArgumentException(new StringBuilder().append("The specified shape file (").append(mcShapeFile).append(") does not exist!").toString());
		}
		logger.info(new StringBuilder().append("Init market cells from ").append(mcShapeFile).toString());
		Geography<Object> rootGeography = GManager.getMan().getRootGeography();
		List<GimMarketCellContext<AgentT>> mcs = new ArrayList<GimMarketCellContext<AgentT>>();
		try {
			// Passing this to next() makes the loader create cells through getNewMcContext.
			GShapefileLoader<AgentT, GimMarketCellContext<AgentT>> mcLoader = new GShapefileLoader<AgentT, GimMarketCellContext<AgentT>>(
					(Class) GMarketCellContext.class, mcShapeFile.toURI().toURL(), rootGeography);
			// Features in no area context give null and are left out.
			while (mcLoader.hasNext()) {
				GimMarketCellContext<AgentT> mc = mcLoader.next(this);
				if (mc != null)
					mcs.add(mc);
			}
		} catch (MalformedURLException e) {
			logger.error("MarketCellInitialiser: malformed URL exception when reading market cell shapefile.");
			e.printStackTrace();
		}
		logger.info(new StringBuilder().append("Number of market cells: ").append(mcs.size()).toString());

		// One query for all cells, run after loading, not once per cell.
		Map<String, GMarketCellStructure> structures = readMcStructures();
		// A null class skips milieu creation entirely.
		Class<?> milieuClass = (Class<?>) PmParameterManager.getParameter(GInitialisersPa.INITIALISER_MILIEU);
		for (GimMarketCellContext<AgentT> mc : mcs) {
			// Relies on the loader having put the cell into the root geography.
			mc.setLocation(rootGeography.getGeometry(mc).getCentroid());
			// A cell without rows in the table keeps a structure of zeros.
			GMarketCellStructure structure = structures.get(mc.getMZ_ID());
			if (structure == null) {
				logger.warn(new StringBuilder().append("No households for market cell ").append(mc).toString());
				structure = new GMarketCellStructure();
			}
			mc.setMcStructure(structure);
			// Milieu contexts must exist before agents arrive: the cell caches its milieu map on
			// first use.
			if (milieuClass != null) {
				// One milieu context per milieu id in the map.
				for (Integer milieuId : ((GimMilieuKeyMap) PmParameterManager.getParameter(GMilieuPa.MILIEUS)).values()) {
					try {
						// The class needs a (GimMarketCellContext, int) constructor; any failure
						// is logged and that milieu is left out while the loop continues.
						mc.addSubContext((GimMilieuContext<AgentT>) milieuClass.getConstructor(GimMarketCellContext.class,
								int.class).newInstance(mc, milieuId));
					} catch (NoSuchMethodException e) {
						logger.error("Error during instantiation of milieu context. Message: " + e.getMessage());
						e.printStackTrace();
					} catch (InstantiationException e) {
						logger.error("Error during instantiation of milieu context. Message: " + e.getMessage());
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						logger.error("Error during instantiation of milieu context. Message: " + e.getMessage());
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						logger.error("Error during instantiation of milieu context. Message: " + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Reads the household numbers of all market cells from the table GSqlPa.TBLNAME_MC_HOUSEHOLDS
	 * (columns MZ_ID, year, milieu, hhsize, households).
	 * 
	 * @return the structures by MZ_ID
	 */
	protected Map<String, GMarketCellStructure> readMcStructures() {
		Map<String, GMarketCellStructure> structures = new HashMap<String, GMarketCellStructure>();
		// The table name comes from the parameter and is appended as given.
		String sql = new StringBuilder("SELECT MZ_ID, year, milieu, hhsize, households FROM ").append(
				PmParameterManager.getParameter(GSqlPa.TBLNAME_MC_HOUSEHOLDS)).toString();
		if (logger.isDebugEnabled())
			logger.debug("SQL: " + sql);
		try {
			ResultSet result = GMySqlService.getInstance().connect(sql);
			// A cell has one row per year, milieu and household size; all its rows go into one
			// structure, e.g. two rows with MZ_ID A create one structure that gets setHH twice.
			while (result.next()) {
				GMarketCellStructure structure = structures.get(result.getString("MZ_ID"));
				if (structure == null) {
					structure = new GMarketCellStructure();
					structures.put(result.getString("MZ_ID"), structure);
				}
				structure.setHH(result.getInt("year"), result.getInt("milieu"), result.getInt("hhsize"),
						result.getInt("households"));
			}
			result.close();
		} catch (SQLException e) {
			logger.error("Error in reading market cell households from DB (SQLException: " + e.getMessage() + ")");
			e.printStackTrace();
		} catch (InstantiationException e) {
			logger.error("Error in reading market cell households from DB (InstantiationException: " + e.getMessage() + ")");
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			logger.error("Error in reading market cell households from DB (IllegalAccessException: " + e.getMessage() + ")");
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			logger.error("Error in reading market cell households from DB (ClassNotFoundException: " + e.getMessage() + ")");
			e.printStackTrace();
		} finally {
			// Runs on success and on every caught error.
			GMySqlService.disconnect();
		}
		// After a caught error the map holds only the rows read before it.
		logger.info(new StringBuilder().append("Households read for ").append(structures.size()).append(" market cells").toString());
		return structures;
	}

	@Override
	public GimMarketCellContext<AgentT> getNewMcContext(GimAreaContext<AgentT> area, String mzId) {
		// Called by the shapefile loader for each feature with the area it lies in.
		return new GMarketCellContext<AgentT>(area, mzId);
	}

}

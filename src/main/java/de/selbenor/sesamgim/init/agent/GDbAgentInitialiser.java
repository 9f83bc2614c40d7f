package de.selbenor.sesamgim.init.agent;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.context.GimAreaContext;
import de.selbenor.sesamgim.context.GimGroupContext;
import de.selbenor.sesamgim.context.GimMarketCellContext;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.GimModelInitialiser;
import de.selbenor.sesamgim.init.group.GimGroupInitialiseService;
import de.selbenor.sesamgim.init.group.GimGroupInitialiser;
import de.selbenor.sesamgim.param.GBasicPa;
import de.selbenor.sesamgim.param.GInitialisersPa;
import de.selbenor.sesamgim.param.GMilieuPa;
import de.selbenor.sesamgim.param.GSqlPa;
import de.selbenor.sesamgim.util.GGeoUtils;
import de.selbenor.sesamgim.util.GMySqlService;
import de.selbenor.sesamgim.util.GimMilieuKeyMap;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

import repast.simphony.query.space.gis.WithinQuery;
import repast.simphony.space.gis.Geography;

/**
 * This class initializes agent specifications using an initializer service {@link GimAgentInitialiseService} and directly 
 * connecting to the database backend. 
 * Afterwards, these agents are placed in Geographies and Contexts by defining the agent's base location,
 * the <code>GimMarketCellContext</code> and the <code>GimAreaContext</code> as well as additional groups:
 * <ul>
 * <li>Agent's spatial positions are read from the database.
 * <li>Agents are connected to the specified location context (<code>GimMarketCellContext</code>, <code>GimAreaContext</code>)
 * <li>Neighbourhoods are defined eventually.
 * </ul> 
 * For geographical requests the root geography is queried for intersecting features/contexts.
 * 
 * @param <AgentT> root or super type of the model agents
 */
public class GDbAgentInitialiser<AgentT extends GimMilieuAgent<AgentT>> implements GimAgentInitialiser<AgentT>{
	private static Logger logger = Logger.getLogger(GDbAgentInitialiser.class);

	
	GMySqlService sqlService = GMySqlService.getInstance();
	GimAgentInitialiseService<AgentT> agentIS;
	
	GimGroupInitialiser<AgentT> groupInitialiser = null;
	
	public GDbAgentInitialiser() {
		
	}
	
	/**
	 * Init agent database specifications using the defined {@link #agentIS} (Initialise Service).
	 * Agents are connected to the <code>MarketCellContext</code> and the <code>AreaContextUrb</code>
	 * (if appropriate). Additionally, agents are allocated in the validated dataset.
	 * <p>
	 * The {@link #agentIS} has the possibility to use the allocated agents as centres 
	 * of neighbourhoods. <code>Neighbourhood</code>s can be of type <code>GGroupContext</code> or
	 * a <code>AreaNeighbourhood</code>. The latter can be seen as a minimum subdivision of
	 * an <code>AreaContextUrb</code> in order to create multiple differnt 
	 * social neighourhoods within one particular <code>AreaContextUrb</code>.
	 * </p>
	 */
	@Override
	public Collection<AgentT> initAgents(GimModelInitialiser<AgentT> ginit) {
		Geography<Object> geography = null;
		// A HashSet keeps agents distinct by equals and does not preserve the row order.
		Collection<AgentT> agents = new HashSet<AgentT>();
		// agentIS must exist before the result loop calls initAgent.
		initInitialisers();
		
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT "); 
		sql.append(PmParameterManager.getParameter(GSqlPa.COL_NAME_X_COORD)).append(", ");
		sql.append(PmParameterManager.getParameter(GSqlPa.COL_NAME_Y_COORD)).append(", ");
		sql.append(PmParameterManager.getParameter(GSqlPa.COL_NAME_MILIEU_GROUP)).append(" ");
		sql.append("FROM ").append(PmParameterManager.getParameter(GSqlPa.TBLNAME_INIT_AGENTS)).append(" ");
		// The row filter uses the fixed column name id and the INIT_PARAM_ID parameter, which must
		// be an Integer.
		sql.append("WHERE ").append(" id = ").append(((Integer)PmParameterManager.getParameter(GBasicPa.INIT_PARAM_ID)).intValue()).append(" ");
		// Rows arrive sorted by milieu group, then x, then y, so initAgent sees all agents of one
		// group before the next group.
		sql.append("ORDER BY ").append(PmParameterManager.getParameter(GSqlPa.COL_NAME_MILIEU_GROUP));
		sql.append(", ").append(PmParameterManager.getParameter(GSqlPa.COL_NAME_X_COORD));
		sql.append(", ").append(PmParameterManager.getParameter(GSqlPa.COL_NAME_Y_COORD)).append(";");
		if (logger.isDebugEnabled()) logger.debug("SQL: "+sql);
		
		geography = GManager.getMan().getRootGeography();
		// An SRID mismatch is only logged; initialisation continues.
		if (GGeoUtils.getSRID(geography.getCRS()) != GManager.getMan().getGeomFactory().getSRID()) logger.error("EPSG codes of geography and geometry factory do not match (geography: "
				+GGeoUtils.getSRID(geography.getCRS())+" != geometry factory: "+GManager.getMan().getGeomFactory().getSRID()+")");
		
		try {
			ResultSet result = sqlService.connect(sql.toString());
			while (result.next()) {
				if (logger.isDebugEnabled()) logger.debug("Init agent using "+agentIS.getClass());
				AgentT agent = agentIS.initAgent(result.getInt((String)PmParameterManager.getParameter(GSqlPa.COL_NAME_MILIEU_GROUP)));
				
				// The coordinate class is configurable and must offer a public constructor taking
				// (double, double).
				@SuppressWarnings("unchecked")
				Class<Coordinate> coordClass = (Class<Coordinate>)PmParameterManager.getParameter(GBasicPa.COORDINATE_CLASS);
				Point p = null;
				try {
					p = GManager.getMan().getGeomFactory().createPoint(
							coordClass.getConstructor(double.class, double.class).newInstance(
									result.getDouble((String)PmParameterManager.getParameter(GSqlPa.COL_NAME_X_COORD)),
									result.getDouble((String)PmParameterManager.getParameter(GSqlPa.COL_NAME_Y_COORD)))
								);
				} catch (Exception e) {
					logger.error("Exception when instantiating Coordinate class "+coordClass);
					e.printStackTrace();
					// a row without a position gives no agent
					continue;
				}
				
				geography.move(agent, p);
				agents.add(agent);
				if (logger.isDebugEnabled()) logger.debug("Place agent ("+agent+") at "+p);
			}
			result.close();
		} catch (SQLException e) {
			logger.error("Error in initialising agents from DB (SQLException: "+e.getMessage()+")");
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (InstantiationException e) {
			logger.error("Error in initialising agents from DB (InstantiationException: "+e.getMessage()+")");
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			logger.error("Error in initialising agents from DB (IllegalAccessException: "+e.getMessage()+")");
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			logger.error("Error in initialising agents from DB (ClassNotFoundException: "+e.getMessage()+")");
			e.printStackTrace();
		} finally {
			// Runs after a normal read and after each caught exception alike.
			GMySqlService.disconnect();
		}
		
		// A query that yields no agent for the configured id stops initialisation here, before any
		// context is assigned.
		if (agents.size() == 0) {
			logger.error("No dataset defined in "+PmParameterManager.getParameter(GSqlPa.TBLNAME_INIT_AGENTS)+" for ID "+PmParameterManager.getParameter(GBasicPa.INIT_PARAM_ID));
			throw new IllegalArgumentException("No dataset defined in "+PmParameterManager.getParameter(GSqlPa.TBLNAME_INIT_AGENTS)+" for ID "+PmParameterManager.getParameter(GBasicPa.INIT_PARAM_ID));
		}
		
		logger.info("Initialised "+agents.size()+" agents.");
		
		/*
		 * Allocate agents in contexts
		 */
		assignContexts(agents, ginit);
		
		return agents;
	}


	/**
	 * Allocate agents from the given {@link GimAgentInitialiser} to the geographical contexts and the agent contexts defined 
	 * in the GIS backend. 
	 * // TODO outsource statement to GimAgentInitialiseService: "Therein, a set of configured group contexts describe 
	 * the existing real groups in the definition region."
	 * 
	 * @param agents
	 * 		All stored agent specifications from the <code>GimAgentInitialiser</code>
	 * @param gimInitialiser 
	 * 		Passed for assigning the group contexts to model initialisation mechanism. 
	 */
	private void assignContexts(Collection<AgentT> agents, GimModelInitialiser<AgentT> gimInitialiser) {
		ArrayList<GimGroupContext<AgentT>> gcs = new ArrayList<GimGroupContext<AgentT>>();
		Geography geography = GManager.getMan().getRootGeography();
		GimGroupContext<AgentT> gc = null;
		GimAreaContext<AgentT> area;
		GimMarketCellContext<AgentT> mContext;
		/**
		 * When doing context initialisation once per Market Cell, use this map 
		 */
		Map<GimMarketCellContext<AgentT>, GimGroupInitialiser<AgentT>> gcInitialiserMap = new HashMap<GimMarketCellContext<AgentT>, GimGroupInitialiser<AgentT>>();
		/**
		 * When doing context initialisation once per Area Context, use this map 
		 */
		Map<GimAreaContext<AgentT>, GimGroupInitialiser<AgentT>> acInitialiserMap = new HashMap<GimAreaContext<AgentT>, GimGroupInitialiser<AgentT>>();
		
		/*
		 * Check, which group context initialisation mode is enabled
		 */
		if (mcsInitialised()) {
			/*
			 * Data about agents in market cells fo each milieu group are stored in
			 */
			Map<GimMarketCellContext<AgentT>, int[]> milieuSums =  new HashMap<GimMarketCellContext<AgentT>, int[]>();
			/*
			 * Collect agents for each milieu and market cell
			 */
			for (AgentT agent : agents) {
				// HashMap accepts a null key, so agents outside every market cell are counted
				// together under null and get a group initialiser of their own.
				mContext = identifyMc(agent);
				if (!milieuSums.containsKey(mContext)) milieuSums.put(mContext, new int[((GimMilieuKeyMap)PmParameterManager.getParameter(GMilieuPa.MILIEUS)).size()]);
				// Milieu groups are 1-based, so group g is counted at index g-1. The array has one
				// slot per entry of the MILIEUS map; for example, with 5 milieus an agent of group
				// 3 increments slot 2.
				milieuSums.get(mContext)[agent.getMilieuGroup()-1]++;
			}			
			/*
			 * Initialise group contexts for each market cell
			 */
			for (GimMarketCellContext<AgentT> gcc : milieuSums.keySet()) {
				logger.info("Initialse group initialiser for "+gcc);
				gcInitialiserMap.put(gcc, initGroupInitialiser(gcc, milieuSums.get(gcc)));
			}
		}
		else {
			/*
			 * Data about agents in area context fo each milieu group are stored in
			 */
			Map<GimAreaContext<AgentT>, int[]> milieuSums =  new HashMap<GimAreaContext<AgentT>, int[]>();
			/*
			 * Collect agents for each milieu and area
			 */
			for (AgentT agent : agents) {
				area = identifyAc(agent);
				if (!milieuSums.containsKey(area)) milieuSums.put(area, new int[((GimMilieuKeyMap)PmParameterManager.getParameter(GMilieuPa.MILIEUS)).size()]);
				milieuSums.get(area)[agent.getMilieuGroup()-1]++;
			}
			/*
			 * Initialise group contexts for each area
			 */
			for (GimAreaContext<AgentT> acc : milieuSums.keySet()) {
				logger.info("Initialse group initialiser for "+acc);
				// In area mode no market cell is passed, so the group initialiser receives null as
				// its market cell.
				acInitialiserMap.put(acc, initGroupInitialiser(null, milieuSums.get(acc)));
			}
		}
		
		/*
		 * Allocate agents
		 */
		for (AgentT agent : agents) {
			area = identifyAc(agent);
			mContext = identifyMc(agent);
			
			// gcInitialiserMap is filled only in market-cell mode, so a non-empty map selects
			// market-cell mode. The emptiness check at the end of initAgents means at least one
			// entry exists in that mode.
			if (!gcInitialiserMap.isEmpty()){
				// TODO Problems, if agent is not allocated to a group context in the market cell
				this.groupInitialiser = gcInitialiserMap.get(mContext);
			} else {
				this.groupInitialiser = acInitialiserMap.get(area);
			}
			
			/*
			 * Agents allocated to GCs
			 */
			if (this.groupInitialiser != null && agent instanceof GimGroupAgent<?>) {
				gc = this.groupInitialiser.getGroupContext(agent);
				// Each group context enters gcs once. Only the first agent that meets it attaches
				// it to a parent context and positions it.
				if (!gcs.contains(gc)) {
					gcs.add(gc);
					/*
					 * position the group context
					 */
					if (mContext != null) {
						mContext.addSubContext(gc);
						// A group context inside a market cell is placed at the cell's centroid.
						geography.move(gc, geography.getGeometry(mContext).getCentroid());
						if (logger.isDebugEnabled()) logger.debug("Added GC "+gc+" to super MC "+mContext);
					}
					else if (area != null) {
						area.addSubContext(gc);
						// This runs again for every newly seen group context of the area. Each run
						// recomputes positions for all contexts the initialiser has created, so
						// the last run determines the final layout.
						if ((Float)PmParameterManager.getParameter(GBasicPa.GROUP_POSITION_RADIUS) > 0)
							placeGroupContextOnRadius(this.groupInitialiser.getInitialisedGroupContexts(), area);
						else
							geography.move(gc, geography.getGeometry(area).getCentroid());
						if (logger.isDebugEnabled()) logger.debug("Moved GC "+gc+" to "+geography.getGeometry(area).getCentroid());
						if (logger.isDebugEnabled()) logger.debug("Added GC "+gc+" to super AreaContext "+area);
					}
					else {
						// Group contexts outside any market cell or area hang directly under the
						// root context.
						GManager.getMan().getRootContext().addSubContext(gc);
						if (logger.isDebugEnabled()) logger.debug("Added GC "+gc+" to root Ccontext");
					}
				}
				((GimGroupAgent)agent).setGroupContext(gc);
				gc.add(agent);
				logger.info(agent+"> Added to Group Context ("+gc+")");
			}
			else {
				// Precedence for agents without a group context is market cell, then area, then
				// root context.
				if (mContext == null) {
					if (area == null) {
						GManager.getMan().getRootContext().add(agent);
						logger.info(agent+"> Added to Root Context");
					}
					else {
						area.add(agent);
						logger.info(agent+"> Added to Area Context ("+area+")");
					}
				}
				else {
					mContext.add(agent);
					logger.info(agent+"> Added to Market Cell Context ("+mContext+")");
				}
			}
		}
		if (logger.isDebugEnabled()) logger.debug("Set Group contexts: "+gcs);
		// The model initialiser receives the group contexts in the order they were first seen.
		gimInitialiser.setGroupContexts(gcs);
	}
	
	/**
	 * This method analyses the GIS geographies to identify if geographical contexts are found
	 * of type {@link GimMarketCellContext}.
	 * 
	 * @return true if MC geographies found
	 */
	private boolean mcsInitialised() {	
		for (String className : GManager.getMan().getRootGeography().getLayerNames()) {
			try {
				// Layer names are a class name plus the suffix ".FeatureType". Stripping the
				// suffix lets the class be checked against GimMarketCellContext. Names that do not
				// resolve to a class are logged and skipped.
				if (GimMarketCellContext.class.isAssignableFrom(Class.forName(className.replace(".FeatureType", "")))) return true;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				logger.error("Error in mcsInitialised()");
			}
		}
		return false;
	}
	
	/**
	 * Instantiate the initialiser service for agents.
	 */
	private void initInitialisers() {
		try {
			/*
			 * Instantiate Agent Initialise Service
			 */
			agentIS = (GimAgentInitialiseService<AgentT>) ((Class<?>)PmParameterManager.getParameter(GInitialisersPa.IS_AGENTS)).newInstance();
			if (logger.isDebugEnabled()) logger.debug("Applied Agent Init Service: "+agentIS);
		} catch (InstantiationException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			throw new IllegalStateException(e);
		} 
	}

	/**
	 * Query the root geography to get the intersecting <code>AreaContextUrb</code>. 
	 * 
	 * @param <AgentT>
	 * 		Base agent type. 
	 * @param agent
	 * 		Agents' category, the query is performed to gain locational information of 
	 * 		the agent
	 * @return
	 * 		The associated <code>AreaContextUrb</code>
	 */
	@SuppressWarnings("unchecked")
	public static <AgentT> GimAreaContext<AgentT> identifyAc(AgentT agent){
		Point p = (Point) GManager.getMan().getRootGeography().getGeometry(agent);
		// The first area context whose geometry contains the agent's point is returned, or null if
		// there is none.
		for (Object o : new WithinQuery(GManager.getMan().getRootGeography(), p).query()){
			if (o instanceof GimAreaContext){
				return (GimAreaContext<AgentT>)o;
			}
		}
		return null;
	}
	
	/**
	 * Query the root geography to get the intersecting <code>MarketCellContext</code>. 
	 * 
	 * @param <AgentT>
	 * 		Base agent type. 
	 * @param agent
	 * 		Agents' category, the query is performed to gain locational information of 
	 * 		the agent
	 * @return
	 * 		The associated <code>MarketCellContext</code>
	 */
	@SuppressWarnings("unchecked")
	public static <AgentT extends GimMilieuAgent<?>> GimMarketCellContext<AgentT> identifyMc(AgentT agent){
		Point p = (Point) GManager.getMan().getRootGeography().getGeometry(agent);
		// The first market cell whose geometry contains the agent's point is returned, or null if
		// there is none.
		for (Object o : new WithinQuery(GManager.getMan().getRootGeography(), p).query()){
			if (o instanceof GimMarketCellContext){
				return (GimMarketCellContext<AgentT>)o;
			}
		}
		return null;
	}
	
	/**
	 * Initialise the initialiser for typical group contexts. 
	 * 
	 * @param mc
	 * 		Market cell the group contexts are initialised for (may be null)
	 * @param milieuSums
	 * 		Array with number of agents from different milieu types. 
	 * @return
	 * 		Initialised {@link GimGroupInitialiser} 
	 */
	private GimGroupInitialiser<AgentT> initGroupInitialiser(GimMarketCellContext<AgentT> mc, int[] milieuSums) {
		GimGroupInitialiser<AgentT> groupInitialiser = null;
		
		/*
		 * Initialise group context
		 */
		if (PmParameterManager.getParameter(GInitialisersPa.INITIALISER_GROUP) != null) {
			try {
				GimGroupInitialiseService<AgentT> groupIS = (GimGroupInitialiseService<AgentT>) ((Class<?>) PmParameterManager.getParameter(GInitialisersPa.IS_GROUP)).newInstance();
				@SuppressWarnings("unchecked")
				Class<GimGroupInitialiser<AgentT>> cl = (Class<GimGroupInitialiser<AgentT>>) PmParameterManager.getParameter(GInitialisersPa.INITIALISER_GROUP);
				// The configured group initialiser class needs a constructor taking (int[],
				// GimGroupInitialiseService).
				groupInitialiser = cl.getConstructor(int[].class, GimGroupInitialiseService.class).newInstance(milieuSums, groupIS);
			} catch (IllegalArgumentException e) {
				logger.error("Error during instantiation of GimGroupInitialiser. Message: "+e.getMessage());
				e.printStackTrace();
				throw new IllegalStateException(e);
			} catch (SecurityException e) {
				logger.error("Error during instantiation of GimGroupInitialiser. Message: "+e.getMessage());
				e.printStackTrace();
				throw new IllegalStateException(e);
			} catch (NoSuchMethodException e) {
				logger.error("Error during instantiation of GimGroupInitialiser. Message: "+e.getMessage());
				e.printStackTrace();
				throw new IllegalStateException(e);
			} catch (InstantiationException e) {
				logger.error("Error during instantiation of GimGroupInitialiser. Message: "+e.getMessage());
				e.printStackTrace();
				throw new IllegalStateException(e);
			} catch (IllegalAccessException e) {
				logger.error("Error during instantiation of GimGroupInitialiser. Message: "+e.getMessage());
				e.printStackTrace();
				throw new IllegalStateException(e);
			} catch (InvocationTargetException e) {
				logger.error("Error during instantiation of GimGroupInitialiser. Message: "+e.getMessage());
				e.printStackTrace();
				throw new IllegalStateException(e);
			}
			groupInitialiser.initGroupContexts(mc);
		}
		
		
		return groupInitialiser;
	}
	
	
	/**
	 * FIXME placeGroupContext differs for different GroupInitialisers
	 * 
	 * Places the centres of the given group contexts on a circle around the centroid
	 * of the given area context, spaced by equal arcs.
	 * 
	 * @param gcCol
	 * 		Group contexts to place.
	 * @param area
	 * 		Area context whose centroid is the centre of the circle.
	 */
	public void placeGroupContextOnRadius(Collection<GimGroupContext<AgentT>> gcCol, GimAreaContext<? super AgentT> area){
		Geography<Object> areas = GManager.getMan().getRootGeography();
		Coordinate areaCoords = areas.getGeometry(area).getCentroid().getCoordinate();

		int pointer = 0;
		float radius = (Float)PmParameterManager.getParameter(GBasicPa.GROUP_POSITION_RADIUS);
		// The circle is divided into equal arcs of 2π/n. For n = 4, arc ≈ 1.571 and the angles are
		// 0, π/2, π and 3π/2.
		float arc = (float) (2*Math.PI/gcCol.size());
		
		for (GimGroupContext<AgentT> gc : gcCol){
			if (logger.isDebugEnabled()) logger.debug("Place centre of neighbourhood "+ gc+" in "+area+".");
			if (logger.isDebugEnabled()) logger.debug("Arc: "+arc);
			if (logger.isDebugEnabled()) logger.debug("X Sin: "+Math.sin(arc*pointer));
			if (logger.isDebugEnabled()) logger.debug("Y Cos: "+Math.cos(arc*pointer));
			// x uses sin and y uses cos, so the first context lies one radius north of the
			// centroid. The next ones follow clockwise; with n = 4 the second sits one radius
			// east.
			float x = (float) (areaCoords.x+radius*Math.sin((arc*pointer)));
			float y = (float) (areaCoords.y+radius*Math.cos((arc*pointer)));
			Point p = GManager.getMan().getGeomFactory().createPoint(new Coordinate(x, y));
			gc.setGeoCentre(p);
			areas.move(gc, p);
			if (logger.isDebugEnabled()) logger.debug("Placed centre of neighbourhood "+gc+" at "+x+"(x) / "+y+"(y)");
			pointer++;
		}
	}

}

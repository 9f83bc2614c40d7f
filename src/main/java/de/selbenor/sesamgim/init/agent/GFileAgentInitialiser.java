/*
 * Reads agents from a CSV file, one per record. Each agent is created by a configured init service
 * from the record's milieu group and placed at the record's x/y position in the root geography.
 * Then it counts the milieu composition of the agents, per market cell if a market cell layer
 * exists, else per area context, and builds a group initialiser for each. Each agent is then
 * attached to a group context, when it is a group agent and an initialiser exists, or else
 * directly to its market cell, area or root context. initInitialisers must run before the record
 * loop, and agents must be placed before contexts are looked up, because identifyAc and identifyMc
 * read each agent's geometry.
 */
package de.selbenor.sesamgim.init.agent;

import com.csvreader.CsvReader;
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
import de.selbenor.sesamgim.util.GimMilieuKeyMap;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

import repast.simphony.query.space.gis.WithinQuery;
import repast.simphony.space.gis.Geography;

/**
 * Initialises Agents from a CSV file that contains their milieu group and position.
 *
 * @param <AgentT> {@link GimMilieuAgent}
 */
public class GFileAgentInitialiser<AgentT extends GimMilieuAgent<AgentT>> implements GimAgentInitialiser<AgentT> {
    private static Logger logger = Logger.getLogger(GFileAgentInitialiser.class);

    /** Init service used to initialise agents. */
    GimAgentInitialiseService<AgentT> agentIS;

    /**
     * When using GimGroupAgents, use the following service to initialise neighbourhoods.
     */
    GimGroupInitialiser<AgentT> groupInitialiser = null;

    /**
     * @see GimAgentInitialiser#initAgents(GimModelInitialiser)
     */
    @Override
    public Collection<AgentT> initAgents(GimModelInitialiser<AgentT> ginit) {
        Geography<Object> geography = null;
        // Agents are collected in a HashSet, so agents that are equal by equals() are kept only
        // once.
        Collection<AgentT> agents = new HashSet<AgentT>();

        // Must run before the record loop, because agentIS is used there to create every agent. If
        // instantiation fails, it throws IllegalStateException.
        this.initInitialisers();

        /** Get Geography from Manager. */
        geography = GManager.getMan().getRootGeography();

        // A mismatch between the two SRIDs is only logged; initialisation goes on with the
        // mismatched geometry factory.
        if (GGeoUtils.getSRID(geography.getCRS()) != GManager.getMan().getGeomFactory().getSRID()) {
            logger.error("EPSG codes of geography and geometry factory do not match (geography: "
                              + GGeoUtils.getSRID(geography.getCRS())
                              + " != geometry factory: "
                              + GManager.getMan().getGeomFactory().getSRID() + ")");
        }

        CsvReader reader = null;
        try {
            AgentT agent;
            Point p;
            // The first row is read as a header, so the milieu group and coordinate columns are
            // looked up by the column names held in the GSqlPa parameters.
            reader = new CsvReader((String) PmParameterManager.getParameter(GBasicPa.AGENT_POS_FILENAME));
            reader.readHeaders();

            while (reader.readRecord()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Init agent using " + this.agentIS.getClass());
                }

                // The milieu group column must hold an integer. A NumberFormatException here ends
                // reading of all remaining records, but the agents created so far are kept.
                agent = this.agentIS.initAgent(Integer.parseInt(reader.get((String)PmParameterManager.getParameter(GSqlPa.COL_NAME_MILIEU_GROUP))));

                // The Coordinate class is taken from the parameters and must have a public
                // constructor taking two doubles, which is looked up by reflection for every
                // record.
                @SuppressWarnings("unchecked")
				Class<Coordinate> coordClass = (Class<Coordinate>) PmParameterManager.getParameter(GBasicPa.COORDINATE_CLASS);

                // At this point the agent has already been created by agentIS. If any parse or
                // reflection step below fails, that agent is dropped and never added to the
                // geography or the result.
                p = null;
                try {
                    p = GManager.getMan().getGeomFactory().createPoint(
                            coordClass.getConstructor(double.class, double.class)
                                    .newInstance(new Object[] {
                                            Double.parseDouble(
                                                    reader.get((String) PmParameterManager.getParameter(GSqlPa.COL_NAME_X_COORD))),
                                            Double.parseDouble(
                                                    reader.get((String) PmParameterManager.getParameter(GSqlPa.COL_NAME_Y_COORD))) }));
                } catch (Exception e) {
                    logger.error("Exception when instantiating Coordinate class " + coordClass);
                    e.printStackTrace();
                    // a record without a position gives no agent
                    continue;
                }
                // Moving the agent into the root geography gives it a geometry. identifyAc and
                // identifyMc in assignContexts depend on that geometry to find the agent's
                // contexts.
                geography.move(agent, p);
                agents.add(agent);

                if (logger.isDebugEnabled()) logger.debug("Place agent (" + agent + ") at " + p);
            }
        } catch (NumberFormatException e) {
            logger.error("Error in initialising agents from DB (SQLException: " + e.getMessage() + ")");
            e.printStackTrace();
        } catch (IOException e) {
            // An IOException, whether from opening the file or from reading a record, ends reading
            // the same way, and the agents read so far are kept.
            logger.error("Error in initialising agents from DB (SQLException: " + e.getMessage() + ")");
            e.printStackTrace();
        } finally {
            /* close CSV reader. */
            if (reader != null) reader.close();
        }

        // Whether the file was empty, unreadable or had no usable record, zero agents ends
        // initialisation with an IllegalArgumentException, so assignContexts never receives an
        // empty collection.
        if (agents.size() == 0) {
            logger.error("No dataset defined in " + PmParameterManager.getParameter(GSqlPa.TBLNAME_INIT_AGENTS)
                    + " for ID " + PmParameterManager.getParameter(GBasicPa.INIT_PARAM_ID));
            throw new IllegalArgumentException("No dataset defined in "
                    + PmParameterManager.getParameter(GSqlPa.TBLNAME_INIT_AGENTS)
                    + " for ID " + PmParameterManager.getParameter(GBasicPa.INIT_PARAM_ID));
        }

        logger.info("Initialised " + agents.size() + " agents.");

        this.assignContexts(agents, ginit);

        return agents;
    }


    /**
     * Assign {@link GimAgent}s to their {@link GimGroupContext} or add them directly
     * to {@link GimAreaContext}s or their {@link GimMarketCellContext} if {@link GimGroupAgent}s are not supported.
     * @param agents Collection of agents to which we need to assign contexts.
     * @param gimInitialiser The model initialiser that we need to give the group contexts that we initialised.
     */
    private void assignContexts(Collection<AgentT> agents, GimModelInitialiser<AgentT> gimInitialiser) {
        // Holds each distinct group context once, in the order agents first reach it. This list is
        // what the model initialiser finally receives.
        ArrayList<GimGroupContext<AgentT>> gcs = new ArrayList<GimGroupContext<AgentT>>();
        Geography geography = GManager.getMan().getRootGeography();

        GimGroupContext<AgentT> gc = null;

        // Only one of these two maps gets filled, depending on whether a market cell layer exists.
        // The loop below uses the market cell map whenever it has entries.
        Map<GimMarketCellContext<AgentT>, GimGroupInitialiser<AgentT>> gcInitialiserMap = new HashMap<GimMarketCellContext<AgentT>, GimGroupInitialiser<AgentT>>();
        Map<GimAreaContext<AgentT>, GimGroupInitialiser<AgentT>> acInitialiserMap = new HashMap<GimAreaContext<AgentT>, GimGroupInitialiser<AgentT>>();

        if (mcsInitialised()) {
            GimMarketCellContext<AgentT> mc = null;
            Map<GimMarketCellContext<AgentT>, int[]> milieuSums = new HashMap<GimMarketCellContext<AgentT>, int[]>();

            /* Calculate composition of agents in market cells. */
            for (AgentT agent : agents) {
                mc = GFileAgentInitialiser.identifyMc(agent);

                if (!milieuSums.containsKey(mc)) {
                    // One counter per milieu, sized by the number of entries in the milieu key
                    // map.
                    milieuSums.put(mc, new int[((GimMilieuKeyMap) PmParameterManager.getParameter(GMilieuPa.MILIEUS)).size()]);
                }

                // Milieu groups are 1-based. For example, with 3 milieus an agent of group 3
                // increments index 2. An agent outside every market cell has mc null, and HashMap
                // accepts null as a key, so such agents are all counted under one null entry.
                milieuSums.get(mc)[agent.getMilieuGroup() - 1]++;
            }

            for (GimMarketCellContext<AgentT> gcc : milieuSums.keySet()) {
                logger.info("Initialse group initialiser for " + gcc);
                // The value stored is null when no group initialiser class is configured. The key
                // is still stored, so the map is not empty.
                gcInitialiserMap.put(gcc, initGroupInitialiser(gcc, milieuSums.get(gcc)));
            }
        } else {
            GimAreaContext<AgentT> ac = null;
            Map<GimAreaContext<AgentT>, int[]> milieuSums = new HashMap<GimAreaContext<AgentT>, int[]>();

            /* Calculate composition of agents in area contexts. */
            for (AgentT agent : agents) {
                ac = GFileAgentInitialiser.identifyAc(agent);

                if (!milieuSums.containsKey(ac)) {
                    milieuSums.put(ac, new int[((GimMilieuKeyMap) PmParameterManager.getParameter(GMilieuPa.MILIEUS)).size()]);
                }

                milieuSums.get(ac)[agent.getMilieuGroup() - 1]++;
            }

            for (GimAreaContext<AgentT> acc : milieuSums.keySet()) {
                logger.info("Initialse group initialiser for " + acc);
                // Area contexts get group initialisers that receive no market cell, so their group
                // contexts are initialised with null as the market cell.
                acInitialiserMap.put(acc, initGroupInitialiser(null, milieuSums.get(acc)));
            }
        }

        for (AgentT agent : agents) {
            GimAreaContext<AgentT> area = GFileAgentInitialiser.identifyAc(agent);
            GimMarketCellContext<AgentT> mContext = GFileAgentInitialiser.identifyMc(agent);

            // The map is non-empty only in market cell mode, because at least one agent exists and
            // every counted cell received an entry.
            if (!gcInitialiserMap.isEmpty()) {
                // Assigns the instance field, so after this method it holds the initialiser used
                // for the last agent processed.
                groupInitialiser = gcInitialiserMap.get(mContext);
            } else {
                groupInitialiser = acInitialiserMap.get(area);
            }

            // Only group agents that have a group initialiser go into a group context. All other
            // agents are added directly to the innermost context found below.
            if (groupInitialiser != null && agent instanceof GimGroupAgent) {
                gc = groupInitialiser.getGroupContext(agent);

                // A group context is attached to a parent context and positioned only the first
                // time one of its agents is seen. Later agents are only added to it.
                if (!gcs.contains(gc)) {
                    gcs.add(gc);

                    // The parent of a new group context is the market cell if one contains the
                    // agent, else the area, else the root context.
                    if (mContext != null) {
                        mContext.addSubContext(gc);
                        // The group context is placed at the centroid of the market cell's
                        // geometry.
                        geography.move(gc, geography.getGeometry(mContext).getCentroid());
                        if (logger.isDebugEnabled()) logger.debug("Added GC " + gc + " to super MC " + mContext);
                    } else if (area != null) {
                        area.addSubContext(gc);
                        // The radius parameter must be a Float. With a positive radius, every
                        // group context of this initialiser is repositioned each time a new one is
                        // attached to the area.
                        if (((Float) PmParameterManager.getParameter(GBasicPa.GROUP_POSITION_RADIUS)).floatValue() > 0.0) {
                            placeGroupContextOnRadius(groupInitialiser.getInitialisedGroupContexts(), area);
                        } else {
                            geography.move(gc, geography.getGeometry(area).getCentroid());
                        }
                        if (logger.isDebugEnabled()) logger.debug("Moved GC " + gc + " to " + geography.getGeometry(area).getCentroid());
                        if (logger.isDebugEnabled()) logger.debug("Added GC " + gc + " to super AreaContext " + area);
                    } else {
                        // Group contexts under the root context are not moved in the geography
                        // here.
                        GManager.getMan().getRootContext().addSubContext(gc);

                        if (logger.isDebugEnabled()) logger.debug("Added GC " + gc + " to root Ccontext");
                    }
                }

                ((GimGroupAgent) agent).setGroupContext(gc);
                // The back-reference is set before the agent joins the group context's member
                // list.
                gc.add(agent);

                logger.info(agent + "> Added to Group Context (" + gc + ")");
            } else {
                // Same precedence as for group contexts: market cell first, then area, then root
                // context.
                if (mContext == null) {
                    if (area == null) {
                        GManager.getMan().getRootContext().add(agent);
                        logger.info(agent + "> Added to Root Context");
                    } else {
                        area.add(agent);
                        logger.info(agent + "> Added to Area Context (" + area + ")");
                    }
                } else {
                    mContext.add(agent);
                    logger.info(agent + "> Added to Market Cell Context (" + mContext + ")");
                }
            }
        }

        if (logger.isDebugEnabled()) logger.debug("Set Group contexts: " + gcs);

        // Group contexts are handed over only after every agent has been assigned.
        gimInitialiser.setGroupContexts(gcs);
    }

    /**
     * Is there a GimMarketCellContext in the initialised layers.
     * @return True, if layer with name containing GimMarketCellContext was found in GIS Geography.
     */
    @SuppressWarnings("unchecked")
	private boolean mcsInitialised() {
        // Layer names are class names with a ".FeatureType" suffix. The suffix is stripped to load
        // the class, and the method returns true on the first layer whose class is
        // GimMarketCellContext or a subclass of it.
        for (String className : GManager.getMan().getRootGeography().getLayerNames()) {
            try {
                if (GimMarketCellContext.class.isAssignableFrom(Class.forName(className.replace(".FeatureType", "")))) {
                    return true;
                }
            } catch (ClassNotFoundException e) {
                // An unloadable layer name is logged and skipped, and the check continues with the
                // next layer.
                e.printStackTrace();
                logger.error("Error in mcsInitialised()");
            }
        }

        return false;
    }

    /**
     * <p>Initialise the init service for agents.</p>
     */
    @SuppressWarnings("unchecked")
	private void initInitialisers() {
        try {
            // The configured class needs an accessible no-argument constructor. Instantiation
            // failures are rethrown as IllegalStateException, which stops initAgents before any
            // record is read.
            this.agentIS = ((Class<GimAgentInitialiseService<AgentT>>) PmParameterManager.getParameter(GInitialisersPa.IS_AGENTS)).newInstance();

            if (logger.isDebugEnabled()) logger.debug("Applied Agent Init Service: " + this.agentIS);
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
     * Returns the first area context that the within-query reports for the agent's point, or null
     * if none is found. If areas overlap, the query's result order decides which one is returned.
     */
    public static <AgentT> GimAreaContext<AgentT> identifyAc(AgentT agent){
        Point p = (Point) GManager.getMan().getRootGeography().getGeometry(agent);

        /* Identify the Area the agent is located in */
        for (Object c : new WithinQuery(GManager.getMan().getRootGeography(), p).query()) {
            if (c instanceof GimAreaContext) {
                return (GimAreaContext<AgentT>)c;
            }
        }

        return null;
    }

    /**
     * Works like identifyAc but looks for market cell contexts. A null result sends agents to area
     * or root contexts in assignContexts.
     */
    public static <AgentT extends GimMilieuAgent<?>> GimMarketCellContext<AgentT> identifyMc(AgentT agent){
        Point p = (Point) GManager.getMan().getRootGeography().getGeometry(agent);

        /* Identify the market cell the agent is located in */
        for (Object c : new WithinQuery(GManager.getMan().getRootGeography(), p).query()) {
            if (c instanceof GimMarketCellContext) {
                return (GimMarketCellContext<AgentT>)c;
            }
        }

        return null;
    }

    /**
     * <p>Construct Initialiser for neigbhourhoods based on parameter settings.</p>
     * @param mc Market cell context in which agent will be initialised.
     * @param milieuSums Counts how many agents of the particular milieu have to be initialised.
     * @return Initialiser for group contexts.
     */
    @SuppressWarnings("unchecked")
	private GimGroupInitialiser<AgentT> initGroupInitialiser(GimMarketCellContext<AgentT> mc, int[] milieuSums) {
        GimGroupInitialiser<AgentT> groupInitialiser = null;

        // Without an INITIALISER_GROUP parameter the method returns null, and assignContexts then
        // adds every agent directly to a market cell, area or root context.
        if (PmParameterManager.getParameter(GInitialisersPa.INITIALISER_GROUP) != null) {
            GimGroupInitialiseService<AgentT> groupIS;

            /* Initialise needed initialisation services. */
            try {
                groupIS = ((Class<GimGroupInitialiseService<AgentT>>) PmParameterManager.getParameter(GInitialisersPa.IS_GROUP)).newInstance();
                // The configured initialiser class must declare a constructor taking (int[],
                // GimGroupInitialiseService). It receives the milieu counts array and a new
                // instance of the IS_GROUP service class. Any reflective failure is rethrown as
                // IllegalStateException.
                groupInitialiser = ((Class<GimGroupInitialiser<AgentT>>) PmParameterManager.getParameter(GInitialisersPa.INITIALISER_GROUP))
                    .getConstructor(int[].class, GimGroupInitialiseService.class)
                    .newInstance(milieuSums, groupIS);
            } catch (IllegalArgumentException e) {
                logger.error("Error during instantiation of GimGroupInitialiser. Message: " + e.getMessage());
                e.printStackTrace();
                throw new IllegalStateException(e);
            } catch (SecurityException e) {
                logger.error("Error during instantiation of GimGroupInitialiser. Message: " + e.getMessage());
                e.printStackTrace();
                throw new IllegalStateException(e);
            } catch (NoSuchMethodException e) {
                logger.error("Error during instantiation of GimGroupInitialiser. Message: " + e.getMessage());
                e.printStackTrace();
                throw new IllegalStateException(e);
            } catch (InstantiationException e) {
                logger.error("Error during instantiation of GimGroupInitialiser. Message: " + e.getMessage());
                e.printStackTrace();
                throw new IllegalStateException(e);
            } catch (IllegalAccessException e) {
                logger.error("Error during instantiation of GimGroupInitialiser. Message: " + e.getMessage());
                e.printStackTrace();
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                logger.error("Error during instantiation of GimGroupInitialiser. Message: " + e.getMessage());
                e.printStackTrace();
                throw new IllegalStateException(e);
            }

            /* Calculate the position of the neighbourhoods and groups within. */
            groupInitialiser.initGroupContexts(mc);
        }

        // The initialiser is returned with its group contexts already set up through
        // initGroupContexts, so getGroupContext can be called on it directly.
        return groupInitialiser;
    }

    /**
     * Places the centres of the given group contexts evenly on a circle around the centroid of the area.
     */
    public void placeGroupContextOnRadius(Collection<GimGroupContext<AgentT>> gcCol, GimAreaContext<? super AgentT> area) {
        // Positions are derived from the centroid of the area's geometry in the root geography.
        Geography<Object> areas = GManager.getMan().getRootGeography();
        Coordinate areaCoords = areas.getGeometry(area).getCentroid().getCoordinate();
        int pointer = 0;
        float radius = ((Float) PmParameterManager.getParameter(GBasicPa.GROUP_POSITION_RADIUS)).floatValue();
        // The full circle is split into equal arcs, one per group context. For an empty collection
        // the division yields infinity, but the loop then does not run.
        float arc = (float) (Math.PI * 2.0 / gcCol.size());
        float x, y;

        for (GimGroupContext<AgentT> gc : gcCol) {
            if (logger.isDebugEnabled()) logger.debug("Place centre of neighbourhood " + gc + " in " + area + ".");

            if (logger.isDebugEnabled()) logger.debug("Arc: " + arc);
            if (logger.isDebugEnabled()) logger.debug("X Sin: " + Math.sin(arc * pointer));
            if (logger.isDebugEnabled()) logger.debug("Y Cos: " + Math.cos(arc * pointer));

            // Sine gives x and cosine gives y, so the first context lies straight above the
            // centroid and the others follow clockwise. Example: 4 contexts, radius 100, centroid
            // (0,0) give (0,100), (100,0), (0,-100) and (-100,0).
            x = (float) (areaCoords.x + radius * Math.sin(arc * pointer));
            y = (float) (areaCoords.y + radius * Math.cos(arc * pointer));

            Point p = GManager.getMan().getGeomFactory().createPoint(new Coordinate(x,y));

            // Both the geo centre and the geography position are set. placeAgentInGroupContext
            // reads the geo centre when it scatters agents around their group.
            gc.setGeoCentre(p);
            areas.move(gc, p);
            if (logger.isDebugEnabled()) logger.debug("Placed centre of neighbourhood " + gc + " at " + x +"(x) / " + y + "(y)");

            pointer++;
        }
    }
}

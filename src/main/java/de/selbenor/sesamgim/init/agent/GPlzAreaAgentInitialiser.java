package de.selbenor.sesamgim.init.agent;

import cern.jet.random.Uniform;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.context.GimAreaContext;
import de.selbenor.sesamgim.context.GimMarketCellContext;
import de.selbenor.sesamgim.context.GimPlzContext;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.GimModelInitialiser;
import de.selbenor.sesamgim.param.GMilieuPa;
import de.selbenor.sesamgim.param.GPlzPa;
import de.selbenor.sesamgim.param.GRandomPa;

import java.util.Collection;

import org.apache.log4j.Logger;

import repast.simphony.query.space.gis.IntersectsQuery;
import repast.simphony.query.space.gis.WithinQuery;
import repast.simphony.space.gis.Geography;

/**
 * Initialiser for agents with locations in PLZ areas.
 * 
 * @param <AgentType>
 *            agent class
 */
public class GPlzAreaAgentInitialiser<AgentType extends GimMilieuAgent<AgentType>>
        extends GAreaAgentInitialiser<AgentType> {
    private static Logger logger = Logger.getLogger(GPlzAreaAgentInitialiser.class);

    @Override
    public Collection<AgentType> initAgents(GimModelInitialiser<AgentType> gimInitialiser) {
        // The query below uses each agent's geometry, so PLZ assignment has to run after the
        // superclass has created the agents.
        Collection<AgentType> agents = super.initAgents(gimInitialiser);
        
        Geography<Object> geography = GManager.getMan().getRootGeography();
        // Assign agents to PLZ contexts
        for (AgentType agent : agents) {	// for each agent...
            if (logger.isDebugEnabled())
                logger.debug(new StringBuilder().append("Search PLZ for agent ").append(agent).append(" (")
                    .append(geography.getGeometry(agent)).append(")")
                    .toString());

            // An agent within several PLZ contexts is added to each of them, and an agent within
            // none stays unassigned.
            WithinQuery<Object> query = new WithinQuery<Object>(geography, geography.getGeometry(agent));
            for (Object o : query.query()) {	// ... see if it lies within certain PLZ contexts
                if (o instanceof GimPlzContext) {
                    ((GimPlzContext) o).add(agent);
                    if (logger.isDebugEnabled())
                        logger.debug(new StringBuilder().append("Assign agent ").append(agent).append(" (").append(
                            geography.getGeometry(agent)).append(") to PLZ ").append(((GimPlzContext) o).getPlzId())
                                .toString());
                }	// if agent lies within PLZ context
            }	// for each containing area (PLZ context)
        }	// for each agent
        
        return agents;
    }	// initAgents()


	@Override
	public void placeAgent(GimAreaContext<AgentType> area, GimMarketCellContext<AgentType> mc, AgentType agent) {
        // The parameter is unboxed here, so an unset (null) value throws a NullPointerException.
        if ((Boolean) PmParameterManager.getParameter(GMilieuPa.DISTRIBUTE_AGENTS_UNIFORMLY_IN_MC)) {
            placeAgentUniformlyInMc(agent, area, mc);
        } else {	// distribute non-uniformly
            placeAgentNearMarketCell(agent, area, mc);
        }
	}

    /**
     * Place an agent uniformly within a Market Cell with respect to the agent geography.
     * 
     * @param agent
     *            an agent to place
     * @param area
     *            the area context which the agent gets assigned to
     * @param mc
     *            the market cell where the agent gets assigned to
     */
    public void placeAgentUniformlyInMc(AgentType agent, GimAreaContext<? super AgentType> area,
            GimMarketCellContext<AgentType> mc) {
        Geography<Object> areas = GManager.getMan().getRootGeography();

        // Placement needs the MC geometry's envelope, so a missing geometry is logged and thrown
        // rather than placing the agent anywhere.
        if (areas.getGeometry(mc) == null) {
            logger.error(agent + "> MC (" + mc + ") has not been added to geography (" + areas + ")");
            throw new IllegalStateException(agent + "> MC (" + mc + ") has not been added to geography (" + areas + ")");
        }
        Geometry mcGeom = areas.getGeometry(mc);

        if (logger.isDebugEnabled())
            logger.debug(new StringBuilder().append("Place agent ").append(agent).append(" uniformly in MC in geography ").append(area).append(".").toString());

        // Candidates are drawn uniformly from the MC's bounding box. Points can fall outside the
        // MC shape unless the MC boundary check below rejects them. Both generators draw from the
        // same named random stream.
        Envelope env = mcGeom.getEnvelopeInternal();
        // Random number generators
        Uniform uniformRandomX = randomService.getUniform(env.getMinX(), env.getMaxX(), randomService
                .getGenerator((String)PmParameterManager.getParameter(GRandomPa.RANDOM_STREAM_AGENT_INITIALISATION)));
        Uniform uniformRandomY = randomService.getUniform(env.getMinY(), env.getMaxY(), randomService
                .getGenerator((String)PmParameterManager.getParameter(GRandomPa.RANDOM_STREAM_AGENT_INITIALISATION)));
        boolean searchAgain;
        Point p;
        // Rejection sampling: a point is redrawn until it passes every enabled check. If the
        // accepted region is 25% of the envelope, this takes about 4 draws on average. If no point
        // in the envelope can pass, the loop never ends.
        do {	// random placement until all 'do while' conditions within if statements fail
            searchAgain = false;
            p = GManager.getMan().getGeomFactory().createPoint(new Coordinate(uniformRandomX.nextDouble(),
                    uniformRandomY.nextDouble()));
            // Reject positions outside inhabited areas
            if (mc.isInInhabitedArea()
                    && !(Boolean) PmParameterManager.getParameter(GMilieuPa.ALLOW_AGENTS_TO_LEAVE_INHABITED_AREAS)) {
                // This debug output runs the inhabited-area query a second time, and only when
                // debug logging is on.
                if (logger.isDebugEnabled())
					logger.debug(new StringBuilder().append("Living Area around: ")
							.append(new WithinQuery<Object>(GManager.getMan().getInhabitedArea(), p).query().iterator()
									.hasNext()).toString());
				// Once a point is rejected it stays rejected.
				// This check applies only to MCs flagged as inhabited when leaving inhabited areas
				// is not allowed.
				searchAgain = searchAgain || !new WithinQuery<Object>(GManager.getMan().getInhabitedArea(), p)
						.query().iterator().hasNext();
            }
            // This uses intersects, so a point on a PLZ boundary counts as inside.
            if (!(Boolean) PmParameterManager.getParameter(GPlzPa.PLZ_ALLOW_AGENT_TO_LEAVE_PLZ_AREAS)) {
                boolean withinPlzContext = false;
                for (Object obj : new IntersectsQuery<Object>(areas, p).query())
                    if (obj instanceof GimPlzContext)
                        withinPlzContext = true;
                if (logger.isDebugEnabled() && !withinPlzContext) 
                    logger.debug(agent + "> Agent position not within Plz area. Search again...");
                searchAgain = searchAgain || !withinPlzContext;
            }
            if (!(Boolean) PmParameterManager.getParameter(GMilieuPa.ALLOW_AGENTS_TO_LEAVE_MC_BOUNDARIES)) {
                // Boundary points are accepted here too, because intersects includes the edge.
                searchAgain = searchAgain || !mcGeom.intersects(p);
            }
        } while (searchAgain);
        // Only the last accepted point is applied to the agent.
        areas.move(agent, p);
    }	// placeAgentUniformlyInMc()

}

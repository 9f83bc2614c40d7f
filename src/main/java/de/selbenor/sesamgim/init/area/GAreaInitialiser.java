/*
 * Builds area contexts from a shapefile whose path comes from a parameter, using a service class
 * named by another parameter to choose the context class and create each context. The Repast
 * ShapefileLoader adds each created context to the root context and the root geography. The static
 * assignment method then puts agents into each root sub-context whose geometry contains them. It
 * relies on every area already having a geometry in the root geography, which initAreaContexts
 * provides, so it has to run afterwards.
 */
package de.selbenor.sesamgim.init.area;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.context.GAreaContext;
import de.selbenor.sesamgim.context.GimAreaContext;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.agent.GimMilieuAgent;
import de.selbenor.sesamgim.param.GBasicPa;
import de.selbenor.sesamgim.param.GInitialisersPa;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Collection;

import org.apache.log4j.Logger;

import repast.simphony.context.Context;
import repast.simphony.query.space.gis.ContainsQuery;
import repast.simphony.space.gis.Geography;
import repast.simphony.space.gis.ShapefileLoader;

/**
 * This class provides contexts and geographies for areas.
 * 
 * Area contexts are loaded from a shapefile by a <code>ShapefileLoader</code> 
 * which is provided by the Repast Simphony Framework.
 * 
 * @param <AgentT>
 *            agent class
 */
public class GAreaInitialiser<AgentT extends GimMilieuAgent<AgentT>> implements GimAreaInitialiser<AgentT> {
    private static Logger logger = Logger.getLogger(GAreaInitialiser.class);

    @Override
    public void initAreaContexts() {
        Context<Object> rootContext = GManager.getMan().getRootContext();
        // Get name of shapefile that is specified in parameters
        File areasShapeFile = new File((String)PmParameterManager.getParameter(GBasicPa.AREAS_SHAPEFILE));
        // Use delegate for context classes
        GimAreaInitialiseService<AgentT> areaInitService = null;
        // On failure the exception is printed and rethrown as IllegalStateException, before the
        // shapefile is checked.
        try {
            // The parameter holds a Class object, and newInstance needs an accessible no-argument
            // constructor. A class that does not implement the service interface fails this cast
            // with a ClassCastException, which these handlers do not catch.
            areaInitService = (GimAreaInitialiseService<AgentT>) ((Class<?>) PmParameterManager
                    .getParameter(GInitialisersPa.IS_AREA))
                    .newInstance();
        } catch (InstantiationException e1) {
            e1.printStackTrace();
            throw new IllegalStateException(e1);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
            throw new IllegalStateException(e1);
        }
        // A missing file is logged and raised as IllegalArgumentException before anything is
        // loaded.
        if (!areasShapeFile.exists()) {
            logger.error(new StringBuilder().append("The specified shape file (").append(areasShapeFile).append(") does not exist!").toString());
            throw new IllegalArgumentException(new StringBuilder().append("The specified shape file (").append(areasShapeFile).append(") does not exist!").toString());
        }
        logger.info(new StringBuilder().append("Init contexts from ").append(areasShapeFile).append(" to ")
                .append(rootContext.getId()).toString());
        Geography<Object> rootGeography = GManager.getMan().getRootGeography();
        ShapefileLoader<GimAreaContext> areasLoader = null;
        try {
            // The loader reads features of the class given by the service, so that class should
            // match the type of the objects initArea returns.
            areasLoader = new ShapefileLoader<GimAreaContext>(
                    areaInitService.getAreaContextClass(rootContext),
                    areasShapeFile.toURI().toURL(), rootGeography, rootContext);
            // Each feature is paired with a fresh context from initArea. The loader places that
            // context in the root context and the root geography with the feature's shape. An
            // empty shapefile yields no areas.
            while (areasLoader.hasNext()) {
                areasLoader.next(areaInitService.initArea(rootContext));
            }
        } catch (MalformedURLException e) {
            logger.error("AreasCreator: malformed URL exception when reading areas shapefile.");
            e.printStackTrace();
        }
    }
    
    /**
     * Assigns agents to area contexts.
     * @param agents
     *            the agents to assign
     */
    public static <AgentT> void assignAgentsToAreaContexts(Collection<AgentT> agents) {
        Geography<Object> geography = GManager.getMan().getRootGeography();
        // Every sub-context of the root is treated as an area, so each must be a GAreaContext with
        // a geometry in the root geography.
        for (Context<?> area : GManager.getMan().getRootContext().getSubContexts()) {
            if (logger.isDebugEnabled())
                logger.debug(new StringBuilder().append("Assigning agents to context ").append(area).toString());
            // Only agents from the given collection whose geometry lies within the area's geometry
            // are returned. An agent inside two overlapping areas is added to both, and an agent
            // outside every area is added to none.
            ContainsQuery<Object> query = new ContainsQuery<Object>(geography, geography.getGeometry(area));
            for (Object agent : query.query(agents))
                ((GAreaContext) area).add(agent);
        }
    }

}

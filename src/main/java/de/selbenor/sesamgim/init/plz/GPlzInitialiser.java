package de.selbenor.sesamgim.init.plz;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.context.GPlzContext;
import de.selbenor.sesamgim.context.GimPlzContext;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.agent.GimMilieuAgent;
import de.selbenor.sesamgim.param.GPlzPa;
import de.selbenor.sesamgim.util.GShapefileLoader;

import java.io.File;
import java.net.MalformedURLException;

import org.apache.log4j.Logger;

/**
 * This class provides contexts for postcode (PLZ) areas.
 * 
 * PLZ contexts are loaded from the shapefile GPlzPa.PLZ_SHAPEFILE into the root geography. Each
 * one is placed under the area context it intersects. The initialiser serves as its own
 * {@link GimPlzInitialiseService}.
 * 
 * @param <AgentT>
 *            agent class
 */
public class GPlzInitialiser<AgentT extends GimMilieuAgent<AgentT>> implements GimPlzInitialiser<AgentT>,
		GimPlzInitialiseService<AgentT> {
	private static Logger logger = Logger.getLogger(GPlzInitialiser.class);

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void initPlzContexts() {
		File plzShapeFile = new File((String) PmParameterManager.getParameter(GPlzPa.PLZ_SHAPEFILE));
		if (!plzShapeFile.exists()) {
			logger.error(new StringBuilder().append("The specified shape file (").append(plzShapeFile).append(") does not exist!").toString());
			throw new IllegalArgumentException(new StringBuilder().append("The specified shape file (").append(plzShapeFile).append(") does not exist!").toString());
		}
		logger.info(new StringBuilder().append("Init PLZ contexts from ").append(plzShapeFile).toString());
		try {
			GShapefileLoader<AgentT, GimPlzContext<AgentT>> plzLoader = new GShapefileLoader<AgentT, GimPlzContext<AgentT>>(
					(Class) GPlzContext.class, plzShapeFile.toURI().toURL(), GManager.getMan().getRootGeography());
			// Features that intersect no area context are skipped by the loader.
			while (plzLoader.hasNext()) {
				plzLoader.next(this);
			}
		} catch (MalformedURLException e) {
			logger.error("PlzInitialiser: malformed URL exception when reading PLZ shapefile.");
			e.printStackTrace();
		}
	}

	@Override
	public GimPlzContext<AgentT> initPlz() {
		return new GPlzContext<AgentT>();
	}

}

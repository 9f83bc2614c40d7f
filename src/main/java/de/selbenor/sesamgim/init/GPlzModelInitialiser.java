/*
 * Extends the default setup with a PLZ-context step that runs between the area and market-cell
 * steps. Before any step, ADD_MC_TO_AREA is forced to false. The PLZ initialiser is read from a
 * parameter and created by reflection, with failures logged and skipped like the other steps.
 */
package de.selbenor.sesamgim.init;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.init.agent.GimMilieuAgent;
import de.selbenor.sesamgim.init.plz.GimPlzInitialiser;
import de.selbenor.sesamgim.param.GBasicPa;
import de.selbenor.sesamgim.param.GInitialisersPa;

import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

public class GPlzModelInitialiser<AgentT extends GimMilieuAgent<AgentT>>
    extends GDefaultModelInitialiser<AgentT> {

  private static final Logger logger = Logger.getLogger(GPlzModelInitialiser.class);

  @Override
  public void initAll() {
    GPlzModelInitialiser.logger.info("Entering SesamGIM initialisation...");

    // Overrides whatever value was configured, for this run and all later steps that read it.
    PmParameterManager.setParameter(GBasicPa.ADD_MC_TO_AREA, Boolean.FALSE);

    this.initAreas();

    // Runs after areas exist and before market cells are created.
    this.initPlzContexts();

    this.initMarketCells();

    this.initAgents();
    GPlzModelInitialiser.logger.info("SesamGIM initialisation Finished");
  }

  /**
   * Skipped when the PLZ initialiser parameter is null; the class needs a public no-argument
   * constructor and must implement GimPlzInitialiser.
   */
  public void initPlzContexts() {
    try {
      if (PmParameterManager.getParameter(GInitialisersPa.INITIALISER_PLZ) != null) {
        ((GimPlzInitialiser) ((Class<?>) PmParameterManager
            .getParameter(GInitialisersPa.INITIALISER_PLZ)).getConstructor().newInstance())
            .initPlzContexts();
        if (GPlzModelInitialiser.logger.isDebugEnabled()) {
          GPlzModelInitialiser.logger.debug("Area Initialiser used: " + PmParameterManager
              .getParameter(GInitialisersPa.INITIALISER_PLZ));
        }
      }
    } catch (SecurityException e) {
      // Each failure is logged and printed, and the method returns normally so initAll continues.
      GPlzModelInitialiser.logger
          .error("Error during instantiation of PlzInitialiser. Message: " + e.getMessage());
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      GPlzModelInitialiser.logger
          .error("Error during instantiation of PlzInitialiser. Message: " + e.getMessage());
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      GPlzModelInitialiser.logger
          .error("Error during instantiation of PlzInitialiser. Message: " + e.getMessage());
      e.printStackTrace();
    } catch (InstantiationException e) {
      GPlzModelInitialiser.logger
          .error("Error during instantiation of PlzInitialiser. Message: " + e.getMessage());
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      GPlzModelInitialiser.logger
          .error("Error during instantiation of PlzInitialiser. Message: " + e.getMessage());
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      GPlzModelInitialiser.logger
          .error("Error during instantiation of PlzInitialiser. Message: " + e.getMessage());
      e.printStackTrace();
    }
  }
}

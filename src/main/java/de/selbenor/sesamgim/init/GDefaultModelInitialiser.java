/*
 * Runs model setup as fixed steps: areas, then market cells, then agents. Each step reads an
 * initialiser class from a parameter, creates it through its public no-argument constructor and
 * calls its entry method; a null parameter skips that step. Reflection failures are logged and
 * printed, and the step returns normally, so initAll moves on to the next step. The agent
 * initialiser receives this object, through which group contexts can be stored with
 * setGroupContexts and read back with getGroupContexts.
 */
package de.selbenor.sesamgim.init;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.context.GimGroupContext;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.agent.GimAgentInitialiser;
import de.selbenor.sesamgim.init.agent.GimMilieuAgent;
import de.selbenor.sesamgim.init.area.GimAreaInitialiser;
import de.selbenor.sesamgim.init.mc.GimMarketCellInitialiser;
import de.selbenor.sesamgim.param.GInitialisersPa;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class GDefaultModelInitialiser<AgentT extends GimMilieuAgent<AgentT>> implements
    GimModelInitialiser<AgentT> {

  /**
   * Null until setGroupContexts is called, typically by the agent initialiser that receives this
   * object.
   */
  ArrayList<GimGroupContext<AgentT>> groupContexts = null;

  private static final Logger logger = Logger.getLogger(GDefaultModelInitialiser.class);

  /**
   * The calls run in this fixed order; a failing step that is caught does not stop the following
   * ones.
   */
  public void initAll() {
    GDefaultModelInitialiser.logger.info("Entering SesamGIM initialisation...");
    this.initAreas();

    this.initMarketCells();

    this.initAgents();
    GDefaultModelInitialiser.logger.info("SesamGIM initialisation Finished");
  }

  public void initAreas() {
    // Consistency checks run before the area initialiser, so forced settings apply to all steps;
    // getMan also creates the manager and its random streams here if needed.
    GManager.getMan().checkParameterSettingConsistency();
    try {
      // The parameter must hold a Class that implements GimAreaInitialiser and has a public
      // no-argument constructor; a different type raises a ClassCastException, which none of the
      // catches below handles.
      if (PmParameterManager.getParameter(GInitialisersPa.INITIALISER_AREA) != null) {
        ((GimAreaInitialiser) ((Class<?>) PmParameterManager
            .getParameter(GInitialisersPa.INITIALISER_AREA)).getConstructor().newInstance())
            .initAreaContexts();
        if (GDefaultModelInitialiser.logger.isDebugEnabled()) {
          GDefaultModelInitialiser.logger.debug("Area Initialiser used: " + PmParameterManager.getParameter(GInitialisersPa.INITIALISER_AREA));
        }
      }
    } catch (SecurityException e) {
      // Every catch below logs the same message and prints the stack trace, then returns normally.
      GDefaultModelInitialiser.logger
          .error("Error during instantiation of AreaInitialiser. Message: "
              + e.getMessage());
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      GDefaultModelInitialiser.logger
          .error("Error during instantiation of AreaInitialiser. Message: "
              + e.getMessage());
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      // initAreaContexts is called directly, so an IllegalArgumentException it throws is caught
      // here too and reported as an instantiation error.
      GDefaultModelInitialiser.logger
          .error("Error during instantiation of AreaInitialiser. Message: "
              + e.getMessage());
      e.printStackTrace();
    } catch (InstantiationException e) {
      GDefaultModelInitialiser.logger
          .error("Error during instantiation of AreaInitialiser. Message: "
              + e.getMessage());
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      GDefaultModelInitialiser.logger
          .error("Error during instantiation of AreaInitialiser. Message: "
              + e.getMessage());
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      // Only exceptions thrown by the initialiser's constructor arrive wrapped in
      // InvocationTargetException.
      GDefaultModelInitialiser.logger
          .error("Error during instantiation of AreaInitialiser. Message: "
              + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Same pattern as initAreas, driven by the market-cell initialiser parameter, without a
   * consistency check first.
   */
  public void initMarketCells() {
    try {
      if (PmParameterManager.getParameter(GInitialisersPa.INITIALISER_MARKETCELL) != null) {
        ((GimMarketCellInitialiser) ((Class<?>) PmParameterManager
            .getParameter(GInitialisersPa.INITIALISER_MARKETCELL)).getConstructor()
            .newInstance()).initMarketCells();
        if (GDefaultModelInitialiser.logger.isDebugEnabled()) {
          GDefaultModelInitialiser.logger.debug("MarketCell Initialiser used: " + PmParameterManager.getParameter(GInitialisersPa.INITIALISER_MARKETCELL));
        }
      }
    } catch (SecurityException e) {
      GDefaultModelInitialiser.logger
          .error("Error during instantiation of MarketCellInitialiser. Message: "
              + e.getMessage());
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      GDefaultModelInitialiser.logger
          .error("Error during instantiation of MarketCellInitialiser. Message: "
              + e.getMessage());
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      GDefaultModelInitialiser.logger
          .error("Error during instantiation of MarketCellInitialiser. Message: "
              + e.getMessage());
      e.printStackTrace();
    } catch (InstantiationException e) {
      GDefaultModelInitialiser.logger
          .error("Error during instantiation of MarketCellInitialiser. Message: "
              + e.getMessage());
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      GDefaultModelInitialiser.logger
          .error("Error during instantiation of MarketCellInitialiser. Message: "
              + e.getMessage());
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      GDefaultModelInitialiser.logger
          .error("Error during instantiation of MarketCellInitialiser. Message: "
              + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Passes this object to the agent initialiser so it can store group contexts; the debug line is
   * written before instantiation here, unlike in the other steps.
   */
  public void initAgents() {
    try {
      if (PmParameterManager.getParameter(GInitialisersPa.INITIALISER_AGENTS) != null) {
        if (GDefaultModelInitialiser.logger.isDebugEnabled()) {
          GDefaultModelInitialiser.logger.debug("Agent Initialiser used: " + PmParameterManager.getParameter(GInitialisersPa.INITIALISER_AGENTS));
        }
        ((GimAgentInitialiser) ((Class<?>) PmParameterManager
            .getParameter(GInitialisersPa.INITIALISER_AGENTS)).getConstructor().newInstance())
            .initAgents(this);
      }
    } catch (SecurityException e) {
      GDefaultModelInitialiser.logger
          .error("Error during instantiation of AgentInitialiser. Message: " + e.getMessage());
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      GDefaultModelInitialiser.logger
          .error("Error during instantiation of AgentInitialiser. Message: " + e.getMessage());
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      GDefaultModelInitialiser.logger
          .error("Error during instantiation of AgentInitialiser. Message: " + e.getMessage());
      e.printStackTrace();
    } catch (InstantiationException e) {
      GDefaultModelInitialiser.logger
          .error("Error during instantiation of AgentInitialiser. Message: " + e.getMessage());
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      GDefaultModelInitialiser.logger
          .error("Error during instantiation of AgentInitialiser. Message: " + e.getMessage());
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      GDefaultModelInitialiser.logger
          .error("Error during instantiation of AgentInitialiser. Message: " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Replaces the stored list reference; the debug line shows both the old and the new value.
   */
  public void setGroupContexts(ArrayList<GimGroupContext<AgentT>> gcontexts) {
    if (GDefaultModelInitialiser.logger.isDebugEnabled()) {
      GDefaultModelInitialiser.logger.debug("Set GroupContext from " + this.groupContexts + " to " + gcontexts);
    }
    this.groupContexts = gcontexts;
  }

  /**
   * Logs a warning but still returns null when no list has been set.
   */
  public ArrayList<GimGroupContext<AgentT>> getGroupContexts() {
    if (this.groupContexts == null) {
      GDefaultModelInitialiser.logger.warn("Group-Contexts have not bee set!");
    }
    return this.groupContexts;
  }
}

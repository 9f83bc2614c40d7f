/*
 * Contract for running model setup as a whole or step by step, and for passing group contexts
 * between steps.
 */
package de.selbenor.sesamgim.init;

import de.selbenor.sesamgim.context.GimGroupContext;
import de.selbenor.sesamgim.init.agent.GimMilieuAgent;

import java.util.ArrayList;

public interface GimModelInitialiser<AgentT extends GimMilieuAgent<AgentT>> {

  void initAll();

  void initAreas();

  void initMarketCells();

  void initAgents();

  void setGroupContexts(ArrayList<GimGroupContext<AgentT>> gcontexts);

  ArrayList<GimGroupContext<AgentT>> getGroupContexts();

}

/*
 * Runs the model's set-up steps in order, without a scheduled simulation. A run state with an
 * empty model schedule and an empty root context are put in place first, because the initialiser
 * builds into them. Parameters are then set as static entries of PmParameterManager, before and
 * after the database reader fills the rest. GManager.getMan() is the shared hub: the initialiser,
 * updater, aggregation and printAgents all read the same root context, geography and market cells
 * through it. Agent counts are printed after initialisation and again after the population update,
 * then one group is paired off and the output is written by afterInit.
 */
package de.selbenor.sesamgim.example;

import de.selbenor.more.basic.edge.MoreEdge;
import de.selbenor.more.basic.network.MDirectedNetwork;
import de.selbenor.more.building.edge.MDefaultEdgeFactory;
import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.parma.definition.PmFrameworkPa;
import de.selbenor.parma.reader.PmDbXmlParameterReader;
import de.selbenor.sesamgim.aggregate.GAggregateAgents;
import de.selbenor.sesamgim.aggregate.GGeographyDissimilarityProvider;
import de.selbenor.sesamgim.aggregate.GimAgentDissimilarityProvider;
import de.selbenor.sesamgim.context.GimGroupContext;
import de.selbenor.sesamgim.context.GimMarketCellContext;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.GDefaultModelInitialiser;
import de.selbenor.sesamgim.init.agent.GGroupAreaAgentInitialiser;
import de.selbenor.sesamgim.init.group.GGroupOrganiser;
import de.selbenor.sesamgim.param.GBasicPa;
import de.selbenor.sesamgim.param.GInitialisersPa;
import de.selbenor.sesamgim.param.GMilieuPa;
import de.selbenor.sesamgim.popdyn.GPopulationUpdater;
import de.selbenor.sesamgim.util.GCalendarProvider;
import de.selbenor.sesamgim.util.GimMilieuKeyMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import repast.simphony.context.DefaultContext;
import repast.simphony.engine.environment.DefaultScheduleRegistry;
import repast.simphony.engine.environment.RunState;
import repast.simphony.engine.environment.ScheduleRegistry;
import repast.simphony.engine.schedule.Schedule;

/**
 * A short example of a model's part: sets up areas, market cells and grouped household agents from
 * the test data, updates the population to 2015, aggregates the agents of one group in pairs and
 * writes the root geography to shapefiles. Run from the project root, after config/db/setup.sh:
 * <pre>
 * mvn -B -q compile exec:java -Dexec.mainClass=de.selbenor.sesamgim.example.GExample
 * </pre>
 */
public class GExample {

	private static final Logger logger = Logger.getLogger(GExample.class);

	public static void main(String[] args) {
		// BasicConfigurator adds a console appender; at level WARN, info and debug messages are
		// dropped, so the info message at the end is not printed unless the level is lowered.
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);

		// Market cells schedule themselves in the model schedule of the run state.
		RunState.init();
		// Must be in place before initAll, since market cells are created there.
		ScheduleRegistry registry = new DefaultScheduleRegistry();
		registry.setModelSchedule(new Schedule());
		RunState.getInstance().setScheduleRegistry(registry);
		// The root context must exist before initialisation; agents join it through their groups
		// and leave it in die().
		GManager.getMan().setRootContext(new DefaultContext<Object>());

		// Relative paths resolve against the working directory.
		PmParameterManager.setParameter(GBasicPa.AREAS_SHAPEFILE, "./config/test/shapes/area/testarea.shp");
		PmParameterManager.setParameter(GBasicPa.MC_SHAPEFILE, "./config/test/shapes/mc/mc.shp");
		PmParameterManager.setParameter(PmFrameworkPa.DB_SETTINGS_FILE, "./config/param/DBSettings_MySQL3.xml");
		// Reads the remaining parameters using the settings file named just above, so that file is
		// set before this call.
		new PmDbXmlParameterReader().initParameters();
		// Class objects, not instances: the initialisers and the population updater create agents
		// through this service, so every agent is a GExampleAgent.
		PmParameterManager.setParameter(GInitialisersPa.IS_AGENTS, GExampleAgent.InitialiseService.class);
		PmParameterManager.setParameter(GInitialisersPa.INITIALISER_AGENTS, GGroupAreaAgentInitialiser.class);
		// Group initialisers are created by the agent initialiser via their (int[],
		// GimGroupInitialiseService) constructor.
		PmParameterManager.setParameter(GInitialisersPa.INITIALISER_GROUP, GGroupOrganiser.class);
		// One agent stands for ten households, so cells get about a tenth as many agents as
		// households.
		PmParameterManager.setParameter(GBasicPa.NUM_HH_PER_AGENT, 10);
		// Makes afterInit write the root geography to shapefiles.
		PmParameterManager.setParameter(GBasicPa.OUTPUT_ROOT_GEOGRAPHY_SHAPEFILE, true);

		GDefaultModelInitialiser<GExampleAgent> initialiser = new GDefaultModelInitialiser<GExampleAgent>();
		initialiser.initAll();
		printAgents((Calendar) PmParameterManager.getParameter(GBasicPa.START));

		// The month argument 0 is the first month, because Calendar months count from zero.
		Calendar date = GCalendarProvider.getCalendar(2015, 0, 1, 0, 0, 0);
		// Agents leave via die() and new ones are placed by the updater, then receive birth().
		new GPopulationUpdater<GExampleAgent>().update(date);
		printAgents(date);

		// Pairs are found by a perfect matching, so an even number of agents is aggregated.
		GimGroupContext<GExampleAgent> group = initialiser.getGroupContexts().get(0);
		// A copy, so an odd agent can be dropped here without removing it from the group.
		List<GExampleAgent> agents = new ArrayList<GExampleAgent>();
		for (GExampleAgent agent : group) {
			agents.add(agent);
		}
		// With 7 agents the last is dropped, leaving 6, which form 3 pairs.
		if (agents.size() % 2 == 1) {
			agents.remove(agents.size() - 1);
		}
		// The network holds only the agents to aggregate, as nodes without edges.
		MDirectedNetwork<GExampleAgent> network = new MDirectedNetwork<GExampleAgent>(new MDefaultEdgeFactory(), "example");
		for (GExampleAgent agent : agents) {
			network.addNode(agent);
		}
		// Dissimilarity is the distance in degrees (EPSG:4326) divided by 0.01, about a kilometre.
		Map<GimAgentDissimilarityProvider<GExampleAgent>, Double> providers = GAggregateAgents.getEmptySimilarityProviderMap();
		// The only provider, weighted 1.0; two agents 0.03 degrees apart get dissimilarity 3.
		providers.put(new GGeographyDissimilarityProvider<GExampleAgent>(GManager.getMan().getRootGeography(), 0.01), 1.0);
		System.out.println("Group " + group.getGroupId() + " of " + group.getMcId() + ": " + group.size()
				+ " agents; aggregating " + agents.size());
		// Aggregation runs on the root context, so removed agents also leave the group.
		new GAggregateAgents<GExampleAgent, MoreEdge<GExampleAgent>>(GManager.getMan().getRootContext(), network)
				.aggregateAgents(providers, agents, group.getGroupId());
		System.out.println("Group " + group.getGroupId() + " after aggregation: " + group.size() + " agents");

		// Writes the shapefiles, since OUTPUT_ROOT_GEOGRAPHY_SHAPEFILE was set to true above.
		GManager.getMan().afterInit();
		// Defaults to ./output unless the parameters read from the database change it.
		File folder = new File((String) PmParameterManager.getParameter(GBasicPa.SHAPEFILE_OUTPUT_FOLDER));
		System.out.println("Shapefiles of the root geography written to " + folder.toPath().toAbsolutePath().normalize());
		logger.info("Example finished.");
	}

	/** Prints the number of agents per market cell and milieu. */
	private static void printAgents(Calendar date) {
		// Maps milieu ids to their keys.
		GimMilieuKeyMap milieus = (GimMilieuKeyMap) PmParameterManager.getParameter(GMilieuPa.MILIEUS);
		// %tF prints the calendar as year-month-day.
		System.out.printf("Agents per market cell and milieu on %tF:%n", date);
		for (GimMarketCellContext<?> mc : GManager.getMan().getMarketCellContexts()) {
			StringBuilder line = new StringBuilder("  " + mc.getMZ_ID() + ":");
			// Milieu ids are 1-based, so the loop runs from 1 to size inclusive.
			for (int i = 1; i <= milieus.size(); i++) {
				line.append(" ").append(milieus.getKey(i)).append(" ").append(mc.getMilieu(i).size());
			}
			System.out.println(line.append(", total ").append(mc.size()));
		}
	}
}

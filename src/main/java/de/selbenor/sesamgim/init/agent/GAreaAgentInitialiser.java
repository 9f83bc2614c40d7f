package de.selbenor.sesamgim.init.agent;

import cern.jet.random.Normal;
import cern.jet.random.Uniform;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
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
import de.selbenor.sesamgim.param.GRandomPa;
import de.selbenor.sesamgim.util.GimMilieuKeyMap;
import de.selbenor.uranus.core.URandomService;
import de.selbenor.uranus.core.UranusRandomService;

import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

import repast.simphony.context.Context;
import repast.simphony.query.space.gis.WithinQuery;
import repast.simphony.space.gis.Geography;

/**
 * Class to initialise agents per market cell of every
 * {@link GimAreaContext}. Every agent which is created is placed near
 * the coordinate of its market cell.
 * 
 * TODO: Consider importing a curve on which neighbourhoods could be placed
 *
 * @param <AgentType> the type of agent 
 */
public class GAreaAgentInitialiser<AgentType extends GimMilieuAgent<AgentType>> implements
		GimAgentPlacingInitialiser<AgentType> {

	/**
	 * Remainder of a milieu, sortable by descending size.
	 */
	static class MilieuSize implements Comparable<MilieuSize> {

		/**
		 * size holds a fractional remainder in [0, 1) from adaptMilieuSums. milieu is the 0-based
		 * index into milieuSums, not the 1-based milieu id.
		 */
		float size = 0.0F;
		int milieu;

		protected MilieuSize(float size, int milieu) {
			if (logger.isDebugEnabled())
				logger.debug(new StringBuilder("Inisialise milieu").append(milieu).toString());
			this.size = size;
			this.milieu = milieu;
		}

		@Override
		public int compareTo(MilieuSize o) {
			// Negated so Arrays.sort orders by descending remainder. The object sort is stable, so
			// equal remainders keep ascending index order and the lower index loses an agent
			// first.
			return -1 * Float.compare(this.size, o.size);
		}

		@Override
		public String toString() {
			return new StringBuilder("Milieu 1: ").append(this.size).toString();
		}
	}
	
	private static Logger logger = Logger.getLogger(GAreaAgentInitialiser.class);
	private static Logger testingLogger_agentInit = Logger.getLogger(GAreaAgentInitialiser.class.getName() + ".testAgentInit");
	private static Logger mcLogger = Logger.getLogger(GAreaAgentInitialiser.class.getName() + ".mc");
	private static Logger gcLogger = Logger.getLogger(GAreaAgentInitialiser.class.getName() + ".gc");
	protected final UranusRandomService randomService;
	/**
	 * Pads to at least three digits: 7 prints as 007, and 1234 prints in full.
	 */
	protected final NumberFormat format = new DecimalFormat("000");
	protected GimMilieuKeyMap milieuMap = (GimMilieuKeyMap) PmParameterManager
			.getParameter(GMilieuPa.MILIEUS);

	Context<Object> mainContext;
	/**
	 * Sized once from the milieu count; the milieu map must keep that size afterwards.
	 */
	int[] milieuSums = new int[((GimMilieuKeyMap) PmParameterManager
			.getParameter(GMilieuPa.MILIEUS)).size()];
	float[] remainder = new float[((GimMilieuKeyMap) PmParameterManager
			.getParameter(GMilieuPa.MILIEUS)).size()];
	/**
	 * the instance of the applied agent init algorithm  
	 */
	GimAgentInitialiseService<AgentType> agentIS;
	GimGroupInitialiseService<AgentType> groupIS = null;

	/** the group contexts which are used during initialisation time */
	private final ArrayList<GimGroupContext<AgentType>> groupContexts;

	public GAreaAgentInitialiser() {
		this.groupContexts = new ArrayList<GimGroupContext<AgentType>>();
		
		try {
			// Both services are created by reflection from class parameters. On failure the error
			// is logged and IllegalStateException thrown.
			this.agentIS = ((Class<? extends GimAgentInitialiseService<AgentType>>) PmParameterManager
					.getParameter(GInitialisersPa.IS_AGENTS)).newInstance();
			this.groupIS = ((Class<? extends GimGroupInitialiseService<AgentType>>) PmParameterManager
					.getParameter(GInitialisersPa.IS_GROUP)).newInstance();
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("Applied Agent Init Service: ").append(
						this.agentIS.getClass().getName()).toString());
				logger.debug(new StringBuilder("Applied Group Init Service: ").append(
						this.groupIS.getClass().getName()).toString());
			}
		} catch (InstantiationException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
		this.mainContext = GManager.getMan().getRootContext();
		this.randomService = URandomService.getURandomService();

		// register initialisation distribution if it's not already there
		String distName = (String) PmParameterManager
				.getParameter(GRandomPa.RANDOM_DIST_AGENT_INITIALISATION);
		// An existing distribution under this name is kept even if it is not Uniform; only a
		// warning is written.
		if (this.randomService.isDistributionRegistered(distName)) {
			if (!(this.randomService.getDistribution(distName) instanceof Uniform)) {
				logger
						.warn(new StringBuilder(
								"Distribution with assigned name in GRandomPa.RANDOM_DIST_AGENT_INITIALISATION (")
								.append(distName).append(") is not an Uniform distribution")
								.toString());
			}
		} else {
			// Otherwise a new Uniform is registered on the agent initialisation stream under this
			// name.
			this.randomService.registerDistribution(this.randomService
					.getNewUniformDistribution(this.randomService
							.getGenerator((String) PmParameterManager
									.getParameter(GRandomPa.RANDOM_STREAM_AGENT_INITIALISATION))),
					distName);
		}
	}

	@Override
	public Collection<AgentType> initAgents(GimModelInitialiser<AgentType> gimInitialiser) {
		Collection<AgentType> agents = new HashSet<AgentType>();
		// A cell under several postcode areas is met once per postcode area; it gets its agents once.
		Collection<GimMarketCellContext<AgentType>> done = new HashSet<GimMarketCellContext<AgentType>>();
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("Area contexts: ").append(
					GManager.getMan().getRootContext().getSubContexts()).toString());

		for (Object subContext : GManager.getMan().getRootContext().getSubContexts()) {
			if (subContext instanceof GimAreaContext) {
				GimAreaContext<AgentType> area = (GimAreaContext<AgentType>) subContext;

				// get mc contexts
				if (logger.isDebugEnabled())
					logger.debug(new StringBuilder("MarketCell subcontexts: ").append(
							area.getSubContexts()).toString());
				if (!area.getSubContexts().iterator().hasNext())
					logger.warn(new StringBuilder("Area context >").append(area).append(
							"< does not contain any MarketCell contexts!").toString());
				// A sub context of an area is either a market cell or a container whose direct sub
				// contexts are market cells. Deeper nesting is not searched.
				for (Context<? extends Object> mcObject : area.getSubContexts()) {
					Collection<GimMarketCellContext<AgentType>> mcs = new ArrayList<GimMarketCellContext<AgentType>>();
					if (!(mcObject instanceof GimMarketCellContext)) {
						for (Object o : mcObject.getSubContexts()) {
							if (o instanceof GimMarketCellContext)
								mcs.add((GimMarketCellContext<AgentType>) o);
						}
					} else {
						mcs.add((GimMarketCellContext<AgentType>) mcObject);
					}
					if (logger.isDebugEnabled())
						logger.debug(new StringBuilder("Mcs: ").append(mcs).toString());
					for (GimMarketCellContext<AgentType> mc : mcs) {
						if (!done.add(mc))
							continue;
						logger.info(new StringBuilder("Init agents for market cell ").append(mc)
								.append("(Area: ").append(area).append(")").toString());
						testingLogger_agentInit.info(new StringBuilder("Init agents for market cell ")
							.append(mc).append("(Area: ").append(area).append(")").toString());
						// calculate sums for milieu groups per mc with parameter START for year
						calculateMcSums(mc);
						// adapt the sums if group sizes are to be enforced
						if ((Boolean) PmParameterManager.getParameter(GMilieuPa.GROUP_FORCE_SIZE)) {
							// Must run after calculateMcSums and before initAgentsPerMc, because
							// it rewrites the sums that decide how many agents are created.
							this.adaptMilieuSums();
						}
						// go through milieu groups and init agents per mc context based on milieu
						// group population sums
						boolean createdAny = this.initAgentsPerMc(agents, area, mc);
						if (!createdAny)
							logger.warn(new StringBuilder("No agent created for market cell ")
									.append(mc).toString());
						// reset milieu sums array
						for (int i = 0; i < ((GimMilieuKeyMap) PmParameterManager
								.getParameter(GMilieuPa.MILIEUS)).size(); i++) {
							// milieuSums and remainder are per-mc scratch fields shared by several
							// methods, so one instance must not initialise two mcs at once.
							this.milieuSums[i] = 0;
						}
						// log group contexts if a group initialiser is defined
						if (PmParameterManager.getParameter(GInitialisersPa.INITIALISER_GROUP) != null) {
							logGroupContexts(mc);
						}
					}
				}

				// Passed by value; the count made in logGroupContextsAsTotal does not come back
				// here.
				int numAgents = 0;

				// log group contexts
				if (PmParameterManager.getParameter(GInitialisersPa.INITIALISER_GROUP) != null) {
					logGroupContextsAsTotal(area, numAgents);
				}
			}
		}

		// write the group contexts into the model initialiser
		gimInitialiser.setGroupContexts(this.groupContexts);
		logger.info(new StringBuilder("Number of group contexts: ").append(
				this.groupContexts.size()).toString());

		return agents;
	}

	/**
	 * Creates and places the agents of all milieus for one market cell.
	 * 
	 * @param agents collection the created agents are added to
	 * @param area
	 * @param mc
	 * @return true if at least one agent was created
	 */
	protected boolean initAgentsPerMc(Collection<AgentType> agents,
			GimAreaContext<AgentType> area, GimMarketCellContext<AgentType> mc) {
		// create agents for all milieu levels in mc
		boolean createdAny = false;
		// Milieu ids run from 1 to the milieu count, and sums are indexed by id - 1.
		for (int i = 1; i <= ((GimMilieuKeyMap) PmParameterManager
				.getParameter(GMilieuPa.MILIEUS)).size(); i++) {
			int counter = 0;

			// create as many as specified for milieu group in mc context
			for (int j = 0; j < this.milieuSums[i - 1]; j++) {
				AgentType agent = this.agentIS.initAgent(i);
				if (testingLogger_agentInit.isDebugEnabled())
					testingLogger_agentInit.debug(agent + "> initialised (milieu: " + i + ").");
				// add agent to market cell context for later search queries
				if ((Boolean) PmParameterManager.getParameter(GBasicPa.ADD_AGENTS_TO_MC))
					mc.addAgent(agent);
				// agents is a HashSet, so agents that compare equal are kept once, while counter
				// still counts each one.
				agents.add(agent);
				counter++;
				// The mc must already have a geometry in the root geography, because placement
				// reads its coordinate.
				this.placeAgent(area, mc, agent);
			}

			if (counter > 0)
				createdAny = true;

			if (mcLogger.isDebugEnabled()) {
				mcLogger.debug(mc
						+ "> Created "
						+ this.format.format(counter)
						+ " agents of milieu group "
						+ ((GimMilieuKeyMap) PmParameterManager
								.getParameter(GMilieuPa.MILIEUS)).getKey(new Integer(i))
						+ " (context: " + area.toString());
			}
		}
		return createdAny;
	}

	protected void logGroupContextsAsTotal(
			GimAreaContext<AgentType> area, int numAgents) {
		for (Context<? extends Object> mc : area.getSubContexts()) {
			int numMcAgents = 0;
			for (Context<? extends Object> c : mc.getSubContexts()) {
				int numNhAgents = 0;
				if (c instanceof GimGroupContext) {
					GimGroupContext<AgentType> nc = (GimGroupContext<AgentType>) c;
					if (logger.isDebugEnabled()) {
						logger.debug(new StringBuilder("Neighbourhood ")
								.append(nc.getGroupId()).append(" has size ")
								.append(nc.size()).toString());
						// Agents are counted only inside the debug guard.
						for (AgentType agent : nc) {
							numAgents++;
							numMcAgents++;
							numNhAgents++;
						}
						logger.debug(new StringBuilder(
								"Number of agents in neighbourhood ").append(nc)
								.append(" : ").append(numNhAgents).toString());
						logger.debug(new StringBuilder("Neighbourhood context ")
								.append(nc).append(" contains ").append(nc.size())
								.append(" objects").toString());
					}
				}
			}
			logger.debug(new StringBuilder("Number of agents in market cell ")
					.append(mc).append(" : ").append(numMcAgents).toString());
			logger.debug(new StringBuilder("Market Cell context ").append(mc)
					.append(" contains ").append(mc.size()).append(" objects")
					.toString());
		}
		logger.debug(new StringBuilder("Number of agents in area ")
				.append(area).append(": ").append(numAgents).toString());
		logger.debug(new StringBuilder("Area context ").append(area)
				.append(" contains ").append(area.size()).append(" objects")
				.toString());
	}

	protected void logGroupContexts(GimMarketCellContext<AgentType> mc) {
		if (gcLogger.isDebugEnabled()) {
			for (Object o : mc.getSubContexts()) {
				if (o instanceof GimGroupContext) {
					int[] milieuAffilialtions = new int[milieuMap.size()];
					for (AgentType hh : ((GimGroupContext<AgentType>) o)) {
						// getMilieuGroup() and the map values are 1-based ids, hence the - 1.
						milieuAffilialtions[hh.getMilieuGroup() - 1]++;
					}
					StringBuffer buffer = new StringBuffer();
					buffer.append(o + "> Size: "
							+ this.format.format(((GimGroupContext<AgentType>) o).size())
							+ " - ");
					for (Map.Entry<String, Integer> entry : milieuMap.entrySet()) {
						buffer
								.append(entry.getKey()
										+ ": "
										+ this.format
												.format(milieuAffilialtions[entry.getValue()
														.intValue() - 1]) + "/");
					}
					gcLogger.debug(buffer);
				}
			}
		}
	}

	/**
	 * Creates the neighbourhoods of the market cell and places them in the
	 * area.
	 * 
	 * @param area
	 * @param mc
	 * @param gi
	 * @return the applied group initialiser
	 */
	protected GimGroupInitialiser<AgentType> initialiseGroups(GimAreaContext<AgentType> area,
			GimMarketCellContext<AgentType> mc, GimGroupInitialiser<AgentType> gi) {
		try {
			// the group sums are transferred to the group initialiser for
			// population
			gi = ((Class<? extends GimGroupInitialiser<AgentType>>) PmParameterManager
					.getParameter(GInitialisersPa.INITIALISER_GROUP)).getConstructor(
					new Class<?>[] { int[].class, GimGroupInitialiseService.class }).newInstance(
					this.milieuSums, this.groupIS);
		} catch (IllegalArgumentException e) {
			logger.error(new StringBuilder(
					"Error during instantiation of GimGroupInitialiser. Message: ").append(
					e.getMessage()).toString());
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (SecurityException e) {
			logger.error(new StringBuilder(
					"Error during instantiation of GimGroupInitialiser. Message: ").append(
					e.getMessage()).toString());
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (NoSuchMethodException e) {
			logger.error(new StringBuilder(
					"Error during instantiation of GimGroupInitialiser. Message: ").append(
					e.getMessage()).toString());
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (InstantiationException e) {
			logger.error(new StringBuilder(
					"Error during instantiation of GimGroupInitialiser. Message: ").append(
					e.getMessage()).toString());
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			logger.error(new StringBuilder(
					"Error during instantiation of GimGroupInitialiser. Message: ").append(
					e.getMessage()).toString());
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			logger.error(new StringBuilder(
					"Error during instantiation of GimGroupInitialiser. Message: ").append(
					e.getMessage()).toString());
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
		Collection<GimGroupContext<AgentType>> gcs = gi.initGroupContexts(mc);
		// neighbourhoods placed per mc, either randomly or on a circle:
		if (!(((Float) PmParameterManager.getParameter(GBasicPa.GROUP_POSITION_RADIUS)).floatValue() > 0)) {
			for (GimGroupContext<AgentType> nc : gcs) {
				this.placeGroupContext(nc, area, mc);
			}
		} else {
			this.placeGroupContextOnRadius(gcs, area, mc);
		}
		this.groupContexts.addAll(gcs);
		logger.info(new StringBuilder("Number of Group Contexts in MC ").append(mc).append(": ")
				.append(gcs.size()).toString());
		testingLogger_agentInit.info(new StringBuilder("Number of Group Contexts in MC ").append(mc).append(": ")
				.append(gcs.size()).toString());
		
		return gi;
	}

	/**
	 * Calculates the number of agents per milieu for the given market cell.
	 * 
	 * @param mc 
	 */
	protected void calculateMcSums(GimMarketCellContext<AgentType> mc) {
		for (int i = 1; i <= ((GimMilieuKeyMap) PmParameterManager
				.getParameter(GMilieuPa.MILIEUS)).size(); i++) {
			int sum = 0;

			// HH sizes
			for (int j = 1; j <= ((Integer) PmParameterManager
					.getParameter(GMilieuPa.NUM_HHSIZES)).intValue(); j++) {
				if (logger.isDebugEnabled())
					logger.debug(new StringBuilder("Fetch number of HH for milieu group ")
							.append(i).append(", HH size ").append(j).append(" in year ").append(
									((Calendar) PmParameterManager.getParameter(GBasicPa.START))
											.get(Calendar.YEAR)).append(": ").append(
									mc.getNumHouseholds(
											(Calendar) PmParameterManager.getParameter(GBasicPa.START),
											i, j)).toString());
				// Households are summed over sizes 1..NUM_HHSIZES for the year of the START
				// parameter.
				sum += mc.getNumHouseholds((Calendar) PmParameterManager
						.getParameter(GBasicPa.START), i, j);
			}
			// Integer division drops households that do not fill a whole agent: 250 households
			// with NUM_HH_PER_AGENT 100 give 2 agents. Milieu id i maps to index i - 1. The debug
			// log below prints the household sum, not the agent count.
			this.milieuSums[i - 1] = sum
					/ ((Integer) PmParameterManager.getParameter(GBasicPa.NUM_HH_PER_AGENT))
							.intValue();

			if (mcLogger.isDebugEnabled())
				mcLogger.debug(mc
						+ "> Number of "
						+ ((GimMilieuKeyMap) PmParameterManager
								.getParameter(GMilieuPa.MILIEUS)).getKey(new Integer(i))
						+ ": " + this.format.format(sum));
		}
	}

	/**
	 * method to adapt the sums so that their total is a multiple of the
	 * group size parameter.
	 */
	protected void adaptMilieuSums() {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < this.milieuSums.length; i++) {
				buffer.append(" | Milieu " + i + ": " + this.format.format(this.milieuSums[i]));
			}
			logger.debug(new StringBuilder("Milieu Sums before adaptation: ").append(buffer)
					.toString());
		}
		int hhSum = 0, toSubtract = 0;
		// sum up
		for (int i = 0; i < this.milieuSums.length; i++) {
			hhSum += this.milieuSums[i];
		}
		// GROUP_SIZE must not be zero, or the modulo throws ArithmeticException. When all sums are
		// zero, toSubtract is 0, the float shares are 0/0 = NaN, the int cast turns them into 0,
		// and no sum changes.
		toSubtract = hhSum % ((Integer) PmParameterManager.getParameter(GMilieuPa.GROUP_SIZE));
		// subtract from every
		int subtracted = 0, subtract = 0;
		for (int i = 0; i < this.milieuSums.length; i++) {
			// subtract the temporary subtraction number from every milieu number
			subtract = (int) ((float) this.milieuSums[i] * toSubtract / hhSum);
			this.remainder[i] = ((float) this.milieuSums[i] * toSubtract / hhSum) % 1.0F;
			// after that is done, increase 'subtracted' variable by current
			// subtraction
			subtracted += subtract;
			this.milieuSums[i] = this.milieuSums[i] - subtract;
		}
		// if the current subtraction is not enough, we subtract one from that
		// milieu which has the biggest remainder left:
		assert (subtracted <= toSubtract);
		if (subtracted != toSubtract) {
			// we decide relative to the remainder left in the division we just ran at the beginning
			// of this method. if the remainder is big enough, we just subtract one
			MilieuSize[] addArray = new MilieuSize[this.milieuSums.length];
			for (int i = 0; i < this.milieuSums.length; i++) {
				addArray[i] = new MilieuSize(this.remainder[i], i);
			}
			Arrays.sort(addArray);
			if (logger.isDebugEnabled()) {
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < addArray.length; i++) {
					buffer.append(i + ": " + addArray[i] + " >= ");
				}
				logger.debug(new StringBuilder("Sorted: ").append(buffer).toString());
			}
			// The shortfall is taken one agent at a time from the milieus with the largest
			// remainders. In the example the shortfall is 1, so index 2 (remainder 0.6) drops one
			// and the sums become {6, 4, 2}, total 12. In exact arithmetic the shortfall equals
			// the sum of the remainders, which is below the number of milieus, so the index stays
			// inside addArray.
			for (int i = 0; i < (toSubtract - subtracted); i++) {
				if (logger.isDebugEnabled())
					logger.debug(new StringBuilder("Remove agent from milieu ")
							.append(addArray[i].milieu).append(" (subtraction remainder: ").append(
									addArray[i].size).append(")").toString());
				this.milieuSums[addArray[i].milieu]--;
			}
		}
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < this.milieuSums.length; i++) {
				buffer.append(" | Milieu " + i + ": " + this.format.format(this.milieuSums[i]));
			}
			logger.debug(new StringBuilder("Milieu Sums after adaptation:  ").append(buffer)
					.append(" (to subtract: ").append(this.format.format(toSubtract)).append(")")
					.toString());
		}
	}

	/**
	 * Places an agent near the coordinate of its market cell.
	 * The coordinate will be generated using a (bivariate) normal
	 * distribution with the market cell's coordinate as the origin and
	 * a fraction (STD_DEV_PLACE_AGENTS) of the envelope's x-range as the
	 * standard deviation.
	 * 
	 * @see de.selbenor.sesamgim.init.agent.GimAgentPlacingInitialiser#placeAgent(de.selbenor.sesamgim.context.GimAreaContext,
	 *      de.selbenor.sesamgim.context.GimMarketCellContext, GimMilieuAgent)
	 */
	@Override
	public void placeAgent(GimAreaContext<AgentType> area, GimMarketCellContext<AgentType> mc,
			AgentType agent) {
		placeAgentNearMarketCell(agent, area, mc);
	}

	public void placeAgentNearMarketCell(AgentType agent, GimAreaContext<? super AgentType> area,
			GimMarketCellContext<AgentType> mc) {
		Geography<Object> areas = GManager.getMan().getRootGeography();
		Coordinate mcCoords = areas.getGeometry(mc).getCoordinate();

		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("Place agent ").append(agent).append(" in ").append(area)
					.append(".").toString());

		// The envelope only scales the standard deviation; the centre stays the market cell
		// coordinate either way.
		Envelope env = null;
		// use the area's envelope if agents may leave the mc boundaries
		if ((Boolean) PmParameterManager
				.getParameter(GMilieuPa.ALLOW_AGENTS_TO_LEAVE_MC_BOUNDARIES)) {
			env = areas.getGeometry(area).getEnvelopeInternal();
		} else
			env = areas.getGeometry(mc).getEnvelopeInternal();

		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("Place ").append(agent).append(" around ").append(
					mcCoords.x).append("/").append(mcCoords.y).append(" with standard deviation ")
					.append(
							(env.getMaxX() - env.getMinX())
									* ((Double) PmParameterManager
											.getParameter(GMilieuPa.STD_DEV_PLACE_AGENTS)))
					.toString());
		}

		Point p;
		do {
			p = this.findPlaceExtending(area, areas, mc, mcCoords, env,
					(Double) PmParameterManager.getParameter(GMilieuPa.STD_DEV_PLACE_AGENTS),
					(String) PmParameterManager.getParameter(GRandomPa.RANDOM_STREAM_AGENT_INITIALISATION));
		} while (!areas.getGeometry(area).contains(p));
		areas.move(agent, p);
	}

	public void placeGroupContext(GimGroupContext<AgentType> gc,
			GimAreaContext<? super AgentType> area, GimMarketCellContext<AgentType> mc) {
		Geography<Object> areas = GManager.getMan().getRootGeography();
		Coordinate mcCoords = areas.getGeometry(mc).getCoordinate();

		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("Place centre of neighbourhood ").append(gc).append(" in ")
					.append(area).append(".").toString());

		// Unlike agents, group centres always use the area envelope and get no outer containment
		// loop. The fallback point from findPlaceExtending is therefore kept even outside the
		// area.
		Envelope env = areas.getGeometry(area).getEnvelopeInternal();

		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("Place ").append(gc).append(" around ").append(mcCoords.x)
					.append("/").append(mcCoords.y).append(" with standard deviation ").append(
							(env.getMaxX() - env.getMinX())
									* ((Double) PmParameterManager
											.getParameter(GMilieuPa.STD_DEV_PLACE_NEIGHBOURHOODS)))
					.toString());
		}

		Point p = this.findPlaceExtending(
				area,
				areas,
				mc,
				mcCoords,
				env,
				(Double) PmParameterManager.getParameter(GMilieuPa.STD_DEV_PLACE_NEIGHBOURHOODS),
				(String) PmParameterManager.getParameter(GRandomPa.RANDOM_STREAM_GROUP_INITIALISATION));
		// The point is stored both as the group's geo centre and as its location in the root
		// geography.
		gc.setGeoCentre(p);
		areas.move(gc, p);
		if (logger.isDebugEnabled())
			logger.debug(gc + "> position: " + p);
	}

	protected Point findPlaceExtending(GimAreaContext<? super AgentType> area,
			Geography<Object> areas, GimMarketCellContext<AgentType> mc, Coordinate centerCoords,
			Envelope env, double initStdDev, String generator) {

		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("Find point around ").append(centerCoords).append(
					" using StdDev. ").append(initStdDev).toString());

		boolean searchAgain = false;
		double stdDev = initStdDev;
		int stdExtensionCounterTreshold = (Integer) PmParameterManager
				.getParameter(GMilieuPa.STD_DEV_EXTENSION_COUNTER_TRESHOLD);
		double maxStdDevExtension = (Double) PmParameterManager
				.getParameter(GMilieuPa.MAX_STD_DEV_EXTENSION);
		Point p;
		Normal normalX = null, normalY = null;
		int counter = 0;

		do {
			// The normals are rebuilt on the first draw and again after every
			// stdExtensionCounterTreshold restricted draws. Each rebuild uses the current factor
			// times the envelope width for x and height for y, and the factor then doubles.
			// Example: initStdDev 0.1, threshold 50, max 1.0 give 50 tries at 0.1, 50 at 0.2 and
			// 50 at 0.4. At counter 150 the normals are built with 0.8, the factor becomes 1.6,
			// and the branch below returns at once. A threshold of zero throws
			// ArithmeticException.
			if ((counter % stdExtensionCounterTreshold) == 0) {
				if (logger.isDebugEnabled())
					logger.debug(new StringBuilder("Std. deviation: ").append(stdDev).toString());

				// get x- and y-coordinate
				normalX = this.randomService.createNormal(centerCoords.x, (env.getMaxX() - env
						.getMinX())
						* stdDev, this.randomService.getGenerator(generator));
				normalY = this.randomService.createNormal(centerCoords.y, (env.getMaxY() - env
						.getMinY())
						* stdDev, this.randomService.getGenerator(generator));
				stdDev = stdDev * 2;
			}

			// once the std. deviation exceeds its maximum, take a point without restrictions
			if (stdDev > maxStdDevExtension) {
				logger.warn(new StringBuilder(
						"Neighbourhood could not be placed around ").append(centerCoords).append(
						" with restrictions. Using a point search with").append(
						" intial standard deviation (").append(initStdDev).append(
						") and no restrictions.").toString());

				// get x- and y-coordinate
				p = GManager.getMan().getGeomFactory().createPoint(
						new Coordinate(normalX.nextDouble(), normalY.nextDouble()));
				searchAgain = false;
			} else {
				// get x- and y-coordinate
				p = GManager.getMan().getGeomFactory().createPoint(
						new Coordinate(normalX.nextDouble(), normalY.nextDouble()));
				// each draw is judged afresh
				searchAgain = false;

				// choose a new point if the chosen is not in the area
				if (!(Boolean) PmParameterManager
						.getParameter(GMilieuPa.ALLOW_AGENTS_TO_LEAVE_AREA_BOUNDARIES)) {
					searchAgain = !areas.getGeometry(area).contains(p);
					if (logger.isDebugEnabled())
						logger.debug(new StringBuilder("Chosen point (").append(p).append(") is ")
								.append(searchAgain ? "not " : "").append("in area").toString());
				}

				// check if we are in the living area
				if (mc.isInInhabitedArea()
						&& !(Boolean) PmParameterManager
								.getParameter(GMilieuPa.ALLOW_AGENTS_TO_LEAVE_INHABITED_AREAS)) {
					if (logger.isDebugEnabled()) {
						logger.debug(new StringBuilder("Living Area around: ").append(
								new WithinQuery(GManager.getMan().getInhabitedArea(), p).query()
										.iterator().hasNext()).toString());
					}
					// A rejection from an earlier check is kept; a later check can only add a
					// rejection.
					searchAgain = searchAgain || !new WithinQuery(GManager.getMan()
							.getInhabitedArea(), p).query().iterator().hasNext();
				}

				// check if we are in the mc geometry
				if (!(Boolean) PmParameterManager
						.getParameter(GMilieuPa.ALLOW_AGENTS_TO_LEAVE_MC_BOUNDARIES)) {
					// intersects rather than contains, so a point on the mc boundary passes here,
					// while the area check above rejects boundary points.
					searchAgain = searchAgain || !areas.getGeometry(mc).intersects(p);
				}
				// Only restricted draws count towards the next widening.
				counter++;
			}
		} while (searchAgain);
		return p;
	}

	/**
	 * Places the neighbourhoods on a circle with a given radius around the
	 * mc coordinate. All neighbourhoods placed around a mc have the same
	 * distance to that coordinate.
	 * 
	 * @param mc
	 */
	public void placeGroupContextOnRadius(Collection<GimGroupContext<AgentType>> gcCol,
			GimAreaContext<? super AgentType> area, GimMarketCellContext<AgentType> mc) {
		Geography<Object> areas = GManager.getMan().getRootGeography();
		Coordinate mcCoords = areas.getGeometry(mc).getCoordinate();

		int pointer = 0;
		// get configurable radius around center
		float radius = (Float) PmParameterManager.getParameter(GBasicPa.GROUP_POSITION_RADIUS);
		// angle between the 'slots' where a neighbourhood is placed
		float arc = (float) ((2 * Math.PI) / gcCol.size());

		for (GimGroupContext<AgentType> gc : gcCol) {
			if (logger.isDebugEnabled())
				logger.debug(new StringBuilder("Place centre of neighbourhood ").append(gc).append(
						" in ").append(area).append(".").toString());

			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("Arc: ").append(arc).toString());
				logger.debug(new StringBuilder("X Sin: ").append(Math.sin(arc * pointer))
						.toString());
				logger.debug(new StringBuilder("Y Cos: ").append(Math.cos(arc * pointer))
						.toString());
			}
			// for every neighbourhood, place a coordinate on the arc
			float x = (float) (mcCoords.x + (radius * Math.sin(arc * pointer)));
			float y = (float) (mcCoords.y + (radius * Math.cos(arc * pointer)));

			Point p = GManager.getMan().getGeomFactory().createPoint(new Coordinate(x, y));
			gc.setGeoCentre(p);
			areas.move(gc, p);
			if (logger.isDebugEnabled())
				logger.debug(new StringBuilder("Placed centre of neighbourhood ").append(gc).append(
						" at ").append(x).append("(x) / ").append(y).append("(y)").toString());
			pointer++;
		}
	}

	public GimGroupInitialiseService<AgentType> getGroupIS() {
		return groupIS;
	}

	public void setGroupIS(GimGroupInitialiseService<AgentType> groupIS) {
		this.groupIS = groupIS;
	}
}

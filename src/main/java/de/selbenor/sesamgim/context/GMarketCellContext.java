/*
 * Represents one market cell as a context of household agents, split into per-milieu subcontexts
 * and placed under an area or under intersecting PLZ contexts. The constructors name the cell,
 * register it with the model schedule and, if GBasicPa.ADD_MC_TO_AREA is set, add it to its area;
 * otherwise assignSuperContext attaches it by geographic intersection. With a milieu initialiser,
 * addAgent and size work through the milieu subcontexts, which must be added before the first
 * agent. The inhabited-area flag is recomputed whenever a location is given.
 */
package de.selbenor.sesamgim.context;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.core.GManager;
import de.selbenor.sesamgim.init.agent.GimMilieuAgent;
import de.selbenor.sesamgim.param.GBasicPa;
import de.selbenor.sesamgim.param.GInitialisersPa;
import de.selbenor.sesamgim.param.GMilieuPa;
import de.selbenor.sesamgim.util.GMarketCellStructure;
import de.selbenor.sesamgim.util.GimMilieuKeyMap;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.opengis.spatialschema.geometry.MismatchedDimensionException;

import repast.simphony.context.Context;
import repast.simphony.context.DefaultContext;
import repast.simphony.engine.environment.RunState;
import repast.simphony.engine.schedule.ISchedule;
import repast.simphony.query.space.gis.IntersectsQuery;
import repast.simphony.query.space.gis.WithinQuery;
import repast.simphony.space.gis.Geography;

/**
 * This context represents a market cell.
 * 
 * 
 * 
 * @param <AgentType>
 */
public class GMarketCellContext<AgentType extends GimMilieuAgent<AgentType>> extends DefaultContext<AgentType> implements
		GimMarketCellContext<AgentType> {

	private static Logger logger = Logger.getLogger(GMarketCellContext.class);

	protected String mz_id;
	protected Point loc;
	protected GimAreaContext<? super AgentType> area;
	protected GMarketCellStructure structure;
	protected ISchedule schedule;
	/**
	 * False whenever agents may leave inhabited areas; otherwise the result of the within-query
	 * against the inhabited area at this cell's location.
	 */
	protected boolean inInhabitedArea;
	protected Map<Integer, GimMilieuContext<AgentType>> milieuContextMap;

	public GMarketCellContext(final GimAreaContext<? super AgentType> area, String identifier, Point loc, GMarketCellStructure structure) {
		this(area, identifier);

		this.loc = loc;
		this.structure = structure;
		logger.info("Create MarkCellContext with area " + area + ", identifier " + identifier + ", location " + loc
				+ " and structure " + structure);

		if (!(Boolean) PmParameterManager.getParameter(GMilieuPa.ALLOW_AGENTS_TO_LEAVE_INHABITED_AREAS)) {
			/*
			 * find out whether mc is inhabited and therefore moveable or not
			 */
			WithinQuery<Object> query = new WithinQuery<Object>(GManager.getMan().getInhabitedArea(), loc);
			inInhabitedArea = query.query().iterator().hasNext();
		} else {
			inInhabitedArea = false;
		}

	}

	public GMarketCellContext(final GimAreaContext<? super AgentType> area, String identifier) {
		// The context id is the identifier with an MZ prefix, e.g. identifier 4711 gives MZ4711,
		// while getMZ_ID and toString return the bare identifier.
		super("MZ" + identifier);
		this.area = area;
		this.mz_id = identifier;
		schedule = RunState.getInstance().getScheduleRegistry().getModelSchedule();
		// Without a model schedule the cell is only logged and is not registered here.
		if (schedule != null)
			schedule.schedule(this);
		else
			logger.warn("RS schedule is not set! Could not schedule MC context!");
		// When false, the area link is left to assignSuperContext, which attaches the cell to
		// intersecting PLZ contexts instead.
		if ((Boolean) PmParameterManager.getParameter(GBasicPa.ADD_MC_TO_AREA))
			this.area.addSubContext(this);
	}

	@Override
	public boolean addAgent(AgentType agent) {
		super.add(agent);
		// With a milieu initialiser the agent also goes into the milieu subcontext for its milieu
		// group, which must exist. Always returns true.
		if (PmParameterManager.getParameter(GInitialisersPa.INITIALISER_MILIEU) != null) {
			int milieuGroup = agent.getMilieuGroup();
			if (logger.isDebugEnabled())
				logger.debug("Add agent to milieu group " + milieuGroup);
			this.getMilieuContextMap().get(milieuGroup).add(agent);
		}
		return true;
	}

	protected Map<Integer, GimMilieuContext<AgentType>> getMilieuContextMap() {
		// The map is filled once from the current subcontexts; milieu contexts added after the
		// first call are not picked up. Without an initialiser the empty map is cached.
		if (milieuContextMap == null) {
			milieuContextMap = new HashMap<Integer, GimMilieuContext<AgentType>>();
			if (PmParameterManager.getParameter(GInitialisersPa.INITIALISER_MILIEU) != null) {
				for (Object o : this.getSubContexts()) {
					if (o instanceof GimMilieuContext<?>) {
						@SuppressWarnings("unchecked")
						GimMilieuContext<AgentType> milieu = (GimMilieuContext<AgentType>) o;
						milieuContextMap.put(milieu.getMilieuId(), milieu);
					}
				}
			} else {
				logger.warn("No milieu initialization, because initalizer is set to null!");
			}
		}
		return milieuContextMap;
	}

	@Override
	public void step() {
		int[] milieuCounter;
		milieuCounter = new int[((GimMilieuKeyMap) PmParameterManager.getParameter(GMilieuPa.MILIEUS)).size()];
		for (AgentType hh : this) {
			// Milieu groups are 1-based: group 1 is counted at index 0, and the array holds one
			// slot per entry of the MILIEUS map.
			milieuCounter[hh.getMilieuGroup() - 1]++;
		}
	}

	@Override
	public int getNumHouseholds(Calendar cal, int milieuGroup, int hhSize) {
		return structure.getHH(cal, milieuGroup, hhSize);
	}

	@Override
	public int size() {
		/*
		 * With milieu initialisation, count the agents of the milieu sub contexts.
		 */
		int size = 0;
		// Counts only the members of milieu subcontexts, e.g. milieu contexts with 3 and 5 agents
		// give 8; agents held only by this context are not counted.
		if (PmParameterManager.getParameter(GInitialisersPa.INITIALISER_MILIEU) != null) {
			for (Context<? extends AgentType> c : this.getSubContexts()) {
				if (c instanceof GimMilieuContext)
					size += c.size();
			}
			return size;
		} else {
			size = super.size();
		}
		return size;
	}

	@Override
	public GimMilieuContext<AgentType> getMilieu(int milieuId) {
		GimMilieuContext<AgentType> milieu = null;
		// Scans all subcontexts; if several share the id the last one found wins, and null means
		// none matches.
		for (Object o : this.getSubContexts()) {
			if (o instanceof GimMilieuContext && ((GimMilieuContext<?>) o).getMilieuId() == milieuId) {
				@SuppressWarnings("unchecked")
				GimMilieuContext<AgentType> m = (GimMilieuContext<AgentType>) o;
				milieu = m;
			}
		}
		return milieu;
	}

	@Override
	public String getMZ_ID() {
		return mz_id;
	}

	@Override
	public int getAreaIdentifier() {
		return area.getAreaId();
	}

	@Override
	public boolean isInInhabitedArea() {
		return inInhabitedArea;
	}

	@Override
	public String toString() {
		return mz_id;
	}

	@Override
	public void setMcStructure(GMarketCellStructure structure) {
		if (logger.isDebugEnabled())
			logger.debug("Set structure from " + this.structure + " to " + structure);
		this.structure = structure;
	}

	@Override
	public void assignSuperContext(Context<? super AgentType> superContext) {
		if (logger.isDebugEnabled())
			logger.debug("Assign SuperContext (" + superContext + ")");
		// Only acts when cells are not already attached to their area; the passed super context is
		// used just for logging.
		if (!(Boolean) PmParameterManager.getParameter(GBasicPa.ADD_MC_TO_AREA)) {
			Geography<Object> geography =
					(Geography<Object>) GManager.getMan().getRootContext()
							.getProjection((String) PmParameterManager.getParameter(GBasicPa.AREA_PROJECTION_NAME));
			// If no projection exists under the configured name, the root geography is used.
			if (geography == null) {
				/*
				 * fall back to the root geography
				 */
				geography = GManager.getMan().getRootGeography();
				logger.info("Using root geography instead of projection "
						+ PmParameterManager.getParameter(GBasicPa.AREA_PROJECTION_NAME));
			}
			try {
				IntersectsQuery<Object> query = new IntersectsQuery<Object>(geography, geography.getGeometry(this));
				for (Object obj : query.query()) {
					// Every intersecting PLZ context receives this cell, so a cell straddling a
					// border ends up under each of them.
					if (obj instanceof GimPlzContext<?>) {
						((GimPlzContext<?>) obj).addSubContext(this);
					}
				}
			} catch (MismatchedDimensionException e) {
				logger.error("Error transforming geometry (" + geography.getGeometry(this)
						+ "). ismatchedDimensionException.", e);
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setLocation(Point loc) {
		if (logger.isDebugEnabled())
			logger.debug("Set location from " + this.loc + " to " + loc);
		this.loc = loc;
		Geography<Object> rootGeo =
				(Geography<Object>) GManager.getMan().getRootContext().getProjection((String) PmParameterManager.getParameter(GBasicPa.AREA_PROJECTION_NAME));
		Geometry geometry = rootGeo.getGeometry(this);
		// Only a cell without a geometry is placed; an existing geometry stays where it is, while
		// loc is updated anyway.
		if (geometry == null) {
			rootGeo.move(this, loc);
		}

		if (!(Boolean) PmParameterManager.getParameter(GMilieuPa.ALLOW_AGENTS_TO_LEAVE_INHABITED_AREAS)) {
			/* find out whether mc is inhabited and therefore moveable or not */
			WithinQuery<Object> query = new WithinQuery<Object>(GManager.getMan().getInhabitedArea(), loc);
			inInhabitedArea = query.query().iterator().hasNext();
		} else {
			inInhabitedArea = false;
		}
	}

	@Override
	public boolean isMcStructureSet() {
		// True once a structure came from the constructor or setMcStructure; getNumHouseholds
		// relies on it.
		if (structure != null) {
			return true;
		} else {
			return false;
		}
	}

}

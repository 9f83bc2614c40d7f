package de.selbenor.sesamgim.context;

import org.apache.log4j.Logger;

import repast.simphony.context.Context;
import repast.simphony.context.DefaultContext;

/**
 * This class is used for area (e.g. &quot;Kreis&quot;) contexts.
 * 
 */
public class GAreaContext<AgentT> extends DefaultContext<AgentT> implements GimAreaContext<AgentT> {
	private static Logger logger = Logger.getLogger(GAreaContext.class);

	/**
	 * Instances take their ids from the shared static counter, so ids depend on creation order
	 * across the whole run.
	 */
	private static int number = 0; // count up to uniquely identify each instance
	protected String kreis; // name of area / kreis
	/**
	 * Field initialisers run after the super call, whose argument has already incremented number,
	 * so id matches the name suffix (first instance: "GAreaContext_1", id 1).
	 */
	protected int id = number;

	/**
	 * Initialize a new instance for the given {@link Context}.
	 * 
	 * @param superContext
	 *            to which to add to
	 */
	public GAreaContext(Context<Object> superContext) {
		super("GAreaContext_" + ++number);
		logger.info("Create area context " + superContext + "(" + id + ")");
		// The area registers itself as a sub context of the given context during construction.
		superContext.addSubContext(this);
	}

	/** Reset the counter to 0. Necessary to achieve deterministic results. */
	public static void reset() {
		if (logger.isDebugEnabled())
			logger.debug("Reset counter from " + number + " to 0");
		// Only contexts created afterwards are affected; existing instances keep their ids, so ids
		// repeat if old and new instances coexist.
		number = 0;
	}

	@Override
	public String toString() {
		if (kreis != null) {
			return kreis + " (" + id + ")";
		} else {
			return getId().toString();
		}
	}

	/**
	 * Return the &quot;Kreis&quot; for this area. If it was not set (in {@link #setBETEXTUNG1(String)}) the {@link #getId()}
	 * (i.e. the {@link String} representation of the invariable simulation-time identifier of this context and thus area) is
	 * returned.
	 * 
	 * @return the &quot;Kreis&quot; if set, the {@link String} representation of the identifier otherwise
	 */
	public String getKreis() {
		if (logger.isDebugEnabled())
			logger.debug("Request kreis: " + (kreis != null ? kreis : getId().toString()));
		// Unlike toString(), the fallback here is the bare context id without the numeric id
		// suffix.
		return kreis != null ? kreis : getId().toString();
	}

	@Override
	public int getAreaId() {
		if (logger.isDebugEnabled())
			logger.debug("Request area ID: " + id);
		return this.id;
	}

	/**
	 * Set the &quot;Kreis&quot; for this area contexts. After the setting, {@link #toString()} returns new &quot;Kreis&quot;.
	 * 
	 * @param kreis
	 */
	public void setBETEXTUNG1(String kreis) {
		if (logger.isDebugEnabled())
			logger.debug("Set kreis from " + this.kreis + " to " + kreis);
		this.kreis = kreis;
	}

	/**
	 * Set the area file identifier for this area by adding it to the current {@link #getId()}.
	 * 
	 * @param id
	 *            to add to the current ID (see {@link #getId()})
	 */
	public void setKREIS_ID(double id) {
		// Each call appends again, and the double is printed in Java form, e.g. id 5 turns
		// "GAreaContext_1" into "GAreaContext_1_5.0".
		this.setId(this.getId() + "_" + id);
	}

	/**
	 * Extends the current area identifier by a given string. The resulting identifier is the concatenation
	 * 
	 * <pre>
	 * this.getId() + &quot;_&quot; + name
	 * </pre>
	 * 
	 * @param name
	 *            with which to extend the identifier
	 */
	public void setStt_name(String name) {
		this.setId(getId() + "_" + name);
	}

	/**
	 * Extends the current area identifier by a given string. The resulting identifier is the concatenation
	 * 
	 * <pre>
	 * this.getId() + &quot;(&quot; + id + &quot;)&quot;
	 * </pre>
	 * 
	 * @param id
	 *            with which to extend the identifier
	 */
	public void setStat_Bez(String id) {
		// For example, "GAreaContext_1" with id "A" becomes "GAreaContext_1(A)"; repeated calls
		// keep appending.
		this.setId(this.getId() + "(" + id + ")");
	}

}

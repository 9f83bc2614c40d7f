/*
 * Stores the context given at construction and starts an empty list of group contexts, next to
 * fixed constants for a spread value and for the count and size of neighbourhoods.
 */
package de.selbenor.sesamgim.init.agent;

import de.selbenor.more.util.Log4jLogger;
import de.selbenor.sesamgim.context.GimGroupContext;

import java.util.ArrayList;

import org.apache.log4j.Logger;

import repast.simphony.context.Context;

/**
 * A simple agent initialiser.
 */
public class GSimpleAgentInitialiser {
	private static Logger logger = Log4jLogger.getLogger(GSimpleAgentInitialiser.class);

	private static final double STD_DEV_PLACE_AGENTS = 3;

	private static final int NUM_NEIGHBOURHOODS = 10;
	private static final int SIZE_NEIGHBOURHOODS = 20;

	private final Context mainContext;
	private final ArrayList<GimGroupContext> neighbourhoodContexts;

	public GSimpleAgentInitialiser(Context mainContext) {
		// The list starts empty, and the context reference is kept as passed in.
		neighbourhoodContexts = new ArrayList<GimGroupContext>();
		this.mainContext = mainContext;
	}

}

package de.selbenor.sesamgim.param;

import de.selbenor.parma.definition.PmParameterDefinition;
import de.selbenor.sesamgim.context.GMilieuContext;
import de.selbenor.sesamgim.init.agent.GAreaAgentInitialiser;
import de.selbenor.sesamgim.init.area.GAreaInitialiser;
import de.selbenor.sesamgim.init.area.GDefaultAreaInitialiseService;
import de.selbenor.sesamgim.init.group.GDefaultGroupInitialiseService;
import de.selbenor.sesamgim.init.mc.GMarketCellInitialiser;
import de.selbenor.sesamgim.init.plz.GPlzInitialiser;
import de.selbenor.sesamgim.popdyn.GAgentVariationCalculator;

/**
 * Classes of the initialisers and initialise services.
 */
public enum GInitialisersPa implements PmParameterDefinition {

	/** Area initialiser. */
	INITIALISER_AREA(Class.class, GAreaInitialiser.class),
	/** Area initialise service. */
	IS_AREA(Class.class, GDefaultAreaInitialiseService.class),
	/** Postcode (PLZ) area initialiser. */
	INITIALISER_PLZ(Class.class, GPlzInitialiser.class),
	/** Market cell initialiser. */
	INITIALISER_MARKETCELL(Class.class, GMarketCellInitialiser.class),
	/** Milieu context class made for each milieu of a market cell; null: no milieu contexts. */
	INITIALISER_MILIEU(Class.class, GMilieuContext.class),
	/** Agent initialiser. */
	INITIALISER_AGENTS(Class.class, GAreaAgentInitialiser.class),
	/** Agent initialise service (the caller's agent factory). */
	IS_AGENTS(Class.class, null),
	/** Group initialiser; null: no groups. */
	INITIALISER_GROUP(Class.class, null),
	/** Group initialise service. */
	IS_GROUP(Class.class, GDefaultGroupInitialiseService.class),
	/** Agent variation calculator of the population update. */
	INITALISER_VARIATION_CALCULATOR(Class.class, GAgentVariationCalculator.class);

	private final Class<?> type;
	private final Object defaultValue;

	private GInitialisersPa(Class<?> type, Object defaultValue) {
		this.type = type;
		this.defaultValue = defaultValue;
	}

	@Override
	public Class<?> getType() {
		return type;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}
}

/* Stand-in for URANUS's URandomService: only the members this project calls. */
package de.selbenor.uranus.core;

import cern.jet.random.AbstractDistribution;
import cern.jet.random.Normal;
import cern.jet.random.Uniform;
import cern.jet.random.engine.MersenneTwister;
import cern.jet.random.engine.RandomEngine;

import java.util.HashMap;
import java.util.Map;

/** The one random service: named Colt generators and distributions. */
public class URandomService implements UranusRandomService {

	private static final URandomService instance = new URandomService();

	private final Map<String, RandomEngine> generators = new HashMap<String, RandomEngine>();
	private final Map<String, AbstractDistribution> distributions = new HashMap<String, AbstractDistribution>();

	public static URandomService getURandomService() {
		return instance;
	}

	@Override
	public boolean isGeneratorRegistered(String name) {
		return generators.containsKey(name);
	}

	@Override
	public void registerGenerator(String name, RandomEngine generator) {
		generators.put(name, generator);
	}

	/** A name without a generator gets a MersenneTwister with Colt's default seed. */
	@Override
	public RandomEngine getGenerator(String name) {
		RandomEngine generator = generators.get(name);
		if (generator == null) {
			generator = new MersenneTwister();
			generators.put(name, generator);
		}
		return generator;
	}

	@Override
	public boolean isDistributionRegistered(String name) {
		return distributions.containsKey(name);
	}

	@Override
	public void registerDistribution(AbstractDistribution distribution, String name) {
		distributions.put(name, distribution);
	}

	@Override
	public AbstractDistribution getDistribution(String name) {
		return distributions.get(name);
	}

	@Override
	public Uniform getNewUniformDistribution(RandomEngine generator) {
		return new Uniform(0.0, 1.0, generator);
	}

	@Override
	public Uniform getUniform(double min, double max, RandomEngine generator) {
		return new Uniform(min, max, generator);
	}

	@Override
	public Normal createNormal(double mean, double standardDeviation, RandomEngine generator) {
		return new Normal(mean, standardDeviation, generator);
	}
}

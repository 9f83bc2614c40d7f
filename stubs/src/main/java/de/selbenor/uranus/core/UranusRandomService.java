/* Stand-in for URANUS's UranusRandomService: only the members this project calls. */
package de.selbenor.uranus.core;

import cern.jet.random.AbstractDistribution;
import cern.jet.random.Normal;
import cern.jet.random.Uniform;
import cern.jet.random.engine.RandomEngine;

/** Named random generators and distributions, drawn by Colt. */
public interface UranusRandomService {

	boolean isGeneratorRegistered(String name);

	void registerGenerator(String name, RandomEngine generator);

	/** The generator registered under the name; a name without one gets a new default-seeded one. */
	RandomEngine getGenerator(String name);

	boolean isDistributionRegistered(String name);

	void registerDistribution(AbstractDistribution distribution, String name);

	/** The distribution registered under the name, or null. */
	AbstractDistribution getDistribution(String name);

	/** A Uniform on the unit interval. */
	Uniform getNewUniformDistribution(RandomEngine generator);

	Uniform getUniform(double min, double max, RandomEngine generator);

	Normal createNormal(double mean, double standardDeviation, RandomEngine generator);
}

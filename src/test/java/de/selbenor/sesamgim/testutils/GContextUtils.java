/*
 * Writes the nesting of Repast contexts below a root to a GraphML file. Sub-contexts up to three
 * levels deep become nodes of a directed network, each linked from its parent. Every node is
 * labeled with its class simple name and its id.
 */
package de.selbenor.sesamgim.testutils;

import de.selbenor.more.basic.network.MDirectedNetwork;
import de.selbenor.more.basic.network.MoreNetwork;
import de.selbenor.more.building.edge.MDefaultEdgeFactory;
import de.selbenor.more.util.io.MoreIoUtilities;

import edu.uci.ics.jung.io.GraphMLMetadata;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections15.Transformer;

import repast.simphony.context.Context;

/**
 * Some utilities related to sub-contexts.
 * 
 */
public class GContextUtils {

	public static void printContextHierarchy(final Context rootContext,
			File output) {
		// Opening and closing a FileWriter creates or empties the output file before the graph is
		// written. An IOException is only printed, and the method goes on.
		FileWriter writer = null;
		try {
			writer = new FileWriter(output);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		MDirectedNetwork network;
		network = new MDirectedNetwork(new MDefaultEdgeFactory(), "ContextHierarchie");

		// Only three levels below the root are walked, so contexts nested deeper are left out of
		// the graph.
		for (Object subObject1 : rootContext.getSubContexts()) {
			Context c1 = (Context) subObject1;
			((MoreNetwork) network).addNode(c1);
			((MoreNetwork) network).connect(rootContext, c1);
			for (Object subObject2 : c1.getSubContexts()) {
				Context c2 = (Context) subObject2;
				((MoreNetwork) network).addNode(c2);
				((MoreNetwork) network).connect(c1, c2);
				for (Object subObject3 : c2.getSubContexts()) {
					Context c3 = (Context) subObject3;
					((MoreNetwork) network).addNode(c3);
					((MoreNetwork) network).connect(c2, c3);
				}
			}
		}

		// A label is the class simple name, a dash and the id: a DefaultContext with id "city"
		// becomes "DefaultContext-city".
		Transformer<Context, String> transformer = new Transformer<Context, String>() {

			@Override
			public String transform(Context context) {
				return new StringBuilder(context.getClass().getSimpleName())
						.append("-").append(context.getId()).toString();
			}
		};

		// The same transformer fills the "Text" vertex attribute, which has the default "NN".
		Map<String, GraphMLMetadata<Context>> vertexMetadata = new HashMap<String, GraphMLMetadata<Context>>();
		vertexMetadata.put("Text", new GraphMLMetadata("Text", "NN",
				transformer));

		MoreIoUtilities.outputGraph((MoreNetwork) network, output, vertexMetadata, null,
				transformer);

	}

}

/* Stand-in for MoRe's MoreIoUtilities: only the members this project calls. */
package de.selbenor.more.util.io;

import de.selbenor.more.basic.network.MoreNetwork;

import edu.uci.ics.jung.io.GraphMLMetadata;
import edu.uci.ics.jung.io.GraphMLWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Map;

import org.apache.commons.collections15.Transformer;

public class MoreIoUtilities {

	/** Writes the network as GraphML with JUNG's GraphMLWriter; edgeData may be null. */
	public static <V, E> void outputGraph(MoreNetwork<V, E> network, File file,
			Map<String, GraphMLMetadata<V>> vertexData, Map<String, GraphMLMetadata<E>> edgeData,
			Transformer<V, String> vertexIds) {
		GraphMLWriter<V, E> writer = new GraphMLWriter<V, E>();
		writer.setVertexData(vertexData);
		if (edgeData != null) writer.setEdgeData(edgeData);
		writer.setVertexIDs(vertexIds);
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (Writer out = new FileWriter(file)) {
			writer.save(network.getJungGraph(), out);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write " + file, e);
		}
	}
}

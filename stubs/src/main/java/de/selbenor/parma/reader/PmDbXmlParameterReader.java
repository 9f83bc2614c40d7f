/* Stand-in for PARMA's PmDbXmlParameterReader: only the members this project calls. */
package de.selbenor.parma.reader;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.parma.definition.PmFrameworkPa;
import de.selbenor.parma.definition.PmParameterDefinition;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the file named by PmFrameworkPa.DB_SETTINGS_FILE:
 * <pre>
 * &lt;parameters&gt;
 *   &lt;parameter name="de.selbenor.sesamgim.param.GSqlPa.LOCATION"&gt;localhost&lt;/parameter&gt;
 * &lt;/parameters&gt;
 * </pre>
 * and sets each parameter listed, its text turned into the definition's type.
 */
public class PmDbXmlParameterReader {

	public void initParameters() {
		String path = (String) PmParameterManager.getParameter(PmFrameworkPa.DB_SETTINGS_FILE);
		if (path == null || !new File(path).isFile()) {
			throw new IllegalStateException("Parameter file not found: " + path);
		}
		NodeList nodes;
		try {
			nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
					.getElementsByTagName("parameter");
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read parameter file " + path, e);
		}
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			PmParameterDefinition definition = getDefinition(element.getAttribute("name"), path);
			PmParameterManager.setParameter(definition,
					convert(element.getTextContent().trim(), definition.getType()));
		}
	}

	/** Resolves "fully.qualified.EnumClass.CONSTANT" to its enum constant. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static PmParameterDefinition getDefinition(String name, String path) {
		int dot = name.lastIndexOf('.');
		try {
			Class enumClass = Class.forName(name.substring(0, Math.max(dot, 0)));
			return (PmParameterDefinition) Enum.valueOf(enumClass, name.substring(dot + 1));
		} catch (ClassNotFoundException | IllegalArgumentException | ClassCastException e) {
			throw new IllegalArgumentException("Unknown parameter " + name + " in " + path, e);
		}
	}

	private static Object convert(String text, Class<?> type) {
		if (type == String.class) return text;
		if (type == Integer.class) return Integer.valueOf(text);
		if (type == Double.class) return Double.valueOf(text);
		if (type == Float.class) return Float.valueOf(text);
		if (type == Boolean.class) return Boolean.valueOf(text);
		if (type == Class.class) {
			try {
				return Class.forName(text);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("Unknown class " + text, e);
			}
		}
		throw new IllegalArgumentException("Cannot read parameters of type " + type.getName());
	}
}

// Stand-in for org.colllib, which no registry serves: written from the calls that de.raldavia makes.
package org.colllib.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtil {

	/** The direct child elements. */
	public static Iterable<Element> childElementIterator(Element element) {
		return childElementIterator(element, null);
	}

	/** The direct child elements with the given tag name (all of them for null). */
	public static Iterable<Element> childElementIterator(Element element, String tagName) {
		List<Element> res = new ArrayList<>();
		for (Node n : nodeList(element.getChildNodes())) {
			if (n instanceof Element && (tagName == null || tagName.equals(((Element) n).getTagName()))) {
				res.add((Element) n);
			}
		}
		return res;
	}

	public static Iterable<Node> nodeList(NodeList nodes) {
		List<Node> res = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			res.add(nodes.item(i));
		}
		return res;
	}

	/** The first direct child element with the given tag name, or null. */
	public static Element firstChildElement(Element element, String tagName) {
		for (Element e : childElementIterator(element, tagName)) {
			return e;
		}
		return null;
	}

	/** The attribute as a long, or the default where it is missing or empty. */
	public static long getLongAttributeDefault(Element element, String name, long defaultValue) {
		String v = element.getAttribute(name);
		return v.isEmpty() ? defaultValue : Long.parseLong(v);
	}

	/** The attribute as a boolean, or the default where it is missing or empty. */
	public static boolean getBooleanAttributeDefault(Element element, String name, boolean defaultValue) {
		String v = element.getAttribute(name);
		return v.isEmpty() ? defaultValue : Boolean.parseBoolean(v);
	}
}

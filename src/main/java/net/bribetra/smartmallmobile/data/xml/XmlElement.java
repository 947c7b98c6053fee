/*
 * Wraps a DOM node and walks down it by element name. Each dotted step gathers the matching direct
 * element children of every node found by the previous step, so results keep document order and
 * may come from several parents.
 */
package net.bribetra.smartmallmobile.data.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlElement {

	private final Node mNode;

	XmlElement(Node node) {
		mNode = node;
	}

	/**
	 * Child elements with that name, in order; a dotted path ("Sections.section") walks down
	 * level by level. Empty when there are none.
	 */
	public List<XmlElement> get(String path) {
		List<XmlElement> current = new ArrayList<XmlElement>();
		current.add(this);
		// Example: "Sections.section" first collects every Sections child, then every section
		// child of those. An empty path gives one empty name, which matches nothing.
		for (String name : path.split("\\.")) {
			List<XmlElement> next = new ArrayList<XmlElement>();
			for (XmlElement element : current) {
				NodeList children = element.mNode.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					Node child = children.item(i);
					if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
						next.add(new XmlElement(child));
					}
				}
			}
			current = next;
		}
		return current;
	}

	/**
	 * Text content of the element.
	 */
	public String getValue() {
		// Concatenates the text of all descendants. On the document node returned by XmlParser it
		// is null, as the DOM rules define.
		return mNode.getTextContent();
	}
}

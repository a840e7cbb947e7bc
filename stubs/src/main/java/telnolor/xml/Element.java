package telnolor.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the XMPP server's XML element: a name, attributes, child elements and text.
 */
public class Element {

	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<Element> children = new ArrayList<>();
	private String cdata;

	public Element(String name) {
		this.name = name;
	}

	public Element(String name, String[] attNames, String[] attValues) {
		this(name);
		for (int i = 0; i < attNames.length; i++) {
			setAttribute(attNames[i], attValues[i]);
		}
	}

	public String getName() {
		return name;
	}

	public String getAttributeStaticStr(String attName) {
		return attributes.get(attName);
	}

	/**
	 * A null value leaves the attribute out.
	 */
	public void setAttribute(String attName, String value) {
		if (value != null) {
			attributes.put(attName, value);
		}
	}

	public void addChild(Element child) {
		children.add(child);
	}

	public Element getChild(String name, String xmlns) {
		return children.stream()
				.filter(child -> child.name.equals(name) && Objects.equals(xmlns, child.getAttributeStaticStr("xmlns")))
				.findFirst()
				.orElse(null);
	}

	public void setCData(String cdata) {
		this.cdata = cdata;
	}

	/**
	 * A deep copy, so the copy's children can change without changing this element.
	 */
	@Override
	public Element clone() {
		var copy = new Element(name);
		copy.attributes.putAll(attributes);
		children.forEach(child -> copy.addChild(child.clone()));
		copy.cdata = cdata;
		return copy;
	}

	@Override
	public String toString() {
		var xml = new StringBuilder("<").append(name);
		attributes.forEach((att, value) -> xml.append(' ').append(att).append("=\"").append(escape(value)).append('"'));
		if (children.isEmpty() && cdata == null) {
			return xml.append("/>").toString();
		}
		xml.append('>');
		children.forEach(xml::append);
		if (cdata != null) {
			xml.append(escape(cdata));
		}
		return xml.append("</").append(name).append('>').toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

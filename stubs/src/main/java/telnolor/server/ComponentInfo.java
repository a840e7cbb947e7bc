package telnolor.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the XMPP server's component info: the component's name and class, and its
 * component data.
 */
public class ComponentInfo {

	private final String name;
	private final Class<?> componentClass;
	private final Map<String, Object> componentData = new HashMap<>();

	public ComponentInfo(String name, Class<?> componentClass) {
		this.name = name;
		this.componentClass = componentClass;
	}

	public Map<String, Object> getComponentData() {
		return componentData;
	}

	@Override
	public String toString() {
		return name + " " + componentClass.getName() + " " + componentData;
	}
}

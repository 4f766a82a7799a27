package app.collections;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Holds each key's entry in a node; subclasses index the nodes by key.
 */
public abstract class EntryMapBase {

	protected class Node {
		Map.Entry entry;
		Object value;
	}

	protected abstract Node getNode(Object key);

	public abstract Object put(Object key, Object value);

	protected Node createNode(Object key, Object value) {
		Node node = new Node();
		node.entry = new AbstractMap.SimpleEntry(key, value);
		node.value = value;
		return node;
	}

	/**
	 * Returns the key's value, or null when the key has no node.
	 */
	public Object remove(Object key) {
		Node node = getNode(key);
		return node == null ? null : node.value;
	}
}

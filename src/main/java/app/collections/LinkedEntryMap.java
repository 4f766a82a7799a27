/*
 * Keeps a HashMap from each key to its Node beside the node storage inherited from EntryMapBase,
 * so getNode, contains and getEntry are each answered by one hash lookup.
 */
package app.collections;

import java.util.HashMap;
import java.util.Map;

public class LinkedEntryMap extends EntryMapBase {
	
	// Maps each key to its node for direct lookup
	private final HashMap index = new HashMap();
	
	public Map.Entry getEntry(Object key) {
		return contains(key) ?
				((Node) index.get(key)).entry :  null;
	}
	
	public boolean contains(Object key) {
		return index.containsKey(key);
	}
	
	@Override
	protected Node getNode(Object key) {
		return (Node)index.get(key);
	}

	@Override
	public Object put(Object key, Object value) {
		Node node = getNode(key);
		if (node != null) {
			return node.value;
		} else {
			node = createNode(key, value);
			index.put(key, node);
		}
		return null;
	}
	
	@Override
	public Object remove(Object key) {
		// The key leaves index only after super.remove, because getNode reads index and would no
		// longer find the node during that call.
		Object ret = super.remove(key);
		index.remove(key);
		return ret;
	}

}

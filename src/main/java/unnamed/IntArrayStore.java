package unnamed;

/**
 * An ordered keyed store that grows past its capacity: a String table, a short queue or an Object
 * list. Entries keep their insertion order; putting an existing key replaces its value.
 */
public class IntArrayStore {

	public int size = 0;
	public int counter = 0;

	private Object[] keys;
	private Object[] items;
	private short[] shorts;

	public IntArrayStore(byte keyType, byte valueType, int capacity) {
		keys = new Object[capacity];
		items = new Object[capacity];
		shorts = new short[capacity];
	}

	public final void put(int key, short value) {
		put(new Integer(key), null, value);
	}

	public final void put(int key, Object value) {
		put(new Integer(key), value, (short) 0);
	}

	public final void put(Object key, Object value) {
		put(key, value, (short) 0);
	}

	private void put(Object key, Object value, short shortValue) {
		int i = indexOf(key);
		if (i == -1) {
			if (size == keys.length) {
				Object[] k = new Object[size * 2 + 1];
				Object[] v = new Object[k.length];
				short[] s = new short[k.length];
				System.arraycopy(keys, 0, k, 0, size);
				System.arraycopy(items, 0, v, 0, size);
				System.arraycopy(shorts, 0, s, 0, size);
				keys = k;
				items = v;
				shorts = s;
			}
			i = size++;
			keys[i] = key;
		}
		items[i] = value;
		shorts[i] = shortValue;
	}

	private int indexOf(Object key) {
		for (int i = 0; i < size; i++) {
			if (keys[i].equals(key)) {
				return i;
			}
		}
		return -1;
	}

	public final Object get(Object key) {
		int i = indexOf(key);
		return i == -1 ? null : items[i];
	}

	public final void removeAt(int index) {
		size--;
		System.arraycopy(keys, index + 1, keys, index, size - index);
		System.arraycopy(items, index + 1, items, index, size - index);
		System.arraycopy(shorts, index + 1, shorts, index, size - index);
		keys[size] = null;
		items[size] = null;
	}

	public final void clear() {
		for (int i = 0; i < size; i++) {
			keys[i] = null;
			items[i] = null;
		}
		size = 0;
		counter = 0;
	}

	/** The short values, first size entries valid. */
	public final short[] values() {
		return shorts;
	}

	/** The values in insertion order, first size entries valid. */
	public final Object[] getItems() {
		return items;
	}
}

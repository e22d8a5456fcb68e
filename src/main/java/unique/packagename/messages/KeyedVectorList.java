/*
 * Presents several vectors, each stored in a SparseArray under an int key, as one flat list.
 * totalSize adds up their sizes, and getItem walks the lists in ascending key order. Null lists
 * and clearAll store a shared empty vector, so every key that was put stays present.
 */
package unique.packagename.messages;

import android.util.SparseArray;

import java.util.Vector;

/**
 * Groups Vectors by key. It behaves as one list.
 *
 *
 * @param <T>
 */
public class KeyedVectorList<T> {
	private final Vector<T> emptyList = new Vector<T>(0);
	private final SparseArray<Vector<T>> listsByKey;

	public KeyedVectorList() {
		listsByKey = new SparseArray<Vector<T>>(20);
	}

	public void putList(int type, Vector<T> data) {
		if (data == null) {
			data = emptyList;
		}

		listsByKey.put(type, data);
	}

	public int totalSize() {
		int size = 0;
		for (int j = 0; j < listsByKey.size(); j++) {
			int type = listsByKey.keyAt(j);
			size += listsByKey.get(type).size();
		}

		return size;
	}

	/**
	 * Maps a flat position to the list that holds it. Example: key 0 holds 2 items and key 1 holds
	 * 3. For position 3, the first list ends at 2, so size becomes 2; the second ends at 5 and 3 <
	 * 5, so list.get(1) is returned. Positions past the end throw ArrayIndexOutOfBoundsException.
	 */
	public T getItem(int position) {
		int size = 0;
		for (int j = 0; j < listsByKey.size(); j++) {
			int key = listsByKey.keyAt(j);
			Vector<T> list = listsByKey.get(key);
			int newSize = size + list.size();
			if (position < newSize) {
				return list.get(position - size);
			}

			size = newSize;
		}

		throw new ArrayIndexOutOfBoundsException();
	}

	public void clearAll() {
		for (int j = 0; j < listsByKey.size(); j++) {
			int type = listsByKey.keyAt(j);
			listsByKey.put(type, emptyList);
		}
	}

}

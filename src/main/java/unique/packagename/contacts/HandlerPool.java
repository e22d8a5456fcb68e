/*
 * Pools contact row views so they can be reused instead of rebuilt. recycle queues each row under
 * its runtime class, and obtain draws only from the PhoneContactRow queue: it rebinds a pooled row
 * to the new contact, or builds a fresh row when that queue is empty. Both public methods
 * synchronize on the pool, so they share the map safely across threads.
 */
package unique.packagename.contacts;

import com.jalvatra.contacts.Contact;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class HandlerPool {
	private final HashMap<Class<? extends ContactRow>, Queue<ContactRow>> pool = new HashMap<Class<? extends ContactRow>, Queue<ContactRow>>();
	
	/**
	 * On reuse only the contact is rebound, so the contactActions passed here reach only newly
	 * built rows.
	 */
	public synchronized ContactRow obtain(final Contact contact, final ContactActions contactActions) {
		ContactRow row = take(pool, PhoneContactRow.class);
		if (row != null) {
			((PhoneContactRow) row).setContact(contact);
		} else {
			row = new PhoneContactRow(contact, contactActions);
		}
		
		return row;
	}

	public synchronized void recycle(final ContactRow[] rows) {
		if (rows == null) {
			return;
		}
		for (final ContactRow row : rows) {
			put(pool, row);
		}
	}

	private void put(
			final Map<Class<? extends ContactRow>, Queue<ContactRow>> map,
			final ContactRow row) {
		queueFor(map, row.getClass()).offer(row);
	}
	
	private ContactRow take(
			final Map<Class<? extends ContactRow>, Queue<ContactRow>> map,
			final Class<? extends ContactRow> clazz) {
		final Queue<ContactRow> queueFor = queueFor(map, clazz);
		return queueFor.poll();
	}

	/**
	 * Creates and registers an empty queue on first use of a class, so take on an unseen class
	 * returns null rather than failing.
	 */
	private Queue<ContactRow> queueFor(
			final Map<Class<? extends ContactRow>, Queue<ContactRow>> map,
			final Class<? extends ContactRow> clazz) {
		Queue<ContactRow> queueFor = map.get(clazz);
		if (queueFor == null) {
			queueFor = new LinkedList<ContactRow>();
			map.put(clazz, queueFor);
		}
		return queueFor;
	}
}

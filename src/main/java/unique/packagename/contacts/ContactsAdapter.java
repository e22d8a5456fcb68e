/*
 * Feeds a sectioned header list from a ContactIndex: sections are first letters, rows are
 * ContactRow objects that render themselves. Contacts are replaced wholesale with setContacts,
 * which rebuilds the index. Filtering goes through setFilterPattern, which applies the current
 * filter mode. Row view types come from the order in which row classes were registered, so every
 * class shown must be registered first.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.applidium.headerlistview.SectionAdapter;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.util.StopWatch;

public class ContactsAdapter extends SectionAdapter {
	private String filterPattern;
	private int filterMode;

	private Context context;
	private LayoutInflater inflater;
	private ContactIndex index;

	protected boolean actionMode;

	/**
	 * Registered row classes; a class's index here is its view type id.
	 */
	private final List<Class<? extends ContactRow>> contactTypes = new ArrayList<Class<? extends ContactRow>>(10);
	private int layoutMode;

	public ContactsAdapter(final Context context) {
		this.filterMode = 0;
		this.actionMode = false;
		// Passed unchanged to each row's getView until setLayoutMode changes it.
		this.layoutMode = Integer.MAX_VALUE;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void registerType(final Class<? extends ContactRow> contactType) {
		if (!contactTypes.contains(contactType)) {
			contactTypes.add(contactType);
		}
	}

	public int getTypeCount() {
		return contactTypes.size();
	}

	/**
	 * Matches the exact runtime class, so a subclass of a registered class still throws.
	 */
	public int getTypeIndex(final ContactRow contactRow) {
		final int i = contactTypes.indexOf(contactRow.getClass());
		if (i < 0) {
			throw new IllegalStateException(String.format("Type not registered! %s", contactRow.getClass()));
		}
		return i;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setLayoutMode(final int mode) {
		this.layoutMode = mode;
	}

	/**
	 * Builds a fresh index, dropping any active filter; the stored pattern and mode in this
	 * adapter are kept.
	 */
	public void setContacts(final ContactRow[] contacts) {
		int size = 0;

		if (contacts != null) {
			size = contacts.length;
		}

		index = new ContactIndex(contacts);
		notifyDataSetChanged();
	}

	/**
	 * Does nothing before contacts are set, so a pattern given earlier is not remembered.
	 */
	public void setFilterPattern(final String pattern) {
		if (index != null) {

			final StopWatch w = new StopWatch("filter pattern set").start();

			index.setFilter(pattern, filterMode);
			filterPattern = pattern;

			w.stop().logDuration();

			notifyDataSetChanged();
		}
	}

	public String getFilterPattern() {
		return filterPattern;
	}

	/**
	 * Mode 1 enables phone number filtering; it takes effect only on the next setFilterPattern
	 * call.
	 */
	public void setFilterMode(final boolean enablePhoneNumbersFilter) {
		filterMode = enablePhoneNumbersFilter ? 1 : 0;
	}

	public boolean isFilterActive() {
		return filterMode == 1;
	}

	/**
	 * Stops at the first row for which the visitor returns true.
	 */
	public void forEachContact(final ContactsList.ContactSelectListener visitor) {
		if (index == null) {
			return;
		}
		final ContactRow[] contacts = index.getAllItems();
		if (contacts == null) {
			return;
		}
		for (final ContactRow row : contacts) {
			if (visitor.onContactClick(row)) {
				break;
			}
		}
	}

	/**
	 * After release, getRowView and getSectionHeaderView have no context or inflater to use.
	 */
	public void release() {
		context = null;
		inflater = null;
	}

	public void enableActionMode() {
		actionMode = true;
	}

	@Override
	public int numberOfSections() {
		if (index == null) {
			return 0;
		}
		return index.getSectionCount();
	}

	@Override
	public int numberOfRows(final int section) {
		if (index == null) {
			return 0;
		}
		final Character sectionLetter = index.getSectionLetter(section);
		return index.getContacts(sectionLetter).size();
	}

	@Override
	public View getRowView(int section, int position, View convertView, ViewGroup parent) {
		// In action mode the avatar is hidden on each row as it is bound.
		final ContactRow contactRow = (ContactRow) getRowItem(section, position);
		if (this.actionMode) {
			contactRow.hideAvatar();
		}
		return contactRow.getView(context, inflater, convertView, layoutMode);
	}

	@Override
	public View getSectionHeaderView(final int section, View convertView, ViewGroup parent) {

		// Header views are reused when the list supplies one; only the text is rebound.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.header_row, null);
		}

		final TextView text = (TextView) convertView.findViewById(R.id.text);
		text.setText(index.getSectionLetter(section).toString());

		return convertView;
	}

	@Override
	public Object getRowItem(int section, int position) {
		final Character sectionLetter = index.getSectionLetter(section);
		final ArrayList<ContactRow> rows = index.getContacts(sectionLetter);
		return rows.get(position);
	}

	@Override
	public boolean hasSectionHeaderView(int section) {
		return true;
	}

	@Override
	public int getRowViewTypeCount() {
		return getTypeCount();
	}

	/**
	 * Gives the row's registration index, so getRowViewTypeCount must equal the number of
	 * registered classes.
	 */
	@Override
	public int getRowItemViewType(int section, int position) {
		return getTypeIndex((ContactRow) getRowItem(section, position));
	}

	@Override
	public int getSectionHeaderViewTypeCount() {
		return 1;
	}
}

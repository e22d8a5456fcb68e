/*
 * Stand-in for the HeaderListView library's SectionAdapter: flattens sections into one list, each
 * section's header (when it has one) followed by its rows.
 */
package com.applidium.headerlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class SectionAdapter extends BaseAdapter {

	public abstract int numberOfSections();

	public abstract int numberOfRows(int section);

	public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	public abstract Object getRowItem(int section, int row);

	public abstract boolean hasSectionHeaderView(int section);

	public abstract int getRowViewTypeCount();

	public abstract int getRowItemViewType(int section, int row);

	public abstract int getSectionHeaderViewTypeCount();

	/**
	 * Returns {section, row} for a list position; row is -1 where the position is a section header.
	 */
	private int[] locate(int position) {
		int remaining = position;
		int sections = numberOfSections();
		for (int section = 0; section < sections; section++) {
			if (hasSectionHeaderView(section)) {
				if (remaining == 0) {
					return new int[] { section, -1 };
				}
				remaining--;
			}
			int rows = numberOfRows(section);
			if (remaining < rows) {
				return new int[] { section, remaining };
			}
			remaining -= rows;
		}
		throw new IndexOutOfBoundsException("No list position " + position);
	}

	@Override
	public int getCount() {
		int count = 0;
		int sections = numberOfSections();
		for (int section = 0; section < sections; section++) {
			if (hasSectionHeaderView(section)) {
				count++;
			}
			count += numberOfRows(section);
		}
		return count;
	}

	/**
	 * Headers have no item: null.
	 */
	@Override
	public Object getItem(int position) {
		int[] at = locate(position);
		return at[1] < 0 ? null : getRowItem(at[0], at[1]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		if (at[1] < 0) {
			return getSectionHeaderView(at[0], convertView, parent);
		}
		return getRowView(at[0], at[1], convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return getRowViewTypeCount() + getSectionHeaderViewTypeCount();
	}

	/**
	 * Row types come first; headers take the type after the last row type.
	 */
	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		if (at[1] < 0) {
			return getRowViewTypeCount();
		}
		return getRowItemViewType(at[0], at[1]);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Headers can't be clicked or selected.
	 */
	@Override
	public boolean isEnabled(int position) {
		return locate(position)[1] >= 0;
	}
}

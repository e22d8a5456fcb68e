/*
 * Groups contact rows into sections keyed by the upper-cased first letter of each name, and serves
 * them as numbered sections that a text pattern and mode can narrow. Construction fills the full
 * section map once. setFilter hands the work to the inner FilterState, which either clears the
 * filtered map or rebuilds it from the full or already-filtered map, and then refreshes the letter
 * array. Every read goes through currentSections, so section counts, letters and row lists all
 * switch together between the full and the filtered map.
 */
package unique.packagename.contacts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContactIndex {
	/**
	 * Full, unfiltered sections; LinkedHashMap keeps them in the order each first letter was first
	 * met, not sorted: rows "bob", "Anna", "bill" give B:[bob, bill], A:[Anna].
	 */
	private final LinkedHashMap<Character, ArrayList<ContactRow>> sections = new LinkedHashMap<Character, ArrayList<ContactRow>>();
	
	/**
	 * Position-to-letter lookup for whichever map is current; it must be rebuilt after every
	 * filter change or positions point at stale letters.
	 */
	Character[] sectionLetters;
	
	FilterState filter = new FilterState();

	LinkedHashMap<Character, ArrayList<ContactRow>> filteredSections = new LinkedHashMap<Character, ArrayList<ContactRow>>();

	public ContactIndex(ContactRow[] rows) {
		initialize(rows);
	}

	private void initialize(ContactRow[] rows) {
		indexContacts(rows);
	}

	private void indexContacts(final ContactRow[] contacts) {
		// Rows with an empty name are skipped and so never appear in any section.
		for (ContactRow row : contacts) {
			final String name = row.getName();
			if (name.length() <= 0) {
				continue;
			}
	
			final char first = name.charAt(0);
			final Character firstKey = normalizeKey(first);
	
			final ArrayList<ContactRow> existingRows = sections.get(firstKey);
			if (existingRows != null) {
				existingRows.add(row);
			}
			else {
				final ArrayList<ContactRow> newRows = new ArrayList<ContactRow>();
				newRows.add(row);
				sections.put(firstKey, newRows);
			}
		}
	
		rebuildSectionLetters();
		filter.clearFilteredSections();
	}

	private char normalizeKey(final Character first) {
		return Character.toUpperCase(first);
	}

	/**
	 * The filtered map is used whenever a filter is active, even if it is empty, so a pattern
	 * matching nothing yields zero sections rather than the full list.
	 */
	private LinkedHashMap<Character, ArrayList<ContactRow>> currentSections() {
		return filter.isFiltering() ? filteredSections : sections;
	}

	private void rebuildSectionLetters() {
		sectionLetters = new Character[currentSections().size()];
	
		int i = 0;
		for (Character s : currentSections().keySet()) {
			sectionLetters[i] = s;
			++i;
		}
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException for a position not below getSectionCount().
	 */
	public Character getSectionLetter(final int position) {
		return sectionLetters[position];
	}

	public ArrayList<ContactRow> getContacts(final Character letter) {
		return currentSections().get(letter);
	}

	public int getSectionCount() {
		return currentSections().size();
	}

	public void setFilter(final String pattern, final int mode) {
		filter.applyFilter(pattern, mode);
	}
	
	@Deprecated
	public ContactRow[] getAllItems() {
		return null;
	}

	/**
	* maintains state for current filter and pattern
	*/
	private class FilterState {

		private String pattern = "";
		private int filterMode = 0;

		public void clearFilteredSections() {
			filteredSections.clear();
		}

		/**
		 * A null pattern is treated as empty; the stored pattern and mode are updated only after
		 * the new result is built, so the old values decide reset and refinement.
		 */
		public boolean applyFilter(String pattern, int mode) {
			pattern = pattern != null ? pattern : "";

			// An empty pattern with mode 0 means no filter; rows are told to clear their filter
			// only if the previous pattern was non-empty, using the previous mode.
			if ("".equals(pattern) && mode == 0)
				resetItems(!"".equals(this.pattern));
			else if (isRefinement(pattern, mode))
				filterSections(pattern, mode, filteredSections);
			else
				filterSections(pattern, mode, sections);

			this.pattern = pattern;
			this.filterMode = mode;

			rebuildSectionLetters();
			return true;
		}

		/**
		 * Narrows the already-filtered map instead of all sections only when the new pattern
		 * extends a non-empty old one, the mode is unchanged and the space-separated word count
		 * differs, e.g. "jo" to "jo s"; "jo" to "joh" filters all sections again.
		 */
		private boolean isRefinement(String pattern, int mode) {
			return !this.pattern.equals("") && pattern.startsWith(this.pattern)
					&& mode == this.filterMode
					&& !hasSameWordCount(pattern);
		}

		private boolean hasSameWordCount(String pattern2) {
			return this.pattern.split(" ").length == pattern2.split(" ").length;
		}

		private void resetItems(boolean resetAllLists) {
			if (resetAllLists) {
				for (ArrayList<ContactRow> section : filteredSections.values()) {
					for (ContactRow item : section) {
						item.filter("", filterMode);
					}
				}
			}
			filteredSections.clear();
		}

		/**
		 * Keeps rows whose filter(pattern, mode) returns true and drops sections left empty;
		 * results are built in a new map first because source may be filteredSections itself.
		 */
		private void filterSections(String pattern, int mode,
				LinkedHashMap<Character, ArrayList<ContactRow>> source) {
			LinkedHashMap<Character, ArrayList<ContactRow>> results = new LinkedHashMap<Character, ArrayList<ContactRow>>();
			for (Map.Entry<Character, ArrayList<ContactRow>> section : source
					.entrySet()) {
				final Character key = section.getKey();
				final ArrayList<ContactRow> items = section.getValue();
				final ArrayList<ContactRow> filtered = new ArrayList<ContactRow>();
				for (ContactRow item : items) {
					if (item.filter(pattern, mode)) {
						filtered.add(item);
					}
				}
				if (filtered.size() > 0) {
					results.put(key, filtered);
				}
			}
			filteredSections.clear();
			filteredSections.putAll(results);
		}

		/**
		 * Any non-empty pattern or non-zero mode counts as filtering even when no rows matched.
		 */
		public boolean isFiltering() {
			if (filteredSections.size() > 0) {
				return true;
			}
			if (!"".equals(pattern)) {
				return true;
			}
			if (filterMode != 0) {
				return true;
			}
			return false;
		}
	}
}

/*
 * First intro page: page number 1, loading the URL held in the intro_page1 string resource.
 */
package unique.packagename.registration.intro.pages;

import unique.packagename.R;

public class IntroFirstPage extends IntroPageFragment {
	@Override
	public int getPageNumber() {
		return 1;
	}

	@Override
	public String getPageUrl() {
		return getString(R.string.intro_page1);
	}

}

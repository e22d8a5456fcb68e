/*
 * Second intro page: page number 2, loading the URL held in the intro_page2 string resource.
 */
package unique.packagename.registration.intro.pages;

import unique.packagename.R;

public class IntroSecondPage extends IntroPageFragment {
	@Override
	public int getPageNumber() {
		return 2;
	}

	@Override
	public String getPageUrl() {
		return getString(R.string.intro_page2);
	}
}

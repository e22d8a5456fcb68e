/*
 * Third intro page: page number 3, loading the URL held in the intro_page3 string resource.
 */
package unique.packagename.registration.intro.pages;

import unique.packagename.R;

public class IntroThirdPage extends IntroPageFragment {
	@Override
	public int getPageNumber() {
		return 3;
	}

	@Override
	public String getPageUrl() {
		return getString(R.string.intro_page3);
	}
}

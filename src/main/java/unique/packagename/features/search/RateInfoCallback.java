/*
 * Handles one rate answer for a NumberLookupTask. It first unregisters from the shared CheckRate,
 * then posts UI work to the activity's uiHandler. That work shows the destination, the call and
 * SMS rates, and a flag image whose file name comes from the resolver's prefix for the number.
 */
package unique.packagename.features.search;

import android.view.View;

import com.jalvatra.util.LogFacade;

import java.io.IOException;

import unique.packagename.features.rate.CheckRate;
import unique.packagename.registration.CountryCodeResolver;

class RateInfoCallback implements CheckRate.RateListener {
  final NumberLookupTask owner;
  final String number;
  private final CheckRate request;

  RateInfoCallback(NumberLookupTask owner, CountryCodeResolver resolver, String number, CheckRate request) {
    this.owner = owner;
    this.request = request;
    // The value getPrefix returns for "+" plus the number is kept, and later lowercased into the
    // flag asset path.
    this.number = resolver.getPrefix("+" + number);
  }

  @Override
  public void onRateInfo(final CheckRate.RateInfo rateInfo) {
    // Removing itself first means this callback handles at most one answer, even though the
    // CheckRate instance is shared.
    request.removeListener(this);

    owner.owner.activity.uiHandler.post(new Runnable() {
      public void run() {
        owner.owner.activity.providerName.setText(rateInfo.destination);
        owner.owner.activity.rates.setText(
            "Call " + rateInfo.rate + "$" + "/minute" + "\n" + "SMS " + rateInfo.smsRate + "$");
        LogFacade.debug("Rateinfo: " + rateInfo);

        try {
          // A prefix of "AB" loads "flags/ab.png" through the owning task's loadFlagBitmap.
          owner.owner.activity.providerFlag.setImageBitmap(owner.owner.loadFlagBitmap(String.format("flags/%s.png", number.toLowerCase())));
        } catch (IOException e) {
          LogFacade.error("UserAddActivity sth went wrong with flag", e);
          // If the flag file cannot be read, the flag view is hidden rather than left showing an
          // older flag.
          owner.owner.activity.providerFlag.setVisibility(View.GONE);
        }
      }
    });
  }
}

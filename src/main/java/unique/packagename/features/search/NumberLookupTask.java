/*
 * Runnable that clears the owner activity's name, country and info fields, then starts a rate
 * lookup for one number and wires call and SMS actions to it. The rate answer comes back later
 * through RateInfoCallback, which holds this task as its owner and reaches the activity via
 * owner.owner.activity. Because run sets view text directly, it has to run on the thread that owns
 * those views.
 */
package unique.packagename.features.search;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Uri;

import unique.packagename.VippieApplication;
import unique.packagename.features.rate.CheckRate;
import unique.packagename.registration.CountryCodeResolver;
import unique.packagename.settings.SettingsContract;
import unique.packagename.sip.SipContactsSynchronizationManager;

class NumberLookupTask implements Runnable {
  final SearchCallbacks owner;
  private final String number;

  NumberLookupTask(SearchCallbacks owner, String number) {
    this.owner = owner;
    this.number = number;
  }

  @Override
  public void run() {
    owner.activity.firstNameField.setText("");
    owner.activity.lastNameField.setText("");
    owner.activity.foundCountry.setText("");
    // userInfoText is cleared only after the lookup request has been issued.
    lookupSip(number);
    owner.activity.userInfoText.setText("");

    fillPhoneContact();
  }

  private void fillPhoneContact() {
    Contact.Phone phone = new Contact.Phone(new Uri(number, null), 3);
    owner.activity.setupNumberCall(phone);
    owner.activity.setupNumberSms(phone);
  }

  private void lookupSip(final String p)
  {
    final CountryCodeResolver countryResolver = new CountryCodeResolver(owner.activity.context);
    final String phoneNumber = SipContactsSynchronizationManager.prepareNumber(p);
    final CheckRate checkRate = VippieApplication.getFeatureManager().getCheckRate();

    // The listener is registered before checkRate sends the request, and it removes itself on the
    // first answer.
    checkRate.addListener(new RateInfoCallback(this, countryResolver, phoneNumber, checkRate));

    final SettingsContract sc = VippieApplication.getSettings();
    // The rate key is "int" followed by the prepared number: "48123" becomes "int48123".
    checkRate.checkRate(sc.getLogin(), sc.getPassword(), "int" + phoneNumber);
  }
  
}

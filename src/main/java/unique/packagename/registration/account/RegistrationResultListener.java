/*
 * Callbacks through which a registration attempt reports back. onStart and onEnd bracket the
 * attempt, and the other methods report outcomes such as a taken id or email, wrong credentials,
 * pending activation or an existing account, added to inherited error callbacks.
 */
package unique.packagename.registration.account;

import unique.packagename.registration.RegistrationErrorListener;

public interface RegistrationResultListener extends RegistrationErrorListener {
    public void onUsedVippieId(String s);

    public void onUsedEmail(String s);

    public void onWrongEmail(String s);

    public void onWrongUserPass();

    public void onWaitingForActivation(String tn, String password);

    public void onNotActivated();

    public void onAccount(String userName, String password, String number, String vippieId);

    public void onTooManyDevices();

    public void onEnd();

    public void onStart();
}

/*
 * Static factories that build the dialogs of the registration flow and hand them back to the
 * caller. The first group inflates a layout into a RegistrationDialog, fills in a phone number or
 * email, and wires the caller's ButtonCallback to the go button or to a view. The hint group
 * builds HintRegistrationDialog instances whose text comes from string resources, formatted with
 * the app name and rendered from HTML markup. No state is kept between calls, and every call
 * creates a new dialog.
 */
package unique.packagename.registration;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.dialer.FeedbackActivity;
import unique.packagename.ui.dialog.DialogCallbacks.ButtonCallback;
import unique.packagename.ui.dialog.HintRegistrationDialog;
import unique.packagename.ui.dialog.RegistrationDialog;

public class RegistrationDialogs {
    
    // -------------------------------------------------
    // COMMON
    // -------------------------------------------------
    public static RegistrationDialog createSmsAskDialog(Activity context, String phoneNumber,
                                                        final ButtonCallback callback) {
        // The number is written into the inflated layout's field, and the caller's callback is
        // attached as the go action unchanged.
        RegistrationDialog dialog = new RegistrationDialog(context);
        TextView phoneNumberField = (TextView) dialog.inflateLayout(R.layout.registration_dialog_sms_ask)
                .findViewById(R.id.registration_dialog_sms_number);
        phoneNumberField.setText(phoneNumber);
        dialog.setGoAction(callback);
        return dialog;
    }

    public static RegistrationDialog createCallbackAskDialog(Activity context, String phoneNumber,
                                                             final ButtonCallback callback) {
        // Same shape as the SMS dialog, but with the callback layout and its own number field.
        RegistrationDialog dialog = new RegistrationDialog(context);
        TextView phoneNumberField = (TextView) dialog.inflateLayout(R.layout.registration_dialog_callback_ask)
                .findViewById(R.id.registration_dialog_callback_number);
        phoneNumberField.setText(phoneNumber);
        dialog.setGoAction(callback);

        return dialog;
    }

    public static RegistrationDialog createNoCodeDialog(Activity context, final ButtonCallback callback) {
        RegistrationDialog dialog = new RegistrationDialog(context);
        // Held final so the go button callback can read the field when it is clicked.
        final EditText emailField = (EditText) dialog.inflateLayout(R.layout.registration_dialog_number_register_nocode)
                .findViewById(R.id.registration_dialog_nocode_email);
        // Prefills the field with the text of the email field that FeedbackActivity creates; the
        // user can edit it before confirming.
        emailField.setText(FeedbackActivity.createEmailField((Context) context).getText());
        
        // Wraps the caller's callback so it receives the dialog plus the email text as it stands
        // at click time, passed as a single value.
        dialog.setGoButton(context.getString(R.string.button_ok), -1, new ButtonCallback() {
            @Override
            public void onClick(RegistrationDialog dialog, Object... values) {
                String emailString = emailField.getText().toString();
                callback.onClick(dialog, emailString);
            }
        });
        
        return dialog;
    }

    public static RegistrationDialog createNumberHelpDialog(Activity context, final ButtonCallback callback) {
        // Final so the click listener below can hand this dialog to the callback.
        final RegistrationDialog dialog = new RegistrationDialog(context);
        TextView emailForSupport = (TextView) dialog.inflateLayout(R.layout.registration_dialog_number_register_help)
                .findViewById(R.id.registration_dialog_support_email);
        emailForSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback gets the dialog with no values, unlike in the no-code dialog.
                callback.onClick(dialog);
            }
        });
        // With the go button hidden, tapping the support email is the only route to the callback.
        dialog.setGoButtonVisible(false);

        return dialog;
    }

    public static RegistrationDialog createActivationByEmailDialog(Activity context, final ButtonCallback callback) {
        HintRegistrationDialog dialog = new HintRegistrationDialog(context);
        // The activation message template receives the app name as its format argument.
        dialog.setHintText(String.format(context.getString(R.string.registration_activation_by_email),
                context.getString(R.string.app_name)));

        dialog.setGoText(context.getString(R.string.button_ok));
        dialog.setGoButtonVisible(true);
        // Only the OK button remains, so the callback is the one way forward.
        dialog.setBackButtonVisible(false);

        dialog.setGoAction(callback);
        return dialog;
    }
    
    // -------------------------------------------------
    // HINT DIALOGS
    // -------------------------------------------------
    public static RegistrationDialog createRegisterMailHintDialog(Activity context) {
        HintRegistrationDialog dialog = new HintRegistrationDialog(context);
        // This hint takes no format arguments; the resource text is only parsed as HTML.
        dialog.setHintText(Html.fromHtml(context.getString(R.string.registration_hint_register_mail)));
        return dialog;
    }

    public static RegistrationDialog createRegisterPasswordHintDialog(Activity context) {
        HintRegistrationDialog dialog = new HintRegistrationDialog(context);
        String app_name = context.getString(R.string.app_name);
        // getString with arguments formats like String.format; the app name is supplied twice for
        // templates that use it in two places, and unused arguments are ignored.
        dialog.setHintText(Html.fromHtml(context.getString(R.string.registration_hint_register_password, app_name,
                app_name)));
        return dialog;
    }
    
    public static RegistrationDialog createLoginVippieIdHintDialog(Activity context) {
        HintRegistrationDialog dialog = new HintRegistrationDialog(context);
        String app_name = context.getString(R.string.app_name);
        dialog.setHintText(Html.fromHtml(String.format(context.getString(R.string.registration_hint_login_vippieid), 
                app_name, app_name)));
        return dialog;
    }
    
    public static RegistrationDialog createLoginPasswordHintDialog(Activity context) {
        HintRegistrationDialog dialog = new HintRegistrationDialog(context);
        String app_name = context.getString(R.string.app_name);
        dialog.setHintText(Html.fromHtml(String.format(context.getString(R.string.registration_hint_login_password), 
                app_name)));
        // Unlike the other hints, this one hides the want-to-know element and passes the app name
        // only once.
        dialog.setWantToKnowVisible(false);
        return dialog;
    }
    
    public static RegistrationDialog createActivationCodeHintDialog(Activity context) {
        HintRegistrationDialog dialog = new HintRegistrationDialog(context);
        String app_name = context.getString(R.string.app_name);
        dialog.setHintText(Html.fromHtml(String.format(context.getString(R.string.activation_hint_operation_code), 
                app_name, app_name)));
        return dialog;
    }
    
    public static RegistrationDialog createVippieIdHintDialog(Activity context) {
        HintRegistrationDialog dialog = new HintRegistrationDialog(context);
        String app_name = context.getString(R.string.app_name);
        dialog.setHintText(Html.fromHtml(String.format(context.getString(R.string.registration_hint_vippieid), 
                app_name, app_name)));
        return dialog;
    }
    
    public static RegistrationDialog createNumberHintDialog(Activity context) {
        HintRegistrationDialog dialog = new HintRegistrationDialog(context);
        String app_name = context.getString(R.string.app_name);
        // Same pattern as the hints above: HTML text with the app name supplied twice.
        dialog.setHintText(Html.fromHtml(String.format(context.getString(R.string.registration_hint_number), 
                app_name, app_name)));
        return dialog;
    }
}

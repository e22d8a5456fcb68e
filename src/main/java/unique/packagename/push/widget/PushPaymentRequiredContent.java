/*
 * Shows a payment-required notice with one top-up button that reports taps to a TopUpListener. The
 * button is styled and labelled in onFinishInflate, and the intent adds nothing to the content.
 */
package unique.packagename.push.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.R;

public class PushPaymentRequiredContent extends PushNotificationContent {

    private TextView buttonText;

    LinearLayout topUpButton;

    /**
     * Called on each tap of the top-up button; it must be set before the user can tap.
     */
    TopUpListener topUpListener;

    Context appContext;

    public PushPaymentRequiredContent(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context;
    }

    public PushPaymentRequiredContent(Context context) {
        super(context);
        appContext = context;
    }

    public PushPaymentRequiredContent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        appContext = context;
    }

    public void setListener(TopUpListener listener) {
        topUpListener = listener;
    }

    @Override
    protected int getNotificationLayout() {
        return R.layout.push_notification_payment_required;
    }

    /**
     * Nothing is read from the intent. The notice's content comes entirely from the layout and
     * onFinishInflate.
     */
    @Override
    public void setNotificationContentFromIntent(Intent pushIntent) {

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Styles the button with the sign-up row colour and the top-up label, and hides the arrow
     * icon. The button, text and icon views are used without checks, so the layout must contain
     * them. super runs after this setup.
     */
    @Override
    protected void onFinishInflate() {

        topUpButton = (LinearLayout) findViewById(R.id.push_payment_top_up_button);
        topUpButton.setBackgroundColor(getResources().getColor(R.color.row_primary_signup));

        buttonText = (TextView) findViewById(R.id.go_btn_text);
        buttonText.setText(R.string.push_notification_payment_top_up);

        ImageView goIcon = (ImageView) findViewById(R.id.go_btn_icon);
        goIcon.setVisibility(View.GONE);

        if (topUpButton != null) {
            topUpButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    topUpListener.onTopUp();
                }
            });
        }
        super.onFinishInflate();
    }

    public interface TopUpListener {
        public void onTopUp();
    }
}

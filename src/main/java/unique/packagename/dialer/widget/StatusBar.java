/*
 * Status strip that shows registration text, account text and a registration-state icon. The
 * constructor inflates its layout, and onFinishInflate looks up the three child views. The setters
 * dereference those fields, so they may be called only after inflation has finished.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.R;

public class StatusBar extends LinearLayout
{
    private TextView registerText;
    private TextView accountText;
    private ImageView statusIcon;

    public StatusBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.dialer_status_bar, this);
    }

    /**
     * Until this runs the text and icon fields are null, and every setter that uses them would
     * throw.
     */
    protected void onFinishInflate() {
        registerText = (TextView) findViewById(R.id.status_register);
        accountText = (TextView) findViewById(R.id.status_account);
        statusIcon = (ImageView) findViewById(R.id.status_vippie_presence_icon);
    }

    public void setXmppAccountState(int resourceId)
    {

    }

    public void setXmppAccount(String accountName)
    {

    }

    public void setRegisterStateText(String text)
    {
        registerText.setText(text);
    }

    public void setRegisterStateText(int resId)
    {
        registerText.setText(resId);
    }

    /**
     * Maps registration-state string ids to icons. Any other id hides the icon until a
     * recognized id is passed again.
     */
    public void setStatusIcon(int resId)
    {
        statusIcon.setVisibility(View.VISIBLE);
        // The icon becomes visible first, then one of the recognized ids picks its image. Both the
        // not-registered and the trying-to-register states use the gray icon.
        if(resId==R.string.account_registered) {
            statusIcon.setImageResource(R.drawable.ic_status_green);
        }
        else if(resId==R.string.account_not_registered) {
            statusIcon.setImageResource(R.drawable.ic_status_gray);
        }
        else if (resId == R.string.account_trying_register){
            statusIcon.setImageResource(R.drawable.ic_status_gray);
        }
        else {
            statusIcon.setVisibility(View.INVISIBLE);
        }
    }

    public void setAccountStateText(String text)
    {
        accountText.setText(text);
    }

    public void setAccountStateText(int resId)
    {
        accountText.setText(resId);
    }
}

/*
 * Shows a dialog offering remote video for a call: the constructor sets the title and content
 * view, then wires two buttons; accepting asks the hosting NewCallingActivity to create a screen
 * lock before closing, rejecting only closes.
 */
package unique.packagename.dialer;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.jalvatra.sip.SipCall;

import unique.packagename.R;
import unique.packagename.ui.BaseDialog;

public class RemoteVideoOfferDialog extends BaseDialog {

	Activity activity;
		
	SipCall call;
	/**
	 * The activity must be a NewCallingActivity, since the accept handler casts it to that type;
	 * any other Activity would throw ClassCastException on accept.
	 */
	public RemoteVideoOfferDialog(Activity activity, SipCall call) {
		super(activity);
		this.activity = activity;
		this.call = call;
		setupViews();
	}
	
	private void setupViews() {
		setDialogTitle(R.string.remote_video_offer_title_text);
		// setDialogContent returns the inflated layout, whose child views are looked up below.
		View parent = setDialogContent(R.layout.new_calling_video_offer_dialog);		
        ImageButton videoAccept = (ImageButton) parent.findViewById(R.id.remote_video_offer_video_accept);
        videoAccept.setOnClickListener(createAcceptListener());
        ImageButton videoReject = (ImageButton) parent.findViewById(R.id.remote_video_offer_video_reject);
        videoReject.setOnClickListener(createRejectListener());
        ImageView image = (ImageView) parent.findViewById(R.id.remote_video_offer_call_avatar);
	}

    private View.OnClickListener createAcceptListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	((NewCallingActivity)activity).createScreenLock();
                closeDialog();
            }
        };
    }

    private View.OnClickListener createRejectListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        };
    }
}

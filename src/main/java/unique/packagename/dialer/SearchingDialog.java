/*
 * A full-screen translucent dialog that reports a number lookup and lets the user pick how to
 * call. Background code takes the dialog's handler and sends message 0 (searching), 1 (number
 * found as an app user) or 2 (ordinary number, optional text in obj), and the handler switches
 * between three layout sections. Each call-choice button calls one CallModeListener method and
 * then dismisses, and dismiss drops any pending state messages.
 */
package unique.packagename.dialer;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.util.LogFacade;

import unique.packagename.R;

public class SearchingDialog extends Dialog{
	
	/**
	 * The three normal-audio buttons share onAudioCall, and the close button calls none of these
	 * methods.
	 */
	public interface CallModeListener {
		void onAudioCall();
		void onFreeAudioCall();
		void onFreeVideoCall();
		void onInvite();
	}
	
	TextView title;
	TextView searchOutText;
	ImageView closeButton;
	LinearLayout searchSection; 
	LinearLayout foundSection;
	LinearLayout nonVippieSection;
	private Context context;
	private CallModeListener listener;

	public SearchingDialog(Context context, CallModeListener listener) {
		// setContentView must come before initViews because findViewById finds nothing until a
		// layout is set; context is stored before initViews too, since initViews formats strings
		// with it.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.searching_dialog);
		this.context = context;
		this.listener = listener;
		initViews();
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that constructs the dialog and every message is handled there, where views may be touched.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			// Searching state: only the search section is visible, and a hidden dialog is shown.
			case 0:
				LogFacade.debug("BuddyDialog: handling wait for search result");
				title.setText(R.string.calling_searching);
				setSearchText(R.string.dialer_msg_searching_number);
				searchSection.setVisibility(View.VISIBLE);
				foundSection.setVisibility(View.GONE);
				nonVippieSection.setVisibility(View.GONE);
				if(!isShowing()) {
					show();
				}
				break;
				
			// Found state: only the found section is visible, with the app name formatted into the
			// title and text.
			case 1:
				LogFacade.debug("BuddyDialog: handling found Vippie");
				title.setText(String.format(context.getString(R.string.calling_found_vippie), 
						context.getString(R.string.app_name)));
				setSearchText(String.format(context.getString(R.string.dialer_msg_number_is_vippie, 
					context.getString(R.string.app_name))));
				searchSection.setVisibility(View.GONE);
				foundSection.setVisibility(View.VISIBLE);
				nonVippieSection.setVisibility(View.GONE);
				
				if(!isShowing()) {
					dismiss();
				}	
				break;
				
			// Ordinary-number state: msg.obj, when present, replaces the result text through
			// toString; only the non-app section is visible, and a hidden dialog is shown.
			case 2:
				LogFacade.debug("BuddyDialog: handling normal number");
				
				title.setText(String.format(context.getString(R.string.calling_found_nonvippie), 
						context.getString(R.string.app_name)));
				
				if(msg.obj!=null) {
					searchResultText.setText(msg.obj.toString());
				}
				searchSection.setVisibility(View.GONE);
				foundSection.setVisibility(View.GONE);
				nonVippieSection.setVisibility(View.VISIBLE);
				
				if(!isShowing()) {
					show();
				}	
				break;
				
			default:
				break;
			}
		}
	};

	/**
	 * Declared after the handler, but read only when a message is handled, by which time initViews
	 * has set it.
	 */
	private TextView searchResultText;	

	
	private void initViews() {
		LogFacade.debug("init dialog in handler");
		title = (TextView)findViewById(R.id.dialog_title_custom);
		searchOutText = (TextView)findViewById(R.id.dialer_msg_search_out);
		searchResultText = (TextView)findViewById(R.id.dialer_mgs_search_tv);
		
		title.setText(R.string.callmode_dialog_title);
		searchOutText.setText(context.getString(R.string.dialer_msg_searching_out, 
			context.getText(R.string.app_name)));
		
		searchSection = (LinearLayout)findViewById(R.id.search_msg_section);
		foundSection = (LinearLayout)findViewById(R.id.found_vippie_msg_section);
		nonVippieSection = (LinearLayout)findViewById(R.id.non_vippie_msg_section);

		closeButton = (ImageView)findViewById(R.id.search_close_btn);
		
		setupButtons();
	}
	
	
	public void setSearchText(String message) {
		searchResultText.setText(message);
	}
	
	public void setSearchText(int message) {
		searchResultText.setText(message);
	}
	
	private void setupButtons() {
		ImageButton inviteBtn = (ImageButton)findViewById(R.id.invite_dialog);
		inviteBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onInvite();
				dismiss();
			}
		});
		
		// One listener shared by the three buttons that start a normal audio call.
		View.OnClickListener onAudioCallClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onAudioCall();
				dismiss();
			}
		};
		
		ImageButton normalAudio = (ImageButton)findViewById(R.id.paid_call);
		normalAudio.setOnClickListener(onAudioCallClick);
		
		ImageButton normalAudioButton = (ImageButton)findViewById(R.id.callmode_dialog_audio);
		normalAudioButton.setOnClickListener(onAudioCallClick);
		
		ImageButton normalAudioButton2 = (ImageButton)findViewById(R.id.callmode_dialog_audio_vippie);
		normalAudioButton2.setOnClickListener(onAudioCallClick);
		
		
		//button audio
		ImageButton audioButton = (ImageButton)findViewById(R.id.callmode_dialog_freeaudio);
		audioButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onFreeAudioCall();
				dismiss();
				
			}
		});
		
		ImageButton videoButton = (ImageButton)findViewById(R.id.callmode_dialog_freevideo);
		videoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onFreeVideoCall();
				dismiss();
			}
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Removing queued messages 0, 1 and 2 keeps a late state update from showing the dialog again
	 * after the user closed it.
	 */
	@Override
	public void dismiss() {
		
		super.dismiss();
		
		handler.removeMessages(2);
		handler.removeMessages(1);
		handler.removeMessages(0);
	}
}

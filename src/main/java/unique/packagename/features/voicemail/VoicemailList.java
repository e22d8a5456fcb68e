/*
 * Shows one filtered view of the shared voicemail list in MainVoicemailActivity.voicemails, chosen
 * by the integer "type" extra of the launching intent. On every resume it rebuilds the filtered
 * copy and a fresh VoicemailListAdapter. For type 4 it also reports each message of type 0 to the
 * voice channel as type 1. Tapping a row dials the message through a "950msg" number and marks it
 * type 2. The delete button toggles an edit mode in which the adapter's delete callback removes a
 * message from the server, from the shared list and from the screen.
 */
package unique.packagename.features.voicemail;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.sip.SipUri;
import com.jalvatra.sip.VoiceChannel;
import com.jalvatra.util.LogFacade;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.voicemail.VoicemailParser.VoicemailMessage;
import unique.packagename.widget.TitleBar;

/**
 * List of voicemails for given type
 * 
 */
public class VoicemailList extends ListActivity {

	/**
	 * Filtered copy rebuilt by refreshList; the adapter sorts this same list in place, so row
	 * positions index it directly.
	 */
	private ArrayList<VoicemailMessage> voicemails = new ArrayList<VoicemailMessage>();
	int type;
	private TitleBar titleBar;
	private TextView emptyMessage;
	private VoicemailListAdapter adapter;
	private ImageButton deleteButton;
	private Context context;
	/**
	 * Kept here because refreshList replaces the adapter, and the new one would otherwise start
	 * outside edit mode.
	 */
	boolean editMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voicemail_list);
		context = this;
		this.titleBar = (TitleBar) this.findViewById(R.id.voicemail_list_label);
		this.emptyMessage = (TextView) this.findViewById(R.id.voicemail_list_empty_msg);
		this.deleteButton = (ImageButton) this.findViewById(R.id.voicemail_delete);
		Intent myIntent = getIntent();
		// A missing extra falls back to 2; values other than 2 and 4 leave the title and empty
		// text unset.
		type = myIntent.getIntExtra("type", 2);
		setTitleForType(type);
		setEmptyMessageForType(type);
		setupDeleteButton();
	}

	@Override
	protected void onResume() {
		// Refreshing on each resume picks up changes made to the shared list while this screen was
		// hidden.
		refreshList();
		if (type == 4) {
			markAsHeard(voicemails);
		}
		super.onResume();
	}

	private void refreshList() {
		voicemails = filterByType(MainVoicemailActivity.voicemails, type);
		adapter = new VoicemailListAdapter(this, R.layout.voicemail_list_row, voicemails, createDeleteCallback());
		setListAdapter(adapter);
		adapter.setEditMode(editMode);
	}

	private void setupDeleteButton() {
		this.deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (adapter != null) {
					adapter.setEditMode(!adapter.isEditMode());
					editMode = adapter.isEditMode();
				}
			}
		});
	}

	private OnVoicemailDeleteListener createDeleteCallback() {
		return new OnVoicemailDeleteListener() {

			@Override
			public void onDelete(String id) {
				VoiceChannel vc = VippieApplication.getSipManager().getSiplinkManager();
				try {
					// A non-numeric id throws here and is caught below, leaving the shared list
					// and the screen unchanged.
					vc.deleteVoicemail(Integer.parseInt(id));
					MainVoicemailActivity.removeVoicemail(id);
					refreshList();
				} catch (Exception ex) {
					LogFacade.error("Error deleting voicemail ", ex);
				}
			}
		};
	}

	private void setEmptyMessageForType(int type) {
		switch (type) {
		case 2:
			this.emptyMessage.setText(context.getString(R.string.voicemail_old_none));
			break;
		case 4:
			this.emptyMessage.setText(context.getString(R.string.voicemail_new_none));
			break;
		}
	}

	private void setTitleForType(int type) {
		switch (type) {
		case 2:
			this.titleBar.setLabel(context.getString(R.string.voicemail_old_messages));
			break;
		case 4:
			this.titleBar.setLabel(context.getString(R.string.voicemail_new_unheard_messages));
			break;
		}
	}

	private void markAsHeard(ArrayList<VoicemailMessage> voicemails) {
		VoiceChannel vc = VippieApplication.getSipManager().getSiplinkManager();
		for (VoicemailMessage v : voicemails) {
			if (v.messageType == 0) {
				try {
					// The shared copy below is set to type 1 even when this channel call throws.
					vc.setVoicemailType(Integer.parseInt(v.id), 1);
				} catch (VoiceChannel.ChannelException e) {
					LogFacade.error("VoicemailList error setting as unheared");
				}
				MainVoicemailActivity.setVoicemailType(v.id, 1);
			}
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String voicemailId = voicemails.get(position).id;
		dialVoicemail(context, voicemailId);
	}

	public static void dialVoicemail(Context context, String id) {
		// For id "17" the dialed user part is "950msg17".
		String special = new StringBuilder("950msg").append(id).toString();
		SipUri toUri = SipUri.parse(special, context.getString(R.string.call_voicemail_displayname));
		VippieApplication.makeCall(context, toUri, 1);
		// The URI is recycled only after makeCall has used it.
		toUri.recycle();
		MainVoicemailActivity.setVoicemailType(id, 2);
	}

	public ArrayList<VoicemailMessage> filterByType(ArrayList<VoicemailMessage> vms, int type) {
		ArrayList<VoicemailMessage> out = new ArrayList<VoicemailParser.VoicemailMessage>();
		// Type 4 is a combined view of types 0 and 1 rather than an exact match; for types [0, 1,
		// 2, 2] and type 2 the loop keeps the last two.
		if (type == 4) {
			return filterNewAndOld(vms);
		}
		for (int i = 0; i < vms.size(); i++) {
			if (vms.get(i).messageType == type) {
				out.add(vms.get(i));
			}
		}
		return out;
	}

	public ArrayList<VoicemailMessage> filterNewAndOld(ArrayList<VoicemailMessage> vms) {
		ArrayList<VoicemailMessage> out = new ArrayList<VoicemailParser.VoicemailMessage>();
		for (int i = 0; i < vms.size(); i++) {
			if ((vms.get(i).messageType == 0) || (vms.get(i).messageType == 1)) {
				out.add(vms.get(i));
			}
		}
		return out;
	}

	public static ArrayList<VoicemailParser.VoicemailMessage> findVoicemailsByName(String name) {
		ArrayList<VoicemailParser.VoicemailMessage> out = new ArrayList<VoicemailParser.VoicemailMessage>();
		for (int i = 0; i < MainVoicemailActivity.voicemails.size(); i++) {
			// Exact, case-sensitive match on displayName; name must not be null.
			if (name.equals(MainVoicemailActivity.voicemails.get(i).displayName)) {
				out.add(MainVoicemailActivity.voicemails.get(i));
			}
		}
		return out;
	}
}

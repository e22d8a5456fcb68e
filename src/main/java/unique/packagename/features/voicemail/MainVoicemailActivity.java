/*
 * Keeps a static, process-wide voicemail list that incoming siplink commands replace and other
 * screens edit by id, and shows it as two rows counting unheard and old messages. onResume
 * recounts on each return, so edits made elsewhere show up; a tap on row 0 or 1 opens
 * VoicemailList with type 4 or 2.
 */
package unique.packagename.features.voicemail;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvatra.util.LogFacade;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.features.voicemail.VoicemailParser.VoicemailMessage;

/**
 * Voicemail home: keeps the voicemail list the server sends as a siplink "voicemail messages"
 * command, and opens the list of new (type 4) or old (type 2) messages.
 */
public class MainVoicemailActivity extends ListActivity {

	private static final String VOICEMAIL_COMMAND = "voicemail messages";
	/**
	 * Indexed by list row: row 0 opens type 4, row 1 opens type 2.
	 */
	private static final int[] LIST_TYPES = { 4, 2 };

	public static ArrayList<VoicemailMessage> voicemails = new ArrayList<VoicemailMessage>();

	/**
	 * Every received message comes here; only "SIPLINK_COMMAND : voicemail messages : <xml>"
	 * replaces the list.
	 */
	public static void checkVoicemailMessage(String messageText) {
		if (messageText == null || !messageText.startsWith("SIPLINK_COMMAND")) {
			return;
		}
		// The command is matched case-insensitively, and the XML starts after the first colon that
		// follows it; "SIPLINK_COMMAND : Voicemail Messages : <vm/>" yields "<vm/>".
		int at = messageText.toLowerCase().indexOf(VOICEMAIL_COMMAND);
		int colon = at < 0 ? -1 : messageText.indexOf(':', at);
		if (colon < 0) {
			return;
		}
		VoicemailParser parser = new VoicemailParser();
		// A failed parse leaves the previous list in place.
		if (parser.parseVoicemailXml(messageText.substring(colon + 1).trim())) {
			voicemails = parser.getVoicemails();
			LogFacade.debug("MainVoicemailActivity: voicemails received " + voicemails.size());
		}
	}

	public static void removeVoicemail(String id) {
		// Walks backward so a removal does not shift entries still to check; every entry with the
		// id goes.
		for (int i = voicemails.size() - 1; i >= 0; i--) {
			if (voicemails.get(i).id.equals(id)) {
				voicemails.remove(i);
			}
		}
	}

	public static void setVoicemailType(String id, int type) {
		for (VoicemailMessage message : voicemails) {
			if (message.id.equals(id)) {
				message.messageType = type;
			}
		}
	}

	public static void clearCache() {
		voicemails = new ArrayList<VoicemailMessage>();
	}

	@Override
	protected void onResume() {
		super.onResume();
		int unheard = 0;
		int old = 0;
		for (VoicemailMessage message : voicemails) {
			// Types 0 and 1 both count as unheard; any type other than 0, 1 or 2 is counted in
			// neither row.
			if (message.messageType == 0 || message.messageType == 1) {
				unheard++;
			} else if (message.messageType == 2) {
				old++;
			}
		}
		ArrayList<String> rows = new ArrayList<String>();
		rows.add(getString(R.string.voicemail_new_unheard_messages) + " (" + unheard + ")");
		rows.add(getString(R.string.voicemail_old_messages) + " (" + old + ")");
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, VoicemailList.class);
		intent.putExtra("type", LIST_TYPES[position]);
		startActivity(intent);
	}
}

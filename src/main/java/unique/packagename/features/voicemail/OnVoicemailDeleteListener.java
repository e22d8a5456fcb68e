/*
 * Told the id of a voicemail that is being deleted.
 */
package unique.packagename.features.voicemail;

public interface OnVoicemailDeleteListener {
	void onDelete(String voicemailId);
}

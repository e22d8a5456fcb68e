package unique.packagename.features.attachment;

/**
 * Hears that an attachment transfer ended; state is AttachmentHelper.STATE_COMPLETED or
 * STATE_FAILED.
 */
public interface AttachmentUpdateListener {
	void onAttachmentUpdated(Long messageId, int state);
}

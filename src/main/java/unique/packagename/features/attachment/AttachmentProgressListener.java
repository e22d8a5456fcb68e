package unique.packagename.features.attachment;

/**
 * Hears how far an attachment transfer has got: 0 to 100 percent while it runs.
 */
public interface AttachmentProgressListener {
	void onAttachmentProgress(Long confirmationId, int progress);
}

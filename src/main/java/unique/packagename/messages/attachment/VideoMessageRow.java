/*
 * Renders a video attachment inside a message row and handles its download, playback and
 * thumbnail. bindContent checks whether the video file is already in the local attachments
 * directory. If it is, the row is marked ready and a thumbnail is shown; if not, incoming messages
 * get the download state. download runs a background task that fetches the file and, once the file
 * exists on disk, notifies the list adapter of a data change. Thumbnails are cached as JPEG files
 * beside the video: an existing one is loaded through the image loader, and a missing one is
 * generated on a worker thread and then loaded on the UI thread.
 */
package unique.packagename.messages.attachment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvatra.messages.Message;
import com.jalvatra.util.LogFacade;

import java.io.File;
import java.io.FileOutputStream;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.attachment.AttachmentHelper;

public class VideoMessageRow extends AttachmentItem {

    protected VideoMessageRow(Message message, AdapterContext adapter) {
        super(message, adapter);
    }

    /**
     * Base look of a video row: the text line is hidden and the attachment area is shown with a
     * placeholder background. Both action buttons are hidden and the bubble wraps its content;
     * bindContent later replaces the image.
     */
    @Override
    public void applyLayout(final MessageRowHolder holder) {
        holder.attachmentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.text.setVisibility(View.GONE);
        holder.attachmentContainer.setVisibility(View.VISIBLE);
        holder.attachmentImage.setImageResource(R.drawable.background_attachments);

        holder.downloadButton.setVisibility(View.GONE);
        holder.viewButton.setVisibility(View.GONE);
        holder.messageLayout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Downloads one attachment off the UI thread. Its parameters, by position, are the attachment
     * id as a decimal string, the file name given to the download helper, and the local file name.
     * The local name is handed through unchanged to onPostExecute.
     */
    private class FetchVideoTask extends AsyncTask<String, Void, String> {

        /**
         * Runs on the background thread with the current login. Long.parseLong throws
         * NumberFormatException if the first parameter is not a decimal number. The third
         * parameter is returned whatever the download outcome, so the later check goes by the file
         * on disk rather than by a result from the helper.
         */
        protected String sendRequest(String... params) {
            VippieApplication.getSipManager().getAttachmentHelper().downloadAttachment(
                    VippieApplication.getSettings().getLogin(), Long.parseLong(params[0]), params[1]);
            return params[2];
        }

        /**
         * Runs on the UI thread. The list is only notified when the file is present in the
         * attachments directory; if it is still missing, no refresh happens and the row stays as
         * it was.
         */
        protected void refreshIfDownloaded(String fileName) {
            super.onPostExecute(null);
            if (new File("/sdcard/Vippie/attachments/", fileName).exists()) {
                adapter.adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String name) {
            refreshIfDownloaded(name);
        }

        @Override
        protected String doInBackground(String... params) {
            return sendRequest(params);
        }

    }

    /**
     * attachmentId, attachment and fileName are inherited fields; the three values fill the task's
     * parameters in the order sendRequest reads them. Each call starts a new task.
     */
    @Override
    public void download() {
        (new FetchVideoTask()).execute(String.valueOf(attachmentId), AttachmentHelper.getFileName(attachment), fileName);
    }

    @Override
    public void bindContent(MessageRowHolder holder) {
        bindVideoContent(holder);
    }

    @Override
    public void open() {
        openVideo();
    }

    @Override
    public int getAvatarOffset() {
        return 0;
    }

    private void openVideo() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        final Uri uri = Uri.parse("file:///sdcard/Vippie/attachments/" + fileName);
        LogFacade.debug("MessagesList: open video" + uri);
        intent.setDataAndType(uri, "video/*");
        adapter.context.startActivity(intent);
    }

    /**
     * The default video background and a transparent image are set first, which clears whatever
     * picture a reused holder carried from an earlier row before either branch runs.
     */
    private void bindVideoContent(MessageRowHolder holder) {
        holder.attachmentType = 3;
        holder.attachmentImage.setBackgroundResource(R.drawable.bck_video);
        holder.attachmentImage.setImageResource(android.R.color.transparent);
        final File attachmentFile = new File("/sdcard/Vippie/attachments/", fileName);
        if (attachmentFile.exists()) {
            bindReady(holder);
            showThumbnail(holder, attachmentFile);
        } else {
            // Outgoing messages without the local file stay on the plain video background; only
            // incoming ones get the download state.
            if (!isOutgoing()) {
                bindNeedsDownload(holder);
            }
        }
    }

    /**
     * Uses the cached thumbnail when one exists; otherwise it starts generation, which loads the
     * thumbnail itself once written.
     */
    private void showThumbnail(MessageRowHolder holder, File file) {
        final File thumbFile = thumbFileFor(file);
        LogFacade.debug("MessagesListAdapter: video thumb file: " + thumbFile);
        if (thumbFile.exists()) {
            loadThumbnail(holder, thumbFile);
        } else {
            generateThumbnail(holder, file, thumbFile);
        }
    }

    /**
     * Displays the thumbnail through the shared image loader. A spinner shows while loading. On
     * success the bitmap becomes the background with a centred play button on top. On failure, for
     * example when no thumbnail file was written, a plain play background is used instead.
     */
    final void loadThumbnail(final MessageRowHolder holder, final File thumbFile) {
        final String uri = "file://" + thumbFile.getAbsolutePath();
        imageLoader.displayImage(uri,
                holder.attachmentImage,
                defaultOptions,
                new ImageLoadListener(holder.position) {
                    @Override
                    public void onLoadFailed(String uri, View view) {
                        holder.attachmentSpinner.setVisibility(View.GONE);
                        ImageView imageView = (ImageView) view;
                        imageView.setBackgroundResource(R.drawable.bck_video_play);
                        imageView.setImageResource(R.drawable.button_attachments_play);
                        imageView.setScaleType(ImageView.ScaleType.CENTER);
                    }

                    @Override
                    public void onLoadStarted(String uri, View view) {
                        holder.attachmentSpinner.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadComplete(String uri, View view, Bitmap loadedImage) {
                        holder.attachmentSpinner.setVisibility(View.GONE);
                        ImageView imageView = (ImageView) view;
                        imageView.setBackgroundDrawable(new BitmapDrawable(adapter.context.getResources(),
                                loadedImage));
                        imageView.setImageResource(R.drawable.button_attachments_play);
                        imageView.setScaleType(ImageView.ScaleType.CENTER);
                    }
                });
    }

    /**
     * The attachment id is parsed from the message body, and its transfer state is read from the
     * helper. A thumbnail is only made when that state is completed or idle. In any other state
     * nothing is generated on this pass, and the row keeps the plain video background until it is
     * bound again.
     */
    private void generateThumbnail(final MessageRowHolder holder, final File file, final File thumbFile) {
        AttachmentHelper.AttachmentInfo info = AttachmentHelper.AttachmentInfo.parse(getBody());
        final Long vendor = AttachmentHelper.getAttachmentId(info);
        final Integer videoState = VippieApplication.getSipManager().getAttachmentHelper().getProgress(vendor);
        LogFacade.debug("MessagesListAdapter: getThumbForVideoFile: " + videoState);
        if (videoState == AttachmentHelper.STATE_COMPLETED ||
                videoState == AttachmentHelper.STATE_IDLE) {
            // Frame extraction and JPEG writing run on a plain thread, keeping decoder and disk
            // work off the UI thread. Each call that reaches here starts its own thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LogFacade.debug("MessagesListAdapter: obtain bitmap for video thumb");
                    final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file.getPath(),
                            MediaStore.Images.Thumbnails.MINI_KIND);
                    try {
                        // createVideoThumbnail returns null when no frame can be taken. No file
                        // is written then, and the later load then falls into onLoadFailed.
                        if (bitmap != null) {
                            FileOutputStream out = new FileOutputStream(thumbFile);
                            try {
                                // JPEG at quality 90 out of 100. The finally block closes the
                                // stream even when compress throws.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            } finally {
                                out.close();
                            }
                        }
                    } catch (Exception e) {
                        // A write failure is only logged. The UI load below still runs and falls
                        // into onLoadFailed if no usable file exists.
                        e.printStackTrace();
                    }
                    // back on the UI thread to show the generated thumbnail
                    adapter.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadThumbnail(holder, thumbFile);
                        }
                    });
                }
            }).start();
        }
    }

    // thumbnail lives next to the video as "_thumb" + name without extension
    private File thumbFileFor(File mediaFile) {
        // For clip.mp4 the result is _thumbclip in the same directory, with no extension. A name
        // with no dot, or whose only dot is first, keeps the whole name, so .mp4 gives _thumb.mp4;
        // a.b.mp4 gives _thumba.b.
        File attachmentDir = mediaFile.getParentFile();
        String mediaFileName = mediaFile.getName();
        int extPosition = mediaFileName.lastIndexOf(".");
        String fileNameNoExt = extPosition > 0 ? mediaFileName.substring(0, extPosition) : mediaFileName;
        File imageThumbFile = new File(attachmentDir + File.separator + "_thumb" + fileNameNoExt);
        return imageThumbFile;
    }
}

/*
 * Video-call content built on ContentFrameLayout. It holds the remote VideoView, the local camera
 * preview, a click interceptor and a waiting indicator. Making the view visible registers the
 * VideoView as the video controller's render listener, marks it stalled and shows the waiting
 * indicator. The VideoView's stalled and resumed callbacks travel through handler3 and then
 * postToHandler to show or hide the indicator. Hiding or detaching the view unregisters it from
 * the controller and releases the VideoView.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvatra.media.video.frame.VideoRenderListener;
import com.jalvatra.sip.SipCall;
import com.jalvatra.sip.VideoController;
import com.jalvatra.util.LogFacade;

import unique.packagename.R;
import unique.packagename.VippieApplication;

public class VideoContent extends ContentFrameLayout
{
    private SipCall call;
    private VideoView videoView;
    private CameraPreview cameraPreview;
    private LinearLayout touchInterceptor;

    private VideoController videoManager;
    private VideoStateForwarder videoListener = new VideoStateForwarder();
    private ProgressBar waitingSpinner;
    private TextView waitingText;
    private Rect videoBounds = new Rect();
    /**
     * Message 0 hides the waiting indicator and message 1 shows it. sendEmptyMessage moves the
     * VideoView callbacks, which fire inside drawFrame on whichever thread calls it, onto this
     * handler's looper.
     */
    private Handler handler3 = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case 0:
                    postToHandler(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            hideWaiting();
                        }
                    });
                    break;

                case 1:
                    postToHandler(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showWaiting();
                        }
                    });
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public VideoContent(Context context)
    {
        super(context);
    }


    public VideoContent(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public VideoContent(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // In a layout editor no child lookups are done and the SIP manager is never queried.
        if(!isInEditMode())
        {
            videoView = (VideoView) findViewById(R.id.calling_video_view);
            videoView.setListener(videoListener);

            cameraPreview = (CameraPreview) findViewById(R.id.calling_camera_view);
            touchInterceptor = (LinearLayout) findViewById(R.id.calling_video_touch_interceptor);
            waitingSpinner = (ProgressBar) findViewById(R.id.calling_video_waiting_spinner);
            waitingText = (TextView) findViewById(R.id.calling_video_waiting_textView);
            videoManager = VippieApplication.getSipManager().getVideoController();
            // The camera preview surface is registered with the controller once, at inflate time.
            videoManager.setPreviewSurface(cameraPreview);
        }
    }

    private class VideoStateForwarder implements VideoView.VideoStateListener
    {
        @Override
        public void onVideoResumed()
        {
            handler3.sendEmptyMessage(0);
        }

        @Override
        public void onVideoStalled()
        {
            handler3.sendEmptyMessage(1);
        }
    }

    public void setListener(android.view.View.OnClickListener listener)
    {
        if (touchInterceptor != null)
            touchInterceptor.setOnClickListener(listener);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        LogFacade.info("VideoContent onLayout()");
        videoView.layout(l, t, r, b);
        int cw = cameraPreview.getMeasuredWidth();
        int ch = cameraPreview.getMeasuredHeight();

        // The preview box is inset from the top-left corner: its left is l + r/40 and its top is
        // b/50. With r = 800 and b = 1000 that is l + 20 and 20. The box is ch wide and cw tall.
        videoBounds.set(l+r/40, b/50, l+r/40+ch, b/50+cw);

        cameraPreview.layout(videoBounds.left, videoBounds.top, videoBounds.right, videoBounds.bottom);
        videoView.layout(l, t, r, b);
    }

    @Override
    public void setVisibility(int visibility)
    {
        // Activation runs before the view's own visibility changes, and it runs on every call,
        // even when the visibility is unchanged.
        setVideoActive(visibility == View.VISIBLE);
        super.setVisibility(visibility);
    }



    @Override
    protected int getContentLayout()
    {
        return R.layout.calling_video_view;
    }

    @Override
    public void setCall(SipCall call)
    {
        this.call = call;
    }



    private void setVideoActive(boolean active)
    {
        if(active)
        {
            // setZOrderMediaOverlay puts the preview surface above the video surface.
            cameraPreview.setZOrderMediaOverlay(true);
            cameraPreview.setVisibility(VISIBLE);
            videoManager.setRenderListener((VideoRenderListener) videoView);
            // Marking the view stalled means the first rendered frame reports onVideoResumed,
            // which hides the waiting indicator shown below.
            videoView.markStalled();
            videoView.setVisibility(VISIBLE);

            showWaiting();
        }
        else
        {
            cameraPreview.setVisibility(GONE);
            videoManager.setRenderListener((VideoRenderListener) null);
            videoView.release();
            videoView.setVisibility(GONE);
            hideWaiting();
        }
    }

    void showWaiting()
    {
        waitingSpinner.setVisibility(View.VISIBLE);
        waitingText.setVisibility(View.VISIBLE);
    }

    void hideWaiting()
    {
        waitingSpinner.setVisibility(View.GONE);
        waitingText.setVisibility(View.GONE);
    }


    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // After detach, videoManager is null, so startVideo, isVideoActive and setVisibility can
        // no longer be used.
        call = null;
        if(cameraPreview != null)
        {
            cameraPreview = null;
        }
        if(videoView != null)
        {
            videoView.release();
            videoView = null;
        }
        videoListener = null;
        if (touchInterceptor != null)
        {
            touchInterceptor.setOnClickListener(null);
            touchInterceptor = null;
        }

        // The controller stops rendering into this view and drops the preview surface before its
        // reference is cleared.
        videoManager.setRenderListener((VideoRenderListener) null);
        videoManager.setPreviewSurface((SurfaceView) null);
        videoManager = null;
    }

    public void startVideo()
    {
        videoManager.startVideo();
    }

    public boolean isVideoActive()
    {
        return this.videoManager.isVideoActive();
    }
}

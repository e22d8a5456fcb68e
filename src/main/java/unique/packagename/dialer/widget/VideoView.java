/*
 * SurfaceView that draws video frames handed to drawFrame by the video controller. Each frame is
 * copied into an RGB_565 bitmap and drawn centered on the view. The bitmap is rotated by the
 * snapped device orientation combined with the display's default rotation, and scaled to fit
 * inside the view. Surface callbacks start the view and release it. The lock object guards the
 * view size, rotation, release flag and bitmap, which the drawing thread and the UI thread both
 * touch. drawFrame also tracks frame timing: a gap of more than 5 s reports onVideoStalled, and
 * the frame after that reports onVideoResumed.
 */
package unique.packagename.dialer.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalvatra.media.video.frame.VideoFrame;
import com.jalvatra.media.video.frame.VideoRenderListener;
import com.jalvatra.util.LogFacade;

import java.nio.ByteBuffer;

public class VideoView extends SurfaceView implements SurfaceHolder.Callback, VideoRenderListener
{
    private Bitmap frameBitmap;
    private Rect clipRect;
    private int frameWidth;
    private int frameHeight;
    private int viewWidth;
    private int viewHeight;
    private float scale;
    private SurfaceHolder surfaceHolder;
    private Paint paint;
    private int rotation;
    private int defaultRotation;
    /**
     * Holds the device orientation, snapped by the orientation listener to 0, 90 or 270.
     */
    private int displayRotation = 0;
    /**
     * This is true once updateScale has run. drawFrame clears it on a frame-size change to force a
     * recompute.
     */
    private boolean scaleDirty;
    private boolean released;
    private OrientationEventListener orientationListener;
    private VideoStateListener listener;
    private boolean stalled = false;
    private long lastFrameTime = 0;
    private final Object lock = new Object();

    public VideoView(Context context, AttributeSet as)
    {
        super(context, as);
        scale = 1.0f;
        initView();
    }

    public VideoView(Context context, AttributeSet as, int defStyle)
    {
        super(context, as, defStyle);
        scale = 1.0f;
        if(!isInEditMode())
        {
            initView();
        }
    }

    private void initView()
    {
        getHolder().addCallback(this);
        orientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL)
        {
            @Override
            public void onOrientationChanged(int orientation)
            {
                int rotation = displayRotation;
                if(orientation < 0)
                    return;

                // Orientation is snapped only within 15 degrees of 0, 90 or 270. Any other
                // reading, such as 200, keeps the last rotation, so 180 is never chosen here.
                if (orientation > 345 || orientation < 15)
                    rotation = 0;
                else if (orientation > 75 && orientation < 105) 
                    rotation = 90;
                else if (orientation > 255 && orientation < 285) 
                    rotation = 270;
                
                if(rotation != displayRotation)
                {
                    displayRotation = rotation;
                    // Overload resolution picks this class's setRotation(int), not
                    // View.setRotation(float), so only the drawing angle changes and the view
                    // itself is not rotated.
                    setRotation(displayRotation);
                }
            }
        };

        if (orientationListener.canDetectOrientation())
        {
            orientationListener.enable();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        surfaceHolder = holder;
        clearSurface();
        // start runs only once a surface exists, after the surface has been painted black.
        start();
    }

    private void clearSurface()
    {
        if(surfaceHolder != null)
        {
            // When no canvas can be locked, nothing is painted.
            Canvas canvas = surfaceHolder.lockCanvas(null);
            if(canvas == null)
            {
                return;
            }
            canvas.drawRGB(0, 0, 0);
            canvas.save();
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int pixelFormat, int w, int h)
    {
        setViewSize(w, h);
        clearSurface();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        release();
    }

    public void release()
    {
        synchronized(lock)
        {
            released = true;
            // drawFrame checks the released flag both before and inside the lock, so a release
            // between those checks still stops the draw.
            reset();
        }
    }

    private void reset()
    {
        frameWidth = 0;
        frameHeight = 0;
        frameBitmap = null;
        clipRect = null;
        surfaceHolder = null;
        paint = null;
        frameBitmap = null;
        // The orientation listener stays off until start enables it again.
        if(orientationListener != null)
            orientationListener.disable();
    }

    public void start()
    {
        readDefaultRotation();
        // Rotation 0 combined with the display's default rotation gives the starting drawing
        // angle.
        setRotation(0);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        released = false;
        scaleDirty = false;
        if(orientationListener != null && orientationListener.canDetectOrientation())
            orientationListener.enable();
    }

    public void setViewSize(int w, int h)
    {
        synchronized(lock)
        {
            viewWidth = w;
            viewHeight = h;
            updateScale();
        }
    }

    public void setRotation(int rot)
    {
        synchronized(lock)
        {
            // Java's remainder keeps the sign. For example, rot 90 with a default of 90 gives
            // -180, and rot 90 with a default of 0 gives -90. A negative Canvas.rotate angle turns
            // counter-clockwise.
            rotation = (-rot - defaultRotation) % 360;
            LogFacade.debug("VideoView: new rotation: " + rot + " calculated rotation: " + rotation);
            updateScale();
        }
    }

    private void updateScale()
    {
        // A rotation of 90 or -90 makes the frame's width lie along the view's height, so the two
        // view sides are swapped.
        boolean landscape = (rotation % 180 == 0);
        int cvw = landscape ? viewWidth : viewHeight;
        int cvh = landscape ? viewHeight : viewWidth;
        // The scale fits the frame's width first and falls back to its height if the result would
        // overflow. For example, a 1280x720 view with a 640x480 frame gives 2.0 first; 960 exceeds
        // 720, so the scale becomes 1.5.
        scale = 1.0f * cvw / frameWidth;
        if(cvh - (int)(frameHeight * scale) < 0)
        {
            scale = 1.0f * cvh / frameHeight;
        }
        scaleDirty = true;
    }

    private void readDefaultRotation()
    {
        // The context must be an Activity, or this cast throws.
        Display d = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
        int rot = d.getRotation();
        switch (rot)
        {
            case Surface.ROTATION_0:
                defaultRotation = 0;
                break;
            case Surface.ROTATION_90:
                defaultRotation = 90;
                break;
            case Surface.ROTATION_180:
                defaultRotation = 180;
                break;
            case Surface.ROTATION_270:
                defaultRotation = 270;
                break;
            default:
                defaultRotation = 0;
                break;

        }
        LogFacade.debug("VideoView: default rotation: " + defaultRotation);
    }

    @Override
    public void drawFrame(VideoFrame frame)
    {
        if(released)
            return;

        if (stalled)
        {
            stalled = false;
            if (listener != null)
            {
                listener.onVideoResumed();
            }
        }

        long now = System.currentTimeMillis();
        // Stall detection uses a gap of more than 5000 ms between frames. The very first frame,
        // measured against a lastFrameTime of 0, always reports stalled.
        if (now - lastFrameTime > 5000)
        {
            if (listener!=null)
            {
                listener.onVideoStalled();
            }
            stalled = true;
            lastFrameTime = now;
        }
        else
        {
            lastFrameTime = now;
        }

        Canvas canvas = null;
        SurfaceHolder holder = surfaceHolder;
        try
        {
            // A new frame size reallocates the bitmap and clears scaleDirty so the scale is
            // recomputed just below.
            if(frameWidth != frame.width || frameHeight != frame.height)
            {
                frameWidth = frame.width;
                frameHeight = frame.height;
                frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.RGB_565);
                scaleDirty = false;
            }

            if(!scaleDirty)
            {
                updateScale();
            }
            canvas = holder.lockCanvas(null);
            if(canvas == null)
            {
                return;
            }

            synchronized(lock)
            {
                if(released || frameBitmap == null)
                    return;
                canvas.drawRGB(0, 0, 0);
                canvas.save();
                // The canvas is translated to the view's center, rotated and scaled. The bitmap is
                // then drawn offset by half the frame size, so it is centered on that point.
                canvas.translate(viewWidth / 2, viewHeight / 2);
                if(rotation != 0)
                    canvas.rotate(rotation, 0.0f, 0.0f);
                canvas.scale(scale, scale);
                frame.buffer.rewind();
                if (frame.buffer.hasArray())
                {
                    // The buffer must hold pixels in the bitmap's RGB_565 layout, at least width ×
                    // height × 2 bytes, or the copy throws and the catch logs it.
                    frameBitmap.copyPixelsFromBuffer(frame.buffer);
                }
                else
                {
                    // A buffer without a backing array is copied into a heap buffer first.
                    // ByteBuffer.allocate always has an array, so this branch always copies.
                    ByteBuffer pixels = ByteBuffer.allocate(frame.buffer.capacity());
                    if (pixels.hasArray())
                    {
                        byte[] buf = pixels.array();
                        frame.buffer.get(buf);
                        frameBitmap.copyPixelsFromBuffer(pixels);
                    }
                }

                canvas.drawBitmap(frameBitmap, -frameWidth / 2, -frameHeight / 2, null);
                canvas.restore();
                if(clipRect != null)
                    canvas.drawRect(clipRect, paint);

            }
        }
        catch(Exception ex)
        {
            LogFacade.error(ex);
        }
        finally
        {
            // The holder that locked the canvas posts it even if release() clears surfaceHolder
            // meanwhile, and only a canvas that was actually locked is posted.
            if(holder != null && canvas != null)
                holder.unlockCanvasAndPost(canvas);

        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        release();
        super.onDetachedFromWindow();
        // The surface callback is removed only after release has cleared the drawing state.
        getHolder().removeCallback(this);
        if(orientationListener != null)
        {
            orientationListener.disable();
            orientationListener = null;
        }
        frameBitmap = null;
        listener = null;
    }

    public void markStalled()
    {
        // The next drawFrame call reports onVideoResumed.
        this.stalled = true;
    }

    public interface VideoStateListener
    {
        void onVideoStalled();
        void onVideoResumed();
    }

    public void setListener(VideoStateListener listener)
    {
        this.listener = listener;
    }
}

/*
 * Shows one slide of a frame as a FrameLayout holding a number caption, an image view, a bottom
 * progress bar and a lazily made SlideView animation layer. loadMedia brings the slide's image and
 * audio into the cache, and keeps at most one load of each running at a time. onLoadComplete marks
 * the slide ready once both are there. When a slide is ready and visible, decodeImage decodes its
 * image off the UI thread. If the slide is the host activity's current one, decodeImage also
 * switches that activity's media player to this slide's sound. setSlideVisible shows or tears down
 * the slide, and setTime forwards time to the animation layer.
 */
package app.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.config2.GroupInfo;
import app.config2.UrlBuilder;
import app.image2.BitmapDecodeTask;
import app.image2.BitmapDecoder;
import app.image2.BitmapListener;
import app.image2.BitmapListener2;
import app.image2.BitmapLoadCallback;
import app.image2.ImageCache;
import app.image2.LoadHandler;
import app.image2.LoadTask;
import app.image2.RequestQueue;
import app.model.Frame;
import app.model.MediaItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class SlideView2 extends FrameLayout {
   public static final int NO_FLAGS = 0x00;
   /**
    * These bits are shared by loadedFlags (the file is cached) and pendingFlags (a load has
    * started and not failed). The slide is complete when loadedFlags holds both bits, 0x03.
    */
   private static final int SOUND_COMPLETE = 0x01;
   private static final int IMAGE_COMPLETE = 0x02;

   public ImageView imageView;
   public GroupInfo source;
   public TextView caption;
   public ProgressBar progressBar;
   public Context context;
   public SlideHost host;
   public Frame slide;
   public boolean ready = false;
   public SlideView animView;
   public boolean slideVisible = false;
   public int loadedFlags = NO_FLAGS;
   public int pendingFlags = NO_FLAGS;

   public SlideView2(Context context, GroupInfo source, Frame slide, SlideHost host) {
       super(context);
       this.slide = slide;
       this.host = host;
       this.context = context;
       this.source = source;

       caption = new TextView(context);
       caption.setTextSize(30.f);
       caption.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
       this.setBackgroundColor(Color.TRANSPARENT);
       caption.setGravity(Gravity.CENTER);
       caption.setTextColor(0xFF00E8EE);

       progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
       progressBar.setMax(100);
       LayoutParams lp = new LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
       lp.gravity=Gravity.BOTTOM;
       progressBar.setLayoutParams (lp);
       addView (caption);
       // Slide numbers are shown one-based, so sequence 0 is captioned "1".
       caption.setText((this.slide.sequence +1)+"");
       imageView = new ResizeNotifyingView(this, getContext());
       imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
       addView(imageView);

       // Before layout the drawing rects are empty, so this returns at updateScale's zero check;
       // animView is also still null here.
       updateScale();
       // FrameLayout draws later children on top, so the progress bar sits above the caption and
       // the image.
       addView(progressBar);

       loadedFlags = NO_FLAGS;
       updateScale();
   }

   public void setActive(boolean active) {
   }

   public void loadMedia() {
       // Once ready, both files are known to be cached, so nothing is loaded again.
       if (ready) {
           return;
       }
       BitmapDecoder decoder = new BitmapDecoder();
       File imageFile = ImageCache.getCacheFile(context, slide.findItem(MediaItem.MediaType.IMAGE).uri, "slide");
       if (imageFile == null || !imageFile.exists() || imageFile.length() == 0) {
           // The pending bit stops a second image load while one is running, however often
           // loadMedia is called.
           if ((pendingFlags & IMAGE_COMPLETE) == 0) {
               pendingFlags = pendingFlags | IMAGE_COMPLETE;
               Context context = this.context;
               GroupInfo source = this.source;
               Frame frame = slide;
               UrlBuilder url = new UrlBuilder(frame.findItem(MediaItem.MediaType.IMAGE).uri);
               BitmapListener listener = new BitmapListener() {
                   public void onBitmapLoaded(Bitmap bitmap, Object requestInfo) {
                       if (bitmap != null) {
                           loadedFlags |= IMAGE_COMPLETE;
                           onLoadComplete();
                       } else {
                           // The bit was set before the load, so XOR clears it, which lets a later
                           // loadMedia retry after a failed load.
                           pendingFlags ^= IMAGE_COMPLETE;
                       }
                   }

                   public void onProgress(int completed, int total) {
                       // Each file fills half the bar. Loading the first file at 30 of 60 gives
                       // 30*50/60 = 25; once either bit is in loadedFlags, the same point gives
                       // 75.
                       progressBar.setProgress(completed * 50 / total + (loadedFlags != NO_FLAGS ? 50 : 0));
                   }
               };
               frame = this.slide;
               // Layout params must already be set on this view, because their width and height
               // size the decode and the download.
               int width = this.getLayoutParams().width;
               int height = this.getLayoutParams().height;
               File cacheFile = ImageCache.getCacheFile(context, url.uri, "slide");
               Boolean loaded;
               // The cache file is checked again just before loading. If it is there, it is
               // decoded directly; otherwise a LoadTask is queued that writes to the same cache
               // path.
               if (cacheFile == null || !cacheFile.exists() || cacheFile.length() == 0) {
                   loaded = false;
               }
               else {
                   BitmapDecodeTask decodeTask = new BitmapDecodeTask(
                           decoder, width, height, listener, frame);
                   decodeTask.execute(cacheFile);
                   loaded = true;
               }
               if (loaded != true) {
                   RequestQueue queue = RequestQueue.getInstance();
                   BitmapLoadCallback callback = new BitmapLoadCallback(decoder, url,
                           "slide", listener, frame);
                   LoadTask task = new LoadTask(context, source, url, new LoadHandler(callback));
                   task.dataType = "bitmap";
                   task.tempFile = ImageCache.getCacheFile(context, url.uri, "slide");
                   task.width = width;
                   task.height = height;
                   queue.enqueue(task);
               }
           }
       } else {
           // The file is already cached, so it is marked loaded at once without any request.
           loadedFlags |= IMAGE_COMPLETE;
           onLoadComplete();
       }
       ImageCache imageCache = new ImageCache();
       File soundFile = ImageCache.getCacheFile(context, slide.findItem(MediaItem.MediaType.AUDIO).uri, "slide_snd");
       if (soundFile == null || !soundFile.exists() || soundFile.length() == 0) {
           if ((pendingFlags & SOUND_COMPLETE) == 0) {
               pendingFlags = pendingFlags | SOUND_COMPLETE;
               Context context = this.context;
               GroupInfo source = this.source;
               Frame frame = slide;
               UrlBuilder url = new UrlBuilder(frame.findItem(MediaItem.MediaType.AUDIO).uri);
               BitmapListener2 listener = new BitmapListener2() {
                   @Override
                   public void onStream(InputStream stream, Object requestInfo) {
                       if (stream != null) {
                           loadedFlags |= SOUND_COMPLETE;
                           onLoadComplete();
                       } else {
                           pendingFlags ^= SOUND_COMPLETE;
                       }
                   }

                   @Override
                   public void onProgress(int completed, int total) {

                       progressBar.setProgress(completed * 50 / total + (loadedFlags != NO_FLAGS ? 50 : 0));
                   }
               };
               // The audio loads through ImageCache.loadBitmap with a stream listener. A non-null
               // stream marks it loaded, and a null one clears the pending bit, as on the image
               // path.
               imageCache.loadBitmap(context, source, "slide_snd", url, listener, slide);

           }
       } else {
           loadedFlags |= SOUND_COMPLETE;
           onLoadComplete();
       }
   }

    public final void decodeImage() {
       // The image is decoded on AsyncTask's background thread at the layout-param size, and the
       // bitmap is applied in onPostExecute on the UI thread.
       File file = ImageCache.getCacheFile(context, slide.findItem(MediaItem.MediaType.IMAGE).uri, "slide");

       final int width = getLayoutParams().width;
       final int height = getLayoutParams().height;

       AsyncTask<File, Integer, Bitmap> task = new AsyncTask<File, Integer, Bitmap>() {
           @Override
           protected Bitmap doInBackground(File... files) {
               return BitmapDecoder.decodeSampledBitmap(files[0], width, height);
           }

           @Override
           protected void onPostExecute(Bitmap bitmap) {
                // A slide hidden while decoding stays cleared.
                if (!slideVisible) return;
                imageView.setImageBitmap(bitmap);
                SlideView2.this.getAnimView().setVisibility(View.VISIBLE);
                updateScale();
               // The activity's currentIndex is one past the sequence of the slide it shows, so
               // sequence 2 matches currentIndex 3. Comparing against lastPosition avoids
               // restarting a sound that is already loaded.
               if (((StillCompositionHolder) host).activity.currentIndex - 1 == SlideView2.this.getSlide().sequence)
                {
                    // Stops and resets the player, then plays this slide's sound from the start.
                    if(((StillCompositionHolder) host).activity.mediaPlayer != null
                            && ((StillCompositionHolder) host).activity.lastPosition != SlideView2.this.getSlide().sequence)
                    {
                        ((StillCompositionHolder) host).activity.mediaPlayer.stop();
                        ((StillCompositionHolder) host).activity.mediaPlayer.reset();

                        ((StillCompositionHolder) host).activity.animator.cancel();

                        // If the file cannot be opened, the trace is printed, lastPosition keeps
                        // its old value, and the player is still started.
                        try {
                            final FileInputStream fis = new FileInputStream(SlideView2.this.getSound());
                            ((StillCompositionHolder) host).activity.setAudioSource(fis);
                            ((StillCompositionHolder) host).activity.lastPosition = SlideView2.this.getSlide().sequence;
                        }catch (FileNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                        ((StillCompositionHolder) host).activity.mediaPlayer.start();
                        if(((StillCompositionHolder) host).activity.statsReporter != null)
                        {
                            ((StillCompositionHolder) host).activity.statsReporter.logEvent(((StillCompositionHolder) host).activity.lastPosition + 1);
                        }
                        ((StillCompositionHolder) host).activity.animator.cancel();
                        ((StillCompositionHolder) host).activity.animator.start();
                    }
                    ((StillCompositionHolder) host).activity.loadingBar.setVisibility(View.GONE);
                }
            }
       };

       task.execute(file);
   }

   /**
    * The animation layer is laid out at the frame's own size, centred, then scaled to fit the
    * image area. A wider area uses the height ratio, and any other area uses the width ratio. For
    * example, a 1920×1080 area with a 1280×720 frame gives 1080 / 720 = 1.5.
    */
   public final void updateScale() {
       Frame frame = slide;
       Rect geo = getSlideGeo();
       int screenWidth = frame.width;
       int screenHeight = frame.height;

       // An unmeasured view has zero size; returning here leaves the layer unscaled until a later
       // call.
       if (geo.right == 0 || geo.bottom == 0) {
           return;
       }
       float scale;
       if (geo.right > geo.bottom) {
           scale = geo.bottom / (float) screenHeight;
       } else {
           scale = geo.right / (float) screenWidth;
       }

       if (null != animView) {
           LayoutParams lp = new FrameLayout.LayoutParams(screenWidth, screenHeight);

           getAnimView().setScaleX(scale);
           getAnimView().setScaleY(scale);
           lp.gravity = Gravity.CENTER;
           getAnimView().setLayoutParams(lp);
       }
   }

   public File getSound() {
       // Returns null until both files are cached, even if the sound file already exists.
       if (!ready) {
           return null;
       }
       return ImageCache.getCacheFile(context, slide.findItem(MediaItem.MediaType.AUDIO).uri, "slide_snd");
   }

   public Frame getSlide() {
       return slide;
   }

   public Rect getSlideGeo() {
       // The image view's size is moved to this view's drawing origin, so with no scrolling, right
       // and bottom equal the image view's width and height.
       Rect dstRect = new Rect();
       Rect drawRect = new Rect();
       imageView.getDrawingRect(drawRect);
       this.getDrawingRect(dstRect);
       drawRect.offsetTo(dstRect.left, dstRect.top);

       return drawRect;
   }

   public final void onLoadComplete() {
       // Runs after each file finishes loading. Only the call that finds both bits set hides the
       // bar, decodes the image if the slide is visible, and sets ready.
       if (((loadedFlags & IMAGE_COMPLETE) != 0 && (loadedFlags & SOUND_COMPLETE) != 0)) {
           progressBar.setVisibility(View.INVISIBLE);
           if (slideVisible) {
               decodeImage();
           }
           ready = true;
       }
   }

   public void setSlideVisible(boolean visible) {
       slideVisible = visible;
       // The old layer is hidden in both cases; decodeImage later makes a layer VISIBLE again.
       if (null != animView) {
           animView.setVisibility(View.INVISIBLE);
       }
       // A visible slide that is not ready yet does nothing more here; onLoadComplete decodes it
       // later because slideVisible is already true.
       if (ready && visible) {
           decodeImage();
       } else if (!visible) {

           // Hiding drops the bitmap and the layer, so the next getAnimView builds a new
           // SlideView.
           imageView.setImageBitmap(null);
           removeView(animView);
           animView = null;
       }
   }

   public void setTime(int ms) {
       if (null != animView) {
           // Time goes only to a layer that already exists; this never creates one.
           getAnimView().setTime(ms);
       }
   }

   private SlideView getAnimView() {
       // The layer is created on first use and added above the other children.
       if (null == animView) {
           animView = new SlideView(context, slide);
           addView(this.animView);
       }
       return animView;
   }
}

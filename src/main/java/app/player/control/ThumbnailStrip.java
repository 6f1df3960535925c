/*
 * Horizontal strip of numbered slide thumbnails that downloads their images one at a time and lets
 * a tap seek playback. setSlideList builds one ThumbnailView per Segment and calls
 * loadNextThumbnail. That method orders the thumbs around selectedThumb and starts a
 * ThumbnailApplier for the first thumb still waiting. The applier's result triggers the next call,
 * and the loader field keeps the downloads to one at a time. Scrolling goes through
 * SlideScrollView and ScrollHandler, which call selectAt after a pause to move selectedThumb and
 * so change which thumb loads next.
 */
package app.player.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.MediaItem;
import app.util.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ThumbnailStrip extends FrameLayout {
    public interface SlideSelectListener {
    }

    /**
     * Holds the strip through a weak reference, so a queued message does not keep it reachable.
     * Once the strip is collected, messages are ignored.
     */
    public static class ScrollHandler extends Handler {
        public final static int eSCROLLING = 1;
        /**
         * Delay in milliseconds between the last scroll change and the selectAt call.
         */
        final static int eSCROLL_HALT = 500;
        public WeakReference<ThumbnailStrip> owner;

        public ScrollHandler(ThumbnailStrip owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == eSCROLLING && owner.get() != null) {
                owner.get().selectAt(message.arg1);
            }
        }
    }

    /**
     * Carries one thumbnail download: the uri goes in, the bitmap comes out, and the status is
     * read on the way in and set on the way out. The incoming status decides whether the task
     * waits before fetching.
     */
    public static class LoadRequest {
        public int status = ThumbnailView.DEFAULT_STATUS;
        public Bitmap bitmap;
        public URI uri;
    }

    public class ThumbnailLoader extends AsyncTask<LoadRequest, LoadRequest, LoadRequest> {
        /**
         * Decodes in two passes. The first reads only the image bounds; the second decodes with a
         * sample size worked out from those bounds for the requested height, which callers pass as
         * thumbSize.
         */
        public Bitmap decodeBitmap(byte[] data, int height) {
            Bitmap bitmap;
            BitmapFactory.Options options;
            ByteArrayInputStream input;

            input = new ByteArrayInputStream(data);
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);

            int w = options.outWidth;
            int h = options.outHeight;
            int targetHeight = height;
            // For example, 800x600 at height 100 gives targetWidth 133, and 600x800 gives targetWidth 75.
            int targetWidth = w * targetHeight / h;
            int sampleSize = 1;

            // Landscape images are sampled by height and others by width. 800x600 at height 100
            // gives round(600/100) = 6, and 600x800, with targetWidth 75, gives round(600/75) = 8.
            // An image already within both limits keeps 1.
            if (h > targetHeight || w > targetWidth) {
                if (w > h) {
                    sampleSize = Math.round((float) h / (float) targetHeight);
                } else {
                    sampleSize = Math.round((float) w / (float) targetWidth);
                }
            }

            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            options.outWidth = targetWidth;
            options.outHeight = targetHeight;

            // A new stream is needed because the bounds pass has consumed the first one.
            input = new ByteArrayInputStream(data);
            bitmap = BitmapFactory.decodeStream(input, null, options);

            return bitmap;
        }

        @Override
        public LoadRequest doInBackground(LoadRequest... requests) {
            LoadRequest request;
            int totalRead = 0;
            int read;

            request = requests[0];
            // a request that failed before waits before it is tried again
            if (request.status == ThumbnailView.eLOADING) {
                try {
                    Thread.sleep(5*1000);
                } catch (InterruptedException e) {
                }
            }

            URL url;
            try {
                url = request.uri.toURL();
            } catch (MalformedURLException e) {
                request.status = ThumbnailView.eFAILED;
                return request;
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();

                conn.setDoInput(true);
                conn.setDoOutput(false);
                conn.connect();

                // Every exit from this block leads to the disconnect below. Only the
                // undecodable-data path returns earlier, after its own disconnect.
                loaded: {
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        request.status = ThumbnailView.eFAILED;
                    } else {
                        conn.getContentType();

                        InputStream is = conn.getInputStream();

                        if (is == null) {
                            request.status = ThumbnailView.eLOADING;
                        } else {
                            // getContentLength returns -1 when the length is unknown, which ends
                            // in the eFAILED case below.
                            int size = conn.getContentLength();

                            reading: {
                                if (size > 0) {
                                    byte[] data = new byte[size];

                                    do {
                                        read = size - totalRead;

                                        try {
                                            read = is.read(data, totalRead, read);
                                            // A stream that ends before Content-Length is a read error.
                                            if (read < 0) throw new EOFException();
                                        } catch (IOException e) {
                                            request.status = ThumbnailView.eLOADING;

                                            // Skips the decode but still closes the stream below.
                                            break reading;
                                        }

                                        totalRead += read;
                                    } while (totalRead < size);

                                    // thumbSize is the enclosing strip's thumbnail height in
                                    // pixels.
                                    Bitmap b = decodeBitmap(data, thumbSize);

                                    is.close();

                                    if (b == null) {
                                        conn.disconnect();
                                        request.status = ThumbnailView.eFAILED;
                                        return request;
                                    }

                                    request.status = ThumbnailView.eDONE;
                                    request.bitmap = b;
                                    break loaded;
                                }
                                request.status = ThumbnailView.eFAILED;
                            }
                            is.close();
                        }
                    }
                }
                conn.disconnect();
            } catch (IOException e) {
                request.status = ThumbnailView.eLOADING;
                if (conn != null) conn.disconnect();
            }

            return request;
        }

        /**
         * Lets subclasses reach AsyncTask's own onPostExecute after overriding it.
         */
        public void deliverResult(LoadRequest result) {
            super.onPostExecute(result);
        }
    }

    /**
     * state holds the load status that loadNextThumbnail checks, while setState only recolours the
     * label. previousState remembers the last colour code, so a repeated call builds no new
     * drawable.
     */
    public static class ThumbnailView extends FrameLayout {
        final static int ePENDING  = 1;
        final static int eLOADING  = 2;
        final static int eFAILED   = 3;
        final static int eDONE     = 4;
        final static int eSELECTED = 5;

        final static int DEFAULT_STATUS = ePENDING;

        public ImageView image;
        public TextView label;
        public MediaItem slide;
        public Segment slideInfo;

        public boolean loaded;

        public int state = DEFAULT_STATUS;
        public int previousState = -1;

        public ThumbnailView(Segment slideInfo, Context context, int index) {
            super(context);

            this.slideInfo = slideInfo;
            image = new ImageView(getContext());
            addView(image);

            label = new TextView(context);
            label.setText(String.valueOf(index + 1));

            int labelSize = AppUtils.dipToPx(getContext(), 30);
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(labelSize, labelSize);

            labelParams.gravity = Gravity.CENTER;

            label.setGravity(Gravity.CENTER);
            label.setLayoutParams(labelParams);
            label.setTextColor(Color.WHITE);
            label.setTextSize(13);

            int round = AppUtils.dipToPx(getContext(), 5);
            float radius = round;
            float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
            RoundRectShape frame = new RoundRectShape(radii, null, null);
            ShapeDrawable background = new ShapeDrawable(frame);
            background.getPaint().setColor(0xf0000000);
            label.setBackground(background);

            // setState uses label, so it must come after label is created. The label starts with
            // the eSELECTED colour while state is still ePENDING.
            setState(eSELECTED);

            addView(label);
        }

        public void setState(int code) {
            if (previousState == code) {
                return;
            }

            previousState = code;

            int round = AppUtils.dipToPx(getContext(), 5);
            float radius = round;
            float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
            RoundRectShape frame = new RoundRectShape(radii, null, null);
            ShapeDrawable background = new ShapeDrawable(frame);
            // eSELECTED and eLOADING share one colour. A code outside 1 to 5 leaves the drawable's
            // default paint colour.
            switch (code) {
                case eSELECTED: {
                    background.getPaint().setColor(0xf00000ff);
                    break;
                }
                case ePENDING: {
                    background.getPaint().setColor(0xff007d2a);
                    break;
                }
                case eLOADING: {
                    background.getPaint().setColor(0xf00000ff);
                    break;
                }
                case eFAILED: {
                    background.getPaint().setColor(0xff04c344);
                    break;
                }
                case eDONE: {
                    background.getPaint().setColor(0xffff0000);
                    break;
                }
            }


            label.setBackground(background);
        }
    }

    public SlideSelectListener listener;
    public List<ThumbnailView> thumbs;
    public HorizontalScrollView scroller;
    /**
     * When true, loadNextThumbnail starts nothing and ThumbnailApplier drops results.
     */
    public boolean loading = false;
    public ScrollHandler handler;
    /**
     * Pixel size of 100 by density, used as the decode target height.
     */
    public int thumbSize;
    /**
     * Centre of the load order, moved by selectAt.
     */
    public ThumbnailView selectedThumb;
    public int selectedIndex = -1;
    /**
     * The one running download, or null. ThumbnailApplier clears it after applying its result.
     */
    public ThumbnailLoader loader;
    public LinearLayout strip;

    public final void loadNextThumbnail() {
        // Sorts a copy so that the display order kept in thumbs is left unchanged.
        ArrayList<ThumbnailView> thumbs = new ArrayList(this.thumbs);
        // thumbnails nearest to the selected one, on either side, are loaded first
        Collections.sort(thumbs, new Comparator<ThumbnailView>() {
            @Override
            public int compare(ThumbnailView lhs, ThumbnailView rhs) {
                // The selected thumb comes first, then those after it in ascending order, then
                // those before it. With selected 5 and indices 3 to 7, the order is 5, 6, 7, 3, 4.
                // With no selection, selected is 0.
                int selected = 0;
                if (selectedThumb != null && selectedThumb.slideInfo != null) {
                    selected = selectedThumb.slideInfo.index;
                }
                int left = lhs.slideInfo.index;
                int right = rhs.slideInfo.index;
                if (left != right) {
                    if ((left > selected && right > selected) || (left < selected && right < selected)) {
                        return left - right;
                    }
                    // With selected 5, comparing 3 with 6 returns 1, which puts 6 first. A side
                    // equal to selected always sorts ahead of the other.
                    return left == selected ? -1 : (right == selected ? 1 : (left < selected && right > selected ? 1 : -1));
                }
                return 0;
            }
        });

        for (ThumbnailView thumb : thumbs) {
            // loader == null and !loading do not change during the loop, so one call starts at
            // most one download. Thumbs already loaded, in eFAILED or eDONE, or without an image
            // are skipped.
            if (thumb.slide != null && loader == null && !thumb.loaded && !loading && (thumb.state == ThumbnailView.ePENDING || thumb.state == ThumbnailView.eLOADING)) {
                MediaItem item = thumb.slide;
                URI uri = item.uri;
                uri.toString();

                int num = thumb.slideInfo.index;

                LoadRequest request = new LoadRequest();

                // Copying the state makes a thumb in eLOADING wait five seconds before it is
                // retried.
                request.status = thumb.state;
                request.uri = uri;

                loader = new ThumbnailApplier(this, thumb);
                loader.execute(request);

                break;
            }
        }
    }

    public ThumbnailStrip(Context context) {
        super(context);

        handler = new ScrollHandler(this);
        thumbSize = AppUtils.dpToPxByDensity(getContext(), 100);
        thumbs = new ArrayList();
        scroller = new SlideScrollView(this, getContext());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scroller.setLayoutParams(params);

        strip = new LinearLayout(getContext());

        strip.setOrientation(LinearLayout.HORIZONTAL);
        strip.setVerticalGravity(Gravity.BOTTOM);
        scroller.addView(strip);

        addView(scroller);
    }

    public final void selectAt(int x) {
        ThumbnailView target = null;

        // x is the scroller's left offset and getX is measured within the strip, so this finds the
        // thumb under the left edge of the visible area. An x inside a margin matches nothing.
        // Only selectedThumb changes; nothing is recoloured or loaded.
        for (ThumbnailView thumb : thumbs) {
            if (x >= thumb.getX() && x < thumb.getX() + thumb.getMeasuredWidth()) {
                target = thumb;
                break;
            }
        }

        if (target != null && selectedThumb != target) {
            selectedThumb = target;
        }
    }

    /**
     * Replaces all thumbs, removing the previous views from the strip first. Each label shows its
     * list position plus one, while taps and load order use slideInfo.index.
     */
    public void setSlideList(List<Segment> list) {
        int index = 0;
        for (ThumbnailView thumb : thumbs) {
            strip.removeView(thumb);
        }
        thumbs.clear();

        for (final Segment slideInfo : list) {
            ThumbnailView thumb = new ThumbnailView(slideInfo, getContext(), index) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    // A tap needs listener to be a SlideSelectHandler, set through setEvent, whose
                    // controls.controller is a SlidePlayer.PlaybackBinding. Returning true
                    // consumes every touch event, so the thumb keeps receiving the gesture until
                    // ACTION_UP.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // jump to the tapped slide
                        ((SlidePlayer.PlaybackBinding) ((SlideSelectHandler) listener).controls.controller).owner.controller.seekToSegment(slideInfo.index);
                    }
                    return true;
                }
            };
            thumb.slide = slideInfo.image;

            int thumbSize = AppUtils.dpToPxByDensity(getContext(), 100);
            // A 4:3 frame: a thumbSize of 300 px gives 400 by 300.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(4*thumbSize/3, thumbSize);

            // The gap between thumbs is 10 raw pixels, not dp.
            params.setMargins(10, 0, 0, 0);
            thumb.setLayoutParams(params);
            thumbs.add(thumb);
            strip.addView(thumb);
            index++;
        }

        // Starts the first download; each finished applier starts the next.
        loadNextThumbnail();
    }

    public void setEvent(final SlideSelectListener listener) {
        this.listener = listener;
    }
}

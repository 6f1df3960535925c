/*
 * Shows a zoomable poster image and lets the user select rectangular regions on it. loadPoster
 * starts a download through a BitmapDecoder and shows progress. imageLoadListener marks the view
 * loaded once a stream arrives, points it at the cached file and hands that file to a BitmapLoader
 * through setAsReady. onImageDecoded installs the decoder only after loading and then calls
 * onReady. A tap is mapped to source coordinates to select or clear a Region and calls
 * onRegionClick. onDraw darkens everything around the selected region, and a drag or a second
 * pointer turns that mask off.
 */
package app.webview;

import android.content.Context;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.config2.GroupInfo;
import app.config2.UrlBuilder;
import app.image.BitmapLoader;
import app.image2.BitmapDecoder;
import app.image2.BitmapListener2;
import app.image2.ImageCache;
import app.model.AttributeList;
import app.model.Region;
import app.model.UrlGroup;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class PosterView extends LongPressView implements View.OnTouchListener
{
	public Context context;
	public UrlGroup poster;
	public GroupInfo groupInfo;
	/**
	 * loaded becomes true only when a non-null image stream has arrived; ready is set through
	 * setAsReady once the cached file is handed to the bitmap loader.
	 */
	public boolean loaded, ready;

	/**
	 * Created on the first drag with the touch-down source point, then extended with one source
	 * point for each move past the drag threshold.
	 */
	public List<PointF> strokePoints;
	public ImageCache imageLoader;
	public BitmapLoader bitmapLoader;
	public String imageFilePath;
	public ProgressBar progressBar;
	public TextView progressText;
	public Region currentRegion;
	/**
	 * densityDpi divided by 60 and truncated, for example 480 dpi gives 8. It scales the drag
	 * threshold in onTouchEvent.
	 */
	public int density;
	public PointF center;
	public Paint paint;
	/**
	 * Black at alpha 180 out of 255, so the image stays faintly visible under the mask.
	 */
	public int maskColor;

	public PointF touchDownPoint, lastTouchPoint;
	public boolean dragging, multiTouch;

	/**
	 * If onLoad or onReady throws, it is set to null so it is not called again.
	 */
	public Callable<Void> onLoad;
	public Callable<Void> onReady;
	public Callable<Void> onRegionClick;

    public PosterView(Context context, GroupInfo session)
    {
        super(context);
		this.poster = null;
		this.loaded = false;
		this.ready = false;
		this.imageLoader = null;
		this.bitmapLoader = null;
		this.imageFilePath = null;
		this.progressBar = null;
		this.progressText = null;
		this.currentRegion = null;
		this.maskColor = Color.argb(180, 0, 0, 0);
		this.stopDrawingMask = false;
		this.touchDownPoint = null;
		this.lastTouchPoint = null;
		this.dragging = false;
		this.multiTouch = false;
		this.onLoad = null;
		this.onReady = null;
		this.onRegionClick = null;
		this.context = context;
		this.center = new PointF();
		this.groupInfo = session;
		this.paint = new Paint();
		this.imageLoader = new BitmapDecoder();
		this.setPanLimit(1);
		this.density = (int) (getResources().getDisplayMetrics().densityDpi / 60f);
    }

	@Override
	public void onImageDecoded(BitmapRegionDecoder decoder, int sWidth, int sHeight, int orientation)
	{
		// Decoder results that arrive before the image stream has loaded are ignored.
		if(!loaded)
			return;

        this.decoder = decoder;
        this.sWidth = sWidth;
        this.sHeight = sHeight;
        this.sOrientation = orientation;
        requestLayout();
        invalidate();
		if(onReady != null)
		{
			try{onReady.call();}catch(Exception e){
				onReady = null;
			}
		}
	}

	private void setAsReady(boolean ready)
	{
		this.ready = ready;
		// The first ready call creates the loader with the path; later calls reuse it and decode
		// the path again.
		if(this.ready && this.bitmapLoader == null)
			this.bitmapLoader = new BitmapLoader(imageFilePath, this);
		else if(this.ready && this.bitmapLoader != null)
			this.bitmapLoader.decodeFromPath(imageFilePath);
	}

	private void setProgressVisible(boolean visible)
	{
		if(progressBar != null)
			progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		if(progressText != null)
			progressText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public Region getCurrentRegion()
	{
		return currentRegion;
	}

	public void setCurrentRegion(Region currentRegion)
	{
		this.currentRegion = currentRegion;
	}

	public final void updateProgress(int progress, int max)
	{
		if(this.progressBar != null && this.progressText != null)
		{
			// Integer division runs before the floor, so 37 of 120 gives 3700 / 120 = 30, shown as
			// "30%".
			int value = (int) Math.floor(progress * 100 / max);
			this.progressBar.setProgress(value);
			this.progressText.setText(String.format(Locale.ENGLISH, "%d%%", value));
		}
	}

	public static void loadCachedImage(PosterView instance)
	{
		// Looks up the cache file for the poster URL under the same "eposter" key that loadPoster
		// passes to loadBitmap.
		File file = ImageCache.getCacheFile(instance.context, instance.poster.buildUrl(), "eposter");
		instance.imageFilePath = file.getAbsolutePath();
		instance.setImageFile(instance.imageFilePath);
		instance.setAsReady(true);
	}

	public void loadPoster(UrlGroup poster, Callable<Void> onLoad, Callable<Void> onReady, Callable<Void> onRegionClick)
	{
		this.poster = poster;
		if(this.poster == null)
			return;
		URI url = this.poster.buildUrl();
		// Returns before any state changes or download when the poster has no URL.
		if((url == null ? null : new UrlBuilder(url)) == null)
			return;

		// Caps zoom at the image's native scale.
		setMaxScale(1.0f);
		this.onLoad = onLoad;
		this.onReady = onReady;
		this.onRegionClick = onRegionClick;
		setProgressVisible(true);
		// Resets the display to 0% before the download reports progress.
		updateProgress(0, 1);

		URI imageUrl = this.poster.buildUrl();
		imageLoader.loadBitmap(getContext(), this.groupInfo, "eposter", imageUrl != null ? new UrlBuilder(imageUrl) : null, imageLoadListener, this.poster);
	}

    public BitmapListener2 imageLoadListener = new BitmapListener2()
    {
		@Override
		public void onProgress(int progress, int max)
		{
			updateProgress(progress, max);
		}

		@Override
		public void onStream(InputStream bitmapBuffer, Object state)
		{
			// A null stream leaves loaded false, so touches and decoder results stay ignored.
			loaded = bitmapBuffer != null;
			if(loaded)
			{
				loadCachedImage(PosterView.this);
				if(onLoad != null)
				{
					try{onLoad.call();}catch(Exception e){
						onLoad = null;
					}
				}
			}
		}
    };

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if(!isReady() || this.poster == null)
			return;

		center.set(getSWidth() / 2, getSHeight() / 2);
		paint.reset();
		paint.setAntiAlias(false);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(maskColor);

		// The mask needs a selected region and a bitmap loader, and it is skipped while a drag or
		// pinch has turned it off.
		if(this.stopDrawingMask || canvas == null || currentRegion == null || bitmapLoader == null)
			return;

		// Uses the loader's reported size for the mask bounds rather than the decoded sWidth and
		// sHeight.
		int sw = bitmapLoader.loadedWidth;
		int sh = bitmapLoader.loadedHeight;

		// The mask extends 4 source pixels past the image edges so that no unmasked border shows.
		float lSpace = 4;
		float tSpace = 4;
		float rSpace = 4;
		float bSpace = 4;

		// top
		if(sw > -lSpace && currentRegion.top > -tSpace)
		{
			PointF tl = sourceToViewCoord(new PointF(-lSpace, -tSpace));
			PointF br = sourceToViewCoord(new PointF(sw, currentRegion.top));
			canvas.drawRect(tl.x, tl.y, br.x, br.y, paint);
		}

		// left
		int left = currentRegion.left - 1;
		// The side bands are pushed one pixel out from the region. For a region with left 100 and
		// right 200, the left band ends at 99 and the right band starts at 201.
		int top = currentRegion.top;
		int right = currentRegion.right + 1;
		int bottom = currentRegion.bottom;

		if(left > -1 && bottom > top)
		{
			PointF tl = sourceToViewCoord(new PointF(-1, top));
			PointF br = sourceToViewCoord(new PointF(left, bottom));
			canvas.drawRect(tl.x, tl.y, br.x, br.y, paint);
		}

		// right
		if(sw + rSpace > right && bottom > top)
		{
			PointF tl = sourceToViewCoord(new PointF(right, top));
			PointF br = sourceToViewCoord(new PointF(sw + rSpace, bottom));
			canvas.drawRect(tl.x, tl.y, br.x, br.y, paint);
		}

        // bottom
		if(sw + lSpace > -lSpace && sh + bSpace > bottom)
		{
			// The bottom band spans the full width, from -4 to sw + 4, down to sh + 4.
			PointF tl = sourceToViewCoord(new PointF(-lSpace, bottom));
			PointF br = sourceToViewCoord(new PointF(sw + rSpace, sh + bSpace));
			canvas.drawRect(tl.x, tl.y, br.x, br.y, paint);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches are consumed only once the image is loaded and decoded; until then the method
		// returns false.
		if(ready && loaded && isReady())
		{
			boolean handled = false;
			int touchCount = event.getPointerCount();
			// raw action values: the pointer index is not masked out
			switch(event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				multiTouch = false;
				touchDownPoint = new PointF(event.getX(), event.getY());
				lastTouchPoint = new PointF(event.getX(), event.getY());
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				multiTouch = false;
				touchDownPoint = null;
				lastTouchPoint = null;
				break;

			// The raw code for a second pointer (index 1) going down marks a multi-touch gesture
			// and hides the mask.
			case MotionEvent.ACTION_POINTER_2_DOWN:
				touchDownPoint = null;
				lastTouchPoint = null;
				multiTouch = true;
				stopDrawingMask = true;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// On the last finger up, a tap selects a region only if the gesture was neither a
				// drag nor a multi-touch.
				if(touchCount == 1)
				{
					if(!multiTouch && !dragging)
					{
						touchDownPoint = new PointF(event.getX(), event.getY());
						lastTouchPoint = new PointF(event.getX(), event.getY());
						// Source coordinates are floored and region bounds are inclusive. A tap at
						// source (150.7, 80.2) checks (150, 80), which falls inside a region
						// spanning 100 to 200 and 50 to 80.
						PointF pointSource = new PointF(viewToSourceCoord(touchDownPoint).x, viewToSourceCoord(touchDownPoint).y);
						// The poster's attribute values are read as Regions for hit testing.
						AttributeList regions = poster;
						int sourceX = (int) Math.floor(pointSource.x);
						int sourceY = (int) Math.floor(pointSource.y);
						Region region = null;
						// the last region containing the point wins
						for(int i = 0; i < regions.valueCount(); i++)
						{
							Region candidate = (Region) regions.getValue(i);
							boolean insideX = sourceX >= candidate.left && sourceX <= candidate.right;
							boolean insideY = sourceY >= candidate.top && sourceY <= candidate.bottom;
							if(insideX && insideY)
								region = candidate;
						}
						if(region != null)
						{
							try{
								// Tapping the already selected region clears the selection;
								// tapping another region selects it. onRegionClick runs in both
								// cases.
								if(currentRegion == null || currentRegion.index != region.index)
								{
									currentRegion = region;
									onRegionClick.call();
								}
								else
								{
									currentRegion = null;
									onRegionClick.call();
								}
							}catch(Exception e){e.printStackTrace();}
						}
					}
					else
					{
						// The up that ends a drag or pinch only resets the flags, so the gesture
						// selects nothing.
						multiTouch = false;
						dragging = false;
					}
				}
				invalidate();
				lastTouchPoint = null;
				touchDownPoint = null;
				break;

			case MotionEvent.ACTION_MOVE:
				PointF pointSource = viewToSourceCoord(event.getX(), event.getY());
				PointF pointStroke = new PointF(pointSource.x, pointSource.y);
				PointF pointDown = touchDownPoint != null ? new PointF(viewToSourceCoord(touchDownPoint).x, viewToSourceCoord(touchDownPoint).y) : null;

				if(touchCount == 1 && touchDownPoint != null)
				{
					// Distance is measured from the last accepted point, which moves only past the
					// threshold, so small moves add up. At density 8 the threshold is 40 pixels.
					float dx = Math.abs(event.getX() - lastTouchPoint.x);
					float dy = Math.abs(event.getY() - lastTouchPoint.y);
					if(dx >= 5 * density || dy >= 5 * density)
					{
						dragging = true;
						stopDrawingMask = true;
						if(strokePoints == null)
						{
							strokePoints = new ArrayList<PointF>();
							strokePoints.add(pointDown);
						}
						strokePoints.add(pointStroke);
						lastTouchPoint.x = event.getX();
						lastTouchPoint.y = event.getY();
					}
				}
				break;
			}
			// Every event also goes to the base view for panning and zooming, and its result
			// becomes the return value.
			if(super.onTouchEvent(event)) handled = true;
			return handled;
		}
		return false;
	}

    /**
     * Lets callers turn the mask back on after a drag or pinch has switched it off.
     */
    public void setStopDrawingMask(boolean stopDrawingMask)
    {
        this.stopDrawingMask = stopDrawingMask;
    }
}

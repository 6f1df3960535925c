package app.webview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.io.IOException;

/**
 * Shows a large image through a BitmapRegionDecoder, decoding only the part in view at the power
 * of two sample size that suits the scale. One finger pans, two fingers pinch-zoom, a double tap
 * zooms, and ZoomAnimation moves to a scale and source centre. center is the view position of the
 * source origin, so a source point p shows at p * scale + center.
 */
public class LongPressView extends View {
	public BitmapRegionDecoder decoder;
	public int sWidth, sHeight, sOrientation;
	/** Double-tap style: 1 zooms at the tap, 2 to the centre, 3 at once on the next draw. */
	public int state = 1;
	/** Most fingers down in the current gesture. */
	public int pressState;
	public boolean doubleTapEnabled = true, flingEnabled = true, ready, isDragging, stopDrawingMask;
	public PointF center, pendingSourceCenter, pendingViewCenter;
	/** minScale is the double-tap zoom; 1 shows a source pixel per view pixel. */
	public float minScale = 1f, maxScale = 2f, scale, pendingScale;
	public ZoomAnimation currentAnimation;
	public TimeInterpolator interpolator;
	public OnLongClickListener longClickListener;
	public Handler userHandler;
	/** 1 keeps the image over the view (centred where it is smaller). */
	public int panLimit;

	private final GestureDetector detector;
	private final Handler handler = new Handler(new LongPressHandler(this));
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect tileRect = new Rect();
	private Bitmap tile;
	private int tileSample;
	private PointF down, lastTouch;
	private float lastDistance;

	public LongPressView(Context context) {
		super(context);
		detector = new GestureDetector(context, new ZoomGestureListener(this));
	}

	public void setImageFile(String path) {
		try {
			BitmapRegionDecoder d = BitmapRegionDecoder.newInstance(path, false);
			onImageDecoded(d, d.getWidth(), d.getHeight(), 0);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** A subclass keeps the decoded image. */
	public void onImageDecoded(BitmapRegionDecoder decoder, int sWidth, int sHeight, int orientation) {
	}

	/** Ready once an image and a size are known; the first time it fits the image in the view. */
	public boolean isReady() {
		if (!ready && decoder != null && getWidth() > 0 && getHeight() > 0) {
			ready = true;
			scale = 0;
			center = new PointF();
			fitToBounds();
		}
		return ready;
	}

	public int getSWidth() {
		return sWidth;
	}

	public int getSHeight() {
		return sHeight;
	}

	public void setPanLimit(int panLimit) {
		this.panLimit = panLimit;
	}

	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}

	public void setUserHandler(Handler userHandler) {
		this.userHandler = userHandler;
	}

	public PointF sourceToViewCoord(PointF s) {
		return new PointF(s.x * scale + center.x, s.y * scale + center.y);
	}

	public PointF viewToSourceCoord(PointF v) {
		return viewToSourceCoord(v.x, v.y);
	}

	public PointF viewToSourceCoord(float x, float y) {
		return new PointF((x - center.x) / scale, (y - center.y) / scale);
	}

	/** Between the whole-image fit and maxScale; maxScale wins when the fit is larger. */
	private float limitScale(float s) {
		float fit = Math.min((float) getWidth() / sWidth, (float) getHeight() / sHeight);
		return Math.min(maxScale, Math.max(fit, s));
	}

	private float limitPan(float translate, float room) {
		if (panLimit != 1) return translate;
		return room >= 0 ? room / 2 : Math.max(room, Math.min(0, translate));
	}

	private void fitToBounds() {
		scale = limitScale(scale);
		center.set(limitPan(center.x, getWidth() - sWidth * scale), limitPan(center.y, getHeight() - sHeight * scale));
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener listener) {
		longClickListener = listener;
	}

	// LongPressHandler gives the View the listener only around performLongClick.
	public static void installLongClickListener(LongPressView view, OnLongClickListener listener) {
		view.setViewLongClickListener(listener);
	}

	public static void restoreLongClickListener(LongPressView view, OnLongClickListener listener) {
		view.setViewLongClickListener(listener);
	}

	private void setViewLongClickListener(OnLongClickListener listener) {
		super.setOnLongClickListener(listener);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isReady()) return;
		if (pendingSourceCenter != null) {
			scale = pendingScale;
			center.set(getWidth() / 2f - pendingSourceCenter.x * scale, getHeight() / 2f - pendingSourceCenter.y * scale);
			pendingSourceCenter = null;
			fitToBounds();
		}
		PointF tl = viewToSourceCoord(0, 0);
		PointF br = viewToSourceCoord(getWidth(), getHeight());
		Rect visible = new Rect(Math.max(0, (int) tl.x), Math.max(0, (int) tl.y),
				Math.min(sWidth, (int) Math.ceil(br.x)), Math.min(sHeight, (int) Math.ceil(br.y)));
		if (visible.isEmpty()) return;
		int sample = 1;
		while (sample * 2 <= 1 / scale) sample *= 2;
		if (tile == null || sample != tileSample || !tileRect.contains(visible)) {
			// Half a view more on each side, so small pans reuse the bitmap.
			tileRect.set(visible);
			tileRect.inset(-visible.width() / 2, -visible.height() / 2);
			tileRect.intersect(0, 0, sWidth, sHeight);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			tile = decoder.decodeRegion(tileRect, options);
			tileSample = sample;
		}
		if (tile == null) return;
		PointF a = sourceToViewCoord(new PointF(tileRect.left, tileRect.top));
		PointF b = sourceToViewCoord(new PointF(tileRect.right, tileRect.bottom));
		canvas.drawBitmap(tile, null, new RectF(a.x, a.y, b.x, b.y), bitmapPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isReady()) return false;
		// A new touch interrupts a running animation; the rest of the gesture that started it does not.
		if (currentAnimation != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			if (!currentAnimation.interruptible) return true;
			ZoomAnimation stopped = currentAnimation;
			currentAnimation = null;
			stopped.animator.cancel();
		}
		if (detector.onTouchEvent(event)) {
			handler.removeMessages(1);
			return true;
		}
		int count = event.getPointerCount();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pressState = 1;
			down = new PointF(event.getX(), event.getY());
			lastTouch = down;
			handler.sendEmptyMessageDelayed(1, 600);
			return true;
		case MotionEvent.ACTION_POINTER_DOWN:
			handler.removeMessages(1);
			pressState = Math.max(pressState, count);
			isDragging = true;
			lastDistance = 0;
			lastTouch = null;
			return true;
		case MotionEvent.ACTION_MOVE:
			PointF now = new PointF(event.getX(), event.getY());
			float distance = 0;
			if (count > 1) {
				now.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
			}
			if (down != null && Math.hypot(now.x - down.x, now.y - down.y) > 10) handler.removeMessages(1);
			if (lastTouch != null) {
				if (count > 1 && lastDistance > 0) {
					// The source point under the fingers' midpoint stays under it.
					PointF s = viewToSourceCoord(lastTouch);
					scale = limitScale(scale * distance / lastDistance);
					center.set(now.x - s.x * scale, now.y - s.y * scale);
				} else {
					center.offset(now.x - lastTouch.x, now.y - lastTouch.y);
				}
				fitToBounds();
				invalidate();
			}
			lastTouch = now;
			lastDistance = distance;
			return true;
		case MotionEvent.ACTION_POINTER_UP:
			lastTouch = null;
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			handler.removeMessages(1);
			isDragging = false;
			lastTouch = null;
			down = null;
			return true;
		}
		return false;
	}

	/**
	 * Moves to a scale with sCenter at vFocus (the view centre when null). Posts what 3 with arg1
	 * messageArg to messageHandler (by default the user handler) when it starts and what 2 when it
	 * completes. A duration below 0
	 * means 500 ms. Easing 1 is ease-out, 2 (the default) ease-in-out.
	 */
	public class ZoomAnimation {
		public TimeInterpolator interpolator;
		public long duration = -1;
		public boolean interruptible = true, limitPan = true, stopDrawingMask;
		public Handler messageHandler = userHandler;
		public int messageArg = -1;
		private final float targetScale;
		private final PointF sCenter, vFocus;
		private int easing = 2;
		private ValueAnimator animator;

		public ZoomAnimation(float scale, PointF sCenter, PointF vFocus) {
			this.targetScale = scale;
			this.sCenter = sCenter;
			this.vFocus = vFocus;
		}

		public ZoomAnimation(float scale, PointF sCenter) {
			this(scale, sCenter, null);
		}

		public ZoomAnimation(PointF sCenter) {
			this(LongPressView.this.scale, sCenter, null);
		}

		public void setEasing(int easing) {
			this.easing = easing;
		}

		public void start() {
			ZoomAnimation previous = currentAnimation;
			currentAnimation = this;
			if (previous != null) previous.animator.cancel();
			final float fromScale = scale, toScale = limitScale(targetScale);
			final PointF from = new PointF(center.x, center.y);
			PointF focus = vFocus != null ? vFocus : new PointF(getWidth() / 2f, getHeight() / 2f);
			final PointF to = new PointF(focus.x - sCenter.x * toScale, focus.y - sCenter.y * toScale);
			if (limitPan) {
				to.set(limitPan(to.x, getWidth() - sWidth * toScale), limitPan(to.y, getHeight() - sHeight * toScale));
			}
			LongPressView.this.stopDrawingMask = stopDrawingMask;
			animator = ValueAnimator.ofFloat(0f, 1f);
			animator.setDuration(duration < 0 ? 500 : duration);
			animator.setInterpolator(interpolator != null ? interpolator
					: easing == 1 ? new DecelerateInterpolator() : new AccelerateDecelerateInterpolator());
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float f = (Float) animation.getAnimatedValue();
					scale = fromScale + (toScale - fromScale) * f;
					center.set(from.x + (to.x - from.x) * f, from.y + (to.y - from.y) * f);
					fitToBounds();
					invalidate();
				}
			});
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Only a completed animation reports; a touch or a newer one has replaced it.
					if (currentAnimation != ZoomAnimation.this) return;
					currentAnimation = null;
					send(2);
				}
			});
			send(3);
			animator.start();
		}

		private void send(int what) {
			if (messageHandler != null) messageHandler.obtainMessage(what, messageArg, 0).sendToTarget();
		}
	}
}

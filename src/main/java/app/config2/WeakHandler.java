package app.config2;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A Handler that holds its owner weakly, so pending messages do not keep it alive.
 */
public class WeakHandler<T> extends Handler {
    public WeakReference<T> ref;

    public WeakHandler(T owner) {
        this(Looper.getMainLooper(), owner);
    }

    @SuppressWarnings("unchecked")
    public WeakHandler(Looper looper, Object owner) {
        super(looper);
        this.ref = new WeakReference<T>((T) owner);
    }
}

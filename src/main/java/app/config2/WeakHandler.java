package app.config2;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its owner weakly, so pending messages do not keep it alive.
 */
public class WeakHandler<T> extends Handler {
    public WeakReference<T> reference;

    public WeakHandler(T owner) {
        super(Looper.getMainLooper());
        this.reference = new WeakReference<T>(owner);
    }
}

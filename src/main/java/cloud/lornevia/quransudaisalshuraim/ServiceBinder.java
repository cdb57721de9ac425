package cloud.lornevia.quransudaisalshuraim;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's bound services. It holds only a weak reference, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check before use.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}

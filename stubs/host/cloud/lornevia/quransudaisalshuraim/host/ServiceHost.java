package cloud.lornevia.quransudaisalshuraim.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Stand-in for Android's service host, which Robolectric does not play: a service that the app
 * starts is created once and then gets onStartCommand on the main thread, a moment later; a
 * service that it binds is created once and the connection gets the binder its onBind returns.
 * One instance per service class, as on a device. Named as a shadow in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ServiceHost extends ShadowContextImpl {
    private static final Map<String, Service> services = new HashMap<>();

    private static Application application;

    private static int lastStartId;

    /** The running instance of a service class, or null when the app has not started it. */
    public static synchronized <T extends Service> T get(Class<T> serviceClass) {
        return application == RuntimeEnvironment.getApplication()
                ? serviceClass.cast(services.get(serviceClass.getName())) : null;
    }

    private static synchronized Service serviceFor(Intent intent) {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            services.clear();
        }
        ComponentName component = intent.getComponent();
        if (component == null) {
            return null;
        }
        Service service = services.get(component.getClassName());
        if (service == null) {
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(component.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(serviceClass, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            // An instance is kept until the application changes; nothing here removes or destroys
            // it when stopped, as a device would.
            services.put(component.getClassName(), service);
        }
        return service;
    }

    private void deliver(Intent intent) {
        Service service = serviceFor(intent);
        if (service != null) {
            int startId = ++lastStartId;
            // Delivered a moment later, as through the system: after the caller's current work,
            // even when Robolectric runs the queue between an activity's lifecycle steps.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> service.onStartCommand(intent, 0, startId), 10);
        }
    }

    private void register(Intent intent) {
        Service service = serviceFor(intent);
        if (service != null) {
            // onBind runs on every bind here, while Android calls it once per intent and gives
            // later clients the same binder.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, intent.getComponent(), service.onBind(intent));
        }
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName name = super.startService(intent);
        deliver(intent);
        return name;
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent) {
        ComponentName name = super.startForegroundService(intent);
        deliver(intent);
        return name;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        register(intent);
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        register(intent);
        return super.bindService(intent, flags, executor, connection);
    }
}

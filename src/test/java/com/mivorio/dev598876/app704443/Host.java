/*
 * Stands in for the Android system in Robolectric tests. It keeps one created ServiceController
 * per service class, registers binders so that bindService with a given action reaches that
 * instance, and hands the intents the app passed to startService to their services. service() is
 * the only place instances are made, so bindable(), runStartedServices() and direct lookups all
 * share the same object. Every caller here registers with bindable() before building the activity,
 * so the activity's bind finds the binder.
 */
package com.mivorio.dev598876.app704443;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part for the app under Robolectric: one instance of each service, bound and
 * started as the app asks; an IntentService's job is awaited on its worker thread. Binders hold
 * their services weakly, so a test keeps its Host in use while the app talks to them.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by the exact service class, so onBind, onStartCommand and later lookups all reach one
     * instance per class.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts starts over the Host's whole life, so each onStartCommand gets a new id: 1, 2, 3 and
     * so on.
     */
    private int startId;

    Host() {
        // The audio screen binds the cache service as well as the one a test names
        bindable(AudioCacheService.class, "com.mivorio.dev598876.app704443.AudioCache.action.START");
        // A device plays any sound; each here lasts 500 ms, as the shipped tones do, unless a test
        // registers its own media info
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // create() runs onCreate once; for an IntentService this is what makes the worker
            // looper that runStartedServices later idles.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        // The unchecked cast holds because each controller is stored under the class it was built
        // from.
        return (T) controller.get();
    }

    /** Lets bindService with this action reach the service of this class. */
    Host bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        // onBind is called once, here, and the shadow returns this same binder to every matching
        // bindService.
        IBinder binder = service(type).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
        return this;
    }

    /** Hands every intent passed to startService to its service, until none is left. */
    void runStartedServices() throws Exception {
        Intent intent;
        // Idling first lets work the activity posted to the main looper make its startService
        // calls before the queue is read.
        idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Each started intent must name an explicit component, because the class is loaded
            // from that component's name.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = service(type.asSubclass(Service.class));
            // Flags are 0 and the id is pre-incremented, so the first start gets id 1.
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // Waits for the job on the service's own worker thread
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
            // Idling after each intent lets results posted back to the main thread run, along with
            // any further startService calls they make, so chained starts are drained in the same
            // loop.
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

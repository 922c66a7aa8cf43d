/*
 * Plays the system's part so that services, screens and the start requests between them run end to
 * end within one test. service keeps one instance per class, bindable publishes a service's
 * binder, and deliver calls onStartCommand directly. run alternates idling and delivering until
 * nothing is pending. IntentService work only runs in idle, which drains the worker loopers before
 * the main looper, so what a worker posts back to the main thread is handled in the same call.
 */
package com.velvino.lagunafflamaoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The system's part under Robolectric, where startService and bindService only record the request:
 * creates each started service once and hands it its intents (an IntentService's worker thread runs
 * onHandleIntent), hands bound clients the service's real binder, and idles the main looper.
 */
public final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, so every delivery and lookup reaches the same object and its
     * state.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Components whose action-less recorded starts are binds, which run drops.
     */
    private final Set<ComponentName> bindable = new HashSet<>();
    /**
     * Grows by one per delivery, so each onStartCommand gets a distinct id starting at 1.
     */
    private int startId;

    /** A new system for each test: the support library's LocalBroadcastManager would keep the last test's receivers. */
    public Host() {
        try {
            // Nulling the private static field makes the next getInstance build a fresh manager;
            // if the field cannot be reached, the constructor fails with IllegalStateException.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate, which for an IntentService sets up the worker looper that
            // idle drains later.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Clients that bind the service from now on get its real binder. */
    public void bindable(Class<? extends Service> type) {
        Service service = service(type);
        bindable.add(new ComponentName(app, type));
        // onBind is called once here, and that binder is what every later bindService to this
        // component receives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(new Intent(app, type)));
    }

    /** Taps the launcher's entry at position, starts the screen it asks for, and runs what that screen starts. */
    public AudioScreen open(MainActivity launcher, int position) {
        launcher.getListView().performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The screen class is the one at the same position in MainActivity.SCREENS, built with the
        // intent the launcher started.
        AudioScreen screen = Robolectric.buildActivity(MainActivity.SCREENS.get(position), intent).setup().get();
        run();
        return screen;
    }

    /** Hands the service its intent without waiting for an IntentService's worker. */
    public Service deliver(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            // For an IntentService this only queues the intent on its worker looper; the work runs
            // at the next idle.
            service.onStartCommand(intent, 0, ++startId);
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers every start request, waiting for each worker, until none is left and the looper is idle. */
    public void run() {
        for (;;) {
            // Idling first lets earlier deliveries run and record further starts before the queue
            // is read, so a chain of starts is followed to its end.
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric records a bind among the starts too: a bindable service's intent
            // without action is that bind, which the system doesn't hand to onStartCommand.
            if (intent.getAction() != null || !bindable.contains(intent.getComponent())) {
                deliver(intent);
            }
        }
    }

    /** Waits for the IntentServices' workers, then runs the main looper's due tasks. */
    public void idle() {
        // Workers go first so that broadcasts and callbacks they post to the main thread run in
        // the main looper idle below.
        for (Service service : services.values()) {
            if (service instanceof IntentService) {
                shadowOf(workerLooper((IntentService) service)).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Looper workerLooper(IntentService service) {
        try {
            // The worker looper is a private IntentService field, set in onCreate, which service()
            // has already run.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

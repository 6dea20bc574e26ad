package com.evnotro.sebnemferahsongs;

import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out (registered in robolectric.properties): each service
 * the app starts or binds is created once through Robolectric's service controller, gets
 * onStartCommand for every intent started for it, and its onBind binder is what bindService hands
 * back.
 */
@Implements(Instrumentation.class)
public class ServiceHost extends ShadowInstrumentation {

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    public static ServiceHost get() {
        return Shadow.extract(InstrumentationRegistry.getInstrumentation());
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    private Service service(ComponentName component) {
        try {
            return service(Class.forName(component.getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
        bindIntents.add(intent);
        return new ServiceConnectionDataWrapper(intent.getComponent(), service(intent.getComponent()).onBind(intent));
    }

    /**
     * Hands every started intent to its service and lets the main looper, the services' worker
     * threads and AsyncTasks run, until the condition holds or ten seconds pass.
     */
    public void runUntil(BooleanSupplier condition) throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + 10000;
        do {
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                if (!isBindIntent(intent)) {
                    services.get(serviceKey(intent)).withIntent(intent).startCommand(0, ++startId);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not met in time");
    }

    /** Runs until every started intent is handled and the main looper is idle. */
    public void run() throws InterruptedException {
        runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private String serviceKey(Intent intent) {
        service(intent.getComponent());
        return intent.getComponent().getClassName();
    }

    private boolean isBindIntent(Intent intent) {
        for (int i = 0; i < bindIntents.size(); i++) {
            if (bindIntents.get(i).filterEquals(intent)) {
                bindIntents.remove(i);
                return true;
            }
        }
        return false;
    }
}

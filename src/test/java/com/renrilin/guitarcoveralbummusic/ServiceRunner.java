/*
 * Empties Robolectric's queue of started-service intents and delivers each one to a single
 * controller per class. That controller is kept for the runner's lifetime, so a service keeps its
 * state across starts. IntentService subclasses have onHandleIntent called synchronously on the
 * calling thread; other services get onStartCommand with a rising start id. runUntil repeats the
 * whole pass until a condition holds or time runs out.
 */
package com.renrilin.guitarcoveralbummusic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the services the app starts: one instance a class, each intent handed
 * to it as Android would, and the main looper run after them.
 */
final class ServiceRunner {
    /**
     * Keyed by the component's class name.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all non-IntentService starts, so the first start id is 1.
     */
    private int startId;

    void runStarted() throws Exception {
        Intent intent;
        // Intents queued while this loop runs are picked up by the same loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                // Built with the first intent seen for that class; onCreate runs only here.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            if (controller.get() instanceof IntentService) {
                // onHandleIntent is protected in IntentService, so it is made accessible and
                // invoked, which dispatches to the subclass's override.
                final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(controller.get(), intent);
            } else {
                controller.withIntent(intent).startCommand(0, ++startId);
            }
        }
        // Runs after the queue is empty, so posted work from every delivered intent is handled
        // together.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs started services and the main looper until the condition holds. */
    void runUntil(BooleanSupplier condition) throws Exception {
        // Ten seconds in nanoseconds; nanoTime is used because it never jumps back.
        final long deadline = System.nanoTime() + 10_000_000_000L;
        // The do-while runs at least one pass and checks the condition after every pass.
        do {
            runStarted();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        } while (System.nanoTime() < deadline);
        fail("timed out");
    }
}

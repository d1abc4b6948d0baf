/*
 * Host gives each service class one ServiceController, created and run through onCreate on first
 * use, so a service obtained from service() is the same one that start() later hands intents to.
 * start gives each delivered intent the next start id, counting from 1. await alternates running
 * the main looper with delivering the services the app queued, and polls every 5 ms until the
 * condition holds or 20 s pass. record and serve give tests a receiver for local broadcasts and a
 * local HTTP server; two Host objects share the Application but not their services.
 */
package com.mireto.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the start: hands each intent that the app starts to its
 * service, one instance a service class, and runs the main looper until a condition holds.
 */
final class Host {
    /**
     * The Robolectric application; every Host in a test gets the same one.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name because start only has the component's class name from the intent.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private int startId;

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) controller(type.getName()).get();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private ServiceController<?> controller(String name) {
        // The controller is built and run through onCreate only once; later lookups reuse it, and
        // an unknown class name becomes IllegalArgumentException.
        return services.computeIfAbsent(name, n -> {
            try {
                return Robolectric.buildService((Class) Class.forName(n)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    void start(Intent intent) {
        // The intent must be explicit: an implicit one has no component, and getClassName then
        // throws NullPointerException.
        controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
    }

    /** Delivers started services and runs the main looper until the condition holds, 20 s at most. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs the tasks posted to the main looper, such as queued broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Starting one service can queue others, so the queue is drained one at a time with
            // the looper run after each, until nothing is left.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The condition is checked only after the drain, so it sees the effects of every start
            // delivered in this round.
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                // The pause gives background threads such as downloads time to progress between
                // polls.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records the local broadcasts of the given actions from now on. */
    List<Intent> record(String... actions) {
        // A copy-on-write list, so a test can read it while the receiver is adding to it.
        final List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // With DEFAULT in the filter, broadcasts that carry that category match as well as those
        // that carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** A web server on 127.0.0.1 that answers each path with the given content type and bytes. */
    static HttpServer serve(Object... pathTypeBody) throws IOException {
        // Port 0 binds any free port; url reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The arguments must come in whole triples of String, String and byte[]; anything else
        // fails here with an index or cast exception.
        for (int i = 0; i < pathTypeBody.length; i += 3) {
            final String type = (String) pathTypeBody[i + 1];
            final byte[] body = (byte[]) pathTypeBody[i + 2];
            server.createContext((String) pathTypeBody[i], exchange -> {
                exchange.getResponseHeaders().set("Content-Type", type);
                // Every request to the path gets 200 with the declared length and the whole body,
                // whatever its method.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}

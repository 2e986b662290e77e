package com.cyleVan;

import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import org.robolectric.RuntimeEnvironment;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** HTTP on 127.0.0.1 (*.html is text/html, /missing* 404, /slow* waits), and broadcasts heard. */
final class Downloads
{
    final List<String> requests = new Vector<>();
    final List<Intent> heard = new ArrayList<>();
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Port 0 lets the system pick a free port, which url() reads back.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    Downloads(int size, int chunk, String... actions) throws IOException
    {
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(path + " " + ex.getRequestHeaders().getFirst("Accept"));
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=UTF-8" : "audio/mpeg");
            // A /missing path gets 404 with length -1, meaning no body; every other path gets 200
            // with a Content-Length of size.
            ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/missing") ? -1 : size);
            try (OutputStream out = ex.getResponseBody())
            {
                out.write(new byte[chunk]);
                out.flush();
                // A /slow response waits here, with the client holding only the first chunk, until
                // release opens or 10 seconds pass.
                if (path.startsWith("/slow"))
                    release.await(10, TimeUnit.SECONDS);
                // The rest is size - chunk bytes: 1000 of 2000 in the cache tests, and 2,902,848
                // of 5,000,000 in the downloader tests.
                out.write(new byte[size - chunk]);
            }
            catch (IOException | InterruptedException e)
            {
                // A failed write or wait closes the exchange.
                ex.close();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                heard.add(intent);
            }
        }, filter);
    }

    String url(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Each action heard (last word), and its extra if named. */
    List<String> said(String extra)
    {
        List<String> said = new ArrayList<>();
        for (Intent intent : heard)
            said.add(intent.getAction().replaceAll(".*\\.", "") + (extra != null ? " " + intent.getStringExtra(extra) : ""));
        return said;
    }

    void stop()
    {
        // Counting down first frees any handler still waiting on /slow before the server stops.
        release.countDown();
        server.stop(0);
    }

    /** Runs the main looper until the condition holds (20 s at most); settle would wait on /slow*. */
    static void until(BooleanSupplier condition) throws InterruptedException
    {
        // At most 2000 rounds of idle plus a 10 ms sleep. On timeout it returns quietly and leaves
        // the test's next assertion to fail. The final idle runs whatever the last round left
        // queued.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

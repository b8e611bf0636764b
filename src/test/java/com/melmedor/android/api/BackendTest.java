/*
 * Drives Backend requests end to end against a local HTTP server, started on a free port before
 * each test. Each test builds a BackendMethod and starts it with initLoader, restartLoader or
 * forceLoad on an activity or fragment. It then waits through load until a listener fires and
 * inspects the echoed method, query and body. Server paths pick the case: /fail answers 500, /gzip
 * compresses the body, and /redirect sends a 302 to /echo. The hits counter records how many
 * requests actually reached the server.
 */
package com.melmedor.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melmedor.android.api.Backend.BackendMethod;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Requests go to a local server that answers {"d":{"data":[method, query, body],"status":1}}. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

	private HttpServer server;
	private String base;
	/**
	 * Every request the server handles is counted, redirects included, so cached and redirected
	 * loads can be told apart.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private FragmentActivity activity;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system choose a free port, and base is built from the bound port after
		// start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/redirect")) {
				// base is set before any request arrives, so the Location header carries the real
				// port.
				exchange.getResponseHeaders().add("Location", base + "/echo");
				// -1 declares an empty response body.
				exchange.sendResponseHeaders(302, -1);
				exchange.close();
				return;
			}
			JsonArray data = new JsonArray();
			data.add(exchange.getRequestMethod());
			// String.valueOf turns an absent query into the text null, which the POST case
			// expects.
			data.add(String.valueOf(exchange.getRequestURI().getQuery()));
			data.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			JsonObject d = new JsonObject();
			d.add("data", data);
			d.addProperty("status", 1);
			JsonObject answer = new JsonObject();
			answer.add("d", d);
			byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
			// The JSON is built first, so the gzip path echoes the same data as /echo, only
			// compressed.
			if (path.equals("/gzip")) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
					gzip.write(out);
				}
				out = zipped.toByteArray();
				// This header tells the client that the body must be decompressed before parsing.
				exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			}
			// The length is that of the bytes actually written, compressed or not.
			exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// A created and resumed activity supplies both the loader managers and the context given
		// to ApiCore.
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ApiCore.init(activity, "device");
	}

	@After
	public void tearDown() {
		// DEBUG is a static field, so it is reset here to keep one test's setting from reaching
		// the next.
		ApiCore.DEBUG = false;
		server.stop(0);
	}

	/** Starts the request and idles the main looper until a listener is called; gives its argument. */
	private Object load(BackendMethod method, Consumer<BackendMethod> start) throws InterruptedException {
		// A one-element array lets the anonymous listener and the lambda write the outcome. Null
		// means nothing has arrived yet.
		final Object[] result = new Object[1];
		method.onComplete(new BackendMethod.OnCompleteListener<BaseBackendAnswer<List<String>>>() {
			@Override
			public void onComplete(BaseBackendAnswer<List<String>> answer) {
				result[0] = answer;
			}
		}).onError(e -> result[0] = e);
		start.accept(method);
		// The ten-second limit stops a stuck request from hanging the test. In that case load
		// returns null.
		long deadline = System.currentTimeMillis() + 10000;
		while (result[0] == null && System.currentTimeMillis() < deadline) {
			// Idling the main looper runs whatever the background load has posted to it, which
			// lets the listeners be called.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return result[0];
	}

	@SuppressWarnings("unchecked")
	private List<String> data(Object answer) {
		return ((BaseBackendAnswer<List<String>>) answer).d.data;
	}

	@Test
	public void requestsCarryMethodParametersAndBody() throws Exception {
		List<String> get = data(load(Backend.get(base + "/echo").parameter("id", 5), m -> m.initLoader(activity)));
		assertEquals("GET", get.get(0));
		// For GET, the parameter lands in the query string with the value 5 written as the quoted
		// string "5".
		assertEquals("id=\"5\"", get.get(1));

		List<String> post = data(load(Backend.post(base + "/echo").parameter("id", 5)
				.body(Collections.singletonMap("name", "a")), m -> m.restartLoader(activity)));
		assertEquals("POST", post.get(0));
		// For POST, the query is absent and the body is the map's JSON.
		assertEquals("null", post.get(1));
		assertEquals("{\"name\":\"a\"}", post.get(2));

		assertEquals("DELETE", data(load(Backend.delete(base + "/echo"), m -> m.initLoader(activity))).get(0));
	}

	@Test
	public void refusesAddressWithoutHttpAndPut() {
		// Only http addresses are accepted. Another scheme and a bare name both throw when the
		// method is created.
		assertThrows(RuntimeException.class, () -> Backend.get("ftp://127.0.0.1/echo"));
		assertThrows(RuntimeException.class, () -> Backend.get("echo"));
		// PUT can be constructed, but building its HTTP request throws.
		BackendMethod put = new BackendMethod(base + "/echo", BackendMethod.HttpMethod.PUT);
		assertThrows(RuntimeException.class, put::getHttpRequestBase);
	}

	@Test
	public void errorsGzipAndDebugAnswers() throws Exception {
		Object failed = load(Backend.get(base + "/fail"), m -> m.initLoader(activity));
		assertTrue(failed instanceof Exception);
		// A 500 answer reaches onError, with the status code in the message.
		assertTrue(((Exception) failed).getMessage().contains("500"));

		assertEquals("GET", data(load(Backend.get(base + "/gzip"), m -> m.initLoader(activity))).get(0));

		// init runs again after DEBUG is set, and both gzip and plain answers must still parse
		// with the flag on.
		ApiCore.DEBUG = true;
		ApiCore.init(activity, "device");
		assertEquals("GET", data(load(Backend.get(base + "/gzip"), m -> m.initLoader(activity))).get(0));
		assertEquals("GET", data(load(Backend.get(base + "/echo"), m -> m.initLoader(activity))).get(0));
	}

	@Test
	public void loadsFromFragment() throws Exception {
		Fragment fragment = new Fragment();
		activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commit();
		// Running pending transactions attaches the fragment at once, so its loader manager can be
		// used straight away.
		activity.getSupportFragmentManager().executePendingTransactions();
		assertEquals("GET", data(load(Backend.get(base + "/echo"), m -> m.initLoader(fragment))).get(0));
		assertEquals("GET", data(load(Backend.get(base + "/echo"), m -> m.restartLoader(fragment))).get(0));
	}

	@Test
	public void forceLoadDeliversWithoutLoaderManager() throws Exception {
		// forceLoad must deliver both success and failure to the listeners, just as the loader
		// paths do.
		assertEquals("GET", data(load(Backend.get(base + "/echo"), m -> m.forceLoad(activity))).get(0));
		assertTrue(load(Backend.get(base + "/fail"), m -> m.forceLoad(activity)) instanceof Exception);
	}

	@Test
	public void cachingMethodGetsSecondLoadFromCache() throws Exception {
		for (int i = 0; i < 2; i++) {
			// Both instances report the same fixed id and allow the cache, so the second load can
			// find the first one's answer.
			BackendMethod cached = new BackendMethod(base + "/echo", BackendMethod.HttpMethod.GET) {
				@Override
				public int getPseudoUniqId() {
					return 4711;
				}

				@Override
				public boolean canUseCache() {
					return true;
				}
			};
			assertEquals("GET", data(load(cached, m -> m.initLoader(activity))).get(0));
		}
		// A single hit shows that the second answer came from the cache rather than from the
		// server.
		assertEquals(1, hits.get());
	}

	@Test
	public void redirectFollowedUnlessRefused() throws Exception {
		assertEquals("GET", data(load(Backend.get(base + "/redirect"), m -> m.initLoader(activity))).get(0));
		// Two hits: the 302 itself and the followed request to /echo.
		assertEquals(2, hits.get());

		((CustomHttpClient) ApiCore.getHttpClient()).setTestRedirectHandler(new DefaultRedirectHandler() {
			@Override
			public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
				return false;
			}
		});
		// With a redirect handler that refuses every redirect, the 302 comes back as a failure
		// carrying its code.
		Object refused = load(Backend.get(base + "/redirect"), m -> m.initLoader(activity));
		assertTrue(((Exception) refused).getMessage().contains("302"));
	}
}

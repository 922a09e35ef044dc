/*
 * Tests how SynqAPI sorts replies into the three handler callbacks. Each call clears a shared
 * outcome field that the handler's overrides fill in, and the test runs the main looper until one
 * of them fires. The first reply comes from the local SynqServer. A throwaway HttpServer, set as
 * Ion's proxy, then serves hand-made status codes and bodies.
 */
package fm.synq.android.synqapi;

import android.content.Context;

import com.koushikdutta.ion.Ion;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import fm.synq.kjartan.fido.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SynqAPITest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by the callback that fires; null means no reply yet, which is why momentsMine clears it
     * before each call.
     */
    private Object outcome;

    private final SynqResponseHandler handler = new SynqResponseHandler() {
        @Override
        public void onSuccess(Object response) {
            outcome = response;
        }

        @Override
        public void onError(String code, String name, String summary, String message) {
            // Only the code is kept, so an assertion can tell an API error's string apart from a
            // parsed success value or an exception.
            outcome = code;
        }

        @Override
        public void onFailure(Exception e) {
            outcome = e;
        }
    };

    private Object momentsMine() throws InterruptedException {
        outcome = null;
        new SynqAPI().momentsMine(handler, "no such session", context);
        // Replies are delivered through the main looper, so it is idled repeatedly until a
        // callback has set the outcome.
        AppTestSupport.waitFor("the reply", () -> outcome != null);
        return outcome;
    }

    @Test
    public void handsAnErrorWithItsFourKeysToOnErrorAndAnyOtherFaultToOnFailure() throws Exception {
        AppTestSupport.server();
        // An unknown session makes the server send an API error, which the assertion expects to
        // arrive at onError as code "00001".
        assertEquals("00001", momentsMine());

        // A proxy in front of the server gives the replies that the server never gives.
        String[] reply = new String[2];
        // Port 0 lets the system choose a free port, which getAddress reads back below.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
            // reply holds the status and then the body; the handler reads both on every request,
            // so the test can change them between calls.
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        // The client looks for a kept-alive connection to the server before it turns to the proxy.
        ((Map<?, ?>) AppTestSupport.field(Ion.getDefault(context).getHttpClient().getSocketMiddleware(), "connectionInfo")).clear();
        // Ion is pointed at the proxy's port, so the following requests get the hand-made replies.
        Ion.getDefault(context).configure().proxy("127.0.0.1", proxy.getAddress().getPort());
        try {
            reply[0] = "400";
            reply[1] = "{\"Code\": \"01013\", \"Name\": \"n\", \"Summary\": \"s\"}";
            // A 400 body that lacks Message is expected to reach onFailure as a JSONException
            // rather than onError.
            assertTrue(momentsMine() instanceof JSONException);
            reply[0] = "200";
            reply[1] = "[{\"session\": ";
            // Status 200 with a truncated JSON body also fails to parse.
            assertTrue(momentsMine() instanceof JSONException);
            reply[1] = "[]";
            // An empty array is a valid success and reaches onSuccess.
            assertEquals("[]", momentsMine().toString());
        } finally {
            // Undone in finally so later tests in the same JVM reach the server directly, even
            // after a failed assertion.
            Ion.getDefault(context).configure().disableProxy();
            proxy.stop(0);
        }
    }
}

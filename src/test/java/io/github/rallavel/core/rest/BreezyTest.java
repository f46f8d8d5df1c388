/*
 * Runs Breezy against a local JDK HttpServer on a free port, created anew for each test. Its
 * single handler counts hits, records the last exchange and request body, and answers with the
 * chosen status and the text "answer " plus the request method. The tests cover sending a loaded
 * query with extra headers and a rewritten body, moving past unreachable nodes, stopping on an
 * error status, and splitting a uri into path and parameters.
 */
package io.github.rallavel.core.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class BreezyTest {
    private HttpServer server;
    private Node node;
    /**
     * Counts handler calls, so a test can check how many requests reached the server.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Status the handler replies with; a test sets it before invoking Breezy to get an error
     * response.
     */
    private int status = 200;
    private HttpExchange seen;
    private String seenBody;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back after start to build the
        // node.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            seen = exchange;
            // Reads the whole body and joins its lines with \n, so a single-line JSON body arrives
            // unchanged for exact comparison.
            seenBody = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                    .lines().collect(Collectors.joining("\n"));
            final byte[] answer = ("answer " + exchange.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
            // The declared length is the answer's byte count, so the client reads exactly that
            // body.
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        node = new Node("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterEach
    void stop() {
        // Delay 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    void sendsLoadedQueryAndReturnsBody() {
        // The alter function turns the loaded body {"size": 1} into {"size": 5}, and the server
        // must receive the altered form.
        final Api api = Api.newBuilder().withNodes(node)
                .withQuery(QueryLoader.getInstance().get("search", QueryLoaderTest.FILE))
                .withHeader("X-Trace", "t1")
                .withAlterBodyFunction(body -> body.replace("1", "5")).build();

        assertEquals(Optional.of("answer POST"), Breezy.invoke().apply(api));
        assertEquals("POST", seen.getRequestMethod());
        assertEquals("/idx/_search", seen.getRequestURI().getPath());
        // Splitting on & and = turns q=a&size=2 into alternating keys and values, compared as maps
        // so parameter order does not matter.
        assertEquals(params("q", "a", "size", "2"), params(seen.getRequestURI().getQuery().split("[&=]")));
        assertEquals("t1", seen.getRequestHeaders().getFirst("X-Trace"));
        assertEquals("application/json", seen.getRequestHeaders().getFirst("Accept"));
        assertEquals("application/json", seen.getRequestHeaders().getFirst("Content-Type"));
        assertEquals("{\"size\": 5}", seenBody);
    }

    @Test
    void movesPastRefusedAndUnknownNodes() throws Exception {
        // A port just released by closedPort has no listener, so the connection is refused; the
        // .invalid host cannot resolve at all.
        final Node refused = new Node("http://127.0.0.1", closedPort());
        final Node unknown = new Node("http://no-such-host.invalid", 80);
        final Api api = Api.newBuilder().withNodes(refused, unknown, node)
                .withQuery(new Query(Query.Verb.GET, "/")).build();

        assertEquals(Optional.of("answer GET"), Breezy.invoke().apply(api));
        // Both failing nodes are marked so they are not tried again, while the answering node
        // stays available.
        assertFalse(refused.shouldTry());
        assertFalse(unknown.shouldTry());
        assertTrue(node.shouldTry());

        final Node down = new Node("http://127.0.0.1", closedPort());
        final RuntimeException err = assertThrows(RuntimeException.class, () -> Breezy.invoke().apply(
                Api.newBuilder().withNodes(down).withQuery(new Query(Query.Verb.GET, "/")).build()));
        // With its only node down, the error message must name that node.
        assertTrue(err.getMessage().contains(down.toString()), err.getMessage());
    }

    @Test
    void errorStatusThrowsWithoutTryingLaterNodes() {
        status = 404;
        // The same node is listed twice; an error status must not lead to a second attempt, so the
        // hit count stays at 1.
        final Api api = Api.newBuilder().withNodes(node, node)
                .withQuery(new Query(Query.Verb.DELETE, "/idx")).build();

        final ApiException err = assertThrows(ApiException.class, () -> Breezy.invoke().apply(api));
        assertEquals(404, err.getCode());
        assertEquals("answer DELETE", err.getData());
        assertEquals(1, hits.get());
    }

    @Test
    void splitsQueryUriIntoPathAndParams() {
        // The leading slash is optional in the uri; both forms give the path /a/b.
        for (final String uri : new String[] {"/a/b?x=1&y=2", "a/b?x=1&y=2"}) {
            final Api api = Api.newBuilder().withNodes(node).withQuery(new Query(Query.Verb.GET, uri)).build();
            assertEquals("/a/b", Breezy.path().apply(api));
            assertEquals(params("x", "1", "y", "2"), Breezy.queryParams().apply(api));
        }
        final Api root = Api.newBuilder().withNodes(node).withQuery(new Query(Query.Verb.GET, "/")).build();
        assertEquals("/", Breezy.path().apply(root));
        // A uri without ? yields an empty parameter map.
        assertEquals(Collections.emptyMap(), Breezy.queryParams().apply(root));
    }

    private static Map<String, String> params(final String... pairs) {
        final Map<String, String> result = new HashMap<>();
        // Values are read two at a time as key then value; an odd count would throw
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            result.put(pairs[i], pairs[i + 1]);
        }
        return result;
    }

    private static int closedPort() throws Exception {
        // The socket closes on return, leaving a port number that nothing listens on at that
        // moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}

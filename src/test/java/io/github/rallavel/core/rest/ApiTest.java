/*
 * Checks how the Api builder fills its header map and which inputs it requires, using a fixed node
 * URL and a GET query on the root path.
 */
package io.github.rallavel.core.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ApiTest {
    private final Node node = new Node("http://localhost:9200");
    private final Query query = new Query(Query.Verb.GET, "/");

    @Test
    void asksForJsonUnlessAcceptIsOverridden() {
        assertEquals("application/json",
                Api.newBuilder().withNodes(node).withQuery(query).build().headers.get("Accept"));
        final Api api = Api.newBuilder().withNodes(node).withQuery(query)
                .withHeader("Accept", "text/plain").withHeader(null, "x").withHeader("X-Null", null).build();
        assertEquals("text/plain", api.headers.get("Accept"));
        assertEquals(1, api.headers.size());
    }

    @Test
    void needsNodesAndQuery() {
        // Leaving out either the nodes or the query fails at build time.
        assertThrows(NullPointerException.class, () -> Api.newBuilder().withQuery(query).build());
        assertThrows(NullPointerException.class, () -> Api.newBuilder().withNodes(node).build());
    }
}

/*
 * Loads queries from test-queries.xml through the shared QueryLoader instance and checks the
 * loaded fields, the default uri, and which lookups give null.
 */
package io.github.rallavel.core.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class QueryLoaderTest {
    static final String FILE = "test-queries.xml";

    @Test
    void loadsNamedQueryWithTrimmedBody() {
        final Query query = QueryLoader.getInstance().get("search", FILE);
        assertEquals(Query.Verb.POST, query.verb);
        assertEquals("/idx/_search?q=a&size=2", query.uri);
        // The body must match the JSON text exactly, with no surrounding whitespace.
        assertEquals("{\"size\": 1}", query.getBody());
    }

    @Test
    void defaultsUriAndSkipsQueriesWithoutIdOrKnownVerb() {
        final Query root = QueryLoader.getInstance().get("root", FILE);
        // The root query loads with uri / and no body.
        assertEquals("/", root.uri);
        assertFalse(root.hasBody());
        // A null id, an id whose entry is skipped, and a missing file all give null rather than
        // throwing.
        assertNull(QueryLoader.getInstance().get(null, FILE));
        assertNull(QueryLoader.getInstance().get("bad", FILE));
        assertNull(QueryLoader.getInstance().get("nothing", "missing.xml"));
    }
}

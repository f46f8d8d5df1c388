package io.github.rallavel.core.rest;

/**
 * A named query read by QueryLoader: the HTTP verb, the uri (path and query string) and an
 * optional JSON body.
 */
public class Query {

    public enum Verb {
        GET, POST, PUT, DELETE, HEAD;

        /**
         * Matches the name ignoring case; null or an unknown word gives null so the query is
         * skipped.
         */
        public static Verb fromValue(final String value) {
            for (final Verb verb : values()) {
                // equalsIgnoreCase is false for null, so a null value falls through to the null
                // return.
                if (verb.name().equalsIgnoreCase(value)) {
                    return verb;
                }
            }
            return null;
        }
    }

    public final Verb verb;
    public final String uri;
    /**
     * Unlike verb and uri, body is set after construction and may stay null. hasBody treats null
     * and empty alike.
     */
    private String body;

    public Query(Verb verb, String uri) {
        this.verb = verb;
        this.uri = uri;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * An empty body counts as no body, the same as null.
     */
    public boolean hasBody() {
        return this.body != null && !this.body.isEmpty();
    }
}

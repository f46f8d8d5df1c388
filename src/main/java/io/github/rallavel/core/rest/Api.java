/*
 * Collects the parts of one REST call: the candidate nodes, the query to send, the request headers
 * and an optional rewrite of the request body. A Builder gathers them, and build() fixes them into
 * an Api whose public fields Breezy.invoke() reads directly.
 */
package io.github.rallavel.core.rest;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.logging.Logger;

public class Api {
    private static final Logger LOG = Logger.getLogger(Api.class.getName());

    public static Builder newBuilder() {
        return new Builder();
    }

    public final Node[] nodes;
    public final Query query;
    public final Map<String, String> headers;
    public final Function<String, String> alterBodyFunction;

    public static class Builder {
        private Node[] nodes;
        private Query query;
        private final Map<String, String> headers;
        private Function<String, String> alterBodyFunction;
        /**
         * Every builder starts with Accept set to application/json, and a later
         * withHeader("Accept", ...) replaces it.
         */
        Builder() {
         headers = new HashMap<>();
         headers.put("Accept", "application/json");
        }

        public Builder withHeader(final String name, final String value) {
            // A null name or value is dropped without an error.
            if (name != null && value != null) {
                headers.put(name, value);
            }
            return this;
        }

        public Builder withQuery(Query value) {
            this.query = value;
            return this;
        }

        public Builder withNodes(Node... values) {
            this.nodes = values;
            return this;
        }

        public Builder withAlterBodyFunction(Function<String, String> value) {
            this.alterBodyFunction = value;
            return this;
        }

        public Api build() {
            // Nodes and query are required, while headers and the body function may be left unset.
            Objects.requireNonNull(nodes);
            Objects.requireNonNull(query);
            return new Api(this);
        }
    }

    private Api(Builder builder) {
        this.query = builder.query;
        this.nodes = builder.nodes;
        // With no body function set, the payload is sent unchanged.
        this.alterBodyFunction = builder.alterBodyFunction != null ?
                builder.alterBodyFunction : x -> x;
        // The headers are copied, so later calls on the builder don't change this Api.
        this.headers = new HashMap<>(builder.headers);
    }
}

/*
 * Sends an Api's query to the first usable node and returns the response body. invoke() walks the
 * nodes in array order and skips any that are still backing off after a failure. It builds each
 * URL from the node address plus the path and parameters that path() and queryParams() split out
 * of the query uri. A refused connection or an unknown host marks the node failed and moves on to
 * the next one. Any other transport error, or a non-2xx reply, ends the call with an exception,
 * and if no node answers, a RuntimeException lists all of them.
 */
package io.github.rallavel.core.rest;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.github.kevinsawicki.http.HttpRequest;

import okhttp3.HttpUrl;

public class Breezy {
    private static final Logger LOG = Logger.getLogger(Breezy.class.getName());

    private static final String ROOT_PATH = "/";

    public static Function<Api, Optional<String>> invoke() {
        return api -> {
            for (final Node node : api.nodes) {
                // Check to see if we should try this node or not
                if (!node.shouldTry()) {
                    LOG.log(Level.WARNING, String.format("node %1$s not ready", node));
                    continue;
                }

                LOG.log(Level.FINE, String.format("trying node %1$s", node));

                // HttpUrl.parse returns null for an address it cannot read, and requireNonNull
                // turns that into a NullPointerException that the catch below does not handle.
                final HttpUrl.Builder url = Objects.requireNonNull(HttpUrl.parse(node.getUrl())).newBuilder();

                // Only the path and the parameters of the query uri are used, so the node supplies
                // the scheme, host and port.
                url.encodedPath(path().apply(api));

                Map<String, String> params = queryParams().apply(api);
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    url.addQueryParameter(entry.getKey(), entry.getValue());
                }

                LOG.log(Level.FINE, String.format("=> %1$s %2$s", api.query.verb, url));
                HttpRequest request = null;
                try {
                    request = new HttpRequest(url.build().toString(), api.query.verb.toString());
                    for (Map.Entry<String, String> entry : api.headers.entrySet()) {
                        request.header(entry.getKey(), entry.getValue());
                    }
                    if (api.query.hasBody()) {
                        String payload = api.alterBodyFunction.apply(api.query.getBody());
                        LOG.log(Level.FINE, String.format("=> %1$s", payload));
                        request.contentType("application/json");
                        request.send(payload);
                    }

                    // Read status
                    int code = request.code();
                    String message = request.message();
                    LOG.log(Level.FINEST, String.format("server response code: %1$d, message: %2$s", code, message));

                    // The node answered, so mark it as reachable
                    node.succeeded();

                    // Log result
                    String body = request.body();
                    LOG.log(Level.FINE, String.format("<= %1$s", body));

                    // The ApiException carries the body and is not caught here, so the remaining
                    // nodes are not tried.
                    if (code < 200 || code >= 300) {
                        throw new ApiException(code, message, body);
                    }

                    return Optional.ofNullable(body);
                } catch (final HttpRequest.HttpRequestException err) {
                    // Only refused connections and unknown hosts fall through to the next node.
                    // The continue still runs the finally block, which disconnects the request.
                    if (err.getCause() instanceof ConnectException) {
                        LOG.log(Level.SEVERE, String.format("failed to reach url: %1$s", node), err);
                        node.failed();
                        continue;
                    }
                    if (err.getCause() instanceof UnknownHostException) {
                        LOG.log(Level.SEVERE, String.format("invalid or unknown host: %1$s", node), err);
                        node.failed();
                        continue;
                    }

                    // Any other transport error goes to the caller without trying further nodes.
                    throw err;

                }finally {
                    if (request != null) {
                        request.disconnect();
                    }
                }

            }

            throw new RuntimeException(String.format("could not connect to any of the nodes: %1$s", Arrays.toString(api.nodes)));
        };
    }

    public static Function<Api, String> path() {
        return api -> {
            // A null Api, a uri of exactly "/", or a uri that won't parse all give "/". For
            // example, the uri "users/list?page=2" gives "/users/list".
            boolean rootPath = api == null || api.query.uri.equals(Breezy.ROOT_PATH);
            if (rootPath) {
                return Breezy.ROOT_PATH;
            }

            HttpUrl url = HttpUrl.parse(getFullPath(api));
            return url != null ? url.encodedPath() : Breezy.ROOT_PATH;
        };
    }

    public static Function<Api, Map<String, String>> queryParams() {
        return api -> {
            // For the uri "users?page=2&sort=id" this returns {page=2, sort=id}. A name repeated
            // in the uri keeps only its first value, and values come back decoded.
            boolean rootPath = api == null || api.query.uri.equals(Breezy.ROOT_PATH);
            if (rootPath) {
                return Collections.emptyMap();
            }

            HttpUrl url = HttpUrl.parse(getFullPath(api));
            if (url == null) {
                return Collections.emptyMap();
            }

            final Map<String, String> result = new HashMap<>();
            for (final String name : url.queryParameterNames()) {
                result.put(name, url.queryParameter(name));
            }

            return result;
        };
    }

    // Builds a parseable absolute URL around the query uri
    private static String getFullPath(Api api) {
        String format = api.query.uri
                .startsWith("/") ? "http://localhost%1$s" : "http://localhost/%1$s";
        return String.format(format, api.query.uri);
    }
}

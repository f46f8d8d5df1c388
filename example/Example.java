/*
 * Command-line entry that loads one query by id from queries.xml and builds an Api from the node
 * URLs in the remaining arguments. It then prints the body Breezy returns, or an empty line when
 * none comes back. An ApiException prints its code, message and data and exits with status 1.
 */
import java.util.Arrays;

import io.github.rallavel.core.rest.Api;
import io.github.rallavel.core.rest.ApiException;
import io.github.rallavel.core.rest.Breezy;
import io.github.rallavel.core.rest.Node;
import io.github.rallavel.core.rest.Query;
import io.github.rallavel.core.rest.QueryLoader;

/**
 * Sends one query from queries.xml to the first node that answers and prints the body.
 * Usage: Example query-id http://host:port [http://host:port ...]
 */
public class Example {
    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: Example query-id http://host:port [http://host:port ...]");
            // Status 2 marks bad usage, kept apart from status 1, which means a missing query or a
            // failed call.
            System.exit(2);
        }
        final Query query = QueryLoader.getInstance().get(args[0], "queries.xml");
        if (query == null) {
            System.err.println(String.format("no query with id %1$s in queries.xml", args[0]));
            System.exit(1);
        }
        // Arguments from index 1 onward become nodes, in the order they were given.
        final Api api = Api.newBuilder()
                .withNodes(Arrays.stream(args, 1, args.length).map(Node::new).toArray(Node[]::new))
                .withQuery(query)
                .build();
        try {
            System.out.println(Breezy.invoke().apply(api).orElse(""));
        } catch (ApiException err) {
            System.out.println(String.format("code: %1$d%nmessage: %2$s%ndata: %3$s",
                    err.getCode(), err.getMessage(), err.getData()));
            System.exit(1);
        }
    }
}

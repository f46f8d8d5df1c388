package io.github.rallavel.core.rest;

/**
 * Keeps one server address and whether it should be tried. A failure opens a 30-second window
 * during which shouldTry() returns false, and a success closes it at once.
 */
public class Node {

    // Time to wait before trying to reach a node
    private static final int TIME_TO_WAIT_BEFORE_TRYING_AGAIN = 30 * 1000;

    // Host name of the node
    private final String host;
    private final int port;
    // Last time we tried to contact the node
    private long lastAttempted;
    // True if the last request failed
    private boolean lastCallFailed;


    /**
     * Splits at the last colon, so "example.org:8080/" gives host "example.org" and port 8080 once
     * the slash is removed. Without a colon the port is 80, and a non-numeric port throws
     * NumberFormatException.
     */
    public Node(String host) {
        String h = host;
        int portIdx = host.lastIndexOf(':');
        if (portIdx != -1){
            h = host.substring(0, portIdx);
            this.port = Integer.parseInt(host.substring(portIdx + 1).replace("/", ""));
        } else {
            this.port = 80;
        }
        this.host = h;
    }

    public Node(String host, int port) {
        this.host = host;
        this.port = port;
        this.lastAttempted = 0L;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void failed() {
        this.lastCallFailed = true;
        this.lastAttempted = System.currentTimeMillis();
    }

    public void succeeded() {
        this.lastCallFailed = false;
        this.lastAttempted = System.currentTimeMillis();
    }

    public boolean shouldTry() {
        if (!lastCallFailed) {
            return true;
        }
        // The test is strictly greater, so a node that failed at time t is tried again from t +
        // 30001 ms.
        return System.currentTimeMillis() - lastAttempted > TIME_TO_WAIT_BEFORE_TRYING_AGAIN;
    }

    public String getUrl() {
        return toString();
    }

    @Override
    public String toString() {
        // Produces host:port with no scheme, and getUrl() returns this same text.
        return String.format("%1$s:%2$s", this.host, this.port);
    }
}

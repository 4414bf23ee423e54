/*
 * Stand-in for the WebDAV client library's Sardine interface, which no reachable registry serves:
 * only the members this app calls.
 */
package com.thegrizzlylabs.sardineandroid;

import java.io.IOException;

public interface Sardine {
    void setCredentials(String username, String password);

    boolean exists(String url) throws IOException;

    void createDirectory(String url) throws IOException;

    void put(String url, byte[] data) throws IOException;
}

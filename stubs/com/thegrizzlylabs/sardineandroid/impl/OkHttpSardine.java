/*
 * Stand-in for the WebDAV client library's OkHttpSardine, which no reachable registry serves:
 * WebDAV over OkHttp with Basic credentials. exists is a PROPFIND of depth 0, createDirectory a
 * MKCOL, put a PUT of the bytes; any other HTTP error is an IOException.
 */
package com.thegrizzlylabs.sardineandroid.impl;

import com.thegrizzlylabs.sardineandroid.Sardine;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpSardine implements Sardine {
    private final OkHttpClient client = new OkHttpClient();
    private String authorization;

    @Override
    public void setCredentials(String username, String password) {
        authorization = Credentials.basic(username, password);
    }

    @Override
    public boolean exists(String url) throws IOException {
        try (Response response = execute(request(url).header("Depth", "0").method("PROPFIND", null))) {
            if (response.code() == 404) return false;
            check(response);
            return true;
        }
    }

    @Override
    public void createDirectory(String url) throws IOException {
        try (Response response = execute(request(url).method("MKCOL", null))) {
            check(response);
        }
    }

    @Override
    public void put(String url, byte[] data) throws IOException {
        try (Response response = execute(request(url).put(RequestBody.create(data, null)))) {
            check(response);
        }
    }

    private Request.Builder request(String url) {
        Request.Builder builder = new Request.Builder().url(url);
        return authorization == null ? builder : builder.header("Authorization", authorization);
    }

    private Response execute(Request.Builder builder) throws IOException {
        return client.newCall(builder.build()).execute();
    }

    private static void check(Response response) throws IOException {
        if (!response.isSuccessful()) {
            throw new IOException("WebDAV " + response.request().method() + " failed: " + response.code());
        }
    }
}

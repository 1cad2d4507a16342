/*
 * Checks HttpModule against a MockWebServer: the headers map becomes request headers, params go in
 * the query for GET and in a form body for POST, the reply's body is resolved, and a failed
 * connection rejects.
 */
package com.dorriza.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Promise;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.ralrevia.AppTestCase;

/** Http get and post. */
public class HttpModuleTest extends AppTestCase {

    @Test
    public void getAndPostSendHeadersAndParamsAndResolveBody() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("got"));
        server.enqueue(new MockResponse().setBody("posted"));
        HttpModule http = module("Http");

        Promise get = new Promise();
        http.get(server.url("/items").toString(), map("Token", "t1"), map("q", "a b"), get);
        // Read without waiting, so get has settled by the time it returns.
        assertEquals("got", get.getValue());
        RecordedRequest getRequest = server.takeRequest();
        assertEquals("GET", getRequest.getMethod());
        // The space in a b is percent-encoded as %20 in the query.
        assertEquals("/items?q=a%20b", getRequest.getPath());
        assertEquals("t1", getRequest.getHeader("Token"));

        Promise post = new Promise();
        http.post(server.url("/items").toString(), map("Token", "t2"), map("name", "x"), post);
        assertEquals("posted", post.getValue());
        RecordedRequest postRequest = server.takeRequest();
        assertEquals("POST", postRequest.getMethod());
        assertEquals("t2", postRequest.getHeader("Token"));
        // POST params are sent as a form-encoded body.
        assertEquals("name=x", postRequest.getBody().readUtf8());
        server.shutdown();
    }

    @Test
    public void ioFailureRejects() throws IOException {
        MockWebServer server = new MockWebServer();
        // Starting and then shutting down yields a URL on a port where nothing listens, so both
        // calls fail to connect.
        server.start();
        String url = server.url("/").toString();
        server.shutdown();
        Promise get = new Promise();
        ((HttpModule) module("Http")).get(url, map(), map(), get);
        assertTrue(get.isRejected());
        Promise post = new Promise();
        ((HttpModule) module("Http")).post(url, map(), map(), post);
        assertTrue(post.isRejected());
    }
}

/*
 * Tests FileModule against the app's files dir, where a path like /a.txt names a file directly
 * inside that dir, and a path that climbs out with .. is treated as absent or refused. Test files
 * are written with write, and the one-path methods are called through call, reading back what each
 * promise holds. Download and upload run against a MockWebServer. Downloads resolve an event id at
 * once and report progress, completion or error as events under that id. Uploads send multipart
 * bodies and either resolve with the server's body or emit uploadProgress and uploadCompletion
 * events. openFile is checked with and without a registered viewer activity.
 */
package com.dorriza.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.ralrevia.AppTestCase;

/** Files in the app's files dir, download, upload and opening a file. */
public class FileModuleTest extends AppTestCase {
    /**
     * Expected digests of the five bytes hello as write stores them; sha1 is compared in upper
     * case, md5 in lower case.
     */
    private static final String HELLO_SHA1 = "AAF4C61DDCC5E8A2DABEDE0F3B482CD9AEA9434D";
    private static final String HELLO_MD5 = "5d41402abc4b2a76b9719d911017c592";
    /**
     * Each test gets a fresh server, shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    private FileModule files;

    @Before
    public void setUp() {
        files = module("File");
        // Maps txt to text/plain so MIME lookups by extension succeed here; the extensionless
        // readme stays unmapped.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * Creates parent folders first so nested names such as full/kept.txt work, writes the text as
     * UTF-8 and returns the file.
     */
    private File write(String name, String content) throws IOException {
        File file = new File(app.getFilesDir(), name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
        return file;
    }

    /**
     * Invokes, by name, any FileModule method taking a path and a Promise, and returns whatever
     * the promise holds right after the call, so it suits methods that settle before returning; a
     * misspelled name throws NoSuchMethodException.
     */
    private Object call(String method, String path) throws Exception {
        Promise promise = new Promise();
        FileModule.class.getMethod(method, String.class, Promise.class).invoke(files, path, promise);
        return promise.getValue();
    }

    @Test
    public void fileOperationsInsideFilesDir() throws Exception {
        write("a.txt", "hello");
        // The leading slash is relative to the files dir, so /a.txt is the file written above.
        assertEquals(true, call("isExist", "/a.txt"));
        assertEquals(HELLO_MD5, call("md5", "/a.txt"));
        assertEquals(HELLO_SHA1, call("sha1", "/a.txt"));
        // A different content must give a different digest, so the hash comes from the file's
        // bytes.
        write("zero.txt", "note 2");
        assertEquals("0d89f0205ad72f469a5dd0fa5480779a", call("md5", "/zero.txt"));

        Promise moved = new Promise();
        // Moving resolves true and leaves nothing at the old path.
        files.moveFile("/a.txt", "/b.txt", moved);
        assertEquals(true, moved.getValue());
        assertEquals(false, call("isExist", "/a.txt"));
        // Deleting resolves true and removes the file from disk.
        assertEquals(true, call("deleteFile", "/b.txt"));
        assertFalse(new File(app.getFilesDir(), "b.txt").exists());
    }

    @Test
    public void pathsThatLeaveFilesDirAreMissingOrCantChangeAreRefused() throws Exception {
        // A file beside the files dir, reachable only by climbing out with ..
        File outside = new File(app.getFilesDir().getParentFile(), "outside.txt");
        outside.createNewFile();
        write("in.txt", "x");
        // Although outside.txt exists, a path leaving the files dir reports it absent, hashes to
        // null and cannot be deleted.
        assertEquals(false, call("isExist", "/../outside.txt"));
        assertNull(call("md5", "/../outside.txt"));
        assertEquals(false, call("deleteFile", "/../outside.txt"));
        Promise moved = new Promise();
        // Moving to a target outside the files dir resolves false.
        files.moveFile("/in.txt", "/../moved.txt", moved);
        assertEquals(false, moved.getValue());
        // The outside file survives every refused call.
        assertTrue(outside.exists());

        // A missing file inside the dir hashes to null for both digests.
        assertNull(call("md5", "/missing.txt"));
        assertNull(call("sha1", "/missing.txt"));

        Promise intoMissingFolder = new Promise();
        // No folders are created for a target, so moving into the missing nowhere folder fails.
        files.moveFile("/in.txt", "/nowhere/in.txt", intoMissingFolder);
        assertEquals(false, intoMissingFolder.getValue());
        write("full/kept.txt", "x");
        // A folder that still holds a file is not deleted.
        assertEquals(false, call("deleteFile", "/full"));
    }

    @Test
    public void downloadEmitsProgressThenCompleteWithSha1() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        String savePath = new File(app.getFilesDir(), "downloads/hello.txt").getAbsolutePath();
        Promise promise = new Promise();
        // Resolves at once with an event id; progress and outcome arrive later as events under
        // that id.
        files.downloadFile(server.url("/hello.txt").toString(), savePath, promise);
        String eventId = (String) promise.getValue();

        // Exactly two events are expected for this body: one progress report and then completion.
        await(() -> events(context, eventId).size() == 2);
        List<Object> sent = events(context, eventId);
        ReadableMap progress = (ReadableMap) sent.get(0);
        assertEquals("downloading", progress.getString("message"));
        // complete counts downloaded bytes: five for hello.
        assertEquals(5, progress.getDouble("complete"), 0);
        ReadableMap complete = (ReadableMap) sent.get(1);
        assertEquals("complete", complete.getString("message"));
        // Completion carries the SHA-1 of the saved file.
        assertEquals(HELLO_SHA1, complete.getString("sha1"));
    }

    @Test
    public void failedDownloadEmitsError() {
        // A 404 counts as a failure and yields exactly one event, an error.
        server.enqueue(new MockResponse().setResponseCode(404));
        Promise promise = new Promise();
        files.downloadFile(server.url("/none").toString(), new File(app.getFilesDir(), "none").getPath(), promise);
        String eventId = (String) promise.getValue();
        await(() -> events(context, eventId).size() == 1);
        assertEquals("error", ((ReadableMap) events(context, eventId).get(0)).getString("message"));
    }

    @Test
    public void uploadSendsMultipartAndResolvesBody() throws Exception {
        File file = write("note.txt", "hello");
        File untyped = write("readme", "hi");
        server.enqueue(new MockResponse().setBody("stored"));
        Promise promise = new Promise();
        // Arguments are field-to-path files, extra form fields, the URL, request headers and the
        // promise.
        files.upload(map("file", file.getPath(), "raw", untyped.getPath()), map("kind", "note"),
                server.url("/up").toString(), map("Token", "t1"), promise);
        assertEquals("stored", settled(promise).getValue());

        RecordedRequest request = server.takeRequest();
        assertEquals("t1", request.getHeader("Token"));
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("filename=\"note.txt\""));
        assertTrue(body.contains("hello"));
        assertTrue(body.contains("name=\"kind\""));
        // A file with no extension gets the generic octet-stream type right after its filename
        // header.
        assertTrue(body.contains("filename=\"readme\"\r\nContent-Type: application/octet-stream"));
    }

    @Test
    public void uploadProgressEmitsProgressAndCompletionWithWrittenBytes() throws Exception {
        File file = write("note.txt", "hello");
        File untyped = write("readme", "hi");
        server.enqueue(new MockResponse().setBody("stored"));
        Promise promise = new Promise();
        // Here the URL comes first and the headers last, an empty map in this case.
        files.uploadProgress(server.url("/up").toString(), map("file", file.getPath(), "raw", untyped.getPath()),
                map("kind", "note"), map(), promise);
        ReadableMap job = (ReadableMap) settled(promise).getValue();
        // totalBytes is the sum of the file sizes: 5 for hello plus 2 for hi.
        assertEquals(7, job.getDouble("totalBytes"), 0);

        await(() -> !events(context, "uploadCompletion").isEmpty());
        List<Object> progress = events(context, "uploadProgress");
        double written = ((ReadableMap) progress.get(progress.size() - 1)).getDouble("writedBytes");
        ReadableMap completion = (ReadableMap) events(context, "uploadCompletion").get(0);
        assertEquals("stored", completion.getString("body"));
        // The final progress count is above the 7 file bytes and equals the count reported on
        // completion.
        assertTrue(written > 7);
        assertEquals(written, completion.getDouble("writedBytes"), 0);
    }

    @Test
    public void openFileStartsViewerOrRejects() throws Exception {
        File file = write("doc.txt", "hello");
        Promise none = new Promise();
        // No activity yet handles viewing text/plain, so the call rejects.
        files.openFile(file.getPath(), none);
        assertTrue(none.isRejected());

        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        // Registers a viewer for VIEW with the default category and text/plain, which the open
        // intent needs in order to resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        Promise opened = new Promise();
        files.openFile("file://" + file.getPath(), opened);
        assertFalse(opened.isRejected());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals("text/plain", view.getType());
        // The started intent carries the type found from the extension and the file's path.
        assertEquals(file.getPath(), view.getData().getPath());

        Promise missing = new Promise();
        // A missing file rejects even though a viewer exists.
        files.openFile(file.getPath() + ".gone", missing);
        assertTrue(missing.isRejected());
    }
}

/*
 * Runs each plugin action through the real MainActivity start-up, using the plugin that Cordova
 * loaded, and checks both the callback result and the files left under a fresh storage root. Every
 * test begins with all-files access off, as AppRun.start sets it, and turns it on with
 * AppRun.setAllFilesAccess when it needs file work. Calls go through call, ok and error, which
 * wrap AppRun.call and check the status. Uploads go to a local HttpServer, and the tests compare
 * its recorded bodies and Content-Type headers byte for byte.
 */
package isro.nrsc.bhuvanstorage;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import isro.nrsc.BhuvanPOI.AppRun;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job through MainActivity and the plugin that Cordova created from config.xml. */
@RunWith(RobolectricTestRunner.class)
public class BhuvanStorageTest {

    /**
     * Each test gets a new temporary folder, so files written by one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set again before each test by startApp, together with plugin.
     */
    private File root;
    private CordovaPlugin plugin;

    /** Bodies and Content-Type headers of the requests that the upload server received. */
    private final List<String> bodies = new ArrayList<>();
    /**
     * The handler adds to this list and to bodies once per request, so index i of both lists
     * describes the same request.
     */
    private final List<String> contentTypes = new ArrayList<>();
    /**
     * Stays null unless a test calls startServer, which is why stopServer checks for null.
     */
    private HttpServer server;
    /**
     * The handler reads this when each request arrives, so a test must set it before the plugin
     * uploads.
     */
    private int serverStatus = 200;

    /**
     * Starts a new activity and plugin over an empty root before each test, with all-files access
     * off.
     */
    @Before
    public void startApp() throws Exception {
        root = folder.newFolder("storage");
        plugin = AppRun.start(root);
    }

    /**
     * Stopping with delay 0 frees the port at once, before the next test starts its own server.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Each vararg becomes one element of the argument array, in order. For example,
     * call("moveFile", "a", "b") sends ["a","b"], just as the page passes arguments to
     * cordova.exec.
     */
    private PluginResult call(String action, Object... args) throws Exception {
        return AppRun.call(plugin, action, new JSONArray(Arrays.asList(args)));
    }

    /**
     * Uses the message as the failure text, so a failing check shows what the plugin answered. It
     * returns the JSON-encoded message, so a string result comes back in quotes.
     */
    private String ok(String action, Object... args) throws Exception {
        PluginResult result = call(action, args);
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return result.getMessage();
    }

    /**
     * Returns getStrMessage, the raw string without JSON quotes, so tests compare error texts as
     * plain text.
     */
    private String error(String action, Object... args) throws Exception {
        PluginResult result = call(action, args);
        assertEquals(result.getMessage(), PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return result.getStrMessage();
    }

    /**
     * Paths are relative to the storage root, and any missing parent folders are created first.
     */
    private File write(String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    /**
     * Port 0 lets the system pick a free port. The "/" context matches every path, including
     * /upload. Bodies are decoded as ISO_8859_1, which maps each byte to exactly one char, so
     * binary content can be compared exactly. The answer "received N" counts the requests so far.
     */
    private String startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            contentTypes.add(exchange.getRequestHeaders().getFirst("Content-Type"));
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1));
            byte[] answer = ("received " + bodies.size()).getBytes(UTF_8);
            exchange.sendResponseHeaders(serverStatus, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    @Test
    public void checkStoragePermissionReportsAccessAndRoot() throws Exception {
        // The access is off here, as AppRun.start leaves it, and the reported root must be the
        // folder given to Robolectric.
        JSONObject off = new JSONObject(ok("checkStoragePermission"));
        assertFalse(off.getBoolean("granted"));
        assertEquals(35, off.getInt("sdk"));
        assertEquals(root.getAbsolutePath(), off.getString("root"));
        assertEquals("mounted", off.getString("externalStorageState"));

        AppRun.setAllFilesAccess(true);
        assertTrue(new JSONObject(ok("checkStoragePermission")).getBoolean("granted"));
    }

    @Test
    public void requestStoragePermissionOpensSettingsUntilGranted() throws Exception {
        // getMessage JSON-encodes a string result, so the expected value carries its own quotes.
        assertEquals("\"OPENED_SETTINGS\"", ok("requestStoragePermission"));
        // startedActivity takes this intent out of the queue, so the later null check only sees
        // activities started afterwards.
        Intent intent = AppRun.startedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.getAction());
        assertEquals("package:isro.nrsc.BhuvanPOI", intent.getDataString());

        AppRun.setAllFilesAccess(true);
        assertEquals("\"ALREADY_GRANTED\"", ok("requestStoragePermission"));
        // Once access is granted, no Settings screen may be opened.
        assertNull(AppRun.startedActivity());
    }

    @Test
    public void testWriteWritesTheProbeFile() throws Exception {
        AppRun.setAllFilesAccess(true);
        JSONObject result = new JSONObject(ok("testWrite"));
        // The expected length of 25 is the byte count of the 25 ASCII characters in "NATIVE
        // ANDROID WRITE TEST".
        File probe = new File(root, "FDCapp/BhuvanPOI/sysconfig/native_from_app.txt");
        assertEquals(probe.getAbsolutePath(), result.getString("path"));
        assertEquals("NATIVE ANDROID WRITE TEST", read(probe));
        assertEquals(25, result.getLong("length"));
    }

    @Test
    public void createFileMakesFoldersAndLeavesAnExistingFile() throws Exception {
        AppRun.setAllFilesAccess(true);
        // The leading slash is still resolved under the root, and every missing folder on the way
        // is made.
        JSONObject created = new JSONObject(ok("createFile", "/new/folder/a.txt"));
        File file = new File(root, "new/folder/a.txt");
        assertTrue(created.getBoolean("created"));
        assertEquals(file.getAbsolutePath(), created.getString("path"));
        assertEquals(0, file.length());

        write("new/folder/a.txt", "kept");
        // The same file named without the slash is found as existing and is not emptied, so its 4
        // bytes "kept" remain.
        JSONObject again = new JSONObject(ok("createFile", "new/folder/a.txt"));
        assertFalse(again.getBoolean("created"));
        assertEquals(4, again.getLong("length"));
        assertEquals("kept", read(file));
    }

    @Test
    public void writeFileReplacesTheContents() throws Exception {
        AppRun.setAllFilesAccess(true);
        File file = write("FDCapp/a.txt", "a much longer old text");
        // The old text is longer than the new one, so a leftover tail would show up if the file
        // were not truncated.
        JSONObject result = new JSONObject(ok("writeFile", "FDCapp/a.txt", "new ü"));
        assertEquals("new ü", read(file));
        // "new ü" is 5 characters but 6 bytes, because ü takes two bytes in UTF-8, so the reported
        // length is counted in bytes.
        assertEquals(6, result.getLong("length"));
    }

    @Test
    public void listFilesListsTheChildren() throws Exception {
        AppRun.setAllFilesAccess(true);
        write("FDCapp/a.txt", "abc");
        write("FDCapp/sub/deeper.txt", "not listed");

        // Only direct children are listed: sub appears as a directory, but deeper.txt does not.
        JSONArray entries = new JSONArray(ok("listFiles", "FDCapp"));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            File file = new File(root, "FDCapp/" + entry.getString("name"));
            names.add(entry.getString("name"));
            assertEquals(file.getAbsolutePath(), entry.getString("path"));
            assertEquals(file.isFile(), entry.getBoolean("isFile"));
            assertEquals(file.isDirectory(), entry.getBoolean("isDirectory"));
            assertEquals(file.length(), entry.getLong("length"));
        }
        // The listing order is not fixed, so the names are sorted before they are compared.
        names.sort(null);
        assertEquals(Arrays.asList("a.txt", "sub"), names);

        // Both a missing path and a file path must fail, each with its own prefix.
        assertTrue(error("listFiles", "missing").startsWith("DIRECTORY NOT FOUND: "));
        assertTrue(error("listFiles", "FDCapp/a.txt").startsWith("NOT A DIRECTORY: "));
    }

    @Test
    public void moveFileReplacesAnExistingTarget() throws Exception {
        AppRun.setAllFilesAccess(true);
        File source = write("FDCapp/a.txt", "moved text");
        File target = write("FDCapp/out/b.txt", "old target");

        // The existing target is replaced by the source's contents, and the source disappears.
        JSONObject result = new JSONObject(ok("moveFile", "FDCapp/a.txt", "FDCapp/out/b.txt"));
        assertTrue(result.getBoolean("exists"));
        assertEquals(target.getAbsolutePath(), result.getString("destination"));
        assertFalse(source.exists());
        assertEquals("moved text", read(target));

        // The same file written with a leading slash is the source itself: it stays.
        ok("moveFile", "FDCapp/out/b.txt", "/FDCapp/out/b.txt");
        assertEquals("moved text", read(target));
    }

    @Test
    public void removeDirectoryDeletesAllItHolds() throws Exception {
        AppRun.setAllFilesAccess(true);
        write("FDCapp/old/a.txt", "a");
        write("FDCapp/old/sub/b.txt", "b");

        // The folder goes with all its files and subfolders, while the parent FDCapp stays.
        JSONObject result = new JSONObject(ok("removeDirectory", "FDCapp/old"));
        assertFalse(result.getBoolean("exists"));
        assertFalse(new File(root, "FDCapp/old").exists());
        assertTrue(new File(root, "FDCapp").exists());

        // A second removal is still OK, but it returns a marker string instead of a result object.
        assertEquals("\"DIRECTORY_NOT_FOUND\"", ok("removeDirectory", "FDCapp/old"));
    }

    @Test
    public void uploadSendsEachFileAsAPart() throws Exception {
        AppRun.setAllFilesAccess(true);
        String url = startServer();
        write("FDCapp/a.txt", "first file");
        File binary = new File(root, "FDCapp/b.bin");
        // Zero, 0xff and a CR LF pair inside the content check that binary bytes pass through the
        // upload unchanged.
        byte[] bytes = {0, 1, (byte) 0xff, '\r', '\n', 'x'};
        Files.write(binary.toPath(), bytes);

        // The file paths and field names are parallel arrays: a.txt goes with file1 and b.bin with
        // file2. One path is relative and one is absolute under the root.
        JSONObject result = new JSONObject(ok("uploadToFdcHandler", url,
                new JSONArray().put("FDCapp/a.txt").put(binary.getAbsolutePath()),
                new JSONArray().put("file1").put("file2")));
        assertTrue(result.getBoolean("success"));
        assertEquals(200, result.getInt("status"));
        assertEquals("received 1", result.getString("response"));

        // The boundary is taken from the request header. The expected body is one part per file,
        // each with its field name, base file name, a type chosen by extension, a blank line, the
        // bytes and a CRLF, followed by the closing delimiter.
        String boundary = contentTypes.get(0).replaceFirst("^multipart/form-data; boundary=", "");
        assertEquals("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file1\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n"
                + "first file\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file2\"; filename=\"b.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n"
                + new String(bytes, ISO_8859_1) + "\r\n"
                + "--" + boundary + "--\r\n", bodies.get(0));
    }

    @Test
    public void uploadReportsAnHttpErrorThroughSuccess() throws Exception {
        AppRun.setAllFilesAccess(true);
        // An HTTP 500 still gives an OK callback, with success false, status 500 and the server's
        // body as the response.
        serverStatus = 500;
        String url = startServer();
        write("FDCapp/a.txt", "x");

        JSONObject result = new JSONObject(ok("uploadToFdcHandler", url,
                new JSONArray().put("FDCapp/a.txt"), new JSONArray().put("file")));
        assertFalse(result.getBoolean("success"));
        assertEquals(500, result.getInt("status"));
        assertEquals("received 1", result.getString("response"));
    }

    @Test
    public void uploadChecksItsFilesBeforeSending() throws Exception {
        AppRun.setAllFilesAccess(true);
        String url = startServer();
        write("FDCapp/a.txt", "x");
        JSONArray one = new JSONArray().put("FDCapp/a.txt");

        // All four checks must fail before anything is sent, which the empty bodies list at the
        // end confirms. The missing-file case fails even though its first file exists.
        assertEquals("UPLOAD ERROR: File count and field count differ",
                error("uploadToFdcHandler", url, one, new JSONArray().put("f1").put("f2")));
        assertEquals("UPLOAD ERROR: No files supplied",
                error("uploadToFdcHandler", url, new JSONArray(), new JSONArray()));
        assertTrue(error("uploadToFdcHandler", url, new JSONArray().put("FDCapp/a.txt").put("FDCapp/none.txt"),
                new JSONArray().put("f1").put("f2")).startsWith("UPLOAD FILE NOT FOUND: "));
        assertTrue(error("uploadToFdcHandler", url, new JSONArray().put("FDCapp"), new JSONArray().put("f"))
                .startsWith("UPLOAD PATH IS NOT FILE: "));
        assertEquals(0, bodies.size());
    }

    @Test
    public void pathsOutsideTheRootAreRefused() throws Exception {
        AppRun.setAllFilesAccess(true);
        String url = startServer();
        File outside = folder.newFile("outside.txt");

        // FDCapp/../../escape.txt leads out of the root into the temporary folder, so it is
        // refused, and escape.txt must not appear there.
        assertEquals("CREATE FILE ERROR: java.lang.Exception : Invalid path",
                error("createFile", "FDCapp/../../escape.txt"));
        assertEquals("CREATE FILE ERROR: java.lang.Exception : Path is empty", error("createFile", " / "));
        // An absolute path outside the root is refused, and so is the root itself.
        for (String path : new String[] {outside.getAbsolutePath(), root.getAbsolutePath()}) {
            assertEquals("UPLOAD PATH INVALID: " + path,
                    error("uploadToFdcHandler", url, new JSONArray().put(path), new JSONArray().put("f")));
        }
        assertFalse(new File(folder.getRoot(), "escape.txt").exists());
        assertEquals(0, bodies.size());
    }

    @Test
    public void fileActionsAreRefusedWithoutAllFilesAccess() throws Exception {
        // Files written by the test itself do not need the access, because they bypass the plugin.
        File kept = write("FDCapp/old/a.txt", "kept");
        String refused = "MANAGE_EXTERNAL_STORAGE NOT GRANTED";

        assertEquals(refused, error("testWrite"));
        assertEquals(refused, error("createFile", "FDCapp/new.txt"));
        // writeFile refuses with its own message, not the shared one.
        assertEquals("Storage permission not granted", error("writeFile", "FDCapp/old/a.txt", "changed"));
        assertEquals(refused, error("listFiles", "FDCapp"));
        assertEquals(refused, error("moveFile", "FDCapp/old/a.txt", "FDCapp/b.txt"));
        assertEquals(refused, error("removeDirectory", "FDCapp/old"));
        assertEquals(refused, error("uploadToFdcHandler", startServer(),
                new JSONArray().put("FDCapp/old/a.txt"), new JSONArray().put("f")));

        // Nothing was changed, created or moved: FDCapp still holds only old, and no upload
        // reached the server.
        assertEquals("kept", read(kept));
        assertEquals(Arrays.asList("old"), Arrays.asList(new File(root, "FDCapp").list()));
        assertEquals(0, bodies.size());
    }

    @Test
    public void anUnknownActionIsInvalid() throws Exception {
        // execute returns false for a name it does not know, and AppRun.call turns that into
        // INVALID_ACTION.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), call("deleteEverything").getStatus());
    }
}

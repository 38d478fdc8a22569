/*
 * Exposes, to the JavaScript side of a Cordova app, a small set of file operations on the device's
 * external storage root, plus a multipart HTTP upload of files found there. execute() picks a
 * branch by action name. Each branch that reads or writes files first asks hasStoragePermission().
 * Paths supplied by the caller go through getSafeExternalFile() or getExternalUploadFile(), so
 * every file touched resolves beneath the storage root. Results go back once through the
 * CallbackContext, either as JSON or as a status string, and errors go back as prefixed messages.
 * The upload alone runs on Cordova's thread pool, so its result arrives after execute() has
 * returned.
 */
package isro.nrsc.bhuvanstorage;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no mutable fields, so each call to execute() is handled on its own and no state carries
 * over between actions.
 */
public class BhuvanStorage extends CordovaPlugin {

    private static final String TAG = "BhuvanStorage";

    /**
     * Every containment check and every reported path is built from this directory, so changing it
     * moves the boundary for all actions at once.
     */
    private File getExternalStorageRoot() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * On API 30 (R) and above, the result is exactly Environment.isExternalStorageManager(). The
     * AppOps mode and the other values are only written to the debug log and never change the
     * answer. Below R the method returns true without checking any runtime permission.
     */
    private boolean hasStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            boolean envResult = Environment.isExternalStorageManager();

            // -1 is kept when AppOps was unavailable or the query threw, and it is logged as-is.
            // It is not one of the MODE_ constants it is compared with below.
            int appOpMode = -1;

            try {
                AppOpsManager appOps =
                        (AppOpsManager) cordova.getActivity()
                                .getSystemService(Context.APP_OPS_SERVICE);

                if (appOps != null) {

                    appOpMode = appOps.checkOpNoThrow(
                            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                            android.os.Process.myUid(),
                            cordova.getActivity().getPackageName());
                }

            } catch (Exception e) {
                // The failure is logged and swallowed, so the permission answer still comes from
                // envResult.
                Log.e(TAG, "AppOps check failed", e);
            }

            Log.d(TAG, "================ STORAGE DEBUG ================");

            Log.d(TAG, "PACKAGE = " + cordova.getActivity().getPackageName());
            Log.d(TAG, "UID = " + android.os.Process.myUid());
            Log.d(TAG, "SDK = " + Build.VERSION.SDK_INT);

            Log.d(TAG, "Environment.isExternalStorageManager = " + envResult);

            Log.d(TAG, "AppOps mode = " + appOpMode);
            Log.d(TAG, "AppOps MODE_ALLOWED = " + AppOpsManager.MODE_ALLOWED);

            Log.d(TAG, "AppOps allowed = "
                    + (appOpMode == AppOpsManager.MODE_ALLOWED));

            Log.d(TAG, "External state = "
                    + Environment.getExternalStorageState());

            Log.d(TAG, "External root = "
                    + getExternalStorageRoot().getAbsolutePath());

            Log.d(TAG, "================================================");

            return envResult;
        }

        return true;
    }

    /**
     * On R and above this opens the all-files-access screen for this package. Below R it opens the
     * general applications settings list. A launch failure is logged and then rethrown, so
     * requestStoragePermission reports an error instead of OPENED_SETTINGS.
     */
    private void openStoragePermissionSettings() {

        try {

            Intent intent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                intent = new Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                );

                // The package: URI points the settings screen at this app's own entry instead of
                // the full list of apps.
                intent.setData(Uri.parse(
                        "package:" + cordova.getActivity().getPackageName()
                ));

            } else {

                intent = new Intent(
                        Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS
                );
            }

            cordova.getActivity().startActivity(intent);

        } catch (Exception e) {

            Log.e(TAG, "Unable to open storage settings", e);

            throw e;
        }
    }

    /**
     * Turns a caller path into a canonical File under the storage root. It trims the path, strips
     * leading slashes so the path is always treated as relative, rejects an empty result, and
     * rejects any path containing "..". It then canonicalizes the path and checks containment.
     * Example: " /FDCapp/a.txt" becomes "FDCapp/a.txt" and resolves to <root>/FDCapp/a.txt. "///"
     * becomes "" and throws "Path is empty". The returned file may be the root itself.
     */
    private File getSafeExternalFile(String relativePath) throws Exception {

        if (relativePath == null) {
            throw new Exception("Path is null");
        }

        relativePath = relativePath.trim();

        while (relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }

        if (relativePath.length() == 0) {
            throw new Exception("Path is empty");
        }

        // This is a plain substring test, so a file name such as "a..b.txt" is rejected along with
        // real parent references.
        if (relativePath.contains("..")) {
            throw new Exception("Invalid path");
        }

        // The root is canonicalized so that both sides of the check below are in resolved form,
        // even when the storage root is reached through a symbolic link.
        File root = getExternalStorageRoot().getCanonicalFile();

        // Canonicalizing resolves symbolic links inside the root as well. A link that points
        // outside therefore yields a path that fails the containment check.
        File file = new File(root, relativePath).getCanonicalFile();

        // Because the prefix test adds File.separator, a sibling such as "/storage/emulated/01" is
        // not accepted as lying under "/storage/emulated/0".
        String rootPath = root.getCanonicalPath();
        String filePath = file.getCanonicalPath();

        // The resolved path must be the storage root itself or lie beneath it
        if (!filePath.equals(rootPath)
                && !filePath.startsWith(rootPath + File.separator)) {

            throw new Exception("Path is outside external storage");
        }

        return file;
    }

    /**
     * Resolves an upload source. A relative path is handed to getSafeExternalFile() with all of
     * its rules. An absolute path is canonicalized and must lie strictly beneath the root: the
     * root itself fails, while ".." segments pass if the resolved result stays inside. Example,
     * with root "/storage/emulated/0": "/storage/emulated/0/a/../b.jpg" resolves to
     * "/storage/emulated/0/b.jpg" and is accepted.
     */
    private File getExternalUploadFile(String path) throws Exception {

        if (path == null) {
            throw new Exception("Path is null");
        }

        // Trimming here only affects the isAbsolute() test. The relative branch passes the
        // original string, which getSafeExternalFile() trims again.
        File file = new File(path.trim());

        if (!file.isAbsolute()) {
            return getSafeExternalFile(path);
        }

        // Both sides are canonical, so the prefix comparison below works on resolved paths.
        String rootPath = getExternalStorageRoot().getCanonicalPath();

        file = file.getCanonicalFile();
        String filePath = file.getPath();

        // Upload sources must lie beneath the external storage root
        if (!filePath.startsWith(rootPath + File.separator)) {
            throw new Exception("Path is outside external storage");
        }

        return file;
    }

    /**
     * Deletes depth-first, removing children before their directory, because File.delete() fails
     * on a directory that is not empty. The walk stops at the first failure and returns false, so
     * part of the tree may already be gone. If listFiles() returns null, the children are skipped
     * and the final delete of a non-empty directory then fails.
     */
    private boolean deleteRecursively(File file) {

        if (file == null) {
            return false;
        }

        if (file.isDirectory()) {

            File[] children = file.listFiles();

            if (children != null) {

                for (File child : children) {

                    if (!deleteRecursively(child)) {
                        return false;
                    }
                }
            }
        }

        return file.delete();
    }

    /**
     * Validates the arguments and the permission, and resolves and checks every file before
     * opening any connection, so a bad input fails without network traffic. It then streams one
     * multipart/form-data part per file, in array order, and reads the whole response. Every exit
     * from run() reports through the callback exactly once.
     */
    private void uploadMultipart(
            final String url,
            final String[] filePaths,
            final String[] fieldNames,
            final CallbackContext callbackContext) {

        // Runs on Cordova's background pool, so execute() returns at once while the blocking file
        // and network work continue here.
        cordova.getThreadPool().execute(new Runnable() {

            @Override
            public void run() {

                // These are declared outside the try so the finally block can release them
                // whatever step fails.
                HttpURLConnection conn = null;
                OutputStream os = null;

                try {

                    Log.d(TAG, "================================================");
                    Log.d(TAG, "NATIVE FDC UPLOAD START");
                    Log.d(TAG, "SERVER URL = " + url);
                    Log.d(TAG, "================================================");

                    if (url == null || url.trim().length() == 0) {

                        callbackContext.error("UPLOAD ERROR: Server URL is empty");
                        return;
                    }

                    if (filePaths == null || fieldNames == null) {

                        callbackContext.error("UPLOAD ERROR: File arguments are null");
                        return;
                    }

                    // execute() checks this too, but the method takes raw arrays, so it checks the
                    // pairing again. Index i of filePaths always pairs with index i of fieldNames.
                    if (filePaths.length != fieldNames.length) {

                        callbackContext.error("UPLOAD ERROR: File count and field count differ");
                        return;
                    }

                    if (filePaths.length == 0) {

                        callbackContext.error("UPLOAD ERROR: No files supplied");
                        return;
                    }

                    boolean granted = hasStoragePermission();

                    Log.d(TAG, "Storage permission = " + granted);

                    if (!granted) {

                        callbackContext.error("MANAGE_EXTERNAL_STORAGE NOT GRANTED");
                        return;
                    }

                    // The resolved files are kept so the writing loop uses the same File objects
                    // and does not resolve the paths a second time.
                    File[] uploadFiles = new File[filePaths.length];

                    for (int i = 0; i < filePaths.length; i++) {

                        File file;

                        try {
                            file = getExternalUploadFile(filePaths[i]);
                        } catch (Exception pathError) {

                            // The resolver's exception message is dropped. The caller sees only
                            // the raw input path that failed.
                            callbackContext.error("UPLOAD PATH INVALID: " + filePaths[i]);
                            return;
                        }

                        uploadFiles[i] = file;

                        Log.d(TAG, "------------------------------------------------");
                        Log.d(TAG, "FILE " + i);
                        Log.d(TAG, "PATH = " + file.getAbsolutePath());
                        Log.d(TAG, "FIELD = " + fieldNames[i]);
                        Log.d(TAG, "EXISTS = " + file.exists());
                        Log.d(TAG, "IS FILE = " + file.isFile());
                        Log.d(TAG, "LENGTH = " + file.length());

                        // Existence and type are checked before connecting. A file removed after
                        // this point surfaces as an exception in the writing loop.
                        if (!file.exists()) {

                            callbackContext.error("UPLOAD FILE NOT FOUND: " + file.getAbsolutePath());
                            return;
                        }

                        if (!file.isFile()) {

                            callbackContext.error("UPLOAD PATH IS NOT FILE: " + file.getAbsolutePath());
                            return;
                        }
                    }

                    // A URL whose connection is not an HttpURLConnection fails this cast and is
                    // reported by the catch below as a NATIVE UPLOAD ERROR.
                    conn = (HttpURLConnection) new URL(url).openConnection();

                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    // The connect timeout is 30 s. The read timeout of 120 s limits each wait for
                    // response data, not the whole exchange.
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(120000);

                    conn.setRequestProperty("Accept", "application/json, text/plain, */*");

                    // The current time in milliseconds goes into the boundary, so it changes from
                    // one request to the next. The same string is used in the header and in every
                    // delimiter.
                    String boundary = "----BhuvanPOIBoundary" + System.currentTimeMillis();

                    conn.setRequestProperty(
                            "Content-Type",
                            "multipart/form-data; boundary=" + boundary
                    );

                    Log.d(TAG, "Multipart boundary = " + boundary);

                    os = new BufferedOutputStream(conn.getOutputStream());

                    // A single 8 KB buffer is reused for every file part.
                    byte[] buffer = new byte[8192];

                    for (int i = 0; i < filePaths.length; i++) {

                        File file = uploadFiles[i];
                        String field = fieldNames[i];
                        String name = file.getName();

                        // The type is guessed from the file name's extension only; for example,
                        // "photo.jpg" gives image/jpeg. A name with no known extension falls back
                        // to application/octet-stream.
                        String contentType = URLConnection.guessContentTypeFromName(name);

                        if (contentType == null) {
                            contentType = "application/octet-stream";
                        }

                        // Each part is a delimiter line, a Content-Disposition naming the form
                        // field and the file name, a Content-Type line, then a blank line. For
                        // field "img" and file "a.jpg" it begins "--<boundary>", then the line:
                        // Content-Disposition: form-data; name="img"; filename="a.jpg".
                        String header =
                                "--" + boundary + "\r\n" +
                                        "Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + name + "\"\r\n" +
                                        "Content-Type: " + contentType + "\r\n" +
                                        "\r\n";

                        os.write(header.getBytes("UTF-8"));

                        FileInputStream fis = new FileInputStream(file);
                        // Closing bis in the finally block also closes fis, so the file handle is
                        // released even if a read or a write throws.
                        BufferedInputStream bis = new BufferedInputStream(fis);

                        int read;
                        long totalWritten = 0;

                        try {

                            while ((read = bis.read(buffer)) != -1) {

                                os.write(buffer, 0, read);
                                totalWritten += read;
                            }

                        } finally {

                            bis.close();
                        }

                        // This CRLF ends the part's raw bytes. The next delimiter, or the closing
                        // one, must start on a fresh line.
                        os.write("\r\n".getBytes("UTF-8"));
                        os.flush();

                        Log.d(TAG, "MULTIPART PART COMPLETE");
                        Log.d(TAG, "FIELD = " + field);
                        Log.d(TAG, "FILE = " + name);
                        Log.d(TAG, "BYTES WRITTEN = " + totalWritten);
                    }

                    // The trailing "--" after the boundary marks the end of the multipart body.
                    String footer = "--" + boundary + "--\r\n";

                    os.write(footer.getBytes("UTF-8"));
                    os.flush();
                    // The body stream is closed before getResponseCode(), and os is set to null so
                    // the finally block does not close it a second time.
                    os.close();
                    os = null;

                    int status = conn.getResponseCode();

                    Log.d(TAG, "SERVER RESPONSE CODE = " + status);

                    InputStream responseStream;

                    // Statuses from 200 to 399 are read from the normal stream. Other statuses use
                    // getErrorStream(), which may be null; the response text is then left empty.
                    if (status >= 200 && status < 400) {
                        responseStream = conn.getInputStream();
                    } else {
                        responseStream = conn.getErrorStream();
                    }

                    StringBuilder response = new StringBuilder();

                    if (responseStream != null) {

                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(responseStream, "UTF-8")
                        );

                        String line;

                        // readLine() drops line breaks, so a multi-line response body is joined
                        // without separators.
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }

                        reader.close();
                    }

                    String responseText = response.toString();

                    Log.d(TAG, "SERVER RESPONSE = " + responseText);

                    JSONObject result = new JSONObject();
                    // A failing HTTP status still resolves through success(); only the "success"
                    // flag and "status" show it. Example: status 500 gives {"success": false,
                    // "status": 500, ...} passed to success().
                    result.put("success", status >= 200 && status < 400);
                    result.put("status", status);
                    result.put("response", responseText);

                    callbackContext.success(result);

                } catch (Exception e) {

                    Log.e(TAG, "NATIVE FDC UPLOAD ERROR", e);

                    // The error carries the full exception class name and its message. If the
                    // exception has no message, the text shows "null".
                    callbackContext.error(
                            "NATIVE UPLOAD ERROR: "
                                    + e.getClass().getName()
                                    + " : "
                                    + e.getMessage()
                    );

                } finally {

                    // Only a stream that the normal path did not close is closed here, and any
                    // error from closing is ignored so it cannot replace the result already sent.
                    if (os != null) {

                        try {
                            os.close();
                        } catch (Exception ignored) {
                        }
                    }

                    if (conn != null) {

                        try {
                            conn.disconnect();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns true for every known action, even when that action has sent an error. Only an
     * unknown action returns false, which lets Cordova treat it as not found. Every branch except
     * uploadToFdcHandler finishes its work before returning.
     */
    @Override
    public boolean execute(
            String action,
            JSONArray args,
            CallbackContext callbackContext) {

        Log.d(TAG, "================================================");
        Log.d(TAG, "execute() action = " + action);
        Log.d(TAG, "================================================");

        if ("checkStoragePermission".equals(action)) {

            try {

                // This action never fails because permission is missing. It reports the granted
                // flag together with the SDK level, the root path and the storage state.
                boolean granted = hasStoragePermission();
                File root = getExternalStorageRoot();

                JSONObject result = new JSONObject();
                result.put("granted", granted);
                result.put("sdk", Build.VERSION.SDK_INT);
                result.put("root", root.getAbsolutePath());
                result.put("externalStorageState", Environment.getExternalStorageState());

                callbackContext.success(result);

            } catch (Exception e) {

                Log.e(TAG, "CHECK PERMISSION ERROR", e);
                callbackContext.error("CHECK PERMISSION ERROR: "
                        + e.getClass().getName() + " : " + e.getMessage());
            }

            return true;
        }

        if ("requestStoragePermission".equals(action)) {

            try {

                // Below R this returns NOT_REQUIRED and asks for nothing. On R and above,
                // OPENED_SETTINGS means only that the screen was launched. The grant has to be
                // read later with checkStoragePermission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                    // This calls the same check that hasStoragePermission() returns on R and
                    // above, but without its diagnostic logging.
                    boolean granted = Environment.isExternalStorageManager();

                    Log.d(TAG, "REQUEST STORAGE PERMISSION");
                    Log.d(TAG, "isExternalStorageManager = " + granted);

                    if (!granted) {

                        openStoragePermissionSettings();
                        callbackContext.success("OPENED_SETTINGS");

                    } else {

                        callbackContext.success("ALREADY_GRANTED");
                    }

                } else {

                    callbackContext.success("NOT_REQUIRED");
                }

            } catch (Exception e) {

                Log.e(TAG, "PERMISSION ERROR", e);
                callbackContext.error("PERMISSION ERROR: "
                        + e.getClass().getName() + " : " + e.getMessage());
            }

            return true;
        }

        if ("testWrite".equals(action)) {

            try {

                if (!hasStoragePermission()) {

                    callbackContext.error("MANAGE_EXTERNAL_STORAGE NOT GRANTED");
                    return true;
                }

                File root = getExternalStorageRoot();
                // Uses a fixed path under the root instead of getSafeExternalFile(), and rewrites
                // the same file on every call.
                File dir = new File(root, "FDCapp/BhuvanPOI/sysconfig");

                Log.d(TAG, "TEST WRITE DIRECTORY = " + dir.getAbsolutePath());

                if (!dir.exists()) {

                    boolean created = dir.mkdirs();

                    // A false result from mkdirs() is accepted if the directory exists anyway, for
                    // example when it was created by someone else in between.
                    if (!created && !dir.exists()) {

                        callbackContext.error("DIRECTORY CREATE FAILED: " + dir.getAbsolutePath());
                        return true;
                    }
                }

                File f = new File(dir, "native_from_app.txt");

                FileOutputStream fos = null;

                try {

                    // FileOutputStream truncates an existing file, so each test leaves exactly the
                    // 25 bytes of the test string.
                    fos = new FileOutputStream(f);
                    fos.write("NATIVE ANDROID WRITE TEST".getBytes("UTF-8"));
                    fos.flush();

                } finally {

                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception ignored) {
                        }
                    }
                }

                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("path", f.getAbsolutePath());
                // exists and length are read after the stream is closed, so they reflect what is
                // actually on disk.
                result.put("exists", f.exists());
                result.put("length", f.length());

                callbackContext.success(result);

            } catch (Exception e) {

                Log.e(TAG, "TEST WRITE JAVA ERROR", e);

                callbackContext.error("JAVA ERROR: "
                        + e.getClass().getName() + " : " + e.getMessage());
            }

            return true;
        }

        // Creates an empty file and never overwrites one. If the path already exists, the action
        // succeeds with created false and the current length.
        if ("createFile".equals(action)) {

            try {

                Log.d(TAG, "========== CREATE FILE ==========");

                boolean granted = hasStoragePermission();

                Log.d(TAG, "CREATE FILE storage permission = " + granted);

                if (!granted) {

                    callbackContext.error("MANAGE_EXTERNAL_STORAGE NOT GRANTED");
                    return true;
                }

                // The path check comes after the permission check, so a missing permission is
                // reported before a missing path.
                if (args == null || args.length() == 0) {

                    callbackContext.error("CREATE FILE ERROR: Path missing");
                    return true;
                }

                String relativePath = args.getString(0);

                Log.d(TAG, "CREATE FILE relative path = " + relativePath);

                File file = getSafeExternalFile(relativePath);

                Log.d(TAG, "CREATE FILE physical path = " + file.getAbsolutePath());

                File parent = file.getParentFile();

                if (parent == null) {

                    callbackContext.error("CREATE FILE ERROR: Parent directory is null");
                    return true;
                }

                Log.d(TAG, "CREATE FILE parent = " + parent.getAbsolutePath());

                if (!parent.exists()) {

                    boolean parentCreated = parent.mkdirs();

                    Log.d(TAG, "Parent mkdirs result = " + parentCreated);

                    if (!parentCreated && !parent.exists()) {

                        callbackContext.error("CREATE FILE ERROR: Parent directory could not be created: "
                                + parent.getAbsolutePath());
                        return true;
                    }
                }

                // exists() is also true for a directory, so a directory at that path takes this
                // branch and is reported as an existing entry.
                if (file.exists()) {

                    Log.d(TAG, "CREATE FILE: File already exists");

                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("created", false);
                    result.put("exists", true);
                    result.put("path", file.getAbsolutePath());
                    result.put("length", file.length());

                    callbackContext.success(result);
                    return true;
                }

                boolean created = file.createNewFile();

                Log.d(TAG, "createNewFile() result = " + created);

                // If createNewFile() returns false but the file now exists, another writer created
                // it between the two checks. That case falls through as success with created
                // false.
                if (!created && !file.exists()) {

                    callbackContext.error("CREATE FILE ERROR: createNewFile returned false: "
                            + file.getAbsolutePath());
                    return true;
                }

                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("created", created);
                result.put("exists", file.exists());
                result.put("path", file.getAbsolutePath());
                result.put("length", file.length());

                Log.d(TAG, "CREATE FILE SUCCESS");
                Log.d(TAG, "FINAL PATH = " + file.getAbsolutePath());

                callbackContext.success(result);

            } catch (Exception e) {

                Log.e(TAG, "CREATE FILE JAVA ERROR", e);

                callbackContext.error("CREATE FILE ERROR: "
                        + e.getClass().getName()
                        + " : "
                        + e.getMessage());
            }

            return true;
        }

        // Replaces the whole file with the given string encoded as UTF-8. Missing arguments make
        // args.getString() throw, and the catch reports this as WRITE ERROR. Unlike the other
        // actions, the error message uses the simple class name.
        if ("writeFile".equals(action)) {

            if (!hasStoragePermission()) {

                callbackContext.error("Storage permission not granted");
                return true;
            }

            try {

                String relativePath = args.getString(0);
                String contents = args.getString(1);

                File file = getSafeExternalFile(relativePath);

                File dir = file.getParentFile();

                // The result of mkdirs() is not checked here. If the directory still cannot be
                // made, the FileOutputStream below throws and the failure is reported as WRITE
                // ERROR.
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }

                // With append set to false, an existing file is truncated before the new contents
                // are written.
                FileOutputStream fos = new FileOutputStream(file, false);

                try {

                    fos.write(contents.getBytes(StandardCharsets.UTF_8));
                    fos.flush();

                } finally {

                    fos.close();
                }

                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("path", file.getAbsolutePath());
                // length is the byte count on disk, which can differ from the string length.
                // Example: "é" is 1 character but 2 bytes in UTF-8.
                result.put("length", file.length());

                callbackContext.success(result);

            } catch (Exception e) {

                callbackContext.error(
                        "WRITE ERROR: "
                                + e.getClass().getSimpleName()
                                + ": "
                                + e.getMessage()
                );
            }

            return true;
        }

        // Lists only the direct children of a directory under the root, without recursion, in the
        // order that File.listFiles() returns them. Each entry gives the absolute path on the
        // device, not the caller's relative path.
        if ("listFiles".equals(action)) {

            try {

                if (!hasStoragePermission()) {

                    callbackContext.error("MANAGE_EXTERNAL_STORAGE NOT GRANTED");
                    return true;
                }

                if (args == null || args.length() == 0) {

                    callbackContext.error("LIST FILES ERROR: Directory path missing");
                    return true;
                }

                String relativePath = args.getString(0);
                File directory = getSafeExternalFile(relativePath);

                Log.d(TAG, "Physical directory = " + directory.getAbsolutePath());

                if (!directory.exists()) {

                    callbackContext.error("DIRECTORY NOT FOUND: " + directory.getAbsolutePath());
                    return true;
                }

                if (!directory.isDirectory()) {

                    callbackContext.error("NOT A DIRECTORY: " + directory.getAbsolutePath());
                    return true;
                }

                File[] files = directory.listFiles();

                // listFiles() returns null on an I/O error even when the directory exists, so that
                // case is reported separately.
                if (files == null) {

                    callbackContext.error("LIST FILES FAILED: " + directory.getAbsolutePath());
                    return true;
                }

                JSONArray entries = new JSONArray();

                for (int i = 0; i < files.length; i++) {

                    File file = files[i];

                    JSONObject entry = new JSONObject();
                    entry.put("name", file.getName());
                    entry.put("path", file.getAbsolutePath());
                    entry.put("isFile", file.isFile());
                    entry.put("isDirectory", file.isDirectory());
                    entry.put("length", file.length());

                    entries.put(entry);

                    Log.d(TAG, "ENTRY "
                            + i
                            + " name="
                            + file.getName()
                            + " isFile="
                            + file.isFile()
                            + " isDirectory="
                            + file.isDirectory()
                            + " length="
                            + file.length());
                }

                Log.d(TAG, "NATIVE LIST SUCCESS");
                Log.d(TAG, "FILES COUNT = " + entries.length());

                callbackContext.success(entries);

            } catch (Exception e) {

                Log.e(TAG, "LIST FILES JAVA ERROR", e);

                callbackContext.error("LIST FILES JAVA ERROR: "
                        + e.getClass().getName() + " : " + e.getMessage());
            }

            return true;
        }

        // Expects args in the form [url, [paths], [fields]]. This branch converts them to arrays
        // and hands them to uploadMultipart(). On the normal path no callback is sent from here;
        // the result arrives later from the worker thread.
        if ("uploadToFdcHandler".equals(action)) {

            try {

                if (args == null || args.length() < 3) {

                    callbackContext.error("UPLOAD ERROR: Expected URL, file paths and field names");
                    return true;
                }

                String url = args.getString(0);

                JSONArray pathArray = args.getJSONArray(1);
                JSONArray fieldArray = args.getJSONArray(2);

                // The lengths are compared before the arrays are allocated, because the loop below
                // indexes both JSON arrays with the same i.
                if (pathArray.length() != fieldArray.length()) {

                    callbackContext.error("UPLOAD ERROR: File count and field count differ");
                    return true;
                }

                String[] filePaths = new String[pathArray.length()];
                String[] fieldNames = new String[fieldArray.length()];

                for (int i = 0; i < pathArray.length(); i++) {

                    filePaths[i] = pathArray.getString(i);
                    fieldNames[i] = fieldArray.getString(i);

                    Log.d(TAG, "UPLOAD ARG " + i + " PATH = " + filePaths[i]);
                    Log.d(TAG, "UPLOAD ARG " + i + " FIELD = " + fieldNames[i]);
                }

                uploadMultipart(url, filePaths, fieldNames, callbackContext);

            } catch (Exception e) {

                Log.e(TAG, "UPLOAD ACTION ERROR", e);

                callbackContext.error("UPLOAD ACTION ERROR: "
                        + e.getClass().getName() + " : " + e.getMessage());
            }

            return true;
        }

        // Both paths are resolved under the root, and the source must be a regular file. The
        // action first tries renameTo(). If that fails, it copies the bytes and then deletes the
        // source. If the source then cannot be deleted, the copy is removed again, so the file
        // stays only at its source.
        if ("moveFile".equals(action)) {

            try {

                Log.d(TAG, "========== MOVE FILE ==========");

                if (!hasStoragePermission()) {

                    callbackContext.error("MANAGE_EXTERNAL_STORAGE NOT GRANTED");
                    return true;
                }

                if (args == null || args.length() < 2) {

                    callbackContext.error("MOVE FILE ERROR: Source and destination required");
                    return true;
                }

                String sourcePath = args.getString(0);
                String destinationPath = args.getString(1);

                File source = getSafeExternalFile(sourcePath);
                File destination = getSafeExternalFile(destinationPath);

                Log.d(TAG, "SOURCE = " + source.getAbsolutePath());
                Log.d(TAG, "DESTINATION = " + destination.getAbsolutePath());

                if (!source.exists()) {

                    callbackContext.error("MOVE FILE SOURCE NOT FOUND: "
                            + source.getAbsolutePath());
                    return true;
                }

                if (!source.isFile()) {

                    callbackContext.error("MOVE FILE SOURCE IS NOT FILE: "
                            + source.getAbsolutePath());
                    return true;
                }

                // A missing destination directory is created first, because both renameTo() and
                // the copy fallback need it to exist.
                File destinationDirectory = destination.getParentFile();

                if (destinationDirectory != null
                        && !destinationDirectory.exists()) {

                    boolean created = destinationDirectory.mkdirs();

                    if (!created && !destinationDirectory.exists()) {

                        callbackContext.error("MOVE FILE DESTINATION DIRECTORY CREATE FAILED: "
                                + destinationDirectory.getAbsolutePath());
                        return true;
                    }
                }

                // An existing destination is removed before renameTo() so the move overwrites it
                // rather than depending on rename semantics for an existing target. A destination
                // that is the source itself is kept; renameTo() then leaves it in place.
                if (destination.exists() && !destination.equals(source)) {

                    Log.d(TAG, "Destination exists. Deleting old file.");

                    boolean deleted = destination.delete();

                    if (!deleted) {

                        callbackContext.error("MOVE FILE: Could not remove existing destination");
                        return true;
                    }
                }

                // renameTo() can fail when the source and destination are on different mounts. The
                // copy below handles that case.
                boolean moved = source.renameTo(destination);

                if (!moved) {

                    Log.d(TAG, "renameTo() failed. Trying copy + delete.");

                    FileInputStream input = null;
                    FileOutputStream output = null;

                    try {

                        input = new FileInputStream(source);
                        // Opening the output creates or truncates the destination file.
                        output = new FileOutputStream(destination);

                        byte[] buffer = new byte[8192];

                        int count;

                        while ((count = input.read(buffer)) != -1) {

                            output.write(buffer, 0, count);
                        }

                        output.flush();

                    } finally {

                        if (input != null) {

                            try {
                                input.close();
                            } catch (Exception ignored) {
                            }
                        }

                        if (output != null) {

                            try {
                                output.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    boolean sourceDeleted = source.delete();

                    if (!sourceDeleted) {

                        // The result of this delete is not checked. The error is reported whether
                        // or not the copy was removed.
                        destination.delete();

                        callbackContext.error("MOVE FILE: Copy succeeded but source delete failed");
                        return true;
                    }
                }

                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("source", source.getAbsolutePath());
                result.put("destination", destination.getAbsolutePath());
                result.put("exists", destination.exists());

                Log.d(TAG, "MOVE FILE SUCCESS");

                callbackContext.success(result);

            } catch (Exception e) {

                Log.e(TAG, "MOVE FILE JAVA ERROR", e);

                callbackContext.error("MOVE FILE JAVA ERROR: "
                        + e.getClass().getName() + " : " + e.getMessage());
            }

            return true;
        }

        // Deletes a directory under the root and everything in it. A path that does not exist
        // counts as success, but the reply is then the string DIRECTORY_NOT_FOUND instead of a
        // JSON object.
        if ("removeDirectory".equals(action)) {

            try {

                Log.d(TAG, "========== REMOVE DIRECTORY ==========");

                if (!hasStoragePermission()) {

                    callbackContext.error("MANAGE_EXTERNAL_STORAGE NOT GRANTED");
                    return true;
                }

                if (args == null || args.length() == 0) {

                    callbackContext.error("REMOVE DIRECTORY ERROR: Path missing");
                    return true;
                }

                String relativePath = args.getString(0);

                File directory = getSafeExternalFile(relativePath);

                Log.d(TAG, "DELETE DIRECTORY = "
                        + directory.getAbsolutePath());

                if (!directory.exists()) {

                    callbackContext.success("DIRECTORY_NOT_FOUND");
                    return true;
                }

                // A regular file at this path is refused, so this action removes directories only.
                if (!directory.isDirectory()) {

                    callbackContext.error("NOT A DIRECTORY: "
                            + directory.getAbsolutePath());
                    return true;
                }

                boolean deleted = deleteRecursively(directory);

                // Both the return value and a second exists() test have to pass. A partial delete
                // leaves the directory in place and is reported as DELETE FAILED.
                if (!deleted || directory.exists()) {

                    callbackContext.error("DELETE FAILED: "
                            + directory.getAbsolutePath());
                    return true;
                }

                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("path", directory.getAbsolutePath());
                result.put("exists", directory.exists());

                Log.d(TAG, "REMOVE DIRECTORY SUCCESS");

                callbackContext.success(result);

            } catch (Exception e) {

                Log.e(TAG, "REMOVE DIRECTORY JAVA ERROR", e);

                callbackContext.error(
                        "REMOVE DIRECTORY JAVA ERROR: "
                                + e.getClass().getName()
                                + " : "
                                + e.getMessage()
                );
            }

            return true;
        }

        // Any action name not matched above reaches this point. It is logged, and false is
        // returned so that Cordova handles the call as an unknown action.
        Log.e(TAG, "Unknown action: " + action);

        return false;
    }
}

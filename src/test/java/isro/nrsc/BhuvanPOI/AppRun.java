package isro.nrsc.BhuvanPOI;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start under Robolectric: plays what the device's web page and its user do. It starts
 * MainActivity, hands the plugin that Cordova created from config.xml each call of the file named
 * by -Dcalls (one a line: the action, then its JSON argument array, as the page passes them to
 * cordova.exec) and prints each callback's result. Storage lives in the folder named by -Dstorage.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    /** Starts the app over the storage root, with all-files access off as on a new install. */
    public static CordovaPlugin start(File root) {
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.addExternalDir(root.getAbsolutePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setAllFilesAccess(false);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        CordovaWebViewEngine.EngineView engineView = (CordovaWebViewEngine.EngineView) content.getChildAt(0);
        return engineView.getCordovaWebView().getPluginManager().getPlugin("BhuvanStorage");
    }

    /** The all-files-access switch that the Settings screen shows the user. */
    public static void setAllFilesAccess(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(),
                on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The intent of the next activity that the app started and nothing has taken yet, or null. */
    public static Intent startedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Hands one call to the plugin and waits for its callback; INVALID_ACTION where execute returns
     * false, as Cordova answers then.
     */
    public static PluginResult call(CordovaPlugin plugin, String action, JSONArray args) throws Exception {
        BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        CallbackContext callback = new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        if (!plugin.execute(action, args, callback)) {
            return new PluginResult(PluginResult.Status.INVALID_ACTION);
        }
        return results.poll(3, TimeUnit.MINUTES);
    }

    @Test
    public void run() throws Exception {
        File root = new File(System.getProperty("storage", "target/storage")).getAbsoluteFile();
        root.mkdirs();
        CordovaPlugin plugin = start(root);
        System.out.println("storage root: " + root);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            JSONArray args = new JSONArray(parts.length > 1 ? parts[1] : "[]");
            PluginResult result = call(plugin, parts[0], args);

            String status = result == null ? "NO CALLBACK"
                    : result.getStatus() == PluginResult.Status.OK.ordinal() ? "OK"
                    : result.getStatus() == PluginResult.Status.INVALID_ACTION.ordinal() ? "INVALID_ACTION"
                    : "ERROR";
            System.out.println(line + "\n  -> " + status + (result == null ? "" : " " + result.getMessage()));

            if (startedActivity() != null) {
                setAllFilesAccess(true);
                System.out.println("  (user: switches all-files access on in Settings)");
            }
        }
    }
}

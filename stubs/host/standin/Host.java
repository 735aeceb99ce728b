/*
 * The device that Robolectric stands in for: its Android id, its Bluetooth radio and the app's
 * settings pointed at the dashboard stand-in. Shared by the tests and the start (AppStart).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.t2c.zuppacsfs.FileParser;

import org.robolectric.RuntimeEnvironment;

public class Host {
    public static final String ANDROID_ID = "5e1f0c2a9b7d4e31";

    /** A device with an Android id and Bluetooth on. */
    public static Context prepareDevice() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return context;
    }

    /** Saves settings whose DASHBOARD_URL names the dashboard stand-in. */
    public static FileParser pointAt(DashboardServer dashboard) {
        FileParser fileParser = new FileParser(RuntimeEnvironment.getApplication());
        fileParser.configs.readFromFile();
        fileParser.configs.DASHBOARD_URL = "https://localhost:" + dashboard.port() + "/t2c";
        fileParser.configs.writeToFile();
        return fileParser;
    }

    /** Lets the main looper run what the app's threads post to it, for about the given time. */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, at most the given time; returns the condition. */
    public static boolean runUntil(long millis, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            runFor(50);
        }
        return condition.getAsBoolean();
    }
}

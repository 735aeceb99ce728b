/*
 * Shared base for main-screen tests. Before each test it prepares the device, installs a bonded
 * ZT2C thermometer, starts a DashboardServer on port 0 with stubs/dashboard and a per-test
 * temporary folder, points the app's files at it and saves a logged-in user. Screens are opened
 * through open, which records each controller so closeScreens can tear them down before the server
 * stops. The helpers read views, drive temperature scans, QR results and uploads, and poll
 * conditions through Host.runUntil with a time limit.
 */
package com.t2c.zuppacsfs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import standin.DashboardServer;
import standin.Host;
import standin.Zt2cThermometer;

/** A logged-in device with a bonded ZT2C thermometer and the dashboard stand-in, and the main screen as StartPage opens it. */
public abstract class MainScreenRig {
    /**
     * Device name stored in the user record and passed to the main screen; uploaded records expect
     * their device-name field to start with it.
     */
    static final String DEVICE = "ZT2CV180_868440035212334";

    /**
     * Gives each test its own directory to pass to DashboardServer, so nothing written by one test
     * is seen by the next.
     */
    @Rule
    public TemporaryFolder work = new TemporaryFolder();
    DashboardServer dashboard;
    Zt2cThermometer thermometer;
    FileParser files;
    /**
     * Controllers returned by open, kept so closeScreens can tear down every screen. The list is
     * cleared afterwards, so a second close does no screen work.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void prepare() throws Exception {
        Host.prepareDevice();
        thermometer = Zt2cThermometer.install("868440035212334", "00:11:22:33:44:55", true);
        dashboard = new DashboardServer(0, Paths.get("stubs/dashboard"), work.getRoot().toPath()).start();
        files = Host.pointAt(dashboard);
        // Copies the eight user fields into the start of userDetails and saves them: index 6 holds
        // DEVICE and index 7 the host's Android ID. "4" at index 4 and "20" at index 5 reappear as
        // the user and company index fields of uploaded records.
        String[] user = {"0", "Zuppa", "hello", "world", "4", "20", DEVICE, Host.ANDROID_ID};
        System.arraycopy(user, 0, files.usersData.userDetails, 0, user.length);
        files.usersData.writeToFile();
    }

    @After
    public void close() {
        closeScreens();
        dashboard.stop();
    }

    /**
     * Pauses, stops and destroys each opened screen in the order it was opened.
     */
    void closeScreens() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        opened.clear();
    }

    /** True once AsyncTask's serial executor, where the screens' loops run, takes a new task. */
    static boolean screenLoopsEnded() {
        // SERIAL_EXECUTOR runs one task at a time in submission order, so the latch only drops
        // after every earlier task has returned. A loop still running holds it at 1 until
        // runUntil's limit, and runUntil's result is what this method returns.
        CountDownLatch ran = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(ran::countDown);
        return Host.runUntil(3000, () -> ran.getCount() == 0);
    }

    /**
     * Changes are written to the settings file right away so that screens opened afterwards load
     * them.
     */
    void settings(Consumer<FileParser.Configs> change) {
        change.accept(files.configs);
        files.configs.writeToFile();
    }

    <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    Temp2CloudMain openMain() {
        // Extras the main screen is opened with: ACTION 1 and the device name under the first
        // DEVICE_DETAILS_TAG key.
        Intent intent = new Intent().putExtra("ACTION", 1).putExtra(StartPage.DEVICE_DETAILS_TAG[0], DEVICE);
        return open(Temp2CloudMain.class, intent);
    }

    Temp2CloudMain openConnected() {
        Temp2CloudMain main = openMain();
        // The Bluetooth button showing R.drawable.bluetooth counts as connected; the assertion
        // fails if that does not happen within the limit.
        assertTrue("connected", Host.runUntil(8000, () -> shownImage(main, R.id.btnbluetooth) == R.drawable.bluetooth));
        return main;
    }

    static int shownImage(android.app.Activity screen, int id) {
        // Returns the resource id Robolectric recorded when the shown drawable was created, so
        // callers can compare it with R.drawable values.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean visible(android.app.Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Starts a scan and runs until the three stop commands reached the thermometer; returns the shown temperature. */
    String scan(Temp2CloudMain main) {
        Host.runFor(700); // packets measured before this point are read first
        // With limit -1, trailing empty pieces are kept, so the piece count is always the marker's
        // occurrences plus one; only differences between counts matter.
        int stops = thermometer.received().split("~\\*#@3,&", -1).length;
        main.listenerStartScan(null);
        // Waits for three more occurrences than before the start. For example, 1 piece counted
        // before means the wait ends at 4 pieces.
        Host.runUntil(10000, () -> thermometer.received().split("~\\*#@3,&", -1).length >= stops + 3);
        Host.runFor(100);
        return text(main, R.id.txtvw4tmp);
    }

    static boolean toastShown(String text) {
        // showedToast searches the whole toast history, not only the latest toast, and is polled
        // until it matches or the limit passes.
        return Host.runUntil(3000, () -> ShadowToast.showedToast(text));
    }

    /** Hands a scanned text back to the main screen as the QR scanner does. */
    static void scanQr(Temp2CloudMain main, String scanned) {
        main.listenerScanQr(null);
        // Takes the scanner request the screen started and answers it with SCAN_SUCESS and the
        // text under TAG_QR_CODE, the way a real scanner result arrives.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, QrCodeActivity.SCAN_SUCESS, new Intent().putExtra(QrCodeActivity.TAG_QR_CODE, scanned));
        Host.runFor(50);
    }

    static void upload(Temp2CloudMain main, String uin, int type) {
        ((TextView) main.findViewById(R.id.tfUniqueId)).setText(uin);
        // type is a spinner position; for example, 0 produces the UIN name EMPLOYEE ID in the
        // uploaded record.
        main.sp.setSelection(type);
        main.listenerCloudConnect(null);
        Host.runFor(50);
    }

    List<String> recordsWithin(long millis, int count) throws IOException {
        Host.runUntil(millis, () -> {
            try {
                // An IOException while reading counts as not there yet, so polling continues.
                return dashboard.records().size() >= count;
            } catch (IOException e) {
                return false;
            }
        });
        // Records are read again after the wait and returned whether or not count was reached;
        // callers check the size themselves.
        return dashboard.records();
    }

    static String field(String record, FileParser.DATA_PKT_FIELDS field) {
        // Limit -1 keeps empty trailing fields, so every DATA_PKT_FIELDS index stays addressable.
        return record.split(",", -1)[field.ordinal()];
    }

    static FileParser appFiles() {
        // A fresh parser reads the settings file, so it shows what was saved rather than what an
        // open screen holds in memory.
        FileParser fileParser = new FileParser(RuntimeEnvironment.getApplication());
        fileParser.configs.readFromFile();
        return fileParser;
    }
}

/*
 * Drives the device side of the app. It covers StartPage's permission requests and scanning a
 * device label with QrCodeActivity's camera. It also covers choosing and bonding a thermometer in
 * ListViewActivity, and handing the chosen device to Temp2CloudMain, both at start-up and from the
 * main menu. Activities started for a result get their results back through receiveResult, one hop
 * at a time. Robolectric's shadows supply Bluetooth, camera frames and permission answers, so each
 * test sets up the hardware state it needs before opening a screen.
 */
package com.t2c.zuppacsfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;
import standin.Host;
import standin.ShadowZt2cDevice;
import standin.Zt2cThermometer;

/** J5-J8 and J16's pair: permissions, device QR scan, device list and pairing, opening the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZt2cDevice.class)
public class DeviceChoiceTest extends MainScreenRig {
    /**
     * Only the NAME value is expected to reach the device list; the other parts are carried but
     * not checked.
     */
    static final String SCANNED = "NAME:ZT2CV180_868440035212334,IMEI:868440035212334,MFD:2020-05,SR:R1";

    /**
     * Grants or denies the whole permission list before the page opens; when granted, waits up to
     * 3 seconds for the page to notice.
     */
    private StartPage openStartPage(boolean permitted) {
        if (permitted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartPage.PERSMISSIONS_LIST);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(StartPage.PERSMISSIONS_LIST);
        }
        StartPage start = open(StartPage.class, new Intent());
        if (permitted) {
            Host.runUntil(3000, () -> start.allPermissionsGranted);
        }
        return start;
    }

    /** One camera frame (NV21), as wide as given, with the text as a QR code inside the viewfinder. */
    static byte[] frameWithQr(String text, Camera.Size size, android.graphics.Rect finder) throws Exception {
        int width = size.width;
        // Using the finder's shorter side keeps the square code inside the viewfinder.
        int side = Math.min(finder.width(), finder.height());
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // An NV21 frame is a luma plane of width × height bytes followed by a chroma plane half
        // that size, so 640 × 480 needs 460800 bytes. Filling with 255 makes the picture white.
        byte[] frame = new byte[width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Rows are width bytes apart, so code pixel (x, y) lands at (top + y) × width
                    // + left + x; only the luma plane is written, and dark modules become 0.
                    frame[(finder.top + y) * width + finder.left + x] = 0;
                }
            }
        }
        return frame;
    }

    /** The system's answer to a permission request, delivered as Android delivers it. */
    static void answer(StartPage start, org.robolectric.shadows.ShadowActivity.PermissionsRequest request, int result) {
        // Permission answers come back through dispatchActivityResult under the
        // "@android:requestPermissions:" who string, which routes them to
        // onRequestPermissionsResult. There is one result because each request here names one
        // permission.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(start).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, android.app.Activity.RESULT_OK, answer);
    }

    private Intent chooseFromList(Intent listIntent) {
        ListViewActivity list = open(ListViewActivity.class, listIntent);
        // Waits up to 8 seconds for the list to finish by itself and returns the result it set, or
        // null when it set none.
        Host.runUntil(8000, list::isFinishing);
        return shadowOf(list).getResultIntent();
    }

    @Test
    public void permissionsAreAskedOneByOneAndBlockButtonsUntilSettled() {
        StartPage start = openStartPage(false);
        // Without permissions, the scan button only shows the refusal toast.
        start.scanQRCode(null);
        assertTrue(ShadowToast.showedToast("Temp2Cloud CANNOT FUNCTION WITHOUT REQUIRED PERMISSIONS"));
        int answered = 0;
        // Each round waits for the page's next request. The loop ends once all are granted, or
        // when 3 seconds pass with neither. Each request must name exactly one permission, and its
        // request code must be that permission's index in PERSMISSIONS_LIST.
        while (Host.runUntil(3000, () -> start.requestForPermission || start.allPermissionsGranted) && !start.allPermissionsGranted) {
            org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
            assertEquals(1, request.requestedPermissions.length);
            assertEquals(StartPage.PERSMISSIONS_LIST[request.requestCode], request.requestedPermissions[0]);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            answer(start, request, PackageManager.PERMISSION_GRANTED);
            answered++;
        }
        // At least six answers were needed, and once all are granted skipToMain must open the
        // device list.
        assertTrue(answered >= 6);
        assertTrue(toastShown("THANK YOU FOR GRANTING PERMISSIONS"));
        start.skipToMain(null);
        assertEquals(ListViewActivity.class.getName(), shadowOf(start).getNextStartedActivityForResult().intent.getComponent().getClassName());

        StartPage refused = openStartPage(false);
        assertTrue(Host.runUntil(6000, () -> shadowOf(refused).getLastRequestedPermission() != null));
        // Refusing the first request brings the restart message. After the started intents are
        // drained, skipToMain must start nothing.
        answer(refused, shadowOf(refused).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        assertTrue(Host.runUntil(6000, () -> ShadowToast.showedToast("Temp2Cloud is a Trusted APP , IT Cannot work without Required Permission , RESTART APP!!")));
        while (shadowOf(refused).getNextStartedActivityForResult() != null) {
            // the permission requests
        }
        refused.skipToMain(null);
        assertNull(shadowOf(refused).getNextStartedActivityForResult());

        StartPage waiting = openStartPage(false);
        // The screens are closed while a request is pending, and their loops must still end.
        assertTrue(Host.runUntil(6000, () -> waiting.requestForPermission));
        closeScreens();
        assertTrue(screenLoopsEnded());
    }

    @Test
    public void withoutBluetoothStartPageAndDeviceListStillOpen() {
        // With no Bluetooth, the start page and the list still open, and the list reports that it
        // cannot enable Bluetooth.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        StartPage start = openStartPage(true);
        start.skipToMain(null);
        open(ListViewActivity.class, shadowOf(start).getNextStartedActivityForResult().intent);
        assertTrue(toastShown("CANNOT ENABLE BLUE-TOOTH"));
    }

    @Test
    public void deviceQrCodeFromCameraOpensListWithItsName() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back camera so the scanner has one to open.
        ShadowCamera.addCameraInfo(0, back);
        StartPage start = openStartPage(true);
        start.scanQRCode(null);
        Intent scan = shadowOf(start).getNextStartedActivityForResult().intent;
        QrCodeActivity qr = open(QrCodeActivity.class, scan);
        // Gives the scanner time to open the camera, then reaches through its private fields to
        // that camera.
        Host.runFor(300);
        Object scanner = ReflectionHelpers.getField(qr, "mScannerView");
        Camera camera = ((CameraWrapper) ReflectionHelpers.getField(scanner, "mCameraWrapper")).mCamera;
        // Declares torch and off as supported flash modes before the flash is toggled.
        shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);

        // The flash icon is reached by position: the first child of the second child of the
        // scanner view's parent.
        ImageView flash = (ImageView) ((android.view.ViewGroup) ((android.view.ViewGroup) qr.findViewById(R.id.zxscan).getParent()).getChildAt(1)).getChildAt(0);
        // Toggling twice must go to torch and then back to off, with the icon following each time.
        qr.listenerEnableFlash(flash);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flashon, shadowOf(flash.getDrawable()).getCreatedFromResId());
        qr.listenerEnableFlash(flash);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flashoff, shadowOf(flash.getDrawable()).getCreatedFromResId());

        // the display reports the preview surface, which Robolectric's SurfaceView never does
        CameraPreview preview = ReflectionHelpers.getField(scanner, "mPreview");
        preview.surfaceCreated(preview.getHolder());
        preview.showCameraPreview();
        Camera.Size size = camera.getParameters().getPreviewSize();
        android.graphics.Rect finder = ((me.dm7.barcodescanner.core.BarcodeScannerView) scanner).getFramingRectInPreview(size.width, size.height);
        // The preview size and the viewfinder in preview coordinates decide where the code is
        // drawn. The frame reaches the scanner as a preview callback, and the activity must finish
        // with SCAN_SUCESS and the full scanned text.
        shadowOf(camera).invokePreviewCallback(frameWithQr(SCANNED, size, finder));
        Host.runUntil(3000, qr::isFinishing);
        assertEquals(QrCodeActivity.SCAN_SUCESS, shadowOf(qr).getResultCode());
        Intent result = shadowOf(qr).getResultIntent();
        assertEquals(SCANNED, result.getStringExtra(QrCodeActivity.TAG_QR_CODE));

        // Given that result, StartPage opens the device list with just the NAME value.
        shadowOf(start).receiveResult(scan, QrCodeActivity.SCAN_SUCESS, result);
        Intent list = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(ListViewActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("ZT2CV180_868440035212334", list.getStringExtra(StartPage.QR_DEVICE_TAG));

        // A scan with no NAME part is refused with a toast.
        shadowOf(start).receiveResult(scan, QrCodeActivity.SCAN_SUCESS, new Intent().putExtra(QrCodeActivity.TAG_QR_CODE, "MFD:2020-05,SR:R1"));
        assertEquals("INVALID SCAN , RETRY!!", ShadowToast.getTextOfLatestToast());
    }

    private static ListView rows(ListViewActivity list) {
        return list.findViewById(R.id.listview4history);
    }

    private static void tap(ListViewActivity list, int row) {
        ListView rows = rows(list);
        // performClick on a freshly built row view reaches only a listener set on that view, so
        // this tap exercises click handling that the adapter attaches in getView.
        rows.getAdapter().getView(row, null, rows).performClick();
    }

    @Test
    public void deviceListBondsScannedOrTappedDevicesAndReportsRefusals() {
        // Given a device name, the list finishes by itself and returns the name, the IMEI part,
        // the model part in slot 4 and BONDED.
        Intent byName = chooseFromList(new Intent().putExtra(StartPage.QR_DEVICE_TAG, DEVICE));
        assertEquals(DEVICE, byName.getStringExtra(StartPage.DEVICE_DETAILS_TAG[0]));
        assertEquals("868440035212334", byName.getStringExtra(StartPage.DEVICE_DETAILS_TAG[1]));
        assertEquals("ZT2CV180", byName.getStringExtra(StartPage.DEVICE_DETAILS_TAG[4]));
        assertEquals(StartPage.BOND_STATUS.BONDED.ordinal(), byName.getIntExtra(StartPage.DEVICE_BOND_STATUS_TAG, -1));

        Zt2cThermometer found = Zt2cThermometer.install("111", "00:11:22:33:44:66", false);
        // An unbonded thermometer shows up only after an ACTION_FOUND broadcast adds it as a
        // second row; tapping that row must bond it and return its name.
        ListViewActivity list = open(ListViewActivity.class, new Intent());
        assertEquals(1, rows(list).getAdapter().getCount());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found.device));
        assertTrue(Host.runUntil(2000, () -> rows(list).getAdapter().getCount() == 2));
        assertEquals("ZT2CV180_111", rows(list).getAdapter().getItem(1));
        tap(list, 1);
        assertTrue(Host.runUntil(6000, list::isFinishing));
        assertEquals("ZT2CV180_111", shadowOf(list).getResultIntent().getStringExtra(StartPage.DEVICE_DETAILS_TAG[0]));
        assertEquals(BluetoothDevice.BOND_BONDED, found.device.getBondState());

        Zt2cThermometer refusing = Zt2cThermometer.install("222", "00:11:22:33:44:77", false);
        // This device refuses bonding. Once discovery finds the scanned name, the list shows the
        // failure dialog, and pressing its OK returns NOT_BONDED.
        shadowOf(refusing.device).setCreatedBond(false);
        ListViewActivity refused = open(ListViewActivity.class, new Intent().putExtra(StartPage.QR_DEVICE_TAG, "ZT2CV180_222"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, refusing.device));
        assertTrue(Host.runUntil(8000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("BT Bonding Fail!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runFor(50);
        assertEquals(StartPage.BOND_STATUS.NOT_BONDED.ordinal(), shadowOf(refused).getResultIntent().getIntExtra(StartPage.DEVICE_BOND_STATUS_TAG, -1));
    }

    @Test
    public void placeholderRowSaysNoDeviceFound() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice nameless = adapter.getRemoteDevice("00:11:22:33:44:99");
        // The only bonded device has no name, so tapping the first row gives the no-device toast
        // instead of choosing anything.
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(Arrays.asList(nameless)));
        ListViewActivity list = open(ListViewActivity.class, new Intent());
        tap(list, 0);
        assertEquals("No Device Found Yet!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenDeviceIsSavedAndOpensMainScreenAndAutoLoginGoesStraightThere() {
        StartPage start = openStartPage(true);
        start.skipToMain(null);
        Intent listIntent = shadowOf(start).getNextStartedActivityForResult().intent;
        // Result code 2 carries the list's choice back. StartPage then starts the main screen with
        // ACTION 1 and the device name, finishes, and stores the name in slot 6 of the users file.
        shadowOf(start).receiveResult(listIntent, 2, chooseFromList(new Intent(listIntent).putExtra(StartPage.QR_DEVICE_TAG, DEVICE)));
        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(Temp2CloudMain.class.getName(), main.getComponent().getClassName());
        assertEquals(1, main.getIntExtra("ACTION", 0));
        assertEquals(DEVICE, main.getStringExtra(StartPage.DEVICE_DETAILS_TAG[0]));
        assertTrue(start.isFinishing());
        FileParser saved = appFiles();
        saved.usersData.readFromFile();
        assertEquals(DEVICE, saved.usersData.userDetails[6]);

        // With AUTO_LOGIN on, a new StartPage skips the choice and opens the main screen with the
        // saved device.
        settings(c -> c.AUTO_LOGIN = 1);
        StartPage next = openStartPage(true);
        Intent straight = shadowOf(next).getNextStartedActivity();
        assertEquals(Temp2CloudMain.class.getName(), straight.getComponent().getClassName());
        assertEquals(DEVICE, straight.getStringExtra(StartPage.DEVICE_DETAILS_TAG[0]));
    }

    /** Picks the device through the menu's "pair", StartPage and the device list, as the main screen gets it back. */
    private void pairFromMenu(Temp2CloudMain main, String device) {
        // The pair item starts StartPage for a result, with DEVICE set to 1. StartPage passes the
        // list's result code 2 back instead of opening a main screen, and the main screen then
        // announces the new device.
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.pair));
        Intent pair = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(1, pair.getIntExtra("DEVICE", 0));
        StartPage start = open(StartPage.class, pair);
        start.skipToMain(null);
        Intent listIntent = shadowOf(start).getNextStartedActivityForResult().intent;
        shadowOf(start).receiveResult(listIntent, 2, chooseFromList(new Intent(listIntent).putExtra(StartPage.QR_DEVICE_TAG, device)));
        assertEquals(2, shadowOf(start).getResultCode());
        shadowOf(main).receiveResult(pair, shadowOf(start).getResultCode(), shadowOf(start).getResultIntent());
        assertTrue(ShadowToast.showedToast("Connecting to New Dev: " + device));
    }

    @Test
    public void mainScreenWithoutDeviceAsksForOneAndTakesItFromPair() {
        Temp2CloudMain main = open(Temp2CloudMain.class, new Intent());
        // With no device, the main screen itself asks StartPage for one, with DEVICE set to 3.
        assertEquals(3, shadowOf(main).getNextStartedActivityForResult().intent.getIntExtra("DEVICE", 0));
        assertEquals(R.drawable.cloudupload, shownImage(main, R.id.btnsubmit));
        pairFromMenu(main, DEVICE);
        assertEquals(DEVICE, main.bluetoothProcessor.btParams.deviceNAME);
    }

    @Test
    public void pairFromMenuReplacesDeviceAndReconnects() {
        // After pairing another installed thermometer, the processor must make it its zCassDevice
        // and, within 10 seconds, send it the command string the test looks for.
        Zt2cThermometer other = Zt2cThermometer.install("333", "00:11:22:33:44:88", true);
        Temp2CloudMain main = openConnected();
        pairFromMenu(main, "ZT2CV180_333");
        assertTrue(Host.runUntil(10000, () -> other.received().contains("~*#@4")));
        assertEquals(other.device, main.bluetoothProcessor.zCassDevice);
    }
}

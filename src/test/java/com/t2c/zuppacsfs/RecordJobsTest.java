/*
 * End-to-end tests of the main screen with the ZT2C thermometer and DashboardServer from
 * MainScreenRig. They cover how scanned QR text becomes the UIN, remarks and ID type, including an
 * optional settings script, and the field layout of a record the dashboard receives. They also
 * cover a failed send that is kept and sent by a later main screen, offline saving to the history
 * CSV, the three operation flows that chain scanner, temperature scan and upload, and location
 * providers feeding a record's location fields. Every test first waits for the connected state.
 */
package com.t2c.zuppacsfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import standin.DashboardServer;
import standin.Host;
import standin.ShadowZt2cDevice;

/** J11-J14 and J17: ID scans, records, operation flows, location and pending records. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZt2cDevice.class)
public class RecordJobsTest extends MainScreenRig {
    /**
     * An ID-card QR payload in XML form. The uid attribute is expected to become the UIN, and a
     * few lower-cased attributes become slash-joined remarks.
     */
    static final String AADHAAR = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><PrintLetterBarcodeData uid=\"123456789012\""
            + " name=\"Ravi Kumar\" gender=\"M\" yob=\"1985\" co=\"S/O X\" house=\"12\" street=\"Main\" loc=\"Adyar\""
            + " vtc=\"Chennai\" po=\"Adyar\" dist=\"Chennai\" state=\"Tamil Nadu\" pc=\"600020\"/>";

    @Test
    public void idScansGiveUinRemarksAndType() {
        Temp2CloudMain main = openConnected();
        scanQr(main, AADHAAR);
        assertEquals("123456789012", text(main, R.id.tfUniqueId));
        // Remarks keep name, yob, house, loc under the key locality and vtc under city, each
        // lower-cased and quoted, joined by slashes; gender, street, pc and the other attributes
        // are left out.
        assertEquals("\"name\":\"ravi kumar\"/\"yob\":\"1985\"/\"house\":\"12\"/\"locality\":\"adyar\"/\"city\":\"chennai\"", main.dataContainer.UINRemarks);
        // Spinner position 1 and UINType 1 both mark this ID-card type.
        assertEquals(1, main.sp.getSelectedItemPosition());
        assertEquals(1, main.dataContainer.UINType);
        assertTrue(ShadowToast.showedToast("AADHAR DETECTED"));

        scanQr(main, "EMP-0042");
        // Plain text becomes the UIN lower-cased, with type 0.
        assertEquals("emp-0042", text(main, R.id.tfUniqueId));
        assertEquals(0, main.dataContainer.UINType);

        scanQr(main, "NAME:ZT2CV180_1,IMEI:1");
        // Text in the NAME:ZT2CV180 form is refused with a toast.
        assertEquals("DONT SCAN ZT2C DEVICE!!!", ShadowToast.getTextOfLatestToast());

        // With APPLY_QR_JS set, the script's result is used instead. Its comma-separated parts
        // become type, UIN and remarks: "2,LIC-77,via script" gives spinner 2, the UIN kept
        // upper-case as LIC-77, and remarks "via script".
        main.fileParser.configs.APPLY_QR_JS = 1;
        main.fileParser.configs.QR_JS = "'2,' + QR_CODE.toUpperCase() + ',via script'";
        scanQr(main, "lic-77");
        assertEquals("LIC-77", text(main, R.id.tfUniqueId));
        assertEquals(2, main.sp.getSelectedItemPosition());
        assertEquals("via script", main.dataContainer.UINRemarks);
    }

    @Test
    public void uploadsReachDashboardAndConfigsAnswerUpdatesSettings() throws Exception {
        Temp2CloudMain main = openConnected();
        upload(main, "EMP-1", 0);
        // Uploading before any temperature has been scanned is refused.
        assertTrue(ShadowToast.showedToast("Upload FAIL : Re-Scan Temp"));
        scan(main);

        upload(main, "NULL", 0);
        // The literal text NULL is refused as a UIN.
        assertEquals("Please Enter Valid UIN or 'DONT CARE'", ShadowToast.getTextOfLatestToast());
        // Type 3 does not upload; it sets GATE-1 as the scanning post, which the next record
        // carries at the end of its remarks as /ScanningPost:GATE-1.
        upload(main, "GATE-1", 3);
        assertTrue(ShadowToast.showedToast("Scanning Post Set"));

        // Queues a settings string for company Zuppa; the test expects the next upload to bring it
        // to the app and the app to apply it.
        dashboard.queueConfigs("Zuppa", "FEVER_THRESHOLD=39.5&ACCESS_SETTINGS=0");
        upload(main, "EMP-1", 0);
        List<String> records = recordsWithin(5000, 1);
        assertEquals(1, records.size());
        String record = records.get(0);
        // A record is one comma-separated line with exactly MAX_NO_OF_FIELDS fields, indexed by
        // DATA_PKT_FIELDS ordinals.
        assertEquals(FileParser.DATA_PKT_FIELDS.MAX_NO_OF_FIELDS.ordinal(), record.split(",", -1).length);
        // The company index comes from userDetails[5] ("20") and the user index from
        // userDetails[4] ("4") of the saved user.
        assertEquals("20", field(record, FileParser.DATA_PKT_FIELDS.FLD_COMPANY_IDX));
        assertEquals("4", field(record, FileParser.DATA_PKT_FIELDS.FLD_USER_IDX));
        assertEquals("EMP-1", field(record, FileParser.DATA_PKT_FIELDS.FLD_UIN_NUMBER));
        assertEquals("EMPLOYEE ID", field(record, FileParser.DATA_PKT_FIELDS.FLD_UIN_NAME));
        assertTrue(field(record, FileParser.DATA_PKT_FIELDS.FLD_UIN_REMARKS).endsWith("/ScanningPost:GATE-1"));
        // The body temperature field holds the scanned reading, 36.6, checked to within 0.01.
        assertEquals(36.6f, Float.parseFloat(field(record, FileParser.DATA_PKT_FIELDS.FLD_BODY_TEMP)), 0.01f);
        assertTrue(field(record, FileParser.DATA_PKT_FIELDS.FLD_DEVICE_NAME).startsWith(DEVICE + "/-/"));

        assertTrue(toastShown("Configs UPD"));
        // Both settings took effect: FEVER_THRESHOLD in the open screen's memory, and
        // ACCESS_SETTINGS in the settings file as read by a fresh parser.
        assertEquals(39.5f, main.fileParser.configs.FEVER_THRESHOLD, 0f);
        assertEquals(0, appFiles().configs.ACCESS_SETTINGS);
    }

    @Test
    public void failedSendsAreWarnedKeptAndSentAfterRestart() throws Exception {
        // The port is kept so a new server can take the same address later; the app meanwhile
        // fails to reach the stopped one.
        int port = dashboard.port();
        dashboard.stop();
        Temp2CloudMain main = openConnected();
        scan(main);
        upload(main, "EMP-9", 0);
        // With the server down, the send fails and the app warns.
        assertTrue(toastShown("DATA NOT SENDING PLEASE CHECK INTERNET"));
        Host.runFor(500);
        main.finish();
        // Runs the rig's teardown early: the screens are destroyed and the server is stopped
        // again. Only what was saved to storage can carry the record into the next screen.
        close();

        // Same port and stub folder as before, so the record reaches the dashboard only if the
        // newly opened main screen sends what was left pending.
        dashboard = new DashboardServer(port, Paths.get("stubs/dashboard"), work.getRoot().toPath()).start();
        openMain();
        List<String> records = recordsWithin(5000, 1);
        assertEquals(1, records.size());
        assertEquals("EMP-9", field(records.get(0), FileParser.DATA_PKT_FIELDS.FLD_UIN_NUMBER));
    }

    @Test
    public void offlineRecordGoesToHistoryCsv() throws Exception {
        // APP_OFFLINE makes the submit button show the not-connected cloud image, and records go
        // to the CSV instead of being sent.
        settings(c -> c.ENABLE_OFFLINE = FileParser.APP_SETT.APP_OFFLINE.ordinal());
        Temp2CloudMain main = openConnected();
        assertEquals(R.drawable.cldntcnct, shownImage(main, R.id.btnsubmit));
        scan(main);
        upload(main, "EMP-5", 0);
        assertTrue(ShadowToast.showedToast("Saved To File"));
        File csv = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Temp2CloudHistory.csv");
        List<String> lines = Files.readAllLines(csv.toPath());
        // One header line plus one record line, and the dashboard received nothing.
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).contains(",EMP-5,"));
        assertEquals(0, dashboard.records().size());
    }

    @Test
    public void regAutoUploadsOnIdScanAndReopensScannerAfterScan() throws Exception {
        // In OPR_REG_AUTO a finished temperature scan opens the QR scanner, and the ID scanned
        // there is uploaded without pressing upload.
        settings(c -> c.OPR_FLOW = FileParser.OPR_FLOW.OPR_REG_AUTO.ordinal());
        Temp2CloudMain main = openConnected();
        scan(main);
        assertTrue(Host.runUntil(3000, () -> shadowOf(main).peekNextStartedActivityForResult() != null));
        Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(QrCodeActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(main).receiveResult(scanner, QrCodeActivity.SCAN_SUCESS, new Intent().putExtra(QrCodeActivity.TAG_QR_CODE, "EMP-3"));
        // The UIN reaches the dashboard lower-cased, as plain scanned text is.
        assertEquals("emp-3", field(recordsWithin(5000, 1).get(0), FileParser.DATA_PKT_FIELDS.FLD_UIN_NUMBER));
    }

    @Test
    public void qrAutoOpensScannerOnConnectAndScansAfterIdScan() {
        // In OPR_QR_AUTO the scanner opens on connect, and an ID result starts a temperature scan
        // without scan being called.
        settings(c -> c.OPR_FLOW = FileParser.OPR_FLOW.OPR_QR_AUTO.ordinal());
        Temp2CloudMain main = openConnected();
        assertTrue(Host.runUntil(3000, () -> shadowOf(main).peekNextStartedActivityForResult() != null));
        Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(scanner, QrCodeActivity.SCAN_SUCESS, new Intent().putExtra(QrCodeActivity.TAG_QR_CODE, "EMP-4"));
        // The thermometer's received text must contain this string once the ID result has been
        // handed back.
        assertTrue(thermometer.received().contains("~*#@2,&"));
        assertTrue(Host.runUntil(8000, () -> ShadowToast.showedToast("SCANNING DONE!!")));
    }

    @Test
    public void regUploadOnQrUploadsOnIdScan() throws Exception {
        // In OPR_REG_UPLD_ON_QR the scanner is opened by hand after a temperature scan, and the ID
        // scan alone uploads the record.
        settings(c -> c.OPR_FLOW = FileParser.OPR_FLOW.OPR_REG_UPLD_ON_QR.ordinal());
        Temp2CloudMain main = openConnected();
        scan(main);
        scanQr(main, "EMP-6");
        assertEquals("emp-6", field(recordsWithin(5000, 1).get(0), FileParser.DATA_PKT_FIELDS.FLD_UIN_NUMBER));
    }

    @Test
    public void locationFollowsProvidersAndReachesRecords() throws Exception {
        // APP_ONLINE_GPS turns location on. With both the GPS and network providers disabled,
        // opening the screen shows a GPS dialog and the not-connected GPS image.
        settings(c -> c.ENABLE_OFFLINE = FileParser.APP_SETT.APP_ONLINE_GPS.ordinal());
        LocationManager locations = (LocationManager) Host.prepareDevice().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Temp2CloudMain main = openConnected();
        assertEquals("GPS", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(R.drawable.gpsntcnct, shownImage(main, R.id.imgv4gps));

        Geocoder geocoder = new Geocoder(main);
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "12 Main Rd, Adyar, Chennai");
        // The geocoder answers any lookup with this one address; placing it in the screen's
        // location finder makes the fix below resolve through it.
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
        main.locationFinder.geocoder = geocoder;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(13.0067);
        fix.setLongitude(80.2578);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        // Enabling GPS with a last-known fix timed at the current clock lets the screen pick it
        // up; geoCode being set and the locked image show that it did.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        assertTrue(Host.runUntil(6000, () -> main.globalLoc.geoCode != null));
        assertEquals(R.drawable.gpslocked, shownImage(main, R.id.imgv4gps));

        scan(main);
        upload(main, "EMP-2", 0);
        String record = recordsWithin(5000, 1).get(0);
        // Provider 2 for this GPS fix, latitude and longitude as given, and accuracy 8 written as
        // 8.0 into the elevation field. The address has its commas turned into slashes: "12 Main
        // Rd, Adyar, Chennai" becomes "12 Main Rd/ Adyar/ Chennai".
        assertEquals("2", field(record, FileParser.DATA_PKT_FIELDS.FLD_LOCATION_PROVIDER));
        assertEquals("13.0067", field(record, FileParser.DATA_PKT_FIELDS.FLD_LATITUDE));
        assertEquals("80.2578", field(record, FileParser.DATA_PKT_FIELDS.FLD_LONGITUDE));
        assertEquals("8.0", field(record, FileParser.DATA_PKT_FIELDS.FLD_ELEVATION));
        assertEquals("12 Main Rd/ Adyar/ Chennai", field(record, FileParser.DATA_PKT_FIELDS.FLD_GEOCODE_DATA));

        // Disabling GPS again must switch the image back to not connected within the limit.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertTrue(Host.runUntil(3000, () -> shownImage(main, R.id.imgv4gps) == R.drawable.gpsntcnct));
    }
}

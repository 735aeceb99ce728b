package com.t2c.zuppacsfs;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.evgenii.jsevaluator.JsEvaluator;
import com.evgenii.jsevaluator.interfaces.JsCallback;
import com.marcinmoskala.arcseekbar.ArcSeekBar;

import java.util.ArrayList;
import java.util.List;

public class Temp2CloudMain extends AppCompatActivity{

    // CONSTANTS //
    public static final String TAG = "MAIN";
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
     * which screen returned.
     */
    public static final int QR_SCANNER_REQ_CODE = 1,INVALID_REQ_CODE = 0;
    public static final int BT_SELECT_REQ_CODE = 2,LOC_SERVICE_REQ_CODE = 3;
    public static final int START_UP_SERVICE_REQ_CODE = 4;
    public static final int OPTION_SERVICE_REQ_CODE = 6;
    public static final int ENTITY_SERVICE_REQ_CODE = 7;
    public static final int LOGIN_SERVICE_REQ_CODE = 8;
    public static final int ABOUT_BROWSER_REQ_CODE = 9;

    /**
     * Keys sent to StartPage as the "DEVICE" extra by beginStartPairPage: DEV_INVALID when the
     * given name lacks "ZT2C", DEV_NULL_FL when no name arrived, DEV_NAME_OK from the Pair menu
     * item.
     */
    public static final int DEV_ERROR = 0;
    public static final int DEV_NAME_OK = 1;
    public static final int DEV_INVALID = 2;
    public static final int DEV_NULL_FL = 3;
    /**
     * Pause between loop passes, also used between Bluetooth enable attempts in setup; with loop's
     * own work added, one pass takes a little over 100 ms.
     */
    public static final int THREAD_SLEEP_TIME = 100; //msec
    /**
     * Compared against System.currentTimeMillis differences in process1HzTask; since that check
     * runs once per second, the next automatic ID scan starts at the first 1 Hz tick after 900 ms
     * have passed.
     */
    public static final float AUTO_MODE_DLY = 900; //ms
    /**
     * MIN_TEMP and NORMAL_PERCENT shape the range bar in updateUI: readings from MIN_TEMP up to
     * the abnormal threshold fill 0 to 50 percent of it.
     */
    public static final float MIN_TEMP = 28;
    public static final float NORMAL_PERCENT = 50.0f;
    /**
     * Beep durations in milliseconds, passed straight to ToneGenerator.startTone through
     * executeBeep.
     */
    public static final int LONG_BEEP_TIME = 500;
    public static final int SHORT_BEEP_TIME = 180;
    /**
     * Counted in 1 Hz ticks, so the battery and ambient readouts refresh about every two seconds
     * while connected.
     */
    public static final int BATTERY_UPD_INTERVAL = 2;
    /**
     * Divisors of frameCounter in loop: with one frame about every 100 ms, 1 runs every frame, 2
     * every other frame and 10 every tenth, giving the nominal 10, 5 and 1 Hz rates.
     */
    public static final int TASK_1HZ = 10;
    public static final int TASK_5HZ = 2;
    public static final int TASK_10HZ = 1;
    /**
     * A sampling window that has received no body readings is ended after this many
     * SCAN_SAMPLING_TIME periods by feeding zeros into the averager lists.
     */
    public static final int MAX_SAMPLE_KILL_FACTOR = 3;
    /**
     * Quoted keys that label the values decodeQr copies into the Aadhaar remarks; index 0 is not
     * used there, since the uid becomes the UIN itself.
     */
    public static final String[] AADHAR_TAGS = {"\"uid\"","\"name\"","\"yob\"","\"house\"","\"locality\"","\"city\""};


    public static final String TITLE_BAR_COLOR = "#40C4FF";

    /**
     * Indices into the boolean array checkGPS returns: IDX_GPS for the GPS provider, IDX_PASV for
     * the network provider.
     */
    enum PROVIDER_IDX {
        IDX_GPS, IDX_PASV,
    }

    enum ToneType{
        SCANNING_TONE,
        SCANNED_TONE,
        ERROR_TONE,
        HIGH_TEMP_TONE,
        ABNORMAL_TEMP_TONE,
    }

    /**
     * Latest location fix as text, written by refreshLocations on the UI thread and read by
     * DataContainer.processGPSInt at upload time; each field stays null until the first successful
     * lookup.
     */
    class GlobalLocations {
        String lat = null;
        String lon = null;
        String elev = null;
        String acc = null;
        String geoCode = null;
    }

    Intent genericIntent;
    ServerInterfaceCore srvCore;
    ArcSeekBar tmprangebar;
    /**
     * ID text field; onActivityResult and listenerScanQr look it up before decodeQr writes the
     * decoded ID into it.
     */
    TextView txvUin = null;
    private boolean isFirstConn = false;
    /**
     * Incremented once per loop pass; its remainders against the TASK_* divisors pick which rate
     * tasks run.
     */
    private int frameCounter = 0;
    /**
     * Set by startScan and cleared by process1HzTask when the sampling window ends; prevSampTime
     * is the window start in millis() time.
     */
    private boolean  beginSampling = false;
    private long prevSampTime = 0;
    /**
     * Remembers the last seen connection state so process1HzTask acts only on changes: clearing
     * the page and possibly opening a QR scan on connect, resetting the readouts on disconnect.
     */
    private boolean firstConn = false;
    private int battUpdCnts = 0;
    private  String ambientTemp = "0*C";
    private String battLvl = " 0%";
    /**
     * Set when a sample finishes; with pScanTime it delays the next automatic ID scan in the
     * OPR_REG_AUTO flow.
     */
    private boolean justScanned = false;
    private long pScanTime = 0;
    /**
     * Last GPS icon state drawn, so processGPS redraws the icon only when provider availability
     * changes.
     */
    private boolean pLockState = false;
    ImageView gpsSymbol = null;
    /**
     * Per-reading ID and location fields plus the upload routine; the activity keeps one instance
     * in dataContainer. UINType -1 means no ID type is chosen, and uploadToServer refuses to send
     * until it is 0 or more. ScanP, the scanning post set from listenerCloudConnect, is not reset
     * by clearData, so it carries over to every later reading.
     */
    public class DataContainer{
        String UIN;
        String UINRemarks;
        String ScanP = "null";
        int UINType = -1;
        /**
         * These defaults of "0" and "NULL" are what a record carries if no location fix has ever
         * arrived.
         */
        String locProvider="0";
        String lat="0",lon="0",elev="0";
        String geoCode = "NULL";

        /**
         * Called by beginQrScan so a new scan starts with no ID; ScanP and the location fields are
         * kept.
         */
        public void clearData(){
            UINType = -1;
            UIN= "";
            UINRemarks = "";
        }
    /**
     * Commas become '/', so "12 Main Rd, Town" is sent as "12 Main Rd/ Town".
     */
    public String getServerCompatableString(String s){
            return s.replace(",","/");
    }

    /**
     * Copies the latest GlobalLocations strings into this record; a null source field keeps the
     * previous value, so a missing fix sends the last known one or the "0" default. elev takes
     * globalLoc.acc, the accuracy figure, and locProvider records locProviderInt as set by
     * checkGPS (2 GPS, 1 network, 0 none).
     */
    public void processGPSInt(){
        if(globalLoc != null) {
            if(globalLoc.lat != null){
                lat = globalLoc.lat;
            }
            if(globalLoc.lon != null){
                lon = globalLoc.lon;
            }
            if(globalLoc.acc != null){
                elev = globalLoc.acc;
            }
            if(globalLoc.geoCode != null){
                geoCode = getServerCompatableString(globalLoc.geoCode);
            }
            locProvider = ""+locProviderInt;
        }
    }

    /**
     * Builds one record as a String array indexed by FileParser.DATA_PKT_FIELDS ordinals and hands
     * it to the data package. It sends only when the last temperature output string is non-empty
     * and an ID type is chosen; otherwise it shows a notice and leaves the fields untouched. In
     * the online settings with netAccess the record goes to the buffer that process5HzTask drains,
     * otherwise into the local log. It is called on dataContainer, so the clears at the end reset
     * this same object's ID fields.
     */
    public void uploadToServer(){
        if(bluetoothProcessor.btParams.outputTempString != null) {
            if (bluetoothProcessor.btParams.outputTempString.length() > 0) {
                if(dataContainer.UINType >= 0) {
                    processGPSInt();
                    String[] dataSnd = new String[FileParser.DATA_PKT_FIELDS.MAX_NO_OF_FIELDS.ordinal()];
                    // dataPackage is set up in onCreate only when a device name was known, so it
                    // is created here if still missing.
                    if(fileParser.dataPackage == null){
                        fileParser.initializeDataPackage();
                    }
                    //PROTOCOLS
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_PROTOCOL_VER.ordinal()] = "1.2";
                    //COMPANY
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_COMPANY_IDX.ordinal()] = fileParser.usersData.userDetails[5];
                    //USER
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_USER_IDX.ordinal()] = fileParser.usersData.userDetails[4];
                    //DEVICE NAMES
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_DEVICE_NAME.ordinal()] = bluetoothProcessor.btParams.deviceNAME + "/-/" + fileParser.getDeviceUniqueId();
                    //MILLIS
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_GLOBAL_MILLIS.ordinal()] = "" + FileParser.getGlobalMillis();
                    //TO SERVER TIME TZ
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_TZ.ordinal()] = "" + FileParser.getTz();
                    //DATE
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_DATE.ordinal()] = "" + FileParser.getServerDate();
                    //TIME
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_TIME.ordinal()] = "" + FileParser.getServerTime();
                    //TEMPERATURE
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_BODY_TEMP.ordinal()] = "" + bluetoothProcessor.btParams.bodyAvg;
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_SURF_TEMP.ordinal()] = "" + bluetoothProcessor.btParams.surfAvg;
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_SCAN_STATUS.ordinal()] = "" + bluetoothProcessor.btParams.internalScanStatus;
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_AMB_TEMP.ordinal()] = "" + bluetoothProcessor.btParams.ambRaw;
                    // Two values share this field, joined by "/-/": the ambient-compensation
                    // system parameter and the battery percentage.
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_AMB_COMP.ordinal()] = bluetoothProcessor.btParams.systemParams[BluetoothProcessor.SYSTEM_PARAMS_FIELDS.SYS_APPLY_AMB_COMP.ordinal()] + "/-/" + bluetoothProcessor.btParams.batteryPercentage;
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_IRLEVEL.ordinal()] = "" + bluetoothProcessor.btParams.irLevel;
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_DIFF.ordinal()] = "" + bluetoothProcessor.btParams.diffRd;
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_OBJ_DET.ordinal()] = "" + bluetoothProcessor.btParams.objDetected;
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_ACC.ordinal()] = "" + bluetoothProcessor.btParams.irDetectionAccuracy;
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_OPR_MODE.ordinal()] = bluetoothProcessor.btParams.systemParams[BluetoothProcessor.SYSTEM_PARAMS_FIELDS.SYS_OPR_MODE.ordinal()];
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_FLOW_STATUS.ordinal()] = "" + fileParser.configs.OPR_FLOW;
                    //UIN TYPES
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_UIN_NUMBER.ordinal()] = UIN;
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_UIN_TYPE_IDX.ordinal()] = "" + UINType;
                    // idTypes is indexed by the type number, so UINType must lie within the list
                    // built in onCreate, whose positions match the spinner.
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_UIN_NAME.ordinal()] = idTypes[UINType];
                    // The scanning post rides along in the remarks: remarks "NULL" with no post
                    // set give "NULL/ScanningPost:null"; with post "P1" they give
                    // "NULL/ScanningPost:P1".
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_UIN_REMARKS.ordinal()] = UINRemarks+"/ScanningPost:"+ScanP;
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_UIN_SCANNING_POST.ordinal()] = fileParser.usersData.userDetails[2];
                    //LOCATION
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_LOCATION_PROVIDER.ordinal()] = locProvider;
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_LATITUDE.ordinal()] = lat;
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_LONGITUDE.ordinal()] = lon;
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_ELEVATION.ordinal()] = elev;
                    dataSnd[FileParser.DATA_PKT_FIELDS.FLD_GEOCODE_DATA.ordinal()] = geoCode;

                    // Only the two online settings with netAccess true queue the record for
                    // sending; offline settings, or online ones after the stored login was found
                    // offline, write it to the local log.
                    if (((fileParser.configs.ENABLE_OFFLINE== FileParser.APP_SETT.APP_ONLINE_GPS.ordinal()) || (fileParser.configs.ENABLE_OFFLINE == FileParser.APP_SETT.APP_ONLINE.ordinal()))&&(netAccess)) {
                        if (fileParser.dataPackage.addIntoBuffer(dataSnd)) {
                            showNotif("Upd SERVER");
                        }
                    } else {
                        if (fileParser.dataPackage.writeIntoLocalLog(dataSnd)) {
                            showNotif("Saved To File");
                        }
                    }
                    //CLEAR FLAGS
                    dataContainer.UIN = "";
                    dataContainer.UINType=-1;
                    dataContainer.UINRemarks = "";
                }
                else{
                    showNotif("Please enter valid UIN TYPE");
                }
            }
            else{
                showNotif("Upload FAIL : Re-Scan Temp");
            }
        }
        else{
            showNotif("Upload FAIL : Re-Scan Temp");
        }

    }

    }
    /**
     * State of the QR scan screen: beginQrScan resets it, onActivityResult stores the scanned text
     * and clears isScanning, and process1HzTask closes the scan screen if the device drops while
     * isScanning is true.
     */
    public class QRCodeScannerParams {
        public int startQrScanner, scanningSucess;
        public String scannedString;
        public String scannedStringType;
        public long scannedMillis;
        public boolean isScanning;
    }

    /**
     * Opens QrCodeActivity with the given ACTION extra; the result returns to onActivityResult
     * under QR_SCANNER_REQ_CODE. Clearing dataContainer first sets UINType to -1 and empties the
     * ID, so the previous ID is not reused for the new reading.
     */
    public void beginQrScan(int action){
        qrParams.isScanning = true;
        qrParams.startQrScanner = 0;
        qrParams.scanningSucess = 0;
        qrParams.scannedStringType = "";
        qrParams.scannedString = "";
        qrParams.scannedMillis = 0;
        genericIntent = new Intent(getBaseContext(), QrCodeActivity.class);
        genericIntent.putExtra("ACTION",action);
        dataContainer.clearData();
        startActivityForResult(genericIntent, QR_SCANNER_REQ_CODE);
    }

    ToggleButton btnBodytoSurf = null;
    ImageView btImageView = null;
    ProgressBar loadingProgressBar = null;
    ToggleButton btnCtoF = null;
    /**
     * Several view fields, txv4prf above all, are rebound with findViewById to different views as
     * methods need them, so each holds whichever view was looked up last.
     */
    TextView txv4prf = null;
    ImageView cloudSymbol = null;
    TextView lblBattPercent = null;
    ImageView battImage = null;
    ProgressBar battProgress = null;

    /**
     * One generator on the alarm stream at full volume serves every beep; executeBeep posts to the
     * UI thread before using it.
     */
    ToneGenerator toneGen1 = new ToneGenerator(
            AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);

    // CLASS VARIABLES //
    BluetoothProcessor bluetoothProcessor = null;
    LocationFinder locationFinder = null;
    LocationManager service = null;
    /**
     * looper holds the endless loop and asyncTask runs it on a background thread, started once in
     * setup; an AsyncTask instance can be executed only once, so setup must not run twice on the
     * same activity.
     */
    private MainLoop looper = new MainLoop();
    private boolean uploadToSrv = false;
    MainLoopTask asyncTask = new MainLoopTask();
    BluetoothAdapter myBluetooth = null;
    Spinner sp = null;

    // JSEVALUATOR //
    private String[] idTypes;
    /**
     * Runs the configured QR_JS script for processQRJSParser; results arrive through JsCallback.
     */
    JsEvaluator jsEvaluator = new JsEvaluator(this);

    private boolean threadRun = true;
    private boolean threadRunHTTP = true;
    private boolean recReg = false;
    /**
     * 0 none, 1 network, 2 GPS, set by checkGPS and copied into each record by processGPSInt.
     */
    protected int locProviderInt = 0;
    /**
     * Decides whether uploadToServer queues records for the server and whether process5HzTask
     * sends; cleared by the offline settings or by a stored login not marked "0".
     */
    private boolean netAccess = true;
    FileParser fileParser = null;
    QRCodeScannerParams qrParams = new QRCodeScannerParams();
    int cntr = 0;
    DataContainer dataContainer = new DataContainer();

    // INLINE SERVICES //
    private class MainLoopTask extends AsyncTask<String, String ,String> {
        @Override
        protected String doInBackground(String... params)
        {
            looper.run();
            return "";
        }
    }

    /**
     * Each pass runs loop and then sleeps; an interrupt only cuts one sleep short, and the loop
     * keeps going until it reads threadRun as false.
     */
    class MainLoop
    {
        public void run()
        {
            while (true)
            {
                if(threadRun == true){
                    loop();
                    try{
                        Thread.sleep(THREAD_SLEEP_TIME);
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }
                else{
                    break; // Breaks the looper once threadRun is cleared
                }
            }
        }
    }

    //#########JSPARSER######
    public void processQRJSParser(final String in){
        // Runs the configured QR_JS script with the scanned text bound to the JS variable QR_CODE.
        // The script's result is read as "type,id,remarks" or as a bare ID, and the callback then
        // applies the same OPR_FLOW step as decodeQr. Evaluation is asynchronous, so decodeQr has
        // already returned when the callback fills dataContainer.
        try {
            dataContainer.UINType = -1; // -1 represents initial condition
            // Escape the scanned text so it stays inside the JS string literal
            String jscall = "var QR_CODE='" + in.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "';";
            // The configured script is appended after the declaration so it runs with QR_CODE
            // already defined.
            String jscallAppend = fileParser.configs.QR_JS;
            String jsscript = jscall + jscallAppend;

            Log.d("JSHDR: ", jsscript);
            jsEvaluator.evaluate(jsscript, new JsCallback() {
                @Override
                public void onResult(String result) {
                    if (result != null) {
                        if (result.length() > 0) {
                            // A comma at index 1 or later means a typed result: "2,ABC,guest" sets
                            // type 2, UIN ABC and remarks guest. A leading comma gives index 0 and
                            // falls to the else branch, so ",ABC" is taken whole as the UIN with
                            // type 0. A negative type leaves UINType at -1, which the fallback
                            // below catches.
                            if (result.indexOf(",") > 0) {
                                String schemePart[] = result.split(",");
                                if (schemePart.length > 0) {
                                    if (schemePart[0].length() > 0) {
                                        int idx = Integer.parseInt(schemePart[0]);
                                        if (idx >= 0) {
                                            dataContainer.UINType = idx;
                                        }
                                        if (schemePart.length > 1) {
                                            if (schemePart[1].length() > 0) {
                                                dataContainer.UIN = schemePart[1];
                                            }
                                            if (schemePart.length > 2) {
                                                if (schemePart[2].length() > 0) {
                                                    dataContainer.UINRemarks = schemePart[2];
                                                }
                                            }
                                        }
                                    }
                                }
                            } else { // No type given, use the first id type
                                dataContainer.UINType = 0;
                                dataContainer.UIN = result;
                            }
                        }
                    }
                    // An empty or null result, or a negative type, ends here: the raw scanned text
                    // becomes the UIN under the first ID type.
                    if(dataContainer.UINType < 0){ // Scheme invalid
                        dataContainer.UINType = 0;
                        dataContainer.UIN = in;
                    }

                    if (dataContainer.UINType >= 0) { // if its 0 still we scan it
                        // The text field and spinner show the parsed ID and type; spinner
                        // positions match idTypes indices.
                        txvUin.setText(dataContainer.UIN);
                        sp.setSelection(dataContainer.UINType);
                        // The two upload flows send at once, OPR_QR_AUTO starts a temperature
                        // sample, and any other flow waits for the upload button.
                        if (fileParser.configs.OPR_FLOW == FileParser.OPR_FLOW.OPR_REG_AUTO.ordinal()) { // AUTO
                            dataContainer.uploadToServer(); // Force Upload to Server
                        }
                        else if (fileParser.configs.OPR_FLOW == FileParser.OPR_FLOW.OPR_QR_AUTO.ordinal()) { // Begin Auto Temp Scan
                            startScan(true);
                        }
                        else if (fileParser.configs.OPR_FLOW == FileParser.OPR_FLOW.OPR_REG_UPLD_ON_QR.ordinal()) { // AUTO
                            dataContainer.uploadToServer(); // Force Upload to Server
                        }
                    }

                }

                @Override
                public void onError(String message) {
                    // UINType -1 makes uploadToServer refuse until a new scan or the upload button
                    // sets a type.
                    dataContainer.UINType = -1;
                    showNotif("QR SCAN FAIL!!!! , RETRY");
                }
            });
        }
        catch (Exception e){
            // Exceptions thrown while building or starting the evaluation land here.
            e.printStackTrace();
            showNotif("QR SCAN FAIL!!!! , RETRY");
            if(fileParser.configs.APPLY_QR_JS == 1){ // Invaidating js file to not enter js call again and again
                fileParser.configs.APPLY_QR_JS = 0;
                fileParser.configs.writeToFile();
            }
        }
    }
    //######################
    public int getAADHARIdx(){
        // Returns the first idTypes position whose lower-cased name contains "adhar", which also
        // covers "aadhar"; -1 when none. When the configured list has no such name, onCreate
        // appends "AADHAR CARD", so it is then always found.
        int aadharidx = -1;
        for (int idx=0;idx < idTypes.length;idx++){
            if((idTypes[idx].toLowerCase().contains("aadhar")) || (idTypes[idx].toLowerCase().contains("adhar"))){
                aadharidx = idx;
                break;
            }
        }
        return aadharidx;
    }

    /*
    Aadhaar QR codes carry an XML element whose attributes include
    uid, name, yob, house, po and dist.
     */

    public boolean decodeQr(String in){
        // Turns scanned QR text into the ID for the next record. Text containing "zt2c" in any
        // case is refused. Text with all the Aadhaar keywords has its uid taken as the ID and
        // name, yob, house, po and dist packed into the remarks; other text is used whole, either
        // directly or through the JS parser. The return value says only whether the Aadhaar
        // keywords matched.
        boolean aadharsucess = false;
        boolean applyOprFlow = false;
        // Both copies are lower-cased, so a non-Aadhaar ID is stored and shown in lower case, and
        // the ZT2C check ignores case.
        String qrIn = in.toLowerCase();
        String qrInUser = in.toLowerCase();
        String qrInRemarks = "NULL";
        //Check if its our qr
        if(!qrIn.contains("ZT2C".toLowerCase())){

            //Check if its Aadhar

            if((qrIn.contains("uid")) && (qrIn.contains("name")) && (qrIn.contains("xml")) && (qrIn.contains("house")) && (qrIn.contains("yob"))){
                // The five keywords are plain substring tests; any QR text containing all of them
                // is treated as Aadhaar.
                aadharsucess = true;
                int uidSearchID = qrIn.indexOf("uid");
                // A "uid" at index 0 skips extraction: aadharsucess stays true, but the UIN is the
                // whole lower-cased text and the remarks stay "NULL".
                if(uidSearchID >0 ){
                    int uidStartSearchID,uidStopSearchID;
                    String uidString = "";
                    // Each value is the text between the first two double quotes after its
                    // keyword, e.g. uid="x1" name="ab" gives "x1" and then "ab". Each search
                    // starts from the previous value's closing quote, so the attributes are
                    // expected in the order uid, name, yob, house, po, dist.
                    uidStartSearchID = qrIn.indexOf('"',uidSearchID); //First "
                    uidStopSearchID = qrIn.indexOf('"',uidStartSearchID + 1); //Second "
                    if((uidStartSearchID >= 0) && (uidStopSearchID >= 0)){
                        uidString = qrIn.substring(uidStartSearchID + 1,uidStopSearchID);
                    }

                    int nameStartSearchID,nameStopSearchID;
                    String nameString = "";
                    int nameSearchID = qrIn.indexOf("name",uidStopSearchID);
                    nameStartSearchID = qrIn.indexOf('"',nameSearchID); //First "
                    nameStopSearchID = qrIn.indexOf('"',nameStartSearchID+1); //Second "
                    if((nameStartSearchID >= 0) && (nameStopSearchID >= 0)){
                        nameString = qrIn.substring(nameStartSearchID + 1, nameStopSearchID);
                    }
                    // Remarks are built as
                    // "name":"v"/"yob":"v"/"house":"v"/"locality":"v"/"city":"v", with NA for any
                    // value not found; the po value fills the locality slot and dist the city
                    // slot.
                    if(nameString.length() > 0){
                        qrInRemarks = AADHAR_TAGS[1]+":\""+nameString+"\"";
                    }
                    else{
                        qrInRemarks = AADHAR_TAGS[1]+":\""+"NA"+"\"";
                    }

                    int yobStartSearchID,yobStopSearchID;
                    String yobString = "";
                    int yobSearchID = qrIn.indexOf("yob",nameStopSearchID);
                    yobStartSearchID = qrIn.indexOf('"',yobSearchID); //First "
                    yobStopSearchID = qrIn.indexOf('"',yobStartSearchID+1); //Second "
                    if((yobStartSearchID >= 0) && (yobStopSearchID >= 0)){
                        yobString = qrIn.substring(yobStartSearchID + 1, yobStopSearchID);
                    }
                    if(yobString.length() > 0){
                        qrInRemarks+="/"+AADHAR_TAGS[2]+":\""+yobString+"\"";
                    }
                    else{
                        qrInRemarks+="/"+AADHAR_TAGS[2]+":\""+"NA"+"\"";
                    }

                    int houseStartSearchID,houseStopSearchID;
                    String houseString = "";
                    int houseSearchID = qrIn.indexOf("house",yobStopSearchID);
                    houseStartSearchID = qrIn.indexOf('"',houseSearchID); //First "
                    houseStopSearchID = qrIn.indexOf('"',houseStartSearchID+1); //Second "
                    if((houseStartSearchID >= 0) && (houseStopSearchID >= 0)){
                        houseString = qrIn.substring(houseStartSearchID + 1, houseStopSearchID);
                    }
                    if(houseString.length() > 0){
                        qrInRemarks+="/"+AADHAR_TAGS[3]+":\""+houseString+"\"";
                    }
                    else{
                        qrInRemarks+="/"+AADHAR_TAGS[3]+":\""+"NA"+"\"";
                    }

                    int poStartSearchID,poStopSearchID;
                    String poString = "";
                    // The first "po" substring after the house value is taken, whatever attribute
                    // it sits in.
                    int poSearchID = qrIn.indexOf("po",houseStopSearchID);
                    poStartSearchID = qrIn.indexOf('"',poSearchID); //First "
                    poStopSearchID = qrIn.indexOf('"',poStartSearchID+1); //Second "
                    if((poStartSearchID >= 0) && (poStopSearchID >= 0)){
                        poString = qrIn.substring(poStartSearchID + 1, poStopSearchID);
                    }
                    if(poString.length() > 0){
                        qrInRemarks+="/"+AADHAR_TAGS[4]+":\""+poString+"\"";
                    }
                    else{
                        qrInRemarks+="/"+AADHAR_TAGS[4]+":\""+"NA"+"\"";
                    }

                    int distStartSearchID,distStopSearchID;
                    String distString = "";
                    int distSearchID = qrIn.indexOf("dist",poStopSearchID);
                    distStartSearchID = qrIn.indexOf('"',distSearchID); //First "
                    distStopSearchID = qrIn.indexOf('"',distStartSearchID+1); //Second "
                    if((distStartSearchID >= 0) && (distStopSearchID >= 0)){
                        distString = qrIn.substring(distStartSearchID + 1, distStopSearchID);
                    }
                    if(distString.length() > 0){
                        qrInRemarks+="/"+AADHAR_TAGS[5]+":\""+distString+"\"";
                    }
                    else{
                        qrInRemarks+="/"+AADHAR_TAGS[5]+":\""+"NA"+"\"";
                    }

                    // The uid replaces the raw text as the ID; when no quoted uid was found this
                    // is an empty string and the block below is skipped.
                    qrInUser = uidString;
                }

            }

            // An empty ID changes nothing: the field, dataContainer and the flow step are left as
            // they were.
            if(qrInUser.length() > 0) {
                txvUin.setText(qrInUser);
                dataContainer.UIN = qrInUser;
                dataContainer.UINRemarks = qrInRemarks;

                if(aadharsucess == false) { // NOT AADHAR
                    dataContainer.UINType = 0;
                    // With the JS parser enabled, the type 0 set above is reset to -1 inside
                    // processQRJSParser and decided by the script result, and applyOprFlow stays
                    // false so the callback runs the flow step instead.
                    if ((fileParser.configs.APPLY_QR_JS == 1) && (fileParser.configs.QR_JS != null)) {
                        processQRJSParser(qrInUser); // JSPARSER DOES THE OPERATION FROM HERE ON
                    }
                    else{
                        applyOprFlow = true;
                    }
                }
                else{
                    // A match at position 0 and no match both end as type 0.
                    if (getAADHARIdx() > 0) {
                        sp.setSelection(getAADHARIdx());
                        showNotif("AADHAR DETECTED");
                        dataContainer.UINType = getAADHARIdx();
                    }
                    else{
                        dataContainer.UINType = 0;
                    }
                    applyOprFlow = true;
                }

                if (applyOprFlow == true) {// Skipped when the JS parser took over
                    if (fileParser.configs.OPR_FLOW == FileParser.OPR_FLOW.OPR_REG_AUTO.ordinal()) { // AUTO
                        dataContainer.uploadToServer(); // Force Upload to Server
                    } else if (fileParser.configs.OPR_FLOW == FileParser.OPR_FLOW.OPR_QR_AUTO.ordinal()) { // Begin Auto Temp Scan
                        startScan(true);
                    }
                    else if (fileParser.configs.OPR_FLOW == FileParser.OPR_FLOW.OPR_REG_UPLD_ON_QR.ordinal()) { // AUTO
                        dataContainer.uploadToServer(); // Force Upload to Server
                    }
                }
            }
        }
        else{
            showNotif("DONT SCAN ZT2C DEVICE!!!");
        }


        // true whenever the Aadhaar keywords matched, even if no uid was extracted.
        return aadharsucess;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Routes returning screens by request code. Results without data skip the switch; only the
        // About case reacts then, since a browser view returns no data.
        super.onActivityResult(requestCode,resultCode,data);
        //if the data exists
        if(data != null) {
            //switching on requestcode
            switch (requestCode) {
                case INVALID_REQ_CODE:
                    Log.e(TAG,"INTERNAL ERROR!!");
                    break;
                case  QR_SCANNER_REQ_CODE:
                    qrParams.scannedString = data.getStringExtra(QrCodeActivity.TAG_QR_CODE);
                    // decodeQr writes into txvUin, so it is looked up here before decoding.
                    txvUin = findViewById(R.id.tfUniqueId);
                    decodeQr(qrParams.scannedString);
                    // Cleared after decoding so process1HzTask no longer tries to close the scan
                    // screen.
                    qrParams.isScanning = false;
                    break;
                case  ENTITY_SERVICE_REQ_CODE:
                    //readFromFile data
                    if(fileParser.usersData.readFromFile() == false){
                        fileParser.usersData.writeToFile();
                    }
                    else{
                        // "0" in userDetails[0] marks an online login, with the same meaning as in
                        // onCreate. The server keys and the online state follow the stored login.
                        initSrv();
                        netAccess = fileParser.usersData.userDetails[0].equals("0") && ((fileParser.configs.ENABLE_OFFLINE == FileParser.APP_SETT.APP_ONLINE.ordinal()) || (fileParser.configs.ENABLE_OFFLINE == FileParser.APP_SETT.APP_ONLINE_GPS.ordinal()));
                        setCloudSymbol(netAccess);
                        if (fileParser.usersData.userDetails[0].equals("0")){
                            showNotif("Connected to "+fileParser.usersData.userDetails[1]+" -> "+fileParser.usersData.userDetails[2]);
                        }
                        else{
                            showNotif("No New Credetials Entered Saving Offline");
                        }
                    }
                    break;
                case LOC_SERVICE_REQ_CODE:
                    Log.v(TAG,"LOCATION TAGS");
                    break;
                case OPTION_SERVICE_REQ_CODE:
                    //readFromFile data
                    fileParser.configs.readFromFile();
                    break;
                case ABOUT_BROWSER_REQ_CODE:
                    break;
                case BT_SELECT_REQ_CODE:
                    //check if the value sent is ZT2C
                    if(data.getIntExtra("ACTION",0) == 1){
                        if(data.getStringExtra(StartPage.DEVICE_DETAILS_TAG[StartPage.QR_TAGS.NAME.ordinal()]).contains("ZT2C")){
                            // Choosing the device that is already set changes nothing. A different
                            // ZT2C device, or the first one, replaces the stored details and drops the current link.
                            if(bluetoothProcessor.btParams.deviceNAME == null || !data.getStringExtra(StartPage.DEVICE_DETAILS_TAG[StartPage.QR_TAGS.NAME.ordinal()]).contains(bluetoothProcessor.btParams.deviceNAME)) {
                                bluetoothProcessor.btParams.deviceNAME = data.getStringExtra(StartPage.DEVICE_DETAILS_TAG[StartPage.QR_TAGS.NAME.ordinal()]);
                                bluetoothProcessor.btParams.devIMEI = data.getStringExtra(StartPage.DEVICE_DETAILS_TAG[StartPage.QR_TAGS.IMEI.ordinal()]);
                                bluetoothProcessor.btParams.devMfdDate = data.getStringExtra(StartPage.DEVICE_DETAILS_TAG[StartPage.QR_TAGS.MFD.ordinal()]);
                                bluetoothProcessor.btParams.devProdPerson = data.getStringExtra(StartPage.DEVICE_DETAILS_TAG[StartPage.QR_TAGS.PROD_NAME.ordinal()]);
                                bluetoothProcessor.btParams.devVersion = data.getStringExtra(StartPage.DEVICE_DETAILS_TAG[StartPage.QR_TAGS.VERSION.ordinal()]);
                                bluetoothProcessor.btDisconnect();
                                showNotif("Connecting to New Dev: " +bluetoothProcessor.btParams.deviceNAME);
                            }
                        }
                        else{
                            //show error
                            showNotif("Please Select ZT2C Device!!");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        else{
            if(requestCode == ABOUT_BROWSER_REQ_CODE){
                showNotif("Thank You For Checking out Our Product Details");
            }
        }
    }
    /**
     * Opens StartPage with one of the DEV_* codes as its "DEVICE" extra; msg is only logged.
     * REORDER_TO_FRONT brings an existing StartPage forward instead of stacking a new one, and the
     * chosen device returns under BT_SELECT_REQ_CODE.
     */
    public void beginStartPairPage(int key, String msg){
        Log.d(TAG,"START PAGE: "+key+" NOT: "+msg);
        genericIntent = new Intent(getBaseContext(), StartPage.class);
        genericIntent.putExtra("DEVICE",key);
        genericIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(genericIntent, BT_SELECT_REQ_CODE);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK is remapped so it does not close this screen
        if(keyCode == KeyEvent.KEYCODE_BACK){
            keyCode = KeyEvent.KEYCODE_0;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onDestroy() {

        super.onDestroy();

        if (recReg) {
            recReg = false;
        }
        // cancel() alone does not end MainLoop, which only reads threadRun.
        threadRun = false;
        asyncTask.cancel(true);

    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (recReg) {
            recReg = false;
        }
    }

    /**
     * Resets the data package, then, when the stored login reads, hands srvCore the dashboard URL
     * and keys from configs plus userDetails 1 to 3 as company, user and password. Without a
     * stored login srvCore keeps whatever keys it had.
     */
    public void initSrv(){
        fileParser.initializeDataPackage();
        if(fileParser.usersData.readFromFile() == true) {
            srvCore.attachKeys(fileParser.configs.DASHBOARD_URL,fileParser.configs.DASHBOARD_KEY,fileParser.configs.DASHBOARD_KEY1,fileParser.configs.DASHBOARD_KEY2,fileParser.configs.DASHBOARD_KEY3);
            srvCore.keys.company = fileParser.usersData.userDetails[1];
            srvCore.keys.user = fileParser.usersData.userDetails[2];
            srvCore.keys.pswd = fileParser.usersData.userDetails[3];
        }
    }


    /**
     * Builds the helpers, reads the device details StartPage passed in and, only when a device
     * name is known, binds the views, starts Bluetooth and the loop, loads the login and config
     * files and builds the ID type list. With no name, StartPage is opened and those views stay
     * unbound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //CHANGE THE Appbar COLOR
        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor(TITLE_BAR_COLOR)));
        //init old intent
        genericIntent = getIntent();
        // fileParser comes first because ServerInterfaceCore takes it and every later step reads
        // its configs and user data.
        fileParser = new FileParser(getBaseContext());
        bluetoothProcessor = new BluetoothProcessor(this);
        locationFinder = new LocationFinder(getBaseContext());
        srvCore = new ServerInterfaceCore(fileParser);

        Log.d(TAG,"ACTIONS: "+ genericIntent.getIntExtra("ACTION",0));
        // ACTION 1 marks an intent carrying device details from StartPage; any other start sends
        // the user to pairing.
        if(genericIntent.getIntExtra("ACTION",0)== 1){
            bluetoothProcessor.btParams.deviceNAME =  genericIntent.getStringExtra(StartPage.DEVICE_DETAILS_TAG[StartPage.QR_TAGS.NAME.ordinal()]);
            bluetoothProcessor.btParams.devIMEI  = genericIntent.getStringExtra(StartPage.DEVICE_DETAILS_TAG[StartPage.QR_TAGS.IMEI.ordinal()]);
            bluetoothProcessor.btParams.devMfdDate  = genericIntent.getStringExtra(StartPage.DEVICE_DETAILS_TAG[StartPage.QR_TAGS.MFD.ordinal()]);
            bluetoothProcessor.btParams.devProdPerson = genericIntent.getStringExtra(StartPage.DEVICE_DETAILS_TAG[StartPage.QR_TAGS.PROD_NAME.ordinal()]);
            bluetoothProcessor.btParams.devVersion = genericIntent.getStringExtra(StartPage.DEVICE_DETAILS_TAG[StartPage.QR_TAGS.VERSION.ordinal()]);
            if(bluetoothProcessor.btParams.deviceNAME != null){
                if(!bluetoothProcessor.btParams.deviceNAME.contains("ZT2C")){
                    beginStartPairPage(DEV_INVALID, "SCAN/SELECT ZT2C DEVICE");
                }
                else{
                    showNotif("PAIR WITH:"+bluetoothProcessor.btParams.deviceNAME);
                }
            }
            else{
                beginStartPairPage(DEV_NULL_FL,"SELECT A DEVICE");
            }
        }
        else {
            beginStartPairPage(DEV_NULL_FL,"SELECT A DEVICE");
        }

        // Everything below binds views or starts the loop, so it is skipped when pairing was
        // requested without a name.
        if(bluetoothProcessor.btParams.deviceNAME != null) {
            showNotif("CONN WITH:"+bluetoothProcessor.btParams.deviceNAME);
            tmprangebar = findViewById(R.id.tmprangebar);
            int[] recolor = getResources().getIntArray(R.array.gradient);
            tmprangebar.setProgressGradient(recolor);
            tmprangebar.setEnabled(false);
            tmprangebar.setProgress(27);
            txv4prf = findViewById(R.id.txv4prf);
            // txv4prf holds the status banner here and is then rebound to the temperature text.
            txv4prf.setVisibility(View.INVISIBLE);
            txv4prf = findViewById(R.id.txtvw4tmp);
            txv4prf.setText("  ");

            btImageView = findViewById(R.id.btnbluetooth);
            loadingProgressBar = findViewById(R.id.LoadingProcess);
            btnCtoF = findViewById(R.id.tglbutton4c2f);
            btnBodytoSurf = findViewById(R.id.tglBtnSurfToBody);
            battImage = findViewById(R.id.imgv4battery);
            battProgress = findViewById(R.id.progrs4batry);
            lblBattPercent = findViewById(R.id.lblBattPercentage);
            cloudSymbol = findViewById(R.id.btnsubmit);
            gpsSymbol = findViewById(R.id.imgv4gps);

            // threadRun must be true before setup starts the loop, or MainLoop would leave on its
            // first pass.
            threadRun = true;
            setup();


            /*start serverInterface*/
            threadRunHTTP = true;
            initSrv(); //try to connect with last user
            if(fileParser.usersData.readFromFile() == true){
                if(fileParser.usersData.userDetails[0]!= null){ //to check the null when its initially triggered
                    if(!fileParser.usersData.userDetails[0].equals("0")){
                        netAccess = false;
                    }
                }
                else{
                    // A missing first entry is stored as "1"; any value other than "0" counts as
                    // offline on later starts.
                    fileParser.usersData.userDetails[0]= "1";
                    fileParser.usersData.writeToFile();
                    netAccess = false;
                }
            }
            if(fileParser.configs.readFromFile() == false){  //write if fail to read
                fileParser.configs.writeToFile();
            }
            fileParser.initializeDataPackage();
            fileParser.dataPackage.initializeDataBuffer();
            // Offline settings override the stored login: nothing is sent and records go to the
            // local log.
            if(((fileParser.configs.ENABLE_OFFLINE== FileParser.APP_SETT.APP_OFFLINE.ordinal()) || (fileParser.configs.ENABLE_OFFLINE == FileParser.APP_SETT.APP_OFFLINE_GPS.ordinal()))){
                netAccess = false;
            }

            String idProc = fileParser.configs.ID_JS;
            // ID_JS is a comma-separated list of ID type names; spinner positions and idTypes
            // indices must match, since UINType indexes both.
            String[] id_parts  = idProc.split(",");

            if(id_parts.length > 0) {
                List<String> disp_id_str = new ArrayList<String>();
                // Sized for the configured names plus the added entries; "EMPLOYEE ID,VISITOR"
                // gives EMPLOYEE ID, VISITOR, SCANNING POST, AADHAR CARD at positions 0 to 3.
                idTypes = new String[id_parts.length + 3];
                int idx = 0;
                boolean aadharFound = false;
                for (idx = 0; idx < id_parts.length; idx++) {
                    idTypes[idx] = id_parts[idx];
                    disp_id_str.add(id_parts[idx]);
                    if(((id_parts[idx].toLowerCase().contains("aadhar")) || (id_parts[idx].toLowerCase().contains("adhar")))){
                        aadharFound = true;
                    }
                }

                // SCANNING POST always follows the configured names; choosing it makes
                // listenerCloudConnect keep the typed text as the scanning post instead of
                // uploading.
                disp_id_str.add("SCANNING POST");
                idTypes[idx++] = "SCANNING POST";
                if(aadharFound == false) {
                    disp_id_str.add("AADHAR CARD");
                    idTypes[idx++] = "AADHAR CARD";
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, disp_id_str);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sp = findViewById(R.id.cbIDTypeSelect);
                sp.setAdapter(adapter);
                sp.setSelection(0);
            }
            else{
                idTypes = new String[3];
                idTypes[0]="EMPLOYEE ID";
                idTypes[1]="AADHAR CARD";
                idTypes[2]="LICENCE CARD";
            }
        }
        // checkGPS(true) may show the location settings dialog; it and setCloudSymbol run even
        // when pairing was requested.
        checkGPS(true);
        setCloudSymbol(netAccess);
    }


    /**
     * Offers a jump to the system location settings; Cancel only closes the dialog, and the
     * providers are checked again by processGPS each second.
     */
    public void showSettingsAlert(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Temp2CloudMain.this);

        alertDialog.setTitle("GPS");

        // Setting Dialog Message
        alertDialog.setMessage("Please enable location in settings for accurate results!");

        // On pressing Settings button
        alertDialog.setPositiveButton("Settings",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                Temp2CloudMain.this.startActivity(intent);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Reads whether the GPS and network providers are enabled, sets locProviderInt to 2, 1 or 0 in
     * that order of preference, and returns both flags indexed by PROVIDER_IDX. The dialog appears
     * only when asked for and the app setting is one of the two GPS modes; processGPS passes false
     * so it never prompts each second.
     */
    public boolean [] checkGPS(boolean alertReq){
        boolean[] isGPSEnabled = new boolean[2];
        service  = (LocationManager) getSystemService(LOCATION_SERVICE);
        isGPSEnabled[PROVIDER_IDX.IDX_GPS.ordinal()] = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isGPSEnabled[PROVIDER_IDX.IDX_PASV.ordinal()] = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        //check if gps is enabled
        if((alertReq == true) && ((fileParser.configs.ENABLE_OFFLINE == FileParser.APP_SETT.APP_ONLINE_GPS.ordinal())||(fileParser.configs.ENABLE_OFFLINE == FileParser.APP_SETT.APP_OFFLINE_GPS.ordinal()))){
            if (!isGPSEnabled[PROVIDER_IDX.IDX_GPS.ordinal()]) {
                showSettingsAlert(); //NOTIFY SO THAT USER TURNS ON GPS
            }
        }
        if(isGPSEnabled[PROVIDER_IDX.IDX_GPS.ordinal()] == true) {
            locProviderInt = 2;
        }
        else if(isGPSEnabled[PROVIDER_IDX.IDX_PASV.ordinal()] == true){
            locProviderInt = 1;
        }
        else{
            locProviderInt = 0;
        }
        return isGPSEnabled;
    }
    GlobalLocations globalLoc = new GlobalLocations();
    /**
     * Posts the lookup to the UI thread, so it runs after processGPS returns; the strings it
     * stores are read at the next upload. A null location or an exception leaves the previous
     * values in place.
     */
    public void refreshLocations(){
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Location location = locationFinder.getLocation();
                    //put globals if suceess
                    if (location != null) {
                        globalLoc.lat = "" + location.getLatitude();
                        globalLoc.lon = "" + location.getLongitude();
                        globalLoc.elev = "" + location.getAltitude();
                        globalLoc.acc = "" + location.getAccuracy();
                        globalLoc.geoCode = locationFinder.getAddressLine(getBaseContext());
                    }
                    else{
                        Log.e(TAG,"LOCATION INVALID");
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on every 1 Hz tick from the loop thread. The icon changes only on a transition, e.g.
     * losing both providers while locked draws the not-connected icon once; while any provider is
     * on, a fresh location is requested every tick.
     */
    public void processGPS(){
        boolean[] is_locked = checkGPS(false);
        if((is_locked[PROVIDER_IDX.IDX_GPS.ordinal()] == false) && (is_locked[PROVIDER_IDX.IDX_PASV.ordinal()] ==false)){
            Log.e(TAG,"NO PROVIDER");
            if(pLockState == true){
                pLockState = false;
                setGpsSymbol(pLockState);
            }
        }
        else{
            if(pLockState == false){
                pLockState = true;
                setGpsSymbol(pLockState);
            }
            refreshLocations();
        }
    }

    /**
     * Posts a short toast to the UI thread, so the loop thread and the JS callback can call it.
     */
    public void showNotif(String msg){
        runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(Temp2CloudMain.this,msg, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * The parameter shadows the field of the same name, so the icon follows the value passed in.
     */
    public void setCloudSymbol(boolean netAccess){
        runOnUiThread(new Runnable() {
            public void run() {
                // Looked up here: onCreate only sets it up once a device name is known.
                cloudSymbol = findViewById(R.id.btnsubmit);
                if(netAccess == false){
                    cloudSymbol.setImageResource(R.drawable.cldntcnct);
                }
                else{
                    cloudSymbol.setImageResource(R.drawable.cloudupload);
                }
            }
        });
    }

    /**
     * gpsSymbol is bound in onCreate only when a device name is known; processGPS calls this once
     * per change in provider availability.
     */
    public void setGpsSymbol(boolean locked){
        runOnUiThread(new Runnable() {
            public void run() {
                if(locked == true){
                    gpsSymbol.setImageResource(R.drawable.gpslocked);
                }
                else{
                    gpsSymbol.setImageResource(R.drawable.gpsntcnct);
                }
            }
        });
    }

    /**
     * Resolves a colour resource against the current theme.
     */
    public int getColorRes(int colorRes){
        return ResourcesCompat.getColor(getResources(), colorRes, getTheme());
    }

    /**
     * Draws one temperature state: the temperature text and colour, the range bar, the status
     * banner and the Bluetooth icon, then beeps for a fever or abnormal status. valid true means a
     * sample is in progress, so the spinner shows and the banner hides. isFar says temp is in
     * Fahrenheit, and the bar code converts it to Celsius before comparing with the thresholds.
     */
    public void updateUI(String temp, boolean valid, boolean conn, boolean isFar, int status){
        runOnUiThread(new Runnable() {
            public void run() {

                //Updating temperature changes
                txv4prf = findViewById(R.id.txtvw4tmp);
                txv4prf.setText(temp);
                if(status == BluetoothProcessor.SCAN_STATUS_TYPES.SCAN_FEVER.ordinal()) {
                    txv4prf.setTextColor(getColorRes(R.color.feverBgColour));
                }
                else if(status == BluetoothProcessor.SCAN_STATUS_TYPES.SCAN_ABNORMAL.ordinal()) {
                    txv4prf.setTextColor(getColorRes(R.color.abnormalBgColour));
                }
                else{
                    txv4prf.setTextColor(getColorRes(R.color.normalBgColour));
                }
                txv4prf = findViewById(R.id.txv4prf);
                if((temp != null) && (temp.charAt(0) >= '/') && (temp.charAt(0) <= ':')) { //Float conversion fails when there is no number
                    // Example: "98.60" with isFar gives ((98.6 - 32) * 5) / 9 = 37.0.
                    float tValue = Float.parseFloat(temp);
                    if (isFar == true) {
                        tValue = ((tValue - 32) * 5) / 9;
                    }
                    // Bar mapping: at or above FEVER_THRESHOLD 100, from ABNORMAL_THRESHOLD up 75,
                    // from MIN_TEMP up to the abnormal threshold a straight line from 0 to 50,
                    // below MIN_TEMP 0. With an abnormal threshold of 37.5, a reading of 32.75
                    // gives (4.75 * 50) / 9.5 = 25.
                    float progressValue = NORMAL_PERCENT;
                    if (tValue >= fileParser.configs.FEVER_THRESHOLD) {
                        progressValue = 100.0f;
                    } else if ((tValue >= fileParser.configs.ABNORMAL_THRESHOLD) && (tValue < fileParser.configs.FEVER_THRESHOLD)) {
                        progressValue = 75.00f;
                    } else if ((tValue < fileParser.configs.ABNORMAL_THRESHOLD) && (tValue >= MIN_TEMP)) {
                        progressValue = (((tValue - MIN_TEMP) * NORMAL_PERCENT) / (fileParser.configs.ABNORMAL_THRESHOLD - MIN_TEMP));
                    } else {
                        progressValue = 0;
                    }
                    if (progressValue < 0) {
                        progressValue = 0;
                    } else if (progressValue > 100) {
                        progressValue = 100;
                    }

                    tmprangebar.setProgress((int) (progressValue));
                }
                if(valid == true){
                    //Enable loading symbol
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    txv4prf.setVisibility(View.INVISIBLE);
                }
                else {
                    loadingProgressBar.setVisibility(View.INVISIBLE);
                    if(status == BluetoothProcessor.SCAN_STATUS_TYPES.SCAN_FEVER.ordinal()) {
                        //Change Background to red
                        txv4prf.setBackgroundColor(getColorRes(R.color.feverBgColour));
                        txv4prf.setTextColor(Color.WHITE);
                        txv4prf.setText(getString(R.string.highTemp));
                        txv4prf.setVisibility(View.VISIBLE);
                    }
                    else if(status == BluetoothProcessor.SCAN_STATUS_TYPES.SCAN_ABNORMAL.ordinal()) {
                        //Change Background to yellow
                        txv4prf.setBackgroundColor(getColorRes(R.color.abnormalBgColour));
                        txv4prf.setTextColor(Color.BLACK);
                        txv4prf.setText(getString(R.string.abnormalTemp));
                        txv4prf.setVisibility(View.VISIBLE);
                    }
                    else{
                        txv4prf.setVisibility(View.INVISIBLE);
                    }
                }
                //Bluetooth symbol follows the connection state
                if(conn == true){
                    btImageView.setImageResource(R.drawable.bluetooth);
                }
                else{
                    btImageView.setImageResource(R.drawable.bltntcnct);
                }
            }
        });
        // Beeps are requested outside the posted block, from the caller's thread; every call with
        // a fever or abnormal status beeps again, including redraws from the unit and body/surface
        // toggles.
        if(status == BluetoothProcessor.SCAN_STATUS_TYPES.SCAN_FEVER.ordinal()) {
            executeBeep(LONG_BEEP_TIME, ToneType.HIGH_TEMP_TONE);
        }
        else if(status == BluetoothProcessor.SCAN_STATUS_TYPES.SCAN_ABNORMAL.ordinal()){
            executeBeep(SHORT_BEEP_TIME, ToneType.ABNORMAL_TEMP_TONE);
        }
    }


    /**
     * Icon priority is low alert first, then the charging image, else grey. Single-digit values
     * get a leading space, so 7 shows " 7%" and keeps the width of a two-digit value.
     */
    public void updateBattery(int percentage,boolean low,boolean chargingState){
        runOnUiThread(new Runnable() {
            public void run() {
                if(low == true){
                    battImage.setImageResource(R.drawable.lowalert);
                }
                else{
                   if (chargingState == true) {
                       battImage.setImageResource(R.drawable.fullbattery);
                   }
                   else{
                       battImage.setImageResource(R.drawable.batterygrey);
                   }
                }
                if(percentage < 10){
                    battLvl = " "+percentage+"%";
                }
                else{
                    battLvl=percentage+"%";
                }
                lblBattPercent.setText(battLvl);
                battProgress.setProgress(percentage);
            }
        });
    }


    /**
     * Shows the ambient text prepared in process1HzTask; txv4prf is rebound to the ambient label
     * here.
     */
    public void updateAmbTemp(String ambTemp){
        runOnUiThread(new Runnable() {
            public void run() {
                txv4prf = findViewById(R.id.lblAmbTemp);
                txv4prf.setText(ambTemp);
            }
        });
    }

    /**
     * Maps each ToneType to a ToneGenerator tone lasting time milliseconds; posting to the UI
     * thread lets the loop thread request beeps.
     */
    public void executeBeep(int time, ToneType type){
        runOnUiThread(new Runnable() {
            public void run() {
    // Beeps //
                if(type == ToneType.SCANNING_TONE) {
                    toneGen1.startTone(ToneGenerator.TONE_CDMA_PIP, time);
                }
                else if(type == ToneType.SCANNED_TONE){
                    toneGen1.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, time);
                }
                else if(type == ToneType.ERROR_TONE){
                    toneGen1.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, time);
                }
                else if(type == ToneType.HIGH_TEMP_TONE){
                    toneGen1.startTone(ToneGenerator.TONE_CDMA_HIGH_SSL, time);
                }
                else if(type == ToneType.ABNORMAL_TEMP_TONE){
                    toneGen1.startTone(ToneGenerator.TONE_CDMA_LOW_PBX_SLS, time);
                }
            }
        });
    }


    /**
     * nanos and micros read the monotonic System.nanoTime; millis uses FileParser's global clock,
     * the one that times the sampling window and stamps each record.
     */
    public long nanos(){
        return System.nanoTime();
    }

    public long micros(){
        return System.nanoTime()/1000;
    }

    public long millis(){
        return FileParser.getGlobalMillis();
    }

    // LISTENERS //

    public void listenerScanQr(View v){
        // Putting "NULL" in the ID field makes listenerCloudConnect refuse to upload until a scan
        // fills it; ACTION 2 is passed on to QrCodeActivity.
        txvUin = findViewById(R.id.tfUniqueId);
        txvUin.setText("NULL");
        beginQrScan(2);
    }

    public void listenerCloudConnect(View v){
        // Upload button. Text containing "NULL" is refused. The spinner position becomes UINType;
        // if that type is SCANNING POST the text is kept as ScanP for later records instead of
        // being sent, else it becomes the UIN and uploadToServer runs.
        txv4prf = findViewById(R.id.tfUniqueId);
        String temp = txv4prf.getText().toString();
        if(temp.contains("NULL") ==  false) {
            // Check if its Scaning Post Id and then process accordingly //
                dataContainer.UINType = sp.getSelectedItemPosition();
                if (idTypes[dataContainer.UINType].contains("SCANNING POST")) {
                    dataContainer.ScanP = temp;
                    showNotif("Scanning Post Set");
                } else {
                    dataContainer.UIN = temp;
                    dataContainer.uploadToServer();
                    showNotif("Uploaded");
                }
        }
        else{
            showNotif("Please Enter Valid UIN or 'DONT CARE'");
        }
    }

    public void listenerBodyToSurface(View v){
        // Switches the output between surface and body temperature, then recomputes from the
        // stored averages and redraws only when the shown text starts with a digit, so a blank or
        // waiting display stays as it is; valid false keeps the spinner hidden.
        txv4prf = findViewById(R.id.txtvw4tmp);
        String temp = txv4prf.getText().toString();

        if(btnBodytoSurf.isChecked() == true){
            bluetoothProcessor.btParams.outputType = BluetoothProcessor.OUTPUT_TYPES.OUT_SURF_TEMP.ordinal();
        }
        else{
            bluetoothProcessor.btParams.outputType = BluetoothProcessor.OUTPUT_TYPES.OUT_BODY_TEMP.ordinal();
        }
        if((temp != null) && (temp.charAt(0) >= '0') && (temp.charAt(0) <= '9')) { //Prevents processing if no new valid data
            bluetoothProcessor.btParams.processOutputTemp();
            String outTemp = "" + bluetoothProcessor.btParams.outputTemp;
            // Two decimals are kept: "36.5789" has its point at 2, so the end is 5 and the text is
            // "36.57"; "37.0" is shorter than 5 and stays whole.
            updateUI(outTemp.substring(0, Math.min(outTemp.indexOf('.') + 3, outTemp.length())), false, bluetoothProcessor.zCassDeviceConnectedAndActive, bluetoothProcessor.btParams.inFarenheit, bluetoothProcessor.btParams.internalScanStatus);
        }
    }

    public void listenerCtoF(View v){
         // Works like the body/surface toggle, for the unit: the checked state sets inFarenheit
         // before the output is recomputed and redrawn.
         txv4prf = findViewById(R.id.txtvw4tmp);
        String temp = txv4prf.getText().toString();

        bluetoothProcessor.btParams.inFarenheit = btnCtoF.isChecked();
        if((temp != null) && (temp.charAt(0) >= '0') && (temp.charAt(0) <= '9')) { //Prevents processing if no new valid data
           bluetoothProcessor.btParams.processOutputTemp();
            String outTemp = "" + bluetoothProcessor.btParams.outputTemp;
            updateUI(outTemp.substring(0, Math.min(outTemp.indexOf('.') + 3, outTemp.length())), false, bluetoothProcessor.zCassDeviceConnectedAndActive, bluetoothProcessor.btParams.inFarenheit, bluetoothProcessor.btParams.internalScanStatus);
        }
    }

    /**
     * Starts a sampling window when the device is connected: resets the averager, shows the
     * waiting state and, when sendCmd is true, asks the device to start scanning; process1HzTask
     * ends the window. Without a connection it only warns and beeps.
     */
    public void startScan(boolean sendCmd){
        if(bluetoothProcessor.zCassDeviceConnectedAndActive == true){
            Toast.makeText(getApplicationContext(),"STARTING SCAN", Toast.LENGTH_SHORT).show();
            //Begin Sampling for fixed time
            beginSampling = true;
            //start beep
            executeBeep(SHORT_BEEP_TIME, ToneType.SCANNING_TONE);
            updateUI("  ", true ,bluetoothProcessor.zCassDeviceConnectedAndActive, bluetoothProcessor.btParams.inFarenheit, bluetoothProcessor.btParams.internalScanStatus);
            bluetoothProcessor.btParams.initializeAverager();
            prevSampTime = millis();
            //trigger bluetooth scan
            if(sendCmd == true) {
                bluetoothProcessor.setCmdStartScanning();
            }
            // Taken again after the start command so the window is measured from when the command
            // was issued.
            prevSampTime = millis();
        }
        else{
            //show error
            Toast.makeText(getApplicationContext(),"ERROR: ZCASS NOT CONNECTED", Toast.LENGTH_SHORT).show();
            executeBeep(SHORT_BEEP_TIME, ToneType.ERROR_TONE);
        }
    }

    public void listenerStartScan(View v){
        //check device connected
        startScan(true);
    }

    /**
     * Looks up the default adapter and asks to enable it when it is off; enabling completes later,
     * which is why setup polls isEnabled.
     */
    public void initInternalBt(){
        myBluetooth = BluetoothAdapter.getDefaultAdapter();
        if( (myBluetooth  != null) && (!myBluetooth.isEnabled())){
            myBluetooth.enable();
        }
    }

    /**
     * Runs on the UI thread from onCreate: up to three tries 100 ms apart to get Bluetooth on,
     * blocking for at most about 300 ms, then initializes the Bluetooth processor and starts the
     * background loop whether or not the adapter came on.
     */
    public void setup(){
        for(int idx=0;idx < 3;idx++) {
            initInternalBt();
            if (myBluetooth.isEnabled()) {
                break;
            } else {
                try {
                    Thread.sleep(THREAD_SLEEP_TIME);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        bluetoothProcessor.initializethis();
        asyncTask.execute("START");
    }

    /**
     * Consecutive failed sends; reset by a successful one.
     */
    int failCnts = 0;
    /**
     * Runs on every loop frame to service Bluetooth traffic; dataUpdated is cleared after each
     * update so the next one can be seen.
     */
    public void process10HzTask(){
        bluetoothProcessor.processBluetoothComm();

        // TRIGGER ACTION FOR COMM ON DATA RECEPTION

        if(bluetoothProcessor.btParams.dataUpdated == true){
            bluetoothProcessor.btParams.dataUpdated = false;
        }
    }

    /**
     * Sends at most one buffered record per call while netAccess is true. A failed send puts the
     * record back into the buffer and counts the failure; the warning shows only when the count
     * reaches exactly 3, so once per run of failures. A success resets the count and notes
     * prevSaveTime. processFileSave runs on every call while online, with or without data.
     */
    public void process5HzTask(){
        if(netAccess == true) { // NETWORK ACCESS IS TAKEN CARE
            if (fileParser.dataPackage.dataBuffer.size() > 0) { //do only if data to transmit is availabale
                srvCore.dataInterface.dataSnd = fileParser.dataPackage.getFromBuffer(); //take the next entry from the data buffer
                if (srvCore.sendDataToServer() == false) {
                    failCnts++;
                    fileParser.dataPackage.addIntoBuffer(srvCore.dataInterface.dataSnd);
                    if(failCnts == 3){
                        showNotif("DATA NOT SENDING PLEASE CHECK INTERNET");
                    }
                } else {
                    failCnts = 0;
                    fileParser.dataPackage.prevSaveTime = FileParser.getGlobalMillis();
                    // SYNCH CONFIGS //
                    if (srvCore.cmdRcv == true) {
                        //RESET FLAGS AT END OF SYNCH
                        srvCore.cmdRcv = false;
                        showNotif("Configs UPD");
                    }
                }
            }
            fileParser.dataPackage.processFileSave();
        }

    }

    /**
     * Once-a-second upkeep, in order: Bluetooth connection handling, the automatic follow-up scan,
     * connect and disconnect transitions, battery and ambient readouts, the sampling window and
     * GPS.
     */
    public void process1HzTask(){
        //BATTERY LEVEL//
        bluetoothProcessor.processBluetoothConnection(); //process bluetooth every 1 seconds

        if(bluetoothProcessor.zCassDeviceConnectedAndActive == true) {
            // In OPR_REG_AUTO the next ID scan opens once AUTO_MODE_DLY has passed since a sample
            // finished.
            if(justScanned == true){
                //wait AUTO_MODE_DLY after the last scan
                if((System.currentTimeMillis() -pScanTime) > AUTO_MODE_DLY){
                    justScanned = false;
                    if(fileParser.configs.OPR_FLOW == FileParser.OPR_FLOW.OPR_REG_AUTO.ordinal()){ // REG AUTO
                        beginQrScan(QrCodeActivity.SCAN_TYPES.TYPE_ID.ordinal());
                    }
                }
            }
            //Check for connection, let refresh at 2 seconds
            if(firstConn == false){ // at any moment when device gets connected: initial fully cleared page
                firstConn = true;
                // Starting at the interval makes the increment below trigger a battery and ambient
                // refresh on this same tick.
                battUpdCnts = BATTERY_UPD_INTERVAL;
                updateUI("  ", false, bluetoothProcessor.zCassDeviceConnectedAndActive, bluetoothProcessor.btParams.inFarenheit, bluetoothProcessor.btParams.internalScanStatus);
                // In OPR_QR_AUTO a fresh connection opens the ID scan at once; decodeQr then
                // starts the temperature sample.
                if(fileParser.configs.OPR_FLOW == FileParser.OPR_FLOW.OPR_QR_AUTO.ordinal()){ // AUTO
                    beginQrScan(QrCodeActivity.SCAN_TYPES.TYPE_ID.ordinal());
                }
            }
            //update battery
            battUpdCnts++;
            if(battUpdCnts >= BATTERY_UPD_INTERVAL){
                battUpdCnts = 0;
                //update battery info
                updateBattery(bluetoothProcessor.btParams.batteryPercentage, bluetoothProcessor.btParams.batteryLow, bluetoothProcessor.btParams.batteryCharging);
                //update ambient temperature
                if(bluetoothProcessor.btParams.ambRaw != 0){
                    // Keeps one decimal: 25.37 has its point at 2, so substring(0, 4) gives
                    // "25.3"; a zero reading shows "0*C" instead.
                    ambientTemp = ""+bluetoothProcessor.btParams.ambRaw;
                    int decimalpos = ambientTemp.indexOf(".");
                    ambientTemp = ambientTemp.substring(0, decimalpos+2); //keep one decimal place
                }
                else{
                    ambientTemp = "0*C";
                }
                updateAmbTemp(ambientTemp);
            }
        }
        else{
            if(firstConn == true){ // at any moment when device gets disconnected: initial fully cleared page
                updateUI("  ", true, bluetoothProcessor.zCassDeviceConnectedAndActive, bluetoothProcessor.btParams.inFarenheit, bluetoothProcessor.btParams.internalScanStatus);
                updateAmbTemp("0*C");
                updateBattery(bluetoothProcessor.btParams.batteryPercentage, bluetoothProcessor.btParams.batteryLow, bluetoothProcessor.btParams.batteryCharging);
                // A scan screen still open when the device drops is closed through
                // QrCodeActivity's static qrAct.
                if(qrParams.isScanning == true){
                    QrCodeActivity.qrAct.finish();
                }
            }
            firstConn = false;
        }

        if(beginSampling == true){
            // The window ends on the first tick after SCAN_SAMPLING_TIME has passed with at least
            // one body reading; the averaged result is shown, the device is told to stop, and
            // justScanned arms the OPR_REG_AUTO follow-up.
            if((millis() - prevSampTime) > fileParser.configs.SCAN_SAMPLING_TIME && (bluetoothProcessor.btParams.bodyAvgList.size() != 0)){
                prevSampTime = millis();
                //trigger the actions for sampling end
                //show beep
                executeBeep(LONG_BEEP_TIME, ToneType.SCANNED_TONE);
                //stop sampling
                beginSampling = false;
                //show to bar
                showNotif("SCANNING DONE!!");
                //process the averager
                bluetoothProcessor.btParams.processAverager();
                bluetoothProcessor.btParams.processOutputTemp();
                //pass the temperatue
                String outTemp = "" + bluetoothProcessor.btParams.outputTemp;
                updateUI(outTemp.substring(0, Math.min(outTemp.indexOf('.') + 3, outTemp.length())), false, bluetoothProcessor.zCassDeviceConnectedAndActive, bluetoothProcessor.btParams.inFarenheit, bluetoothProcessor.btParams.internalScanStatus);
                //stop cmd scanning after completion
                bluetoothProcessor.setCmdStopScanning();
                justScanned = true;
                pScanTime = System.currentTimeMillis();
            }
            else{
                // Still sampling: a short beep each second. If no body reading arrived by
                // MAX_SAMPLE_KILL_FACTOR times SCAN_SAMPLING_TIME, zeros go into all three lists
                // so the next tick ends the window with a zero result instead of sampling on.
                executeBeep(SHORT_BEEP_TIME, ToneType.SCANNING_TONE);
                //Check if no idx has crossed [Kill sampling, display empty]
                if((millis() - prevSampTime) >= (MAX_SAMPLE_KILL_FACTOR*fileParser.configs.SCAN_SAMPLING_TIME) && (bluetoothProcessor.btParams.bodyAvgList.size() == 0)){
                    //insert zro values and then process them
                    bluetoothProcessor.btParams.bodyAvgList.add(0.0f);
                    bluetoothProcessor.btParams.surfTempList.add(0.0f);
                    bluetoothProcessor.btParams.ambTempList.add(0.0f);
                }
            }
        }
        // processGPS runs on every tick, connected or not.
        processGPS();

    }


    /**
     * Called about every 100 ms by MainLoop. A frameCounter of 10, for example, is divisible by 1,
     * 2 and 10, so that pass runs the 10 Hz, 5 Hz and 1 Hz tasks in that order.
     */
    public void loop(){

        frameCounter++;
        //excute different rates
        if(frameCounter %TASK_10HZ == 0){
            process10HzTask();
        }
        if(frameCounter % TASK_5HZ == 0){
            process5HzTask();
        }

        if(frameCounter % TASK_1HZ == 0){
            process1HzTask();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater objMenuInflater = getMenuInflater();
        objMenuInflater.inflate(R.menu.menu,menu);
        Log.println(Log.ERROR,"MENU_INFLATE:","MENU INFLATED");
        return true;
    }

    /**
     * Login reopens the entity screen, whose result reloads credentials in onActivityResult;
     * Options opens only when configs.ACCESS_SETTINGS is 1; Pair opens StartPage with DEV_NAME_OK;
     * History only says where the CSV is kept; About opens a browser page under
     * ABOUT_BROWSER_REQ_CODE. Every item, known or not, is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent reIntent;
        Uri uri = null;
        switch (item.getItemId()) {
            case R.id.login:
                reIntent = new Intent(this,EntitySelActivity.class);
                reIntent.putExtra("ACTION", EntitySelActivity.ACTION_TYPES.ACTION_RE_ENTRY.ordinal());
                startActivityForResult(reIntent,ENTITY_SERVICE_REQ_CODE);
                break;
            case R.id.option:
                if(fileParser.configs.ACCESS_SETTINGS == 1){
                    reIntent = new Intent(this, OptionActivity.class);
                    startActivityForResult(reIntent, OPTION_SERVICE_REQ_CODE);
                }
                else{
                    showNotif("You Dont Have Access , Contact Respective ADMIN");
                }
                break;
            case R.id.pair:
                beginStartPairPage(DEV_NAME_OK,"Select/Scan a Device");
                break;
            case R.id.history:
                showNotif("Please Check 'Temp2CloudHistory.csv' in Documents for HISTORY");
                break;
            case R.id.about:
                uri = Uri.parse("https://product-info.example/index.html"); //ABOUT US URL REDIRECTING TO PRODUCT PAGE
                startActivityForResult(new Intent(Intent.ACTION_VIEW,uri),ABOUT_BROWSER_REQ_CODE);
                break;
        }
        return true;
    }

}

/*
 * Entry screen that switches Bluetooth on, loads saved config and user data, and may jump straight
 * to the main screen for a remembered device. A background AsyncTask then walks the runtime
 * permission list one entry at a time, polling plain boolean fields that
 * onRequestPermissionsResult updates on the UI thread. Once permissions are granted, the scan and
 * select buttons start QrCodeActivity or ListViewActivity for a result. onActivityResult turns the
 * QR text into a device name, passes it to the list screen, and when the list answers it saves the
 * chosen name and opens Temp2CloudMain or hands the details back to the caller.
 */
package com.t2c.zuppacsfs;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class StartPage extends AppCompatActivity {

    public static final String TAG="StartPage";
    /**
     * Each ordinal indexes PERSMISSIONS_LIST and doubles as the request code, so the order here
     * must match that array; MAX_NO_OF_PERMISSIONS is the count sentinel (8), not a permission.
     */
    enum PERMISSIONS{
        PER_INTERNET,
        PER_LOCATION,
        PER_COARSE_LOC,
        PER_BLUETOOTH,
        PER_BLUETOOTH_ADMIN,
        PER_CAMERA,
        PER_WRITE_STORAGE,
        PER_READ_STORAGE,
        MAX_NO_OF_PERMISSIONS
    };static final PERMISSIONS[] perArr=PERMISSIONS.values();

    public static final String QR_DEVICE_TAG="QR_DEVICE";
    public static final String DEVICE_BOND_STATUS_TAG="BOND_STATUS";
    /**
     * Extra keys passed between activities, indexed by QR_TAGS ordinals: NAME gives "DEV_NAME" and
     * VERSION gives "VERSION".
     */
    public static final String[] DEVICE_DETAILS_TAG = {"DEV_NAME", "IMEI", "MFD_DATE", "MFD_NAME", "VERSION"};
    /**
     * Substrings searched for in the comma-separated QR fields, also indexed by QR_TAGS ordinals,
     * so PROD_NAME selects "SR" and VERSION selects "ZT2C".
     */
    public static final String[] QR_TAG_DETAILS = {"NAME", "IMEI", "MFD", "SR", "ZT2C"};

    public static final String DEFAULT_DEV_NAME="ZT2C180";
    public static final String[] PERSMISSIONS_LIST={
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    Intent genericIntent;

    /**
     * False until the first onResume, so the resume right after onCreate shows no hint because
     * onCreate already showed one.
     */
    boolean created=false;
    /**
     * Set when the list screen returns no device name; the next onResume shows a warning and
     * clears it.
     */
    boolean inCorrect=false;
    boolean allPermissionsGranted=false;
    /**
     * True while a system permission dialog is pending; the loop requests nothing else until the
     * result callback clears it.
     */
    boolean requestForPermission=false;
    /**
     * Any denial sets this and stops all further requests for the life of the activity.
     */
    boolean permissionParserFail=false;
    boolean thankUserForPermissions=false;

    /**
     * Index of the next permission to check; reaching 8 means every entry has been handled.
     */
    int permissionInc=0;

    /**
     * Taken from the "DEVICE" extra: 0 is a normal launch that may auto-login, 1 skips permissions
     * and returns the device as a result, and 2 and 3 only change the opening toast.
     */
    int useCase=0;

    boolean permmissions[]=new boolean[PERMISSIONS.MAX_NO_OF_PERMISSIONS.ordinal()];

    /**
     * Returns true when the permission is already held; otherwise it asks for that single
     * permission, using idx as the request code, and marks a request as pending so the loop waits.
     */
    public boolean executePermissionsParser(int idx){
        boolean ret=false;
        if(ContextCompat.checkSelfPermission(this, PERSMISSIONS_LIST[idx])!= PackageManager.PERMISSION_GRANTED){
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,PERSMISSIONS_LIST[idx])){
                ActivityCompat.requestPermissions(this,new String[]{PERSMISSIONS_LIST[idx]},idx);
                requestForPermission=true;
            }else{
                ActivityCompat.requestPermissions(this,new String[]{PERSMISSIONS_LIST[idx]},idx);
                requestForPermission=true;
            }
        }else{
            // permission already granted!!!
            ret=true;
            requestForPermission=false;
        }
        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only grantResults[0] is read because each request carries one permission; an empty
        // array, as when the dialog is dismissed, counts as a denial.
        if(grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
            // granted permission!!
            requestForPermission=false;
            // Advancing the index here is what lets the loop move on to the next permission.
            permissionInc++;
        }else{
            // permission not granted!!
            requestForPermission=false;
            permissionParserFail=true;
        }
    }

    /**
     * Posted through runOnUiThread because the permission loop calls this from the AsyncTask's
     * background thread.
     */
    public void showNotif(final String notif) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(StartPage.this,notif,Toast.LENGTH_SHORT).show();
            }
        });
    }
    public void showNotifLong(final String notif) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(StartPage.this,notif,Toast.LENGTH_LONG).show();
            }
        });
    }

    private boolean beginThread=false;
    PermissionLoop permissionLoop=new PermissionLoop();
    PermissionTask tsk=null;
    /**
     * Runs PermissionLoop off the UI thread; doInBackground blocks until the loop returns.
     */
    private class PermissionTask extends AsyncTask<String,String,String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            permissionLoop.run();
            beginThread=false;
            return null;
        }

        @Override
        protected void onPostExecute(String name) {
            super.onPostExecute(name);
            cancel(true);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    boolean run=true;

    /**
     * Polls the shared flags every 100 ms; it first requests permissions in order, then waits and
     * shows a closing hint.
     */
    class PermissionLoop{
        int cnts=0;
        public void run(){
            // onDestroy clears run, which ends the loop even while a permission answer is pending.
            while (run){

                if(!allPermissionsGranted && !permissionParserFail) {
                    if (permissionInc < PERMISSIONS.MAX_NO_OF_PERMISSIONS.ordinal()) {
                        // A new request is made only when none is pending, so each permission gets
                        // at most one dialog at a time.
                        if (permissionParserFail == false && requestForPermission == false) {
                            if (!executePermissionsParser(permissionInc)) {
                                // A dialog was shown, so a thank-you toast is due once the whole
                                // list is granted.
                                thankUserForPermissions = true;
                            } else {
                                // permission already granted!!
                                Log.d(TAG, "ALREADY GRANTED : " + permissionInc);
                                permissionInc++;
                                requestForPermission=false;
                                permissionParserFail=false;
                            }
                        }
                        Log.d(TAG, "PERM: "+permissionParserFail+" , "+requestForPermission+" , "+permissionInc);
                    }else{
                        if(thankUserForPermissions) {
                            showNotif("THANK YOU FOR GRANTING PERMISSIONS");
                        }
                        allPermissionsGranted = true;
                    }
                }else{
                    // After success or failure the loop waits 30 more ticks, about 3 s at 100 ms
                    // each, before the final toast and return; useCase 1 lands here at once
                    // because onCreate marks everything granted.
                    cnts++;
                    if(cnts>=30) {
                        if (allPermissionsGranted) {
                            showNotifLong("PRESS 'SCAN QR' AND SCAN QR BEHIND DEVICE , 'SELECT' To SELCT DEVICE FROM LIST");
                        }else if(permissionParserFail) {
                            showNotifLong("Temp2Cloud is a Trusted APP , IT Cannot work without Required Permission , RESTART APP!!");
                        }
                        return;
                    }
                }

                try{
                    Thread.sleep(100);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }
    }


    //==================PERMISSIONS FUNC ENDS===============

    private void beginTask(){
        // An AsyncTask instance can execute only once, so a fresh one is created each time and any
        // older one is cancelled first.
        if(tsk==null) {
            tsk = new PermissionTask();
        }else{
            tsk.cancel(true);
            tsk = new PermissionTask();
        }
        beginThread=true;
        tsk.execute("START");
    }

    private void endTask(){
        if(tsk!=null) {
            beginThread=false;
            tsk.cancel(true);
            tsk=null;
        }
    }

    enum BOND_STATUS{
        NOT_BONDED,
        BONDED
    }
    enum QR_TAGS{
        NAME,
        IMEI,
        MFD,
        PROD_NAME,
        VERSION
    }

    /**
     * The action goes in the "ACTION" extra; the scan result comes back in onActivityResult under
     * QR_SCANNER_REQ_CODE.
     */
    public void beginQRApplication(int action) {
        genericIntent = new Intent(getBaseContext(), QrCodeActivity.class);
        genericIntent.putExtra("ACTION", action);
        startActivityForResult(genericIntent, Temp2CloudMain.QR_SCANNER_REQ_CODE);
    }

    /**
     * qrDevice is null when the user presses Select without scanning.
     */
    public void beginSelectApplication(String qrDevice){
        genericIntent = new Intent(getBaseContext(), ListViewActivity.class);
        genericIntent.putExtra(QR_DEVICE_TAG, qrDevice);
        startActivityForResult(genericIntent,Temp2CloudMain.BT_SELECT_REQ_CODE);
    }


    public void beginMainActivity(String devName,String devImei,String devMfd,String devProdName,String version){
        genericIntent=new Intent(getBaseContext(),Temp2CloudMain.class);
        genericIntent.putExtra("ACTION",1);
        genericIntent.putExtra(DEVICE_DETAILS_TAG[QR_TAGS.NAME.ordinal()],devName);
        genericIntent.putExtra(DEVICE_DETAILS_TAG[QR_TAGS.IMEI.ordinal()],devImei);
        // devMfd is stored under "MFD_DATE" and devProdName under "MFD_NAME".
        genericIntent.putExtra(DEVICE_DETAILS_TAG[QR_TAGS.MFD.ordinal()],devMfd);
        genericIntent.putExtra(DEVICE_DETAILS_TAG[QR_TAGS.PROD_NAME.ordinal()],devProdName);
        genericIntent.putExtra(DEVICE_DETAILS_TAG[QR_TAGS.VERSION.ordinal()],version);
        // With useCase 1 the details are handed back to the caller as result code 2 and nothing is
        // started; the caller gets them only after this activity finishes.
        if(useCase!=1) {
            startActivity(genericIntent);
        }else{
            genericIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Log.e(TAG,"RESUME MAIN ACTIVITY");
            setResult(2,genericIntent);
        }
    }

    /**
     * An explicit name wins; otherwise the name is built from the IMEI, e.g. version "ZT2CV180"
     * and IMEI "123" give "ZT2CV180_123", or "ZT2C180_123" without a version. With neither a name
     * nor an IMEI it returns null, which the caller treats as an invalid scan.
     */
    public String extractDeviceName(String devName,String devImei,String version){
        String devNameExtract=null;
        if(devName==null){
            if(devImei!=null) {
                if(version!=null) {
                    devNameExtract = version+ "_"+ devImei;
                }else{
                    devNameExtract = DEFAULT_DEV_NAME+ "_"+ devImei;
                }
            }
        }else{
            devNameExtract=devName;
        }
        return devNameExtract;
    }

    /**
     * Returns the index of the first field whose text contains the tag anywhere, or -1 when none
     * does.
     */
    public int getIdx(String qr[],String device){
        int ret=-1;
        for(int i=0;i<qr.length;i++){
            if(qr[i].contains(device)){
                ret=i;
                break;
            }
        }
        return ret;
    }
    /**
     * Returns the trimmed text after the first colon, e.g. "IMEI: 123" gives "123" and "NAME:"
     * gives "". A field with no colon is returned whole, and an empty field gives null.
     */
    public String extractValue(String qrData){
        String value=null;
        int idx=qrData.indexOf(":");
        if(idx>=0){
            idx++;
            value=(qrData.substring(idx)).trim();
        }else if(qrData.length()>0){
            value=qrData;
        }
        return value;
    }

    private FileParser fileParser = null;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            if (requestCode == Temp2CloudMain.QR_SCANNER_REQ_CODE) {
                String qr = data.getStringExtra(QrCodeActivity.TAG_QR_CODE);
                // The scanned text is treated as comma-separated fields, each expected to look
                // like "TAG:value".
                String qrDatas[] = qr.split(",");
                int idxName = getIdx(qrDatas, QR_TAG_DETAILS[QR_TAGS.NAME.ordinal()]);
                int idxImei = getIdx(qrDatas, QR_TAG_DETAILS[QR_TAGS.IMEI.ordinal()]);
                int idxMFD = getIdx(qrDatas, QR_TAG_DETAILS[QR_TAGS.MFD.ordinal()]);
                int idxSR = getIdx(qrDatas, QR_TAG_DETAILS[QR_TAGS.PROD_NAME.ordinal()]);
                int idxVer = getIdx(qrDatas, QR_TAG_DETAILS[QR_TAGS.VERSION.ordinal()]);
                String mfd = null;
                String sr = null;
                String version=null;
                // These two require an index above 0, so a match in the first field is ignored;
                // the raw field is kept without extracting its value.
                if (idxMFD > 0) {
                    mfd = qrDatas[idxMFD];
                }
                if (idxSR > 0) {
                    sr = qrDatas[idxSR];
                }
                String devName = null;
                String devImei = null;

                if (idxName >= 0) {
                    devName = extractValue(qrDatas[idxName]);
                }
                if (idxImei >= 0) {
                    devImei = extractValue(qrDatas[idxImei]);
                }
                if (idxVer >= 0) {
                    version=extractValue(qrDatas[idxVer]);
                    // Any non-empty field containing "ZT2C" qualifies, so extractValue cannot
                    // return null here; the value is cut at its first underscore, e.g.
                    // "ZT2CV180_2" becomes "ZT2CV180".
                    int removeSkidIdx=version.indexOf('_');
                    if(removeSkidIdx>=0){
                        version=version.substring(0,removeSkidIdx);
                    }
                }
                String devNameCheck = extractDeviceName(devName, devImei, version);
                if (devNameCheck != null) {
                    beginSelectApplication(devNameCheck);
                } else {
                    showNotif("INVALID SCAN , RETRY!!");
                }
            } else if (requestCode == Temp2CloudMain.BT_SELECT_REQ_CODE) {
                // ListViewActivity returns the chosen device under the DEVICE_DETAILS_TAG keys.
                String devName = data.getStringExtra(DEVICE_DETAILS_TAG[QR_TAGS.NAME.ordinal()]);
                String devImei = data.getStringExtra(DEVICE_DETAILS_TAG[QR_TAGS.IMEI.ordinal()]);
                String version = data.getStringExtra(DEVICE_DETAILS_TAG[QR_TAGS.VERSION.ordinal()]);
                if (devName != null) {
                    // The saved record is read first so its other slots survive the rewrite; slot
                    // 6 holds the last chosen device name that onCreate uses for auto-login.
                    if(fileParser.usersData.readFromFile()) {
                        fileParser.usersData.userDetails[6] = devName;
                        fileParser.usersData.writeToFile();
                        Log.e(TAG, "SAVED:" + devName + " , " + fileParser.usersData.userDetails[1] + " , " + fileParser.usersData.userDetails[2]);
                    }
                    beginMainActivity(devName, devImei, "01.04.04", "NOT_FOUND", version);
                    // Finishing removes this screen from the back stack and, for useCase 1,
                    // delivers the result set in beginMainActivity.
                    finish();
                } else {
                    // onResume runs after onActivityResult, so it sees this flag straight away.
                    inCorrect = true;
                }
            } else if (requestCode == Temp2CloudMain.INVALID_REQ_CODE) {
                showNotif("QR CAPTURE FAIL!!");
            }
        } else {
            // Reached when the child activity returned no data, such as when the user backs out.
            showNotifLong("PRESS 'SCAN QR' AND SCAN QR BEHIND DEVICE OR 'SELECT' TO CHOOSE DEVICE");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the background thread, but the loop catches InterruptedException
        // and keeps going, so clearing run is what actually stops it.
        endTask();
        run=false;
    }

    @Override
    public void onResume(){
        super.onResume();
        if(created){
            if(!inCorrect) {
                showNotifLong("PRESS 'SCAN QR' AND SCAN QR BEHIND DEVICE OR 'SELECT' TO CHOOSE DEVICE");
            }else{
                showNotif("PLEASE SELECT VALID DEVICE , EXAMPLE: 'ZT2CV180_8684400...'");
                inCorrect=false;
            }
        }
        created=true;
    }

    @Override
    public void onPause(){
        super.onPause();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_page);
        genericIntent=getIntent();
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Temp2CloudMain.TITLE_BAR_COLOR)));
        useCase=genericIntent.getIntExtra("DEVICE",0);

        BluetoothAdapter adp = BluetoothAdapter.getDefaultAdapter();

        // try up to three times to turn BT on
        for(int i=0;i<3;i++) {
            // Each pass calls enable() and then sleeps 250 ms on the UI thread, up to about 750 ms
            // in total; the loop stops once the adapter reports enabled.
            if (adp != null && !adp.isEnabled()) { // no adapter without Bluetooth hardware
                adp.enable();
            } else {
                break;
            }
            try{
                Thread.sleep(250);
            }catch (Exception e){
                e.printStackTrace();
            }
        }


        if(useCase==0){
            showNotif("SELECT / SCAN QR on ZT2C Device");
        }else if(useCase==1){
            showNotif("SELECT / SCAN QR on ZT2C Device");
            // Returning to pick a device skips the permission loop by marking every permission as
            // handled.
            allPermissionsGranted=true;
            permissionInc=PERMISSIONS.MAX_NO_OF_PERMISSIONS.ordinal();
        }else if(useCase==2){
            showNotif("SELECT/SCAN VALID ZT2C DEVICE!!!");
        }else if(useCase==3){
            showNotif("SELECT VALID ZT2C DEV NAME!!!");
        }

        //create user config data structure , choose user data
        fileParser=new FileParser(getBaseContext());
        fileParser.configs.readFromFile();
        // A failed read is treated as a first run: a fresh record is written with "1" in slot 0,
        // and auto-login is skipped.
        if(!fileParser.usersData.readFromFile()){
            fileParser.usersData.userDetails[0]="1";
            fileParser.usersData.writeToFile();
        }else if(useCase==0 && fileParser.configs.AUTO_LOGIN==1 && fileParser.usersData.userDetails[6]!=null && fileParser.usersData.userDetails[6].contains("ZT2C")){
            beginMainActivity(fileParser.usersData.userDetails[6],fileParser.usersData.userDetails[6],"01.01.04","NOT FOUND",DEFAULT_DEV_NAME);
        }

        // Below API 23 permissions are granted at install time, so there is nothing to request at
        // runtime.
        if (Build.VERSION.SDK_INT < 23) {
            allPermissionsGranted=true;
            permissionInc = PERMISSIONS.MAX_NO_OF_PERMISSIONS.ordinal();
        }

        beginTask();

    }


    public void scanQRCode(View v){
        // Both buttons stay inactive until the permission loop sets allPermissionsGranted, which
        // happens after the last permission is granted or immediately for useCase 1 and old
        // platforms.
        if(allPermissionsGranted) {
            beginQRApplication(QrCodeActivity.SCAN_TYPES.TYPE_DEVICE.ordinal());
            genericIntent = null;
        }else{
            showNotifLong("Temp2Cloud CANNOT FUNCTION WITHOUT REQUIRED PERMISSIONS");
        }
    }

    public void skipToMain(View v){
        if(allPermissionsGranted){
            // A null device name opens the list with nothing preselected.
            beginSelectApplication(null);
            genericIntent=null;
        }else{
            showNotifLong("Temp2Cloud CANNOT FUNCTION WITHOUT REQUIRED PERMISSIONS");
        }
    }



}

/*
 * Lets the user pick or auto-select a Bluetooth device whose name contains "ZT2C", bonds with it,
 * and returns the outcome and the parsed name parts to Temp2CloudMain. onCreate loads already
 * bonded ZT2C devices, shows them, starts discovery only if none matches the name from the
 * launching intent, and then starts a worker task. The worker runs taskRun, which polls every 1.2
 * s over state it shares with the UI thread: btDevList, deviceName and the createBond, bondIdx,
 * chkForPair and chkIdx flags. The broadcast receiver appends found devices, row taps queue a
 * bond, and taskRun bonds, checks the bond, then calls terminateActivity or shows the failure
 * dialog.
 */
package com.t2c.zuppacsfs;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public class ListViewActivity extends AppCompatActivity {


    public final static String TAG="LIST VIEW";

    /**
     * taskRun counts false returns from createBond(BluetoothDevice) in bondCnts; when the count
     * reaches this value it shows the failure dialog and resets the bonding state.
     */
    public static final int MAX_NO_OF_BOND_ATTEMPTS = 3;

    /**
     * Only passed as the discoverable duration in makeDiscoverable; it does not limit the scan
     * started by startDiscovery.
     */
    public static final int BT_SCAN_TIME = 300; //IN SECONDS and here it is 5 MINUTE.

    /**
     * Row id that DeviceAdapter gives the placeholder row, so selectDevice can tell it apart from
     * real rows, whose id is their position.
     */
    public final static int UNDEFINED_IDX = 10008;


    /**
     * Parallel to arrayListingStatus: index i of both lists describes row i, and setIntoView
     * rebuilds both.
     */
    public ArrayList<String> arrayListingName = new ArrayList<String>();
    public ArrayList<Integer> arrayListingStatus = new ArrayList<Integer>();

    int[] alertimg;
    String[] deviname4alert;

    /**
     * Starts as the name from the launching intent (may be null); taskRun overwrites it with the
     * full name of the device it bonds, and that value becomes the result name.
     */
    String deviceName;

    /**
     * Holds the launching intent in onCreate, and is later replaced by the result intent in
     * terminateActivity.
     */
    Intent genericIntent;

    BluetoothAdapter myBluetooth;

    BluetoothDevice tempDev;
    private Set<BluetoothDevice> pairedDevices;

    /**
     * Bonded ZT2C devices from processBluetooth, followed by devices the receiver finds; an index
     * here equals a list row position, bondIdx and chkIdx.
     */
    private ArrayList<BluetoothDevice> btDevList = new ArrayList<>();

    /**
     * ZT2C devices that were already bonded when processBluetooth ran; checkIfPairedDev searches
     * only this list.
     */
    private ArrayList<BluetoothDevice> pairedList = new ArrayList<>();
    BluetoothTask tsk=null;
    /**
     * Loop condition of taskRun; endTask, terminateActivity and doInBackground clear it.
     */
    private boolean beginThread=false;

    /**
     * Pending request to bond btDevList[bondIdx]. It is set by taskRun's name match or by
     * selectDevice, and cleared after success or after the last failed attempt.
     */
    boolean createBond = false;

    /**
     * When true, taskRun skips matching and bonding and only polls the bond state of
     * btDevList[chkIdx].
     */
    boolean chkForPair = false;

    /**
     * Tracks registration so stopSearching unregisters once; unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    boolean recReg = false;

    int bondIdx = -1;

    int bondCnts=0;

    int chkIdx=-1;


    ProgressBar loadingProgress;




    /**
     * Runs on the main thread for each ACTION_FOUND broadcast, appends new ZT2C devices and
     * redraws the list.
     */
    private BroadcastReceiver myReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices whose name is not yet known report null, which the check below skips.
                String deviceName = device.getName();
                Log.e(TAG, deviceName+" , "+ device.getAddress());
                if(deviceName!=null) {
                    if(deviceName.contains("ZT2C")) {
                        // A found device counts as already listed if any listed name contains its
                        // name, so a device that is found twice is added once.
                        if(!checkInDevList(deviceName)) {
                            btDevList.add(device);
                            setIntoView(btDevList, "Scanning for T2C Devices..", true);
                        }
                    }
                }
            }
        }
    };








    /**
     * Returns true as soon as one entry's name contains the argument, and false for an empty list.
     */
    public boolean checkInDevList(String deviceName) {

        boolean b = false;

        for(int i=0; i < btDevList.size(); i++) {

            if(btDevList.get(i).getName().contains(deviceName)) {
                b=true;
                break;
            }
        }



        return b;

    }


    /**
     * Same substring test as checkInDevList, but against devices bonded at startup only, so
     * devices bonded later in this session are not found here.
     */
    public boolean checkIfPairedDev(String deviceName) {

        boolean b = false;

        for(int i=0; i < pairedList.size(); i++) {

            if(pairedList.get(i).getName().contains(deviceName)) {
                b=true;
                break;
            }
        }



        return b;

    }


    /**
     * Returns true without a request when the device is in pairedList or already BOND_BONDED;
     * otherwise it returns the result of the createBond call, which only reports that bonding
     * started. A null device or any exception gives false. taskRun then polls the bond state to
     * learn the outcome.
     */
    public boolean createBond(BluetoothDevice device) {

        boolean b = false;

        if(device!=null) {

            try {


                if( !checkIfPairedDev(device.getName())) {

                    if (device.getBondState()!= BluetoothDevice.BOND_BONDED) {
                        // Finds and invokes BluetoothDevice.createBond by name through reflection;
                        // the invoked method returns a Boolean that is unboxed below.
                        Class deviceClass = Class.forName("android.bluetooth.BluetoothDevice");
                        Method createBondMethod = deviceClass.getMethod("createBond");

                        Boolean returnValue = (Boolean) createBondMethod.invoke(device);
                        b = returnValue.booleanValue();

                        Log.e(TAG, "CREATE BOND: "+b);
                    }
                    else {
                        b=true;
                    }


                } else {
                    b = true;
                }

            } catch (Exception e) {

            }

        }

        return  b;
    }




    /**
     * Opens the system prompt that asks the user to make this phone visible to others for
     * BT_SCAN_TIME seconds.
     */
    private void makeDiscoverable() {
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, BT_SCAN_TIME);
        startActivity(discoverableIntent);
    }


    /**
     * The receiver is registered before discovery starts so no ACTION_FOUND broadcast is missed.
     * recReg is set even without an adapter, because the receiver is registered either way.
     */
    private void startSearching() {
        makeDiscoverable();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(myReceiver, filter);
        if(myBluetooth != null) // none without Bluetooth hardware
            myBluetooth.startDiscovery();

        recReg = true;

    }


    /**
     * terminateActivity, the back key and onDestroy can all call this; recReg keeps a second call
     * from unregistering again.
     */
    private void stopSearching() {
        if(myBluetooth != null)
            myBluetooth.cancelDiscovery();

        if(recReg) {
            recReg = false;

            if(myReceiver!=null) {
                unregisterReceiver(myReceiver);
            }

        }

    }



    /**
     * Called on the worker thread after the final failed attempt; the dialog must be built on the
     * UI thread.
     */
    private void processBondFailed() {

        // the worker thread resets bondIdx right after this call, so take the device now
        final BluetoothDevice failedDev = btDevList.get(bondIdx);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(ListViewActivity.this);
                // Concatenating a BluetoothDevice uses its toString, which is its hardware
                // address.
                builder.setMessage("Connect FAIL WITH: "+failedDev+", Is Device ON? , Pair Manually via Settings.");
                builder.setTitle("BT Bonding Fail!!");


                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {


                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // deviceName is read when OK is tapped, so it holds the failed device's
                        // full name that taskRun stored.
                        terminateActivity(deviceName, StartPage.BOND_STATUS.NOT_BONDED.ordinal());

                    }
                });

                AlertDialog alert = builder.create();
                alert.show();


            }
        });

    }







    /**
     * Runs on the worker thread until beginThread is false, with one pass per 1.2 s. While not
     * checking a pair, it matches deviceName against the list and makes at most one bond attempt
     * per pass. After a bond request succeeds, it polls the bond state instead. Example: with
     * bonded "ZT2C_X" and intent name "ZT2C_X", pass one matches index 0, createBond returns true
     * because the device is in pairedList, and pass two finds it paired and ends with BONDED.
     */
    public void taskRun() {

        int selIdx = -1;

        int lastCnts = 0;

        while (beginThread) {

            if( !chkForPair ) {


                if(deviceName!=null) {

                    if (deviceName.length() > 0) {

                        Log.e(TAG, deviceName + " , " + btDevList.size() + " , " + lastCnts);

                        // The list is scanned only when its size changed since the last pass, so a
                        // match is queued once per growth. A pending bond (createBond true) is not
                        // replaced by a new match.
                        if (btDevList.size() != lastCnts) {
                            for (int i = 0; i < btDevList.size(); i++) {
                                if (btDevList.get(i).getName().contains(deviceName)) {
                                    selIdx = i;
                                    break;
                                }
                            }

                            if (selIdx >= 0) {

                                if (!createBond) {
                                    createBond = true;
                                    bondIdx = selIdx;
                                    selIdx = -1;
                                }

                            }

                        }
                        // Recorded after every pass with a name, so the first pass always scans
                        // because lastCnts starts at 0.
                        lastCnts = btDevList.size();

                    }


                }



                if (createBond) {

                    if (bondIdx >= 0) {
                            // Only one bond attempt happens per pass, so three failures take about
                            // 3.6 s of passes.
                            boolean b = createBond(btDevList.get(bondIdx));
                            // A tap on a row when the intent gave no name sets deviceName here,
                            // which also enables the matching block on later passes.
                            deviceName = btDevList.get(bondIdx).getName();


                            if (!b) {
                                bondCnts++;
                                if (bondCnts >= MAX_NO_OF_BOND_ATTEMPTS) {
                                    processBondFailed();
                                    createBond = false;
                                    bondIdx = -1;
                                    bondCnts = 0;
                                }
                            }
                            else {
                                chkForPair=true;
                                chkIdx = bondIdx;
                                createBond = false;
                                bondIdx = -1;
                                bondCnts = 0;
                            }
                    }
                }
            }
            else {

                if(chkForPair) {


                    if (chkIdx >= 0) {

                        // A device bonded at startup is accepted at once.
                        if (checkIfPairedDev(btDevList.get(chkIdx).getName())) {
                            terminateActivity(deviceName, StartPage.BOND_STATUS.BONDED.ordinal());
                            chkForPair = false;
                            chkIdx = -1;
                        }
                        else {
                            // BOND_BONDED ends with a BONDED result. BOND_NONE returns to the
                            // matching phase so the user can tap again. BOND_BONDING matches
                            // neither branch, so polling continues on the next pass.
                            if(btDevList.get(chkIdx).getBondState() == BluetoothDevice.BOND_BONDED) {
                                terminateActivity(deviceName, StartPage.BOND_STATUS.BONDED.ordinal());
                                chkForPair = false;
                                chkIdx = -1;
                            } else if(btDevList.get(chkIdx).getBondState() == BluetoothDevice.BOND_NONE) {
                                showNotif("Pairing May be Completed , Otherwise retry by clicking");
                                chkForPair = false;
                                chkIdx = -1;
                            }

                        }
                    }


                }

            }

            try {
                // cancel(true) interrupts this sleep; the exception is caught, and the loop ends
                // only because endTask cleared beginThread first.
                Thread.sleep(1200);
            } catch (Exception ce) {
                ce.printStackTrace();
            }
        }

        // Also shown after terminateActivity, because it clears beginThread, which ends the loop.
        showNotif("BT Discovery STOPPED");

    }



    /**
     * Any earlier task is cancelled before a new one is made. The thread pool executor keeps this
     * long loop off the serial AsyncTask queue. beginThread must be true before execution or
     * taskRun exits at once.
     */
    private void beginTask() {

        if(tsk==null) {
            tsk = new BluetoothTask();
        }
        else {
            tsk.cancel(true);
            tsk = new BluetoothTask();
        }
        beginThread = true;
        tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "PAIR");

    }


    private void endTask() {
        if(tsk!=null) {
            beginThread = false;
            tsk.cancel(true);
            tsk=null;
        }
    }




    /**
     * Splits result at its first '_': "AB_123" gives version "AB" and imei "123". With no '_', or
     * '_' at index 0, both stay null. The bond status goes in as id, the result is set with code
     * 2, and then the activity finishes.
     */
    public void terminateActivity(String result, int id) {


        String imei=null;

        String version=null;

        int rsltIdx = result.indexOf('_');
        if(rsltIdx>0) {

            imei = result.substring(result.indexOf('_') + 1);
            version = result.substring(0, result.indexOf('_'));
        }

        genericIntent = new Intent(ListViewActivity.this, Temp2CloudMain.class);
        genericIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        genericIntent.putExtra(StartPage.DEVICE_BOND_STATUS_TAG, id);
        genericIntent.putExtra(StartPage.DEVICE_DETAILS_TAG[StartPage.QR_TAGS.NAME.ordinal()], result);
        genericIntent.putExtra(StartPage.DEVICE_DETAILS_TAG[StartPage.QR_TAGS.IMEI.ordinal()], imei);
        genericIntent.putExtra(StartPage.DEVICE_DETAILS_TAG[StartPage.QR_TAGS.VERSION.ordinal()], version);
        setResult(2, genericIntent);
        finish();

        // finish() does not destroy the activity at once, so the receiver is still registered
        // here; clearing beginThread ends the worker after its current pass.
        stopSearching();
        beginThread = false;


    }











    /**
     * Replaces the adapter on each call, on the UI thread, so it can be called from the receiver
     * or the worker alike.
     */
    public void publishList(final String[] arrayNames, final int[] arrayStatus, final boolean showProgress) {



        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ArrayAdapter adapter  = new DeviceAdapter(getBaseContext(), arrayNames, arrayStatus);
                ListView lstvw = findViewById(R.id.listview4history);

                lstvw.setAdapter(adapter);


                if(showProgress) {
                    loadingProgress.setVisibility(View.VISIBLE);
                }
                else {
                    loadingProgress.setVisibility(View.INVISIBLE);
                }

            }
        });


    }




    /**
     * An empty list yields one placeholder row with msgStr and the bltntcnct icon; otherwise row i
     * shows btDevList[i], which selectDevice relies on. The copied arrays mean later list changes
     * need another call.
     */
    public void setIntoView(ArrayList<BluetoothDevice> btDevList, String msgStr, boolean showLoadingProgress) {

        arrayListingName.clear();
        arrayListingStatus.clear();

        if(btDevList.size() > 0) {

            for(int i = 0; i < btDevList.size(); i++) {

                arrayListingStatus.add(R.drawable.bluetooth);
                arrayListingName.add(btDevList.get(i).getName());

            }

        }
        else {
            arrayListingName.add(msgStr);
            arrayListingStatus.add(R.drawable.bltntcnct);
        }

        publishList(getStringArray(arrayListingName), getIntArray(arrayListingStatus), showLoadingProgress);


    }




    /**
     * Callable from any thread; the toast is posted to the UI thread.
     */
    public void showNotif(final String msg) {


        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(ListViewActivity.this,msg,Toast.LENGTH_SHORT).show();
            }

        });


    }





    /**
     * A row's id is its btDevList index, so a tap queues that device for taskRun and restarts the
     * attempt count. Taps are refused while a bond is being checked.
     */
    public void selectDevice(View v) {

        int idx = v.getId();

        if (idx != UNDEFINED_IDX) {
            if (!chkForPair) {
                bondIdx = v.getId();
                bondCnts=0;
                createBond = true;
                showNotif("initiating pairing with device");
            } else {
                showNotif("Please Wait while Device pairs");
            }
        }
        else {
            showNotif("No Device Found Yet!!");
        }


    }


    /**
     * Turns the adapter on if needed and waits up to 20 × 100 ms = 2 s for it on the calling
     * thread. It then reloads btDevList and pairedList with bonded ZT2C devices and returns 1 if
     * any exist, otherwise 0.
     */
    public int processBluetooth() {

        int dev = 0;
        myBluetooth = BluetoothAdapter.getDefaultAdapter();

        if (myBluetooth != null) {
            if (!myBluetooth.isEnabled())
                myBluetooth.enable();
            // enable() returns before the adapter is on; the bonded list and discovery need it on.
            for (int i = 0; i < 20 && !myBluetooth.isEnabled(); i++)
                SystemClock.sleep(100);
        }

        if (myBluetooth != null) {
            pairedDevices = myBluetooth.getBondedDevices();
                Object[] list = pairedDevices.toArray();
                //Converted the Set to Array.
                btDevList.clear();
                pairedList.clear();
                for (int i = 0; i < list.length; i++) {
                    tempDev = (BluetoothDevice) list[i];
                    // Bonded devices can report a null name; these are skipped, so list entries
                    // here have names.
                    if (tempDev.getName() != null && tempDev.getName().contains("ZT2C")) {
                        btDevList.add(tempDev);
                        pairedList.add(tempDev);
                    }
                }

                if(btDevList.size() > 0) {
                    dev = 1;
                }
        } else {
            showNotif("CANNOT ENABLE BLUE-TOOTH");
        }
        return dev;
    }





    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Stops discovery and the worker before the default handling closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            stopSearching();
            endTask();
        }
        return super.onKeyDown(keyCode, event);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Repeats the back-key cleanup; recReg and the null check on tsk make repeated calls do
        // nothing.
        stopSearching();
        endTask();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }



    /**
     * Order matters: processBluetooth fills btDevList before the list is shown and before the
     * paired-name check. Discovery starts only when no bonded device name contains the intent
     * name. The worker starts in both cases and bonds or confirms the match itself.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);




        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Temp2CloudMain.TITLE_BAR_COLOR)));





        loadingProgress = findViewById(R.id.btLoadingBar);
        // Stays hidden until the setIntoView call below shows it through publishList.
        loadingProgress .setVisibility(View.INVISIBLE);


        processBluetooth();



        setIntoView(btDevList, "Scanning For T2C Device", true);




        genericIntent = getIntent();
        deviceName = genericIntent.getStringExtra(StartPage.QR_DEVICE_TAG);


        boolean isPairedDev= false;


        if (deviceName != null) {

            if(btDevList.size() > 0) {
                for( int i= 0; i < btDevList.size(); i++) {
                    if (btDevList.get(i).getName().contains(deviceName)) {
                        isPairedDev=true;
                        break;
                    }
                }
            }

        }



        if (isPairedDev!=true) {

           startSearching();

        }
        else {

            showNotif("Connecting to Paired Device");

        }

        beginTask();

    }








    /**
     * Copies in order, and gives an empty array for an empty list.
     */
    public String[] getStringArray(ArrayList<String> arraylist) {
        String[] stringArray = new String[arraylist.size()];
        for (int i = 0; i < arraylist.size(); i++) {
            stringArray[i] = arraylist.get(i);
        }
        return stringArray;
    }

    /**
     * Each Integer is unboxed into the primitive array.
     */
    public int[] getIntArray(ArrayList<Integer> arraylist) {
        int[] intArray = new int[arraylist.size()];
        for (int i = 0; i < arraylist.size(); i++) {
            intArray[i] = arraylist.get(i);
        }
        return intArray;
    }








    /**
     * Inflates a fresh row on every getView call and does not reuse convertView. Each row's id is
     * its position, or UNDEFINED_IDX for the placeholder, and a tap goes to selectDevice.
     */
    class DeviceAdapter extends ArrayAdapter<String> {

        Context context;
        String[] deviceNames;
        int[] statusIcons;

        DeviceAdapter(Context ctx, String[] names, int[] icons) {
            super(ctx, R.layout.lstvw4history, R.id.txtvw4id, names);

            this.context = ctx;
            deviceNames = names;
            statusIcons = icons;
        }



        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater layoutinflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = layoutinflater.inflate(R.layout.lstvw4history, parent, false);

            // Only the placeholder row uses the bltntcnct icon, so that icon marks a row as not
            // selectable.
            if (statusIcons[position] != R.drawable.bltntcnct) {
                row.setId(position);
            } else {
                row.setId(UNDEFINED_IDX);
            }

            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectDevice(v);
                }
            });

            TextView nameTxtVw = row.findViewById(R.id.txtvw4id);
            ImageView statusImgView = row.findViewById(R.id.alertimg);

            nameTxtVw.setText(deviceNames[position]);

            statusImgView.setImageResource(statusIcons[position]);


            return row;
        }
    }



    /**
     * The background work is all in taskRun. Clearing beginThread after it returns lets beginTask
     * start a fresh loop later.
     */
    private class BluetoothTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            taskRun();

            beginThread = false;

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // The task has already finished here, so this cancel stops no running work.
            cancel(true);

        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();

        }
    }



}

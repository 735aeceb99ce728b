/*
 * Shows and edits the app settings held in FileParser.configs. onCreate loads the config file,
 * rewriting it from the current values if it cannot be read, and setData copies each value into a
 * text field, checkbox or spinner. On submit, processUserInput reads the widgets back into configs
 * and rejects empty or non-numeric numbers. The file is then written, and the activity returns
 * result 6 with an ACTION extra of 1 for a saved file or 0 for a failed write. Ticking the
 * clear-data checkbox asks for confirmation and then deletes the users file.
 */
package com.t2c.zuppacsfs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class OptionActivity extends AppCompatActivity {

    Intent genericIntent;
    boolean clearData=false;
    /**
     * Holds the configs being edited; it is created in onCreate and used by every other method, so
     * none of them can run before it.
     */
    FileParser fp=null;
    /**
     * tv and sp are reused for each lookup, so each points only at the last widget found.
     */
    TextView tv=null;
    Spinner sp=null;
    private void processClearDataAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do You Want To Clear All Data!! ");
        builder.setTitle("Notification");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Deletes only the users file; the config file and the settings on screen stay as
                // they are.
                fp.deleteFile(FileParser.FILE_PNTRS.F_USERS);
                showNotif("Cleared User Data!!");
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showNotif(final String notif){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(OptionActivity.this,notif,Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only 1 checks the box and any other value clears it, matching the 1 or 0 that getCbSelected
     * returns.
     */
    public void setCb(View view,int action){
        if(action==1){
            ((CheckBox) view).setChecked(true);
        } else {
            ((CheckBox) view).setChecked(false);
        }
    }
    public void setData(){
        tv = findViewById(R.id.tfScanTime);
        // Numbers are shown through string concatenation and read back with Float.parseFloat, so a
        // float threshold shows with a decimal point, for example 37.5.
        tv.setText(""+fp.configs.SCAN_SAMPLING_TIME);

        tv = findViewById(R.id.tfMinBatt);
        tv.setText(""+fp.configs.BATT_LOW_THRESHOLD);

        tv = findViewById(R.id.tfFeverThresh);
        tv.setText(""+fp.configs.FEVER_THRESHOLD);

        tv = findViewById(R.id.tfEndPoint);
        // Shows the device id rather than a config value, and processUserInput does not read this
        // field back.
        tv.setText("" + fp.getDeviceUniqueId());

        tv = findViewById(R.id.tfMinBatt);
        tv.setText("" + fp.configs.BATT_LOW_THRESHOLD);

        setCb(findViewById(R.id.chkboxAutoLogin),fp.configs.AUTO_LOGIN);
        setCb(findViewById(R.id.chkBoxApplyJS),fp.configs.APPLY_JS);

        sp=findViewById(R.id.cbAutoUpld);
        // The spinner order is inverted against the flag: position 0 means APPLY_QR_JS is 1 and
        // position 1 means 0, and processUserInput maps it back the same way.
        if(fp.configs.APPLY_QR_JS==1){
            sp.setSelection(0);
        } else {
            sp.setSelection(1);
        }
        // ENABLE_OFFLINE packs two checkboxes into one APP_SETT ordinal. The (GPS, offline) pairs
        // are ONLINE_GPS (1,0), OFFLINE_GPS (1,1), OFFLINE (0,1) and ONLINE (0,0). Any other value
        // leaves both boxes as the layout set them.
        if(fp.configs.ENABLE_OFFLINE == FileParser.APP_SETT.APP_ONLINE_GPS.ordinal()) {//online_gps
            setCb(findViewById(R.id.chkBoxGpsEnable), 1);
            setCb(findViewById(R.id.chkBoxOffline), 0);
        }else if(fp.configs.ENABLE_OFFLINE == FileParser.APP_SETT.APP_OFFLINE_GPS.ordinal()) {//offline_gps

            setCb(findViewById(R.id.chkBoxGpsEnable), 1);
            setCb(findViewById(R.id.chkBoxOffline), 1);
        } else if(fp.configs.ENABLE_OFFLINE == FileParser.APP_SETT.APP_OFFLINE.ordinal()) {//offline
            setCb(findViewById(R.id.chkBoxGpsEnable), 0);
            setCb(findViewById(R.id.chkBoxOffline), 1);
        } else if(fp.configs.ENABLE_OFFLINE == FileParser.APP_SETT.APP_ONLINE.ordinal()) {//online
            setCb(findViewById(R.id.chkBoxGpsEnable), 0);
            setCb(findViewById(R.id.chkBoxOffline), 0);
        }

        sp=findViewById(R.id.cbFlowOption);
        // OPR_FLOW is used directly as the spinner position, so it has to stay within the
        // spinner's item count.
        sp.setSelection(fp.configs.OPR_FLOW);

    }
    @Override
    public void onDestroy(){
        super.onDestroy();

    }
    @Override
    public void onResume(){
        super.onResume();
    }
    @Override
    public void onPause(){
        super.onPause();

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_options);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Temp2CloudMain.TITLE_BAR_COLOR)));

        fp = new FileParser(getBaseContext());
        if(!fp.configs.readFromFile()){
            showNotif("INVALID CONFIG FILE FOUND!!");
            fp.configs.writeToFile();
        }
        setData();
    }
    //----get check box entry
    public int getCbSelected(View v){
        if(((CheckBox) v).isChecked())
            return 1;
        else
            return 0;
    }

    //-----function to process user input
    public boolean processUserInput(){
        //----acquire user input
        tv=findViewById(R.id.tfScanTime);
        String scantime = tv.getText().toString();
        tv=findViewById(R.id.tfMinBatt);
        String minBatt = tv.getText().toString();
        tv=findViewById(R.id.tfFeverThresh);
        String feverThresh = tv.getText().toString();

        // All three numeric fields must hold text before anything in configs is changed.
        if(scantime==null || minBatt==null ||feverThresh==null){
            return false;
        } else if(scantime.length()<=0 || minBatt.length()<=0 || feverThresh.length()<=0){
            return false;
        }
        try {
            // Values are parsed as float and truncated, so "12.9" stores 12 and "-3.5" stores -3.
            // If a later parse fails, earlier fields are already changed in memory, but nothing is
            // saved because false is returned.
            fp.configs.SCAN_SAMPLING_TIME = (int) Float.parseFloat(scantime);
            fp.configs.BATT_LOW_THRESHOLD = (int)Float.parseFloat(minBatt);
            fp.configs.FEVER_THRESHOLD = Float.parseFloat(feverThresh);
        } catch (NumberFormatException e) {
            // Text that is no number, such as a lone '.' or '-', is invalid data too
            return false;
        }
        fp.configs.AUTO_LOGIN=getCbSelected(findViewById(R.id.chkboxAutoLogin));
        Log.e("OPT",""+fp.configs.AUTO_LOGIN);
        fp.configs.APPLY_JS = getCbSelected(findViewById(R.id.chkBoxApplyJS));
        sp = findViewById(R.id.cbAutoUpld);
        if(sp.getSelectedItemPosition()==1)
            fp.configs.APPLY_QR_JS=0;
        else
            fp.configs.APPLY_QR_JS=1;

        int gps=getCbSelected(findViewById(R.id.chkBoxGpsEnable));
        int offline=getCbSelected(findViewById(R.id.chkBoxOffline));
        // The four branches cover every pair of 0 and 1, so ENABLE_OFFLINE is always assigned.
        if(gps==1 && offline==0)  //online + gps
            fp.configs.ENABLE_OFFLINE =FileParser.APP_SETT.APP_ONLINE_GPS.ordinal();
        else if(gps==0 && offline==1) //just offline
            fp.configs.ENABLE_OFFLINE =FileParser.APP_SETT.APP_OFFLINE.ordinal();
        else if(gps==0 && offline==0)//just online
            fp.configs.ENABLE_OFFLINE =FileParser.APP_SETT.APP_ONLINE.ordinal();
        else if(gps==1 && offline==1) //just on app offline + gps
            fp.configs.ENABLE_OFFLINE =FileParser.APP_SETT.APP_OFFLINE_GPS.ordinal();

        sp=findViewById(R.id.cbFlowOption);
        // The selected position is stored as is, the same number setData later uses to select the
        // item.
        fp.configs.OPR_FLOW = sp.getSelectedItemPosition();

        return true;
    }
    //------Listeners
    public void listenerClickButton(View v){
        // Only ticking the box asks to clear data; unticking does nothing.
        if(((CheckBox) v).isChecked()){
            processClearDataAlert();
        }
    }

    public void listenerSubmitButton(View view){
        if(processUserInput()==true){
            // Sent back as the ACTION extra: 1 when the config file was written, 0 when the write
            // failed; -1 is always replaced before it is sent.
            int action=-1;
            //write the config file
            if(fp.configs.writeToFile()){
                showNotif("Please Restart APP For Changes to TAKE PLACE");
                action=1;
            } else {
                showNotif("Configs Save Fail");
                action=0;
            }

            genericIntent = new Intent(this,Temp2CloudMain.class);
            genericIntent.putExtra("ACTION",action);
            genericIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Result code 6 is returned even when saving failed; the ACTION extra tells the two
            // cases apart.
            setResult(6,genericIntent);
            finish();
        } else {
            // Invalid input keeps the screen open with the widgets as entered, and nothing is
            // written to the file.
            showNotif("Please enter Valid Data");
        }
    }
}

/*
 * Runs the login screen. onCreate builds a FileParser and a ServerInterfaceCore from it.
 * processAccess then reads the launching intent's action, use case and entity, and does one of
 * three things: leaves at once on a skip, fills in saved credentials and starts authenticating, or
 * waits for the user. Authentication runs in LoginTask on the thread pool; on success it calls
 * terminateLoginActivity, which saves changed credentials to the users file and either starts
 * StartPage or returns result 7. The shared beginThread flag makes the Enter and Skip buttons
 * refuse new actions while a request is running.
 */
package com.t2c.zuppacsfs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

public class LoginActivity extends AppCompatActivity {
    //for debug
    public static final String TAG = "LOGIN";



    public static final String LOGIN_TAGS[]={"ACTION","VALIDITY","COMPANY","USERNAME","PASSWORD","DEVICE_NAME"};
    enum TAGS {
        TAG_ACTION,
        TAG_VALIDITY,
        TAG_COMPANY,
        TAG_USERNAME,
        TAG_PASSWORD
    };

    enum TERMINATION_TYPES{ //types of termination of this activity
        RE_ENTRY_TERM,
        NORMAL_TERM
    }

    /**
     * Entity passed in the launch intent under ENTITY_TAG; listenerEnterButton copies it into the
     * server keys, so a typed login uses this entity rather than one loaded from the users file.
     */
    public String comp= "";
    LoginTask tsk=null;
    /**
     * Ordinal of EntitySelActivity.USE_CASES from the intent, USE_NORMAL when absent; it decides
     * whether auto-login is tried and whether termination starts StartPage or returns a result.
     */
    public int useCase;  //shows the use case of this activity
    public boolean isFilePres;

    //---------Intent received
    public int actionType=0; //this contains action with which this activtiy was called
    /**
     * Set when a login request is queued and cleared when LoginTask finishes or endTask runs;
     * while set, Enter and Skip only show a wait message.
     */
    boolean beginThread =false;


    //---------device name
    public String deviceName=null;

    //----------server interface
    ServerInterfaceCore srvCore=null;

    //----------file parser
    FileParser fileParser=null;

    //--------Constraintlayout,Depedencies for UI thread
    ProgressBar loadingProgress=null;
    ConstraintLayout loginLayout=null;

    //----generic Intent
    Intent genericIntent=null;


    //----shows or hides the progress bar and the login layout
    public void updateUI(final boolean dispPg,final boolean dispLgn){
        // Posted to the UI thread so this can be called from LoginTask's background thread, since
        // views may only be changed on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(dispPg)
                    loadingProgress.setVisibility(View.VISIBLE);
                else
                    loadingProgress.setVisibility(View.INVISIBLE);

                if(dispLgn)
                    loginLayout.setVisibility(View.VISIBLE);
                else
                    loginLayout.setVisibility(View.INVISIBLE);
            }
        });
    }
    //-------- beginning of the Async Task
    private void beginTask(){
        // An AsyncTask can execute only once, so each attempt gets a new LoginTask, and any
        // earlier one is cancelled first.
        if(tsk==null)
            tsk = new LoginTask();
        else{
            tsk.cancel(true);
            tsk = new LoginTask();
        }
        // THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead of queueing
        // it behind them on the default serial executor.
        tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "LOGIN");
    }
    //--------- ending of the async Task
    private void endTask(){
        // cancel(true) interrupts the worker if it is still inside sendLoginRequest, and
        // beginThread is reset so the buttons are not left locked.
        if(tsk!=null){
            beginThread=false;
            tsk.cancel(true);
            tsk=null;
        }
    }
    //------ Notify function , sends out a toast notification on the UI Thread
    public void showNotif(final String notif){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoginActivity.this, notif, Toast.LENGTH_LONG).show();
            }
        });
    }
    //------Shows the Progress to make user wait, most importantly to make the user feel that the
    //------- NETWORK is undergoing the request call
    public void showProgress(final boolean show){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(show)
                    loadingProgress.setVisibility(View.VISIBLE);
                else
                    loadingProgress.setVisibility(View.INVISIBLE);
            }
        });
    }
    //--- Terminate login Activity
    public void terminateLoginActivity(int action,int validity,int validityCode){
        Log.e(TAG,"TERMINATE LOGIN");
        // Each flag stays false when the users file cannot be read, so the credentials are then
        // written fresh.
        boolean sameCompany=false,sameUser=false,samePassword=false;

        // USE_NORMAL opens StartPage as a new screen; any other use case builds an intent for
        // EntitySelActivity that is only handed back as the result.
        if(useCase== EntitySelActivity.USE_CASES.USE_NORMAL.ordinal()) {genericIntent = new Intent(this, StartPage.class); }
        else genericIntent=new Intent(this, EntitySelActivity.class);

        // Only a validated login touches the users file; a skip reaching this method leaves it
        // unchanged.
        if(action == EntitySelActivity.ACTION_TYPES.ACTION_VALID.ordinal()) {
            //---save the credentials , in file

            if(fileParser.usersData.readFromFile()){
               sameCompany =  fileParser.usersData.userDetails[1].equals(srvCore.keys.company) ;
               sameUser =  fileParser.usersData.userDetails[2].equals(srvCore.keys.user) ;
               samePassword =  fileParser.usersData.userDetails[3].equals(srvCore.keys.pswd) ;
            }
            // Rewrites the record only if company, user or password differs; for example a new
            // password for the same user triggers a write, while an identical repeat login keeps
            // the stored validity and device id.
            if(!sameCompany || !sameUser || !samePassword ){

                fileParser.usersData.userDetails[1] = srvCore.keys.company;
                fileParser.usersData.userDetails[2] = srvCore.keys.user;
                fileParser.usersData.userDetails[3] = srvCore.keys.pswd;
                // Index 0 is the skip marker that the skip dialog sets to "1", and a new login
                // resets it to "0". Indexes 4 and 5 take the validity values from the server
                // reply, and index 7 takes the device id that processAccess compares for
                // auto-login.
                fileParser.usersData.userDetails[0] = "0";
                fileParser.usersData.userDetails[4] = "" + validity;
                fileParser.usersData.userDetails[5] = "" + validityCode;
                fileParser.usersData.userDetails[7] = fileParser.getDeviceUniqueId();
                fileParser.usersData.writeToFile();
            }

        }

        if(useCase== EntitySelActivity.USE_CASES.USE_NORMAL.ordinal()) {
            startActivity(genericIntent);
        } else {
            genericIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Log.e(TAG,"RESUME MAIN ACTIVITY");
            // Hands the intent back to the caller with result code 7 instead of starting a new
            // screen.
            setResult(7,genericIntent);
        }
        // finish runs in both branches, so the login screen does not stay on the back stack.
        finish();
    }
    //----Initializes server , then updates key
    public void initSrv() {
        // Needs fileParser to exist already: ServerInterfaceCore takes it, and attachKeys reads
        // the dashboard URL and keys from its configs.
        srvCore = new ServerInterfaceCore(fileParser);
        srvCore.attachKeys(fileParser.configs.DASHBOARD_URL, fileParser.configs.DASHBOARD_KEY, fileParser.configs.DASHBOARD_KEY1
                ,fileParser.configs.DASHBOARD_KEY2,fileParser.configs.DASHBOARD_KEY3);
    }
    public void processAccess(){
        // Missing extras fall back to ACTION_INVALID and USE_NORMAL, so a plain launch matches
        // neither branch below and shows the form.
        actionType = genericIntent.getIntExtra(EntitySelActivity.ACTION_TAG, EntitySelActivity.ACTION_TYPES.ACTION_INVALID.ordinal());
        useCase = genericIntent.getIntExtra(EntitySelActivity.USE_TYPE, EntitySelActivity.USE_CASES.USE_NORMAL.ordinal());
        // getStringExtra gives null when the entity extra is absent, so both comp and the server
        // company are then null.
        srvCore.keys.company = comp = genericIntent.getStringExtra(EntitySelActivity.ENTITY_TAG);

        // A config file that cannot be read is replaced by writing the current configs values.
        if(fileParser.configs.readFromFile()==false){ //check if config file is present, if not create a new one
            fileParser.configs.writeToFile();
        }
        //logics for normal use case
        if(useCase == EntitySelActivity.USE_CASES.USE_NORMAL.ordinal()) {
            //skip the login
            if (actionType== EntitySelActivity.ACTION_TYPES.ACTION_SKIP.ordinal()) {
                // Skip leaves through terminateLoginActivity without any network call.
                terminateLoginActivity(EntitySelActivity.ACTION_TYPES.ACTION_SKIP.ordinal(),0,0);
            } else if (actionType == EntitySelActivity.ACTION_TYPES.ACTION_VALID.ordinal() && fileParser.usersData.readFromFile()
                    && fileParser.getDeviceUniqueId().equals(fileParser.usersData.userDetails[7])) {

                // Reached only with ACTION_VALID, a readable users file and a stored id equal to
                // this device's id; a users file holding another id is ignored and the form is
                // shown.
                isFilePres = true;
                srvCore.keys.company = fileParser.usersData.userDetails[1];
                srvCore.keys.user = fileParser.usersData.userDetails[2];
                srvCore.keys.pswd = fileParser.usersData.userDetails[3];
                // The loaded credentials are also put into the text fields, matching what the task
                // sends.
                usr.setText(srvCore.keys.user);
                pas.setText(srvCore.keys.pswd);
                beginThread=true;
            }
        }
        // In this method, beginThread is set only by the auto-login branch; otherwise the progress
        // bar is hidden and the form waits.
        if(beginThread==true){
            beginTask();
            showNotif("Authenticating ..");
            showProgress(true);
        } else {
            showProgress(false);
        }

    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cancels any LoginTask still running when the activity goes away.
        endTask();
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

        setContentView(R.layout.activity_login);
        //----initiate resources

        loadingProgress=findViewById(R.id.pgLoadingLogin);
        loginLayout=findViewById(R.id.relLayoutLogin);

        // Order matters: the intent, fileParser, srvCore and the usr and pas fields must all be
        // set before processAccess, which reads the first three and writes into the fields.
        genericIntent = getIntent();
        fileParser=new FileParser(getBaseContext());
        initSrv();
        usr=findViewById(R.id.tfUserName);
        pas=findViewById(R.id.tfPassword);
        processAccess();
    }


    TextView usr=null;
    TextView pas=null;
    //--------- UI LISTENERS attached to resources in the UI
    public void listenerEnterButton(View view){
        // While a request runs, taps only show a wait message, so repeated taps do not start a
        // second login.
        if(beginThread==false) {
            String user = usr.getText().toString();
            String pass = pas.getText().toString();
            // Empty user name or password stops here with a toast and no request.
            if(user==null || pass==null || user.length()==0 || pass.length()==0){
                showNotif("Please Enter VALID Credentials");
                return;
            }
            if (user != null && pass != null && user.length()>0 && pass.length()>0) {
                srvCore.keys.user = user;
                srvCore.keys.pswd = pass;
                // For typed logins the company comes from the launch intent, not from the users
                // file.
                srvCore.keys.company = comp;
                showNotif("Authenticating Details...");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(usr.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(pas.getWindowToken(), 0);
                // The flag is set before the task starts, so Skip and Enter are refused from this
                // point.
                showProgress(true);
                beginThread=true;
                beginTask();
                //give a sleep to allow the commands to be executed
                try{
                    Thread.sleep(1000);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        } else {
            showNotif("Authenticating Please Wait..");
        }
    }

    //-----ALERT DIALOG TO NOTIFY SKIPPING
    private void processSkipAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("If You 'SKIP' this process , then your DATA May not be SENT to ZUPPA Cloud Services!!");
        builder.setTitle("Notification");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Every OK path ends in a skip; only a re-entry with isFilePres set leaves the
                // users file alone, while the other paths first write "1" to index 0.
                if(useCase != EntitySelActivity.USE_CASES.USE_RE_ENTRY.ordinal()) {
                    //register that this don't ask again is checked
                    fileParser.usersData.userDetails[0] = "1";
                    fileParser.usersData.writeToFile();
                    terminateLoginActivity(EntitySelActivity.ACTION_TYPES.ACTION_SKIP.ordinal(),0,0);
                } else {
                    if(isFilePres){
                        terminateLoginActivity(EntitySelActivity.ACTION_TYPES.ACTION_SKIP.ordinal(),0,0);
                    } else {
                        //-------register that this don't ask again is checked
                        fileParser.usersData.userDetails[0] = "1";
                        fileParser.usersData.writeToFile();
                        terminateLoginActivity(EntitySelActivity.ACTION_TYPES.ACTION_SKIP.ordinal(),0,0);
                    }
                }
            }
        });
        // CANCEL only closes the dialog and leaves the form as it was.
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    public void listenerSkipButton(View view){
        // Skip is refused while authentication runs.
        if(beginThread==false) {
            processSkipAlert();
        } else {
            showNotif("Authenticating .. Please Wait");
        }
    }


    //--------AsyncTask place
    private class LoginTask extends AsyncTask<String, String, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params)
        {
            int ret[];
            Log.e(TAG,"COMP: "+srvCore.keys.company);
            // Blocks this worker thread; ret[0] is 1 on success, and then ret[1] and ret[2] carry
            // the validity values that terminateLoginActivity stores.
            ret=srvCore.sendLoginRequest();
            if (ret[0]==1) { //sucessful authentication

                showNotif("Login Sucessful");
                // showNotif posts its toast to the UI thread, so it works from here before the
                // activity finishes.
                terminateLoginActivity(EntitySelActivity.ACTION_TYPES.ACTION_VALID.ordinal(),ret[1],ret[2]);

            } else {

                //-----check for response
                if(srvCore.response!=null){
                    // A server message, when present, is shown as it is; a null response is
                    // reported as a connection problem.
                    showNotif(srvCore.response);
                } else {
                   showNotif("Check Internet Connection");
                }
            }

            // After a success the activity is finishing, so the progress bar is hidden only when
            // the form stays up for another try.
            if(beginThread && !isFinishing()) //begin thread and activty is not finishing
                showProgress(false);

            // Clearing the flag re-enables Enter and Skip.
            beginThread=false;
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            cancel(true);    //----cancels the running process
        }

        @Override
        protected void onProgressUpdate(String... text)
        {
            super.onProgressUpdate(text);

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}

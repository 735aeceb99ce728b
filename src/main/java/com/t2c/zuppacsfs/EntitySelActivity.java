/*
 * Lets the user name the company (entity) this device reports to, checks that name with the
 * server, and then hands off to the login screen or returns login results to the calling screen.
 * onCreate loads the configs through FileParser, builds a ServerInterfaceCore from the dashboard
 * keys and calls processLogin. processLogin reads the stored user-details file to decide whether
 * to pass a skip straight on, verify the saved company automatically, or wait for input.
 * Verification runs on a background AsyncTask that posts toasts and spinner changes to the UI
 * thread and opens LoginActivity on success. The fields useCase and actionType decide whether
 * LoginActivity replaces this screen or is awaited for a result that onActivityResult relays back
 * through setResult.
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

public class EntitySelActivity extends AppCompatActivity
{
    public static final String TAG="ENTITY_SELECT";
    /**
     * Extra keys shared with LoginActivity and the caller. Each carries an int ordinal or a
     * company name string.
     */
    public static final String ACTION_TAG="ACTION";
    public static final String ENTITY_TAG="ENTITYNAME";
    public static final String USE_TYPE="USECASE";
    /**
     * Only the ordinals of these enums travel in extras and int fields. Reordering the constants
     * changes what the numbers mean to every activity reading the extras.
     */
    enum USE_CASES {USE_NORMAL,USE_RE_ENTRY}
    /**
     * ACTION_INVALID (ordinal 0) is also the default processLogin uses when the incoming intent
     * has no ACTION extra. That default is how a fresh launch is told apart from a re-entry.
     */
    enum ACTION_TYPES {ACTION_INVALID,ACTION_SKIP,ACTION_VALID,ACTION_RE_ENTRY,ACTION_FIRST_LOGIN}

    Intent genericIntent;
    FileParser fileParser;
    ServerInterfaceCore srvCore;

    ProgressBar loadingPg;
    TextView entTxt;
    String compName;

    VerifyCompanyTask tsk;
    /**
     * True from beginTask until the background work finishes or endTask runs.
     */
    private boolean beginThread=false;

    /**
     * Set to 1 only by the re-entry branch of processLogin, when a stored file with skip flag "0"
     * exists. listenerSkipButton reads it to decide whether to bypass the skip dialog.
     */
    int filePres;
    /**
     * Holds a USE_CASES ordinal. USE_RE_ENTRY makes beginLoginActivity wait for a result instead
     * of finishing, and makes the skip handlers return to the caller.
     */
    int useCase;
    /**
     * Holds an ACTION_TYPES ordinal telling how this screen was reached. onActivityResult forwards
     * it to the caller after a valid login.
     */
    int actionType;
    public EntitySelActivity()
    {
        super();
        filePres = 0;
        useCase = USE_CASES.USE_NORMAL.ordinal();

        fileParser=null;
        srvCore=null;

        tsk = null;
    }

    //BACKGROUND ASYNC THREAD

    private void beginTask()
    {
        // An AsyncTask instance can execute only once, so a fresh one is built on every call. Any
        // earlier task is given cancel(true) first.
        if(tsk==null)
            tsk = new VerifyCompanyTask();
        else
        {
            tsk.cancel(true);
            tsk = new VerifyCompanyTask();
        }

        beginThread = true;
        // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead of
        // queuing on the default serial executor.
        tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"E_SEL");
    }
    private void endTask()
    {
        // Called from onDestroy. It drops the task reference so a later beginTask starts clean.
        if(tsk!=null)
        {
            beginThread = false;
            tsk.cancel(true);
            tsk = null;
        }
    }
    private class VerifyCompanyTask extends AsyncTask<String, String, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params)
        {
            // This runs off the UI thread, so all UI work goes through the runOnUiThread wrappers
            // setProgress and showNotif.
            setProgress(true);

            // This is a blocking network call. The company name it checks was placed in
            // srvCore.keys.company by processLogin or listenerEnterButton just before beginTask.
            if(srvCore.sendVerifyCompRequest()==true)
            {
                //Verified
                showNotif("Company "+compName+" FOUND");
                //Redirect to Login Activity
                beginLoginActivity(ACTION_TYPES.ACTION_VALID.ordinal(),compName);
            }
            else
            {
                // On failure, any text the server core kept in response is shown. A null response
                // is reported as a connectivity problem.
                if(srvCore.response!=null)
                    showNotif(srvCore.response);
                else
                    showNotif("Check Internet Connection");
            }

            // Reached on both outcomes, so the spinner is always hidden once the request returns.
            beginThread = false;
            setProgress(false);
            return null;
        }
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            cancel(true);
        }


        @Override
        protected void onProgressUpdate(String... text)
        {
            super.onProgressUpdate(text);
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }
    }

    /**
     * Safe to call from any thread, because the toast is posted to the UI thread. The background
     * task relies on this.
     */
    public void showNotif(final String notif)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(EntitySelActivity.this, notif, Toast.LENGTH_LONG).show();
            }
        });
    }
    public void setProgress(final boolean show)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // INVISIBLE rather than GONE keeps the spinner's layout space, so the screen does
                // not shift.
                if(show)
                    loadingPg.setVisibility(View.VISIBLE);
                else
                    loadingPg.setVisibility(View.INVISIBLE);
            }
        });
    }
    public void beginLoginActivity(int action,String entityName)
    {
        // Passes the action, company name and current useCase to LoginActivity. In normal use this
        // screen finishes so Back does not return to it. In re-entry it waits for a
        // LOGIN_SERVICE_REQ_CODE result, which onActivityResult handles.
        Log.e(TAG,"LOGIN ACTIVITY START");
        genericIntent = new Intent(this, LoginActivity.class);
        genericIntent.putExtra(ACTION_TAG,action);
        genericIntent.putExtra(ENTITY_TAG,entityName);
        genericIntent.putExtra(USE_TYPE,useCase);
        if(useCase!=USE_CASES.USE_RE_ENTRY.ordinal())
        {
            startActivity(genericIntent);
            finish();
        }
        else
            startActivityForResult(genericIntent,Temp2CloudMain.LOGIN_SERVICE_REQ_CODE);
    }
    public void beginMainActivity(int action,String entityName,String validity,String username,String password)
    {
        Log.e(TAG,"MAIN ACTIVITY STARTS");
        // Temp2CloudMain is not started here. The intent only carries the login outcome back: it
        // is returned as the result with code 7, and this screen finishes, so the calling activity
        // receives the extras in its own onActivityResult.
        genericIntent = new Intent(this, Temp2CloudMain.class);
        genericIntent.putExtra(ACTION_TAG,action);
        genericIntent.putExtra(ENTITY_TAG,entityName);
        genericIntent.putExtra(LoginActivity.LOGIN_TAGS[LoginActivity.TAGS.TAG_VALIDITY.ordinal()],validity);
        genericIntent.putExtra(LoginActivity.LOGIN_TAGS[LoginActivity.TAGS.TAG_USERNAME.ordinal()],username);
        genericIntent.putExtra(LoginActivity.LOGIN_TAGS[LoginActivity.TAGS.TAG_PASSWORD.ordinal()],password);
        genericIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        setResult(7,genericIntent);
        finish();
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels any verification still running when the screen is destroyed.
        endTask();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);

        int tmpAction;
        String tmpVal;
        String tmpUsr;
        String tmpPwd;


        // Data is null when LoginActivity closed without setting a result. The screen then
        // switches to re-entry mode, so the next Proceed opens LoginActivity for a result instead
        // of replacing this screen.
        if(data!=null)
        {
            switch (requestCode)
            {
                case Temp2CloudMain.LOGIN_SERVICE_REQ_CODE:
                    // A missing action extra counts as a skip. Example: LoginActivity returns
                    // action VALID with validity "1", and the stored actionType, compName,
                    // username and password are returned to the caller.
                    tmpAction = data.getIntExtra(LoginActivity.LOGIN_TAGS[LoginActivity.TAGS.TAG_ACTION.ordinal()],ACTION_TYPES.ACTION_SKIP.ordinal());
                    if(tmpAction!=ACTION_TYPES.ACTION_SKIP.ordinal())
                    {
                        //Possible VALID LOGIN happened , check with FLAG
                        tmpVal = data.getStringExtra(LoginActivity.LOGIN_TAGS[LoginActivity.TAGS.TAG_VALIDITY.ordinal()]);
                        // Only the exact string "1" counts as a valid login. Any other value keeps
                        // the user here with a prompt.
                        if(tmpVal.equals("1")==true)
                        {
                            tmpUsr = data.getStringExtra(LoginActivity.LOGIN_TAGS[LoginActivity.TAGS.TAG_USERNAME.ordinal()]);
                            tmpPwd = data.getStringExtra(LoginActivity.LOGIN_TAGS[LoginActivity.TAGS.TAG_PASSWORD.ordinal()]);

                            beginMainActivity(actionType,compName,tmpVal,tmpUsr,tmpPwd);
                        }
                        else
                        {
                            showNotif("ENTER Valid Credentials!!!!!");
                        }
                    }
                    else
                    {
                        //Checkdisplay by checcking Intent Action
                        if(actionType==ACTION_TYPES.ACTION_RE_ENTRY.ordinal())
                        {
                            //SKIP
                            beginMainActivity(ACTION_TYPES.ACTION_SKIP.ordinal(),null,null,null,null);
                        }
                        else
                            showNotif("Please Enter UserName & Password for CLOUD ACCESS");
                    }
                    break;
                case Temp2CloudMain.INVALID_REQ_CODE:
                    showNotif("ERROR INVALID CODE!!");
                    Log.e(TAG,"INVALID REQ CODE - onActivityResult()");
                    break;
                default:
                    Log.e(TAG,"UNKNOWN Request!!!!");
                    break;
            }
        }
        else
        {
            showNotif("Enter Enitity Name Press 'Proceed', then assigned UserName & Password");
            useCase = USE_CASES.USE_RE_ENTRY.ordinal();
            actionType=ACTION_TYPES.ACTION_RE_ENTRY.ordinal();
            Log.e(TAG,"DATA_NULL - onActivityResult()");
        }
    }

    //FLOW CONTROL
    public void processLogin()
    {
        // No ACTION extra, or ACTION_INVALID, means a fresh launch. A stored skip flag "1"
        // forwards a skip to LoginActivity. A stored company is verified at once. A missing file
        // marks a first login and makes sure a config file exists.
        if(genericIntent.getIntExtra(ACTION_TAG,ACTION_TYPES.ACTION_INVALID.ordinal())==ACTION_TYPES.ACTION_INVALID.ordinal())
        {
            //USER SET USE CASE
            useCase = USE_CASES.USE_NORMAL.ordinal();

            //INITIAL LOGIN PASS
            //VERIFY file
            if(fileParser.usersData.readFromFile()==true)
            {
                // userDetails[0] holds the skip flag and [1] the company name, matching what
                // checkUsers and processSkipAlert write.
                String skipFlag = fileParser.usersData.userDetails[0];
                Log.d(TAG,"GOT FILE!!"+skipFlag);

                //CHECK SKIP FLAG HERE
                if(skipFlag.equals("1")==true)
                {
                    //SKIP part
                    Log.d(TAG,"SKIPPING");
                    compName=null;
                    actionType=ACTION_TYPES.ACTION_SKIP.ordinal();
                    // Goes on the way the Skip button does; LoginActivity passes the skip on to
                    // StartPage.
                    beginLoginActivity(actionType,compName);
                }
                else
                {
                    compName = fileParser.usersData.userDetails[1];
                    // The stored name goes into the server core's company key before beginTask,
                    // the same way listenerEnterButton does for a typed name.
                    srvCore.keys.company=compName;
                    entTxt.setText(compName);

                    actionType=ACTION_TYPES.ACTION_VALID.ordinal();

                    Log.d(TAG,"VALID TO LGN: "+compName);
                    //Directly call for VERIFICATION
                    showNotif("Authenticating..");

                    beginTask();
                }

            }
            else
            {
                showNotif("Welcome ! Please 'Enter Company Name' & Proceed to Login OR 'Skip' if you DONT WANT CLOUD ACCESS");
                actionType=ACTION_TYPES.ACTION_FIRST_LOGIN.ordinal();

                //CREATE CONFIGS
                if(fileParser.configs.readFromFile()==false)
                {
                    Log.e(TAG,"CONFIG FAIL");
                    fileParser.configs.writeToFile();
                }
            }
        }
        else
        {
            Log.e(TAG,"RE ENTRY");
            //RETRYING
            if(fileParser.usersData.readFromFile()==true)
            {
                // Only a stored flag "0" (not skipped) prefills the company field and sets
                // filePres. A skipped or absent file leaves both as they were.
                if(fileParser.usersData.userDetails[0].equals("0")==true)
                {
                    filePres=1;
                    //LOGIN NEED TO BE PRESENTED
                    compName = fileParser.usersData.userDetails[1];
                    entTxt.setText(compName);
                    Log.e(TAG,"OLD PRES");
                }
            }
            else
                Log.e(TAG,"OLD ABSET");

            // The caller's action is kept as actionType. Only ACTION_RE_ENTRY switches the screen
            // into re-entry mode.
            actionType=genericIntent.getIntExtra(ACTION_TAG,ACTION_TYPES.ACTION_INVALID.ordinal());

            if(actionType==ACTION_TYPES.ACTION_RE_ENTRY.ordinal())
                useCase=USE_CASES.USE_RE_ENTRY.ordinal();
        }
    }

    public void checkUsers()
    {
        // When no user file can be read, slots 0 to 7 are filled with fixed values plus the device
        // id from getDeviceUniqueId and written out. Slot 0 set to "1" means a later processLogin
        // takes the skip path. Otherwise the stored slots are logged with the password masked.
        if(fileParser.usersData.readFromFile()==false)
        {
            Log.d(TAG,"FILE NOT FOUND SAVING....");
            //INIT
            fileParser.usersData.userDetails[0]="1";
            fileParser.usersData.userDetails[1]="Zuppa";
            fileParser.usersData.userDetails[2]="hello";
            fileParser.usersData.userDetails[3]="world";

            fileParser.usersData.userDetails[7]=fileParser.getDeviceUniqueId();
            fileParser.usersData.userDetails[5]="20";
            fileParser.usersData.userDetails[4]="4";
            fileParser.usersData.userDetails[6]="ZT2CV180_"+"868440035212334223";


            fileParser.usersData.writeToFile();
        }
        else
        {
            Log.d(TAG,"FILE IS SAVED....");
            Log.d(TAG,"DET: "+fileParser.usersData.userDetails[0]);
            Log.d(TAG,"COP: "+fileParser.usersData.userDetails[1]);
            Log.d(TAG,"USR: "+fileParser.usersData.userDetails[2]);
            Log.d(TAG,"PWD: ****");
            Log.d(TAG,"ANDID: "+fileParser.usersData.userDetails[7]);

            Log.d(TAG,"COMID: "+fileParser.usersData.userDetails[5]);
            Log.d(TAG,"USID: "+fileParser.usersData.userDetails[4]);
            Log.d(TAG,"DEVNM: "+fileParser.usersData.userDetails[6]);
        }
    }
    public void checkConfigs()
    {
        // Same pattern for the config file: it is written when unreadable, and otherwise its
        // fields are logged with the dashboard keys masked.
        if(fileParser.configs.readFromFile()==false)
        {
            Log.d(TAG,"FILE NOT FOUND SAVING , CONFIGS....");
            fileParser.configs.writeToFile();
        }
        else
        {
            Log.d(TAG,"FILE IS SAVED....");
            Log.d(TAG,"SCAN: "+fileParser.configs.SCAN_SAMPLING_TIME);
            Log.d(TAG,"OPR: "+fileParser.configs.OPR_FLOW);
            Log.d(TAG,"OFLN: "+fileParser.configs.ENABLE_OFFLINE);
            Log.d(TAG,"QRJS: "+fileParser.configs.QR_JS);

            Log.d(TAG,"TMJS: "+fileParser.configs.TEMP_JS);
            Log.d(TAG,"ATLGN: "+fileParser.configs.AUTO_LOGIN);
            Log.d(TAG,"IDJS: "+fileParser.configs.ID_JS);


            Log.d(TAG,"URL: "+fileParser.configs.DASHBOARD_URL);
            Log.d(TAG,"KEY: ****");
            Log.d(TAG,"KEY1: ****");


            Log.d(TAG,"KEY2: ****");
            Log.d(TAG,"KEY3: ****");

            Log.d(TAG,"AB: "+fileParser.configs.ABNORMAL_THRESHOLD);
            Log.d(TAG,"FVR: "+fileParser.configs.FEVER_THRESHOLD);
            Log.d(TAG,"ACC: "+fileParser.configs.ACCESS_SETTINGS);
            Log.d(TAG,"LBT: "+fileParser.configs.BATT_LOW_THRESHOLD);


            Log.d(TAG,"ATU: "+fileParser.configs.APPLY_QR_JS);
            Log.d(TAG,"FMT: "+fileParser.configs.FACE_MULTI);
            Log.d(TAG,"FOS: "+fileParser.configs.FACE_OFFSET);
            Log.d(TAG,"MBT: "+fileParser.configs.MIN_BATT);
            Log.d(TAG,"MABT: "+fileParser.configs.MAX_BATT);
            Log.d(TAG,"STRING: "+fileParser.configs.getConfigsAsString());
        }
    }
    public void checkBuffer()
    {
        // The array is sized by the ordinal of MAX_NO_OF_FIELDS, so every field constant before it
        // indexes one slot. Slots not assigned below stay null.
        String dataPkt[] = new String[FileParser.DATA_PKT_FIELDS.MAX_NO_OF_FIELDS.ordinal()];
        // The data package must be initialized before dataPackage is used on the next line.
        fileParser.initializeDataPackage();
        // With no buffered packets, a single packet is built from fixed field values plus the
        // current millis, time zone, date and time, added to the buffer and saved. Otherwise each
        // field of the first buffered packet is logged beside its PKT_HEADER name.
        if(fileParser.dataPackage.initializeDataBuffer()==false)
        {
            Log.d(TAG,"NO BUFFERES PRESENT");
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_PROTOCOL_VER.ordinal()]="1.2";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_COMPANY_IDX.ordinal()]="2";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_USER_IDX.ordinal()]="1";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_GLOBAL_MILLIS.ordinal()]=FileParser.getGlobalMillis()+"";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_TZ.ordinal()]=FileParser.getTz()+"";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_DATE.ordinal()]=FileParser.getServerDate()+"";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_TIME.ordinal()]=FileParser.getServerTime()+"";


            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_BODY_TEMP.ordinal()]="37.2";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_SURF_TEMP.ordinal()]="33.2";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_SCAN_STATUS.ordinal()]="0";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_AMB_TEMP.ordinal()]="30.23";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_AMB_COMP.ordinal()]="1";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_IRLEVEL.ordinal()]="51.3233";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_DIFF.ordinal()]="51.3233";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_OBJ_DET.ordinal()]="1";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_ACC.ordinal()]="44";


            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_OPR_MODE.ordinal()]="0";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_FLOW_STATUS.ordinal()]="2";

            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_UIN_NUMBER.ordinal()]="624351123212";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_UIN_TYPE_IDX.ordinal()]="0";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_UIN_NAME.ordinal()]="AADHAR";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_UIN_REMARKS.ordinal()]="locality:besantNagar/city:chennai";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_UIN_SCANNING_POST.ordinal()]="EntryGate";


            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_LOCATION_PROVIDER.ordinal()]="1";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_LATITUDE.ordinal()]="12.3213";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_LONGITUDE.ordinal()]="80.1241";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_ELEVATION.ordinal()]="432";
            dataPkt[FileParser.DATA_PKT_FIELDS.FLD_GEOCODE_DATA.ordinal()]="adyar/besantnagar/chennai/india";


            fileParser.dataPackage.addIntoBuffer(dataPkt);
            fileParser.dataPackage.processFileSave();
        }
        else
        {
            for(int s=0;s<FileParser.DATA_PKT_FIELDS.MAX_NO_OF_FIELDS.ordinal();s++)
            {
                Log.e(TAG,FileParser.PKT_HEADER[s]+"="+fileParser.dataPackage.dataBuffer.get(0).data[s]);
            }
        }
    }
    public void checkDelete()
    {
        // Logs whatever deleteAllData returns for this device's id.
        Log.d(TAG,"DELETE :"+fileParser.deleteAllData(fileParser.getDeviceUniqueId()));
    }
    public void initSrv()
    {
        //INIT SERVER
        srvCore = new ServerInterfaceCore(fileParser);
        // The dashboard URL and keys come from configs, so this must run after
        // configs.readFromFile in onCreate.
        srvCore.attachKeys(fileParser.configs.DASHBOARD_URL,fileParser.configs.DASHBOARD_KEY,fileParser.configs.DASHBOARD_KEY1,fileParser.configs.DASHBOARD_KEY2,fileParser.configs.DASHBOARD_KEY3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entity_select);

        genericIntent = getIntent();

        // The configs are read before initSrv, because initSrv copies the dashboard settings from
        // them.
        fileParser = new FileParser(getBaseContext());
        fileParser.configs.readFromFile();

        entTxt = findViewById(R.id.tfEnterServer);
        loadingPg = findViewById(R.id.pgLoadingEntity);

        setProgress(false);

        initSrv();

        // Runs last, because processLogin uses fileParser, srvCore and entTxt, which are all set
        // above.
        processLogin();
    }

    public void listenerEnterButton(View v)
    {
        entTxt = findViewById(R.id.tfEnterServer);
        if(entTxt.getText()!=null)
        {
            // Text containing the placeholder "Enter Server Name", or empty text, is rejected. Any
            // other text becomes both the server company key and compName before verification.
            if(entTxt.getText().toString().contains("Enter Server Name")==false&&entTxt.length()>0)
            {
                srvCore.keys.company = entTxt.getText().toString();
                compName = srvCore.keys.company;

                showNotif("Verifying Server");

                //remove keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard so the toast and spinner stay visible while verifying.
                imm.hideSoftInputFromWindow(entTxt.getWindowToken(), 0);

                beginTask();
            }
            else
                showNotif("Please Enter VALID 'Company Name'");
        }
        else
            showNotif("Please Enter VALID 'Company Name'");
    }

    private void processSkipAlert()
    {
        // Asks the user to confirm skipping. OK in re-entry returns ACTION_INVALID with no
        // credentials to the caller. OK in normal use stores skip flag "1", so the next fresh
        // launch skips straight away, and then opens LoginActivity with a skip. CANCEL only shows
        // a toast.
        AlertDialog.Builder builder = new AlertDialog.Builder(EntitySelActivity.this);
        builder.setMessage("If You 'SKIP' this process , then your DATA May not be SENT to ZUPPA Cloud Services!!");
        builder.setTitle("Notification");
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if(useCase==USE_CASES.USE_RE_ENTRY.ordinal())
                        {
                            beginMainActivity(ACTION_TYPES.ACTION_INVALID.ordinal(),null,null,null,null);
                        }
                        else
                        {
                            fileParser.usersData.userDetails[0]="1";
                            fileParser.usersData.writeToFile();

                            beginLoginActivity(ACTION_TYPES.ACTION_SKIP.ordinal(),null);
                        }
                    }
                });
        builder.setNegativeButton(
                "CANCEL",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        showNotif("Enter Valid Company Name");
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void listenerSkipButton(View v)
    {
        // In re-entry, a stored file whose flag is still "0" returns a skip to the caller without
        // the confirmation dialog. Every other case goes through processSkipAlert.
        Log.e(TAG,"GOT BACK: "+useCase);

        if(useCase==USE_CASES.USE_RE_ENTRY.ordinal())
        {
            if(filePres==1)
            {
                // filePres only shows that the flag was "0" when processLogin ran. The flag is
                // checked again here because processSkipAlert may have rewritten it since.
                if(fileParser.usersData.userDetails[0].equals("0")==true)
                    beginMainActivity(ACTION_TYPES.ACTION_SKIP.ordinal(),null,null,null,null);
                else
                    processSkipAlert();

            }
            else
                processSkipAlert();
        }
        else
        {
            processSkipAlert();
        }
    }

}

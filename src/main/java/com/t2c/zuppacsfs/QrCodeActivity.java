package com.t2c.zuppacsfs;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrCodeActivity extends Activity implements ZXingScannerView.ResultHandler {

    public static final String TAG_QR_CODE="SCANNED_STRING"; //this tag is used to communicate with Temp2CloudMain.java
    public static final int MY_ACTIVITY_REQ_CODE=1;
    public static final int SCAN_FAIL=0;    //scan failed
    public static final int SCAN_SUCESS=1;  //scan the SUCESS
    public static final int USE_OPTION=0; //get the result string
    enum SCAN_TYPES{   //identifies the type of scan
       TYPE_DEVICE, //Device type scan scans just a specific type of QR code that denotes the device type
        TYPE_ID,    //identifier type , scans the qrcode that identifies the  person
        TYPE_FACE   //Face type scan
    };
    private ZXingScannerView mScannerView;
    Intent genericIntent;

    //--- to generate an alert
    ToneGenerator toneGen1 = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
    View camView=null;
    public static Activity qrAct;
    private boolean flshTog=false;

    public void showNotif(final String notif){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(QrCodeActivity.this,notif,Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.activity_qr_code_flash);
        ZXingScannerView scannerFrame = findViewById(R.id.zxscan);
        if(scannerFrame==null)Log.e("QR","IS NULL");
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        scannerFrame.addView(mScannerView);
        qrAct=this;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(mScannerView.getFlash())
            mScannerView.toggleFlash();
        mScannerView.stopCamera();           // Stop camera on destroy
        toneGen1.release();
    }
    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume
        if(mScannerView.getFlash())
            mScannerView.toggleFlash();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mScannerView.getFlash())
            mScannerView.toggleFlash();

        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        if(mScannerView.getFlash())
            mScannerView.toggleFlash();

        mScannerView.stopCamera();
        genericIntent = new Intent(this,Temp2CloudMain.class);
        genericIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        genericIntent.putExtra(TAG_QR_CODE, rawResult.getText());
        setResult(SCAN_SUCESS, genericIntent);
        toneGen1.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 100);
        finish();
    }

    public void listenerEnableFlash(View view){
        flshTog = !flshTog;
        if(flshTog){
            if(!mScannerView.getFlash())
                mScannerView.toggleFlash();

            ((ImageView)view).setImageResource(R.drawable.flashon);
        } else {
            if(mScannerView.getFlash())
                mScannerView.toggleFlash();
            ((ImageView)view).setImageResource(R.drawable.flashoff);
        }
    }
}

/*
 * Manages a Bluetooth RFCOMM link to one bonded scanner whose name contains REQ_DEVICE_NAME. It
 * finds and bonds the device, opens the socket, polls it for bytes, and turns those bytes into
 * readings and configuration tables. The host is expected to call processBluetoothConnection and
 * processBluetoothComm repeatedly. The first handles rescans, bonding, connecting, silence
 * timeouts, discovery and the staged configuration download. The second reads the socket and sends
 * braced replies to processCommand and header-separated packets to processBTData. Parsed values go
 * into the shared BTParams object, whose averager and output methods produce the display
 * temperature and scan status; any socket error clears the connection flags and the static bonded
 * count so the next pass rebuilds the device list.
 */
package com.t2c.zuppacsfs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.evgenii.jsevaluator.JsEvaluator;
import com.evgenii.jsevaluator.interfaces.JsCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Holds one connection at a time: zCassDevice, zCassSocket and btParams all describe the single
 * selected scanner.
 */
public class BluetoothProcessor {
    // BT_CONFIG_KEYS is the read / write access flag sent with configuration commands
    enum  BT_CONFIG_KEYS{
        CONF_INVALID,
        CONF_READ,
        CONF_WRITE;
        /**
         * Ordinals are sent on the wire, so CONF_READ goes out as 1 and CONF_WRITE as 2;
         * reordering the constants changes the requests.
         */
        public static int val(BT_CONFIG_KEYS keys) {return keys.ordinal(); }
    };

    /**
     * Stages of the discovery cycle in processBluetoothConnection, whose switch uses the literal
     * ordinals 0, 1 and 2, so this order must stay in step with those case labels.
     */
    enum BT_DISCOVERY{
        BT_IDLE,
        BT_DISCOVERING,
        BT_DISCOVERED,
    };

    /**
     * Positions of values in a data packet once processBTData has dropped the leading command
     * field, so TAG_AMB_RAW (0) reads the second comma-separated value of the raw packet.
     */
    enum BT_PACKET_TAGS{
        // amb temp,obj_raw, normal,surf temp.surf amb temp temp,bdy temp, raw_rd,diff_rd,scan status, cur stae,ir detecion accuraacy obj_detected,operating mode, internal_batt_avg, external_batt_avg, Low_batt status(nt), e mmisivity, ambient_compensated_flag
        TAG_AMB_RAW,
        TAG_OBJ_RAW,
        TAG_NOR_RAW,
        TAG_SURF_TEMP,
        TAG_SURF_AMB_TEMP,
        TAG_BODY_TEMP,
        TAG_IR_RAW,
        TAG_IR_DIFF,
        TAG_CUR_SCAN_STATUS,
        TAG_CUR_STATE,
        TAG_IR_DET_ACC,
        TAG_OBJ_DETECT,
        TAG_SYS_OPR_PARAMS,
        TAG_INT_BATT_AVG,
        TAG_EXT_BATT_AVG,
        TAG_LOW_BATT,
        TAG_EMMISIVTY,
        TAG_AMB_COMP_APPLY,
    };
    /**
     * Ordinal positions of the packet fields plus the device IMEI; MAX_NO_OF_FIELDS has ordinal 19
     * and so counts the entries before it.
     */
    enum PACKET_FIELDS {
        // amb temp,obj_raw, normal,surf temp.surf amb temp temp,bdy temp, raw_rd,diff_rd,scan status, cur stae,ir detecion accuraacy obj_detected,operating mode, internal_batt_avg, external_batt_avg, Low_batt status(nt), e mmisivity, ambient_compensated_flag
        FLD_AMBT_TEMP,
        FLD_OBJR_TEMP,
        FLD_NORM_TEMP,
        FLD_SURF_TEMP,
        FLD_SURF_ACOMP_TEMP,
        FLD_BODY_TEMP,
        FLD_RAW_IRLVL,
        FLD_DIFF_VALU,
        FLD_SCAN_STAT,
        FLD_CURR_STAT,
        FLD_SET_ACCUR,
        FLD_OBJ_DETEC,
        FLD_OPR_MODE,
        FLD_INT_BATT,
        FLD_EXT_BATT,
        FLD_LOW_BATT,
        FLD_EMMISVITY,
        FLD_AMB_COMP,
        FLD_DEV_IMEI,
        MAX_NO_OF_FIELDS;
        public int val(PACKET_FIELDS fields) {return fields.ordinal(); }
    };


    /**
     * One queued command and what came back for it; processCmdList fills the response fields of
     * the entry at outputCmdPntr.
     */
    public class OutputCmdPackage
    {
        String commandToSend;
        String responseForCmd;
        boolean isWriteCommandSucess;
        boolean writeCommand;
        /**
         * Stays false until the first reply is recorded, after which processCmdList leaves this
         * entry alone.
         */
        boolean responseReceived;

        public OutputCmdPackage() {
            responseReceived = false;
        }
    };

    /**
     * Configuration buffers requested one by one during the download; ordinals 0 to 5 are the
     * cases of getBufferLength, and BUFF_INVALID (6) marks that no buffer has been acknowledged
     * yet.
     */
    enum BT_BUFFERS {
        BUFF_LARGE_PARAMS,
        BUFF_LARGE_PARAMS1,
        BUFF_LARGE_PARAMS2,
        BUFF_LARGE_PARAMS3,
        BUFF_SYSTEM_PARAMS,
        BUFF_FLOAT_PARAMS,
        BUFF_INVALID;
        public static int val(BT_BUFFERS buffers) {return buffers.ordinal(); }
    };

    /**
     * Selects which average processOutputTemp shows; outputType is compared with these ordinals
     * and any value other than 0 or 1 falls to the ambient branch.
     */
    enum OUTPUT_TYPES{
        OUT_BODY_TEMP,
        OUT_SURF_TEMP,
        OUT_AMB_TEMP;
        public static int val(OUTPUT_TYPES types) {return types.ordinal(); }

    };

    /**
     * Ordinals stored in internalScanStatus by processOutputTemp.
     */
    enum SCAN_STATUS_TYPES{
        SCAN_NORMAL,
        SCAN_ABNORMAL,
        SCAN_FEVER,
    };

    /**
     * Index of each entry in floatParams; the 42 constants before MAX_NO_FLOAT_PARAMS size that
     * array and give buffer 5 the end index 41.
     */
    enum FLOAT_PARAMS_FIELDS {
        FLT_EMMISIVITY,
        FLT_COMP_FACTOR,
        FLT_POLARITY,
        FLT_SURF_PH1_COEFF4,
        FLT_SURF_PH1_COEFF3,
        FLT_SURF_PH1_COEFF2,
        FLT_SURF_PH1_COEFF1,
        FLT_SURF_PH1_COEFF0,
        FLT_SURF_SW_THRESHOLD,
        FLT_SURF_PH2_COEFF4,
        FLT_SURF_PH2_COEFF3,
        FLT_SURF_PH2_COEFF2,
        FLT_SURF_PH2_COEFF1,
        FLT_SURF_PH2_COEFF0,
        FLT_BODY_PH1_COEFF4,
        FLT_BODY_PH1_COEFF3,
        FLT_BODY_PH1_COEFF2,
        FLT_BODY_PH1_COEFF1,
        FLT_BODY_PH1_COEFF0,
        FLT_BODY_SW_THRESHOLD,
        FLT_BODY_PH2_COEFF4,
        FLT_BODY_PH2_COEFF3,
        FLT_BODY_PH2_COEFF2,
        FLT_BODY_PH2_COEFF1,
        FLT_BODY_PH2_COEFF0,
        FLT_BODY_SURF_UPR_CONSTRAIN,		//Global Constrain to hold it below surface for Phase2 Body
        FLT_BODY_SURF_LWR_CONSTRAIN,		//Global Constrain to hold it below surface for Phase2 Body
        FLT_IR_AVG_PER,
        FLT_IR_DET_DIFF,
        FLT_IR_DET_ACC,
        FLT_IR_RET_TH,
        FLT_IR_RET_TIMEOUT,
        FLT_IR_NOR_TH,
        FLT_IR_ADD_PER,
        FLT_IR_SUB_PER,
        FLT_IR_EST_CNTS,
        FLT_FACT_MULT,
        FLT_FACT_OFST,
        FLT_BODY_CONST_OFFSET,
        FLT_AMB_COMP_MULT,
        FLT_ABNOR_THRESHOLD,
        FLT_FEVER_THRESHOLD,
        MAX_NO_FLOAT_PARAMS;
        public static int  val(FLOAT_PARAMS_FIELDS fields) {return fields.ordinal(); };
    };

    /**
     * Index of each entry in largeParams; its 19 entries are fetched across buffers 0 to 3 as the
     * ranges 0-5, 6-11, 12-17 and 18.
     */
    enum LARGE_PARAM_FIELDS {
        PAR_MAX_FUEL_VOLTAGE,
        PAR_MAX_ADC_VOLTS,
        PAR_IO_VOLT_EN_THRESHOLD,
        PAR_MAX_MEASURABLE_MV,
        PAR_TILT,
        PAR_SAMPLE_INTERVAL,
        PAR_LOW_BATTERY_THRESHOLD,
        PAR_CHARGING_DET_TIME,
        PAR_SLEEP_INTERVAL,
        PAR_CHG_BLINK_OFF,
        PAR_CHG_BLINK_ON,
        PAR_BTL_BLINK_OFF,
        PAR_BTL_BLINK_ON,
        PAR_BTN_BLINK_OFF,
        PAR_BTN_BLINK_ON,
        PAR_BTC_BLINK_OFF,
        PAR_BTC_BLINK_ON,
        PAR_AUTO_SAMPLE_TIME,
        PAR_DATA_SEND_INTERVAL,
        MAX_NO_OF_LARGE_PARAMS;
        public int val(LARGE_PARAM_FIELDS fields) {return fields.ordinal(); }
    };
    /**
     * Index of each entry in systemParams; its 31 entries size that array and give buffer 4 the
     * range 0 to 30.
     */
    enum SYSTEM_PARAMS_FIELDS {
        SYS_SENS_MAX_RANGE,
        SYS_SENS_MIN_RANGE,
        SYS_PHY_OP1,
        SYS_LINK_OV_TO_INPUT_LINES,
        SYS_MAX_NO_OF_AX_DATA,
        SYS_INV_IO_STATES0,
        SYS_INV_IO_STATES1,
        SYS_INV_IO_STATES2,
        SYS_INV_IO_STATES3,
        SYS_INV_IO_STATES4,
        SYS_INV_IO_STATES5,
        SYS_REF_LOC_SW_INTERVAL,
        SYS_OPR_MODE,
        SYS_RANGE_NORM,
        SYS_DIS_SPD_IGN,
        SYS_PHY_OP2,
        SYS_SLP_MODE,
        SYS_FVR_DET_CNTS,
        SYS_MAX_IO_VOLT,
        SYS_HEART_BEAT_INTERVAL,
        SYS_TCP_BYPASS_RST_THRESHOLD,
        SYS_AUTO_SWITCH_THRESHOLD,
        SYS_STK_CMD_DLY_TIME,
        SYS_NETWORK_OPTION,
        SYS_INT_BATT_LOW_CHECK_CNTS,
        SYS_SEND_SWITCH_CMD,
        SYS_AMB_COMP_MIN_TEMP,
        SYS_APPLY_AMB_COMP,
        SYS_VIB_CNTS,
        SYS_VIB_TIME,
        SYS_IGN_MOTION,
        MAX_SYS_POINTER;
        public int val(SYSTEM_PARAMS_FIELDS fields) {return fields.ordinal(); }
    };


    public final static String TAG = "BL_PROC";
    /**
     * Prefix of every command sent to the device, followed directly by a command code such as
     * CMD_CONFIGURE.
     */
    public final static String PARSE_HEADER = "~*#@";
    public final static String CMD_INVALID = "0";
    public final static String CMD_DATA_FETCH = "1";
    public final static String CMD_START_SCANNING = "2";
    public final static String CMD_STOP_SCANNING = "3";
    public final static String CMD_CONFIGURE = "4";
    public final static String CMD_FILE_TRANSFER = "5";
    public final static String CMD_REBOOT_SYSTEM = "6";
    public final static String CMD_START_AUTOSC = "7";
    public final static String CMD_FACT_RST = "8";
    public final static String CMD_CONT_OPR = "8";
    /**
     * Bonded devices are kept in t2cDeviceList only if their name contains this text.
     */
    public final static String REQ_DEVICE_NAME = "ZT2C";
    /**
     * Marker that starts each data packet in the incoming stream; processBluetoothComm splits on
     * it.
     */
    public final static String DATA_HEADER = "$*#@";
    /**
     * Pieces shorter than this after splitting are treated as fragments and skipped.
     */
    public final static int MIN_DATA_LEN = 15;

    /**
     * The timing values below are milliseconds, compared with differences of main.millis or
     * System.currentTimeMillis.
     */
    public final static int BT_DISCOVERY_TIMEOUT = 30000;
    public final static int BT_DISCOVERY_INTERVAL = 30000;
    public final static int BT_DISCONN_NOTIFY_TIMEOUT = 15000;	// this is the time out from last good packet to which indicates notification to user
    public final static int BT_HARD_DISCONN_NOTIFY_TIMEOUT = 21000;	// this is the time out from last good packet after which the device is disconnected as well
    public final static int BT_NOT_CONN_TIMEOUT = 12000;// this is the time after which if the device is not connected informs the user
    /**
     * Spacing between passes of the bonded-device rescan and connection attempt.
     */
    public final static int BT_RESCAN_INTERVAL = 2700;
    /**
     * Gap between successive configuration buffer requests, and also the wait before a buffer
     * whose reply was lost is asked for again.
     */
    public final static int BT_CONF_REFRESH = 5400;
    public final static int BT_CHG_LEVEL = 3300;	//Battery Charged internal charging status
    /**
     * External voltage above which the device is treated as charging.
     */
    public final static int CHG_DET_THRESHOLD = 6300;
    /**
     * Sent as the first field inside the braces of every configuration request.
     */
    public final static String BT_CONF_ACCESS_KEY = "ACCESS_KEY_PLACEHOLDER";




    // Globals for UI specifically.
    public final static int TEMP_DISP_DECIMALS = 3;
    public final static int TEMP_DECIMALS = 3;
    /**
     * Number of connection failures after which the notice changes to asking for a device reboot.
     */
    public final static int NOTF_USR_TO_REBOOT_CNTS = 4;
    /**
     * Added to the reported internal battery value; INTERNAL_BATT_CH_NUDGE is added again while
     * the external voltage shows charging.
     */
    public final static int INTERNAL_BATT_OFFSET = -150;
    public final static int INTERNAL_BATT_CH_NUDGE = -150;

    private UUID myUUID;

    private Set<BluetoothDevice> pairedDevices;
    /**
     * Static, so every instance shares it; reScanBTDevices compares it with the bonded-device
     * count to decide whether to rebuild its lists.
     */
    private static int prevPairedScanLength = 0;
    /**
     * Time of the last rescan pass, spacing the passes by BT_RESCAN_INTERVAL.
     */
    private long prevBTSampleTime = 0;
    /**
     * Time of the last received bytes or the last connection; the disconnect warnings are measured
     * from it.
     */
    private long prevBTRcvTime = 0;
    /**
     * Last seen bond state; starting at 0 matches none of the BluetoothDevice bond constants, so
     * the first state seen counts as a change.
     */
    private int prevBondedState = 0;
    /**
     * Holds a BT_DISCOVERY ordinal.
     */
    private int currentDiscoveryStage = BT_DISCOVERY.BT_IDLE.ordinal();
    private long prevDiscoveryTime = 0;
    /**
     * Makes the Bluetooth settings screen open only once per processor, while the notice itself is
     * shown on every failing rescan.
     */
    private boolean promptUserToAccessBluetooth = false;
    /**
     * Keeps the maybe-disconnected notice to one per silence period.
     */
    private boolean notifyUserOfDisconnection = false;

    private Temp2CloudMain main = null;
    /**
     * Consecutive connection failures, reset by any connection pass that throws nothing.
     */
    public int sockFailCnts = 0;
    /**
     * Bonded devices whose names contain REQ_DEVICE_NAME, rebuilt only when the bonded count
     * changes.
     */
    public ArrayList<BluetoothDevice> t2cDeviceList =  new ArrayList<BluetoothDevice>();
    private BluetoothDevice tempDev =  null;
    public BluetoothAdapter myBluetooth = null;
    public ArrayList<BluetoothDevice> pairedDeviceList = null;
    /**
     * Set when a listed device matching btParams.deviceNAME is chosen; while false, the discovery
     * cycle runs.
     */
    public boolean zCassDevicePaired = false;
    /**
     * True from a successful connect until an error, timeout or disconnect; readStrings and
     * sendString do nothing while it is false.
     */
    public boolean zCassDeviceConnectedAndActive = false;
    /**
     * The selected scanner, null until a listed device's name contains btParams.deviceNAME.
     */
    public BluetoothDevice zCassDevice = null;
    /**
     * Open RFCOMM socket; each deviceConnected call closes it before replacing it.
     */
    private BluetoothSocket zCassSocket = null;

    /**
     * Built while main is still null; the constructor replaces it with an evaluator built from the
     * main object.
     */
    JsEvaluator jsEvaluator =  new JsEvaluator(main);

    /*
    *
    * BTParams is the foundation of all the bluetooth processing and is the primary data container
    * */
    public class BTParams
    {
        /**
         * Set when a configuration request is sent and cleared by processCommand once any braced
         * reply is handled.
         */
        boolean checkForAck;
        boolean ackSucess;
        /**
         * Last braced reply text passed to processCommand.
         */
        String latestResponse;
        String compareString;
        boolean compareMatch;
        /**
         * Together with outputCmdPntr, gates processCmdList; replies are only recorded while this
         * is true.
         */
        boolean sendOutputCmds;
        boolean sentOutputCmds;
        int outputCmdPntr;	      //This is the Array index for sending commands
        ArrayList<OutputCmdPackage> cmds;

        /**
         * Time of the last buffer request; processDataRefreshSequence waits BT_CONF_REFRESH after
         * it.
         */
        long prevBuffUpdTime;
        /**
         * Set once the float buffer (5) has been acknowledged; after that no more buffer requests
         * are sent.
         */
        boolean allBuffersRead;
        /**
         * Keeps the download-complete notice to one per connection.
         */
        boolean notfiyUsersOfAllBuffers;
        int bufferUpdPntr;               // This is the buffer pointer
        /**
         * Last buffer acknowledged by a read reply, or BUFF_INVALID before the first; the next
         * request is for this value plus one.
         */
        int ackBufferUpdPntr;

        ArrayList<String> rawFields;
        /**
         * Configuration values kept as the strings the device sent, indexed by the matching field
         * enums.
         */
        String [] systemParams;
        String [] largeParams;
        String [] floatParams;

        /**
         * Samples collected by addToAverager and emptied by processAverager.
         */
        ArrayList<Float> ambTempList;
        ArrayList<Float> surfTempList;
        ArrayList<Float> bodyAvgList;

        /**
         * Latest values from one data packet, overwritten by every packet parsed.
         */
        float ambRaw;
        float objRaw;
        float objNorm;
        float surface; // this is the surface temp we measure (or calculate) directly
        float surfaceAmbComp; // this is the compensated  surface temp we measure from the sensor
        float body; // this is body temp we measure (or calculate) directly
        float rawIrValue; // raw Ir value
        float diffRd;  //IR Difference Value
        long initTime;
        /**
         * An OUTPUT_TYPES ordinal; it starts at 0, the body temperature output.
         */
        int outputType;
        int scanStatus;
        int deviceStatus;
        float outputTemp;
        String outputTempString;
        boolean objDetected;
        int irDetectionAccuracy;
        boolean dataUpdated;
        float range;
        /**
         * SCAN_STATUS_TYPES ordinal computed by processOutputTemp; deviceConnected resets it to 0,
         * SCAN_NORMAL.
         */
        int internalScanStatus;
        /**
         * Internal battery value after the offset, the clamp at 0 and the charging adjustment.
         */
        int batteryVoltage;
        int externalVoltage;
        int rawBattLow;
        boolean inFarenheit;

        /**
         * Derived in processBTData from batteryPercentage and the external voltage.
         */
        boolean batteryLow;
        boolean batteryCharging;
        /**
         * Between 0 and 100 after the clamping in processBTData.
         */
        int batteryPercentage;


        /**
         * Averages written by processAverager and possibly replaced by the script result;
         * processOutputTemp reads them.
         */
        float ambAvg;
        float surfAvg;
        float bodyAvg;
        float irLvlAvg;

        float diffRdRaw;
        float irLevel;

        int tempCompApply;

        int deviceOperationMode;

        boolean deviceSelected;
        String devVersion;
        String devProdPerson;
        String devMfdDate;
        String devIMEI;
        String deviceNAME;

        /**
         * Mirrors the APPLY_JS setting on each processJSParser call.
         */
        boolean applyJS;
        /**
         * True after a script result containing a comma was applied, false after a script error.
         */
        boolean jsStatus;
        String jsString;
        /**
         * Keeps the not-connecting notice to one until a connection clears it.
         */
        boolean notifiedUserOfDelay;
        /**
         * Drops any collected samples so the next average starts fresh.
         */
        public void initializeAverager(){
            ambTempList.clear();
            surfTempList.clear();
            bodyAvgList.clear();
        }

        /**
         * Called once per parsed packet with the raw ambient, the ambient-compensated surface and
         * the body value.
         */
        public void addToAverager(float amb, float surf,float bdy ) {
            ambTempList.add(amb);
            surfTempList.add(surf);
            bodyAvgList.add(bdy);
        }
        /**
         * Computes the mean of each list and clears it, then runs the optional script over the
         * means; the three lists grow together but are averaged separately.
         */
        public void processAverager(){
            int i;
            ambAvg = 0.F;
            for(i=0;i<ambTempList.size();i++){
                ambAvg+=ambTempList.get(i);
            }
            // An empty list gives 0f divided by 0, which is NaN; the same holds for surfAvg and
            // bodyAvg below. Example: samples 24.0 and 25.0 give 24.5.
            ambAvg /= ambTempList.size();
            ambTempList.clear();

            surfAvg = 0.F;
            for(i=0;i<surfTempList.size();i++){
                surfAvg+=surfTempList.get(i);
            }
            surfAvg/= surfTempList.size();
            surfTempList.clear();
            bodyAvg = 0.F;
            for(i=0;i<bodyAvgList.size();i++){
                bodyAvg+=bodyAvgList.get(i);
            }
            bodyAvg/= bodyAvgList.size();
            bodyAvgList.clear();
            // Runs after the means are set so the script sees them as amb, surface and body.
            processJSParser();
        }

        /**
         * Optionally passes the averages and raw values to the configured script and lets its
         * result replace the averages.
         */
        public void processJSParser(){
            // Executing the JS parser. Rebinding the result to the string fields.
            try {
                String AmbData;
                String SurfaceData;
                String BodyData;
                String RawAmbData;
                String RawObjData;
                String RawNormData;
                // Read again on every call, so a change to the configuration takes effect at the
                // next average.
                if(main.fileParser.configs.APPLY_JS==1){
                    applyJS = true;
                    jsString = main.fileParser.configs.TEMP_JS;


                }else{
                    applyJS = false;
                }
                // JS is ON
                if(applyJS == true && jsString!=null && jsString.length()>6 ) {
                    // Scripts of six characters or fewer are not run. Each value becomes a
                    // JavaScript var statement by string concatenation, such as var amb=24.5; and
                    // these lines come before the script so it can use them by name.
                    AmbData = "var amb=" + ambAvg + ";";
                    SurfaceData = "var surface=" + surfAvg + ";";
                    BodyData = "var body=" + bodyAvg + ";";
                    RawAmbData = "var rawAmb=" + ambRaw + ";";
                    RawObjData = "var rawObj=" + objRaw + ";";
                    RawNormData = "var rawNorm=" + objNorm + ";";
                    String jsHeader = "";
                    jsHeader += (AmbData+"\n");
                    jsHeader += (SurfaceData+"\n");
                    jsHeader += (BodyData+"\n");
                    jsHeader += (RawAmbData+"\n");
                    jsHeader += (RawObjData+"\n");
                    jsHeader += (RawNormData+"\n");
                    jsHeader += jsString; // combining the common preloaded variables with the configured script
                    Log.d("JSHDR: ",jsHeader);
                    // The result arrives through the callback rather than as a return value, so
                    // the averages change only when the callback runs.
                    jsEvaluator.evaluate(jsHeader, new JsCallback() {
                        @Override
                        public void onResult(String result) {
                            Log.e(TAG, "JS: " + result);
                            // The result is read as comma-separated numbers in the order ambient,
                            // surface, body. A reply with no comma, or one starting with a comma,
                            // leaves all three averages as they were. Example: 24.1,33.0,36.9 sets
                            // all three; 24.1,33.0 keeps bodyAvg.
                            if (result.indexOf(",") > 0) {
                                String[] temps = result.split(",");
                                if (temps.length > 0) {
                                    jsStatus = true;
                                    ambAvg = Float.parseFloat(temps[0]);
                                    if (temps.length > 1) {
                                        surfAvg = Float.parseFloat(temps[1]);
                                        if (temps.length > 2) {
                                            bodyAvg = Float.parseFloat(temps[2]);
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            jsStatus = false;
                        }
                    });
                }
            }catch (Exception e){
                e.printStackTrace();
                // Any failure while building or submitting the script turns APPLY_JS off and saves
                // the configuration, so the script is not tried again.
                if(main.fileParser.configs.APPLY_JS==1){
                    main.fileParser.configs.APPLY_JS = 0;
                    main.fileParser.configs.writeToFile();
                }
            }
        }

        /**
         * Picks the average named by outputType, sets internalScanStatus, applies the Fahrenheit
         * option and builds the display string.
         */
        public void processOutputTemp(){
            if(outputType == OUTPUT_TYPES.OUT_BODY_TEMP.ordinal()){
                // Body output is offset, then scaled, by the configured FACE values. Example:
                // bodyAvg 36.8 with FACE_OFFSET 0.5 and FACE_MULTI 1.0 gives 37.3, which with
                // ABNORMAL_THRESHOLD 37.5 and FEVER_THRESHOLD 38.0 is SCAN_NORMAL.
                outputTemp = (bodyAvg+main.fileParser.configs.FACE_OFFSET)*main.fileParser.configs.FACE_MULTI;
                // Thresholds are compared before any Fahrenheit conversion, so they are on the
                // same scale as the averages.
                if(outputTemp>=main.fileParser.configs.FEVER_THRESHOLD) {
                    internalScanStatus = SCAN_STATUS_TYPES.SCAN_FEVER.ordinal();
                }else if(outputTemp >= main.fileParser.configs.ABNORMAL_THRESHOLD && outputTemp < main.fileParser.configs.FEVER_THRESHOLD) {
                    internalScanStatus = SCAN_STATUS_TYPES.SCAN_ABNORMAL.ordinal();
                }else{
                    internalScanStatus = SCAN_STATUS_TYPES.SCAN_NORMAL.ordinal();
                }
            }else if (outputType == OUTPUT_TYPES.OUT_SURF_TEMP.ordinal()){
                // Surface and ambient outputs always report SCAN_NORMAL.
                outputTemp = surfAvg;
                internalScanStatus = SCAN_STATUS_TYPES.SCAN_NORMAL.ordinal();
            }else{
                outputTemp = ambAvg;
                internalScanStatus = SCAN_STATUS_TYPES.SCAN_NORMAL.ordinal();
            }
            if(inFarenheit) {
                // Example: 37.3 becomes 9 times 37.3 divided by 5 plus 32, which is 99.14.
                outputTemp = ((9.F * outputTemp) / 5.F) + 32.F; //Converting to degree farenheit
            }
            // Keeps at most TEMP_DISP_DECIMALS digits after the point by cutting the string,
            // without rounding.
            outputTempString = getRestrictedFloat(outputTemp + "", BluetoothProcessor.TEMP_DISP_DECIMALS);
        }

        /**
         * Starts with no command selected (pointer -1), no buffer acknowledged, and empty tables
         * sized from the field enums.
         */
        public BTParams(){
            checkForAck = false;
            ackSucess = false;
            compareString = "";
            compareMatch = false;
            sendOutputCmds = false;
            sentOutputCmds = false;
            outputCmdPntr = -1;	                        //This is the Array index for sending commands
            cmds = new ArrayList<OutputCmdPackage>();

            prevBuffUpdTime = 0;
            allBuffersRead  =false;
            notfiyUsersOfAllBuffers = false;
            bufferUpdPntr = 0;																						// This is the buffer pointer
            // BUFF_INVALID tells processDataRefreshSequence to begin with buffer 0.
            ackBufferUpdPntr = BT_BUFFERS.val(BT_BUFFERS.BUFF_INVALID);

            rawFields = new ArrayList<String>();
            outputType = 0;
            dataUpdated = false;
            inFarenheit = false;
            systemParams = new String [SYSTEM_PARAMS_FIELDS.MAX_SYS_POINTER.val(SYSTEM_PARAMS_FIELDS.MAX_SYS_POINTER)];
            largeParams = new String [LARGE_PARAM_FIELDS.MAX_NO_OF_LARGE_PARAMS.val(LARGE_PARAM_FIELDS.MAX_NO_OF_LARGE_PARAMS)];
            floatParams = new String [FLOAT_PARAMS_FIELDS.MAX_NO_FLOAT_PARAMS.val(FLOAT_PARAMS_FIELDS.MAX_NO_FLOAT_PARAMS)];
            ambTempList = new ArrayList<Float>();
            surfTempList = new ArrayList<Float>();
            bodyAvgList = new ArrayList<Float>();
        }
    };


    /**
     * Single shared data container for this processor; deviceConnected resets its download state
     * on every new link.
     */
    BTParams btParams;

    /**
     * Binds the processor to the main object, which supplies timing, notices, activities and
     * configuration.
     */
    public BluetoothProcessor(Temp2CloudMain mainProc) {
        main = mainProc;
        jsEvaluator =  new JsEvaluator(main);
        btParams = new BTParams();
        // The shared count may still hold an earlier processor's scan, while this one's list is empty.
        forceRescan();
    }

    /**
     * Zeroes the shared bonded count so the next reScanBTDevices call rebuilds the device list,
     * unless there are no bonded devices at all.
     */
    public void forceRescan() {
        prevPairedScanLength = 0;
    }

    /**
     * Returns 1 when an adapter exists and -1 otherwise, refreshing t2cDeviceList and choosing
     * zCassDevice from it.
     */
    public int reScanBTDevices()
    {
        int retVal = 1;
        if(myBluetooth!=null) {
            pairedDevices = myBluetooth.getBondedDevices();
            Object[] pairedDevArray = pairedDevices.toArray();
            int i;
            // The device list is only rebuilt when the bonded count changes. forceRescan sets the
            // stored count to 0 so the next call rebuilds it. The count is static, so every
            // instance shares it, and each new instance clears it.
            if (prevPairedScanLength != pairedDevArray.length) {
                prevPairedScanLength = pairedDevArray.length;
                t2cDeviceList.clear();
                zCassDevice = null;
                zCassDevicePaired = false;
                for (i = 0; i < pairedDevArray.length; i++) {
                    tempDev = ((BluetoothDevice) pairedDevArray[i]);
                    Log.println(Log.DEBUG, "BL_DEV_TAG:", "" + tempDev.getName()); // println refuses a null message
                    // getName can be null for some bonded devices, so it is checked before the
                    // name filter.
                    if (tempDev.getName() != null && tempDev.getName().contains(REQ_DEVICE_NAME)) { // Found a ZT2C device
                        t2cDeviceList.add(tempDev);
                        Log.println(Log.DEBUG, "BL_DEV_TAG:", "DEVICE IS PAIRED");
                    }
                }
                if (t2cDeviceList.size() > 0) {
                    for (i = 0; i < t2cDeviceList.size(); i++) {
                        // The first listed device whose name also contains btParams.deviceNAME is
                        // chosen; if none matches, zCassDevicePaired stays false from the reset
                        // above.
                        if (t2cDeviceList.get(i).getName().contains(btParams.deviceNAME)) {
                            zCassDevicePaired = true; // set it up for action.
                            zCassDevice = t2cDeviceList.get(i);
                            Log.d(TAG, "DEVICE FOUND :" + zCassDevice.getName() + " , " + btParams.deviceNAME);
                            break;
                        }
                    }
                } else {
                    zCassDevicePaired = false;
                    zCassDevice = null;
                }
            }
        }else{
            Log.println(Log.ERROR, "BL_DEV_TAG:", "BLUETOOTH ADAPTER FAILED!!");
            // Without an adapter, the notice is repeated on every call, while the settings screen
            // opens only the first time.
            retVal = -1;
            main.showNotif("PROVIDE BLUETOOTH ACCESS!!");
            if(promptUserToAccessBluetooth==false) {
                promptUserToAccessBluetooth = true;
                Intent i = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                main.startActivity(i);
            }
        }
        return retVal;
    }
    /**
     * Gets the default adapter, asks for it to be turned on if it is off, and starts the
     * not-connected timer; it returns 1 even when no adapter exists.
     */
    public int initializethis()
    {
        Log.d("BLPROC: ","BL PROC STARTS");
        myBluetooth = BluetoothAdapter.getDefaultAdapter();
        if(myBluetooth!=null) {
            if (!(myBluetooth.isEnabled())) {
                myBluetooth.enable();
            }
            btParams.initTime = System.currentTimeMillis();
        }else {
            Log.d(TAG,"BT NOT FOUND");
        }
        return 1;
    }

    /**
     * Opens an RFCOMM socket to the chosen device and resets the link and download state. connect
     * blocks until it succeeds or throws, and any IOException reaches the caller, which then
     * clears the device.
     */
    public void deviceConnected() throws IOException {
        //Get The UUID ---
        myUUID = zCassDevice.getUuids()[0].getUuid();
        // The socket of an earlier attempt or link is closed before it is replaced.
        if (zCassSocket != null) {
            zCassSocket.close();
        }
        // The service UUID used is the first one getUuids reports; processBluetoothConnection
        // calls fetchUuidsWithSdp before this.
        zCassSocket = zCassDevice.createInsecureRfcommSocketToServiceRecord(myUUID);
        zCassSocket.connect();
        // Set only after connect returns, so a failed connect leaves the processor marked as not
        // connected.
        zCassDeviceConnectedAndActive = true;
        Log.println(Log.DEBUG, "BT_PROCESS:", "DEV CONNECTED" + myUUID);
        main.showNotif("DEVICE CONNECTED");
        // Starts the silence timers from the moment of connection rather than from an older
        // packet.
        prevBTRcvTime = System.currentTimeMillis();
        notifyUserOfDisconnection = false;
        // The configuration download restarts from buffer 0 on every new connection.
        btParams.prevBuffUpdTime = System.currentTimeMillis();
        btParams.notfiyUsersOfAllBuffers = false;
        btParams.allBuffersRead = false;
        btParams.bufferUpdPntr = 0;																						// This is the buffer pointer
        btParams.ackBufferUpdPntr = BT_BUFFERS.val(BT_BUFFERS.BUFF_INVALID);
        btParams.internalScanStatus = 0;
    }

    /**
     * Marks the link active again when bytes arrive while the flags say otherwise, and restarts
     * the silence timer.
     */
    public void deviceResume(){
        zCassDeviceConnectedAndActive = true;
        prevBTRcvTime = System.currentTimeMillis();
        notifyUserOfDisconnection = false;
        zCassDevicePaired = true;
    }
    /**
     * Clears the connection flags and the device, and forces a rebuild of the device list; this
     * method does not close the socket, which the next deviceConnected does.
     */
    public void btDisconnect(){
        if(zCassDeviceConnectedAndActive || zCassDevicePaired) { // Only act while a device is still marked connected or paired
            // Resetting the receive time restarts the silence clock for the next connection.
            prevBTRcvTime = System.currentTimeMillis();
            notifyUserOfDisconnection = false;
            zCassDeviceConnectedAndActive = false;
            zCassDevicePaired = false;
            zCassDevice = null;
            forceRescan();
            main.showNotif("DEVICE DISCONNECTED!!");
        }
    }
    /**
     * Meant to be called repeatedly. Each call may rescan and connect, at most once per
     * BT_RESCAN_INTERVAL, then checks the timeouts, then advances the discovery cycle while no
     * device is paired.
     */
    public void processBluetoothConnection()
    {

        if(main.millis()-prevBTSampleTime >= BluetoothProcessor.BT_RESCAN_INTERVAL) {
            prevBTSampleTime = main.millis();
            reScanBTDevices();
            // Discovery is cancelled before bonding or connecting to the chosen device.
            if(zCassDevice!=null && zCassDevicePaired){
                boolean devConnecting = false;
                myBluetooth.cancelDiscovery();
                // Acts only when the bond state changes, so createBond is requested once per drop
                // to BOND_NONE rather than on every pass.
                if (zCassDevice.getBondState() != prevBondedState) {
                    prevBondedState = zCassDevice.getBondState();
                    if(zCassDevice.getBondState()==BluetoothDevice.BOND_NONE){ // it is not bonded
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            main.showNotif("Z-CASS SCANNER CONNECTING..");
                            devConnecting = zCassDevice.createBond(); // there is a layer called bond which is Bond_bonding and bond bonded
                        }
                        else{
                            main.showNotif("Z-CASS SCANNER NOT CONNECTED");
                        }
                    }
                }
                // Connection is tried on every rescan pass while the device is bonded but not
                // active.
                if( (zCassDevice.getBondState()==BluetoothDevice.BOND_BONDED) && (zCassDeviceConnectedAndActive==false)){
                    try {
                        // Only a true result from the UUID fetch leads to a connection attempt;
                        // false shows a notice and still resets the failure count, since nothing
                        // threw.
                        devConnecting = zCassDevice.fetchUuidsWithSdp(); // use this before connecting to the socket
                        if (devConnecting) {
                            deviceConnected();
                        }else {
                            main.showNotif("DEVICE NOT SYNC");
                        }
                        sockFailCnts = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The first four failures show the not-connected notice; from the fifth
                        // on, each failure asks for a reboot until a pass succeeds.
                        if(sockFailCnts < BluetoothProcessor.NOTF_USR_TO_REBOOT_CNTS) {
                            main.showNotif("DEVICE NOT CONN");
                            sockFailCnts++;
                        }else{
                            main.showNotif("REBOOT DEVICE AND WAIT");
                        }
                        // A failure drops the device and restarts discovery from idle, and
                        // forceRescan makes the next pass choose the device again.
                        zCassDevice = null;
                        zCassDevicePaired = false;
                        zCassDeviceConnectedAndActive = false;
                        forceRescan();
                        currentDiscoveryStage = BT_DISCOVERY.BT_IDLE.ordinal();
                    }
                }
            }
            //Scan what is paired very frequently.
        }

        /*
        *
        * This snippet below handles connection timeouts and the config refresh for the device
        * */

        if(zCassDeviceConnectedAndActive==false){
            // While not connected, the notice fires once BT_NOT_CONN_TIMEOUT has passed since
            // initTime. Every connected pass refreshes initTime, so the 12 s count starts from the
            // last connected moment.
            if( (btParams.notifiedUserOfDelay == false) && (System.currentTimeMillis()-btParams.initTime) >= BluetoothProcessor.BT_NOT_CONN_TIMEOUT ){
                main.showNotif("DEVICE NOT CONNECTING..");
                main.showNotif("IS DEVICE ON?");
                btParams.notifiedUserOfDelay = true;
            }

        }else {
            btParams.notifiedUserOfDelay = false;
            btParams.initTime = System.currentTimeMillis();
            // Silence is measured from prevBTRcvTime: after 15 s there is a single warning, and
            // after 21 s a full disconnect. Example: last bytes at t=0 give a warning on the first
            // pass after 15000 ms and a disconnect on the first pass after 21000 ms.
            if ((System.currentTimeMillis() - prevBTRcvTime) >= BluetoothProcessor.BT_DISCONN_NOTIFY_TIMEOUT) {
                if (notifyUserOfDisconnection == false) {
                    notifyUserOfDisconnection = true;
                    main.showNotif("DEVICE MAYBE DISCONNECTED!!");
                }
                if ((System.currentTimeMillis() - prevBTRcvTime) >= BluetoothProcessor.BT_HARD_DISCONN_NOTIFY_TIMEOUT) {
                    btDisconnect();
                }
            }
            // Runs even right after btDisconnect in the same pass; sendString then sends nothing
            // because the active flag is clear.
            processDataRefreshSequence();

        }

        if(zCassDevicePaired==false)
        {
            // Cycles through idle, discovering for BT_DISCOVERY_TIMEOUT, then pausing for
            // BT_DISCOVERY_INTERVAL, so one round lasts about 60 s; the case labels are the
            // BT_DISCOVERY ordinals.
            switch(currentDiscoveryStage){
                case 0: // BT_IDLE
                    myBluetooth.startDiscovery();
                    currentDiscoveryStage = BT_DISCOVERY.BT_DISCOVERING.ordinal();
                    prevDiscoveryTime = main.millis();
                    break;
                case 1: // BT_DISCOVERING
                    if((main.millis()-prevDiscoveryTime)>= BluetoothProcessor.BT_DISCOVERY_TIMEOUT)
                    {
                        prevDiscoveryTime = main.millis();
                        myBluetooth.cancelDiscovery();
                        currentDiscoveryStage = BT_DISCOVERY.BT_DISCOVERED.ordinal();
                    }
                    break;
                case 2: // BT_DISCOVERED
                    if((main.millis()-prevDiscoveryTime)>= BluetoothProcessor.BT_DISCOVERY_INTERVAL)
                    {
                        prevDiscoveryTime = main.millis();
                        currentDiscoveryStage = BT_DISCOVERY.BT_IDLE.ordinal();
                    }
                    break;

            }
        }
    }

    /**
     * Arms the reply check with a string to compare; processCommand clears checkForAck when a
     * braced reply is handled.
     */
    public void initResponseCapture(String compareString){
        btParams.checkForAck = true;
        btParams.compareString = compareString; // This is the string to compare
        btParams.compareMatch = false;
    }

    /*
    * Requests each config buffer in turn until all of them are read
    * */

    public void processDataRefreshSequence()
    {
        // Every BT_CONF_REFRESH ms, requests the buffer after the last acknowledged one. Example:
        // with the ack at BUFF_INVALID, buffer 0 is asked for; after acks 0 to 4, buffer 5 is;
        // once the ack reaches 5, the next tick marks the download done. A lost reply leaves the
        // ack unchanged, so the same buffer is requested again.
        if(btParams.allBuffersRead==false){
            if((System.currentTimeMillis()-btParams.prevBuffUpdTime) >= (BluetoothProcessor.BT_CONF_REFRESH )){
                btParams.prevBuffUpdTime = System.currentTimeMillis();
                if((btParams.ackBufferUpdPntr == BT_BUFFERS.val(BT_BUFFERS.BUFF_FLOAT_PARAMS))){
                    btParams.allBuffersRead = true;
                }else {
                    if(btParams.ackBufferUpdPntr != BT_BUFFERS.val(BT_BUFFERS.BUFF_INVALID)){
                        btParams.bufferUpdPntr = btParams.ackBufferUpdPntr+1;
                    }else{
                        btParams.bufferUpdPntr = BT_BUFFERS.BUFF_LARGE_PARAMS.ordinal();
                    }
                    refreshConfigs(btParams.bufferUpdPntr);
                }

            }
        }else{
            if(btParams.notfiyUsersOfAllBuffers == false) {
                main.showNotif("DEVICE PARAMS DOWNLOADED!!"); // This message means that everything is downloaded and ready to be used.
                btParams.notfiyUsersOfAllBuffers = true;
            }
        }
    }

    /**
     * Maps a BT_BUFFERS ordinal to the first and last field index it carries. Buffers 0 to 3 split
     * the large parameters into 0-5, 6-11, 12-17 and 18-18, buffer 4 covers system fields 0-30,
     * and buffer 5 covers float fields 0-41. Any other index leaves both ends at 0, which
     * refreshConfigs treats as nothing to send.
     */
    public int[] getBufferLength(int bufferIndex){
        int [] bufferRange = new int[2];
        switch(bufferIndex){
            case 1:
                bufferRange[0] = 6;
                bufferRange[1] = 11;
                break;
            case 2:
                bufferRange[0] = 12;
                bufferRange[1] = 17;
                break;
            case 3:
                bufferRange[0] = 18;
                bufferRange[1] = 18;
                break;
            case 4:
                bufferRange[0] = 0;
                bufferRange[1] = SYSTEM_PARAMS_FIELDS.MAX_SYS_POINTER.val(SYSTEM_PARAMS_FIELDS.MAX_SYS_POINTER) - 1;
                break;

            case 5:
                bufferRange[0] = 0;
                bufferRange[1] = FLOAT_PARAMS_FIELDS.MAX_NO_FLOAT_PARAMS.val(FLOAT_PARAMS_FIELDS.MAX_NO_FLOAT_PARAMS) -1;
                break;

            case 0: // this is the first case. first parameter is fetched
                bufferRange[0] = 0;
                bufferRange[1] = 6 - 1;
                break;
            default:
                break;
        }
        return bufferRange;
    }
    // ------------------- BT_PROCESS------------------//----------------------------------------------------//

    public String readStrings(){
        // Returns everything currently buffered on the socket as one string, or null when nothing
        // was available or the link is inactive. It does not wait for more bytes, so a packet may
        // arrive split across calls.
        String socketRead = null;
        if(zCassDeviceConnectedAndActive) {
            try {
                InputStream inp = zCassSocket.getInputStream();
                while(inp.available()>0) {
                    if (socketRead==null) {
                        socketRead = "";
                    }
                    // Each byte becomes one char, so values above 127 map to the matching Latin-1
                    // characters rather than being decoded as text.
                    socketRead += (char) inp.read();
                }
                if ((socketRead != null) && socketRead.length() > 0) {/* data received, refresh the receive time*/
                    prevBTRcvTime = System.currentTimeMillis();
                }
            } catch (IOException e) {
                // A read error clears the connection flags and forces a rescan; unlike sendString,
                // it keeps zCassDevice.
                e.printStackTrace();
                main.showNotif("DEVICE OUT OF RANGE-RCV");
                zCassDeviceConnectedAndActive = false;
                zCassDevicePaired = false;
                forceRescan();
            }
        }
        return socketRead;
    }

    /**
     * Writes the string through a PrintWriter and flushes it. A failure is signalled by clearing
     * the connection flags and the device, not by the return value, which is false on every path.
     */
    public boolean sendString(String toSend){
        if(zCassDeviceConnectedAndActive) {
            try {
                OutputStream outStream;
                outStream = zCassSocket.getOutputStream();
                PrintWriter toPrint = new PrintWriter(outStream);
                toPrint.print(toSend);
                toPrint.flush();

            } catch (IOException e) {
                e.printStackTrace();
                main.showNotif("DEVICE OUT OF RANGE-SND");
                zCassDeviceConnectedAndActive = false;
                zCassDevice = null;
                zCassDevicePaired = false;
                forceRescan();
            }
        }
        return false;
    }

    /**
     * Sends the start-scan command (the header, code 2, then a comma and an ampersand) three times
     * with 330 ms pauses, blocking the calling thread for about one second.
     */
    public void setCmdStartScanning(){
        String deviceStatus;
        deviceStatus = PARSE_HEADER + CMD_START_SCANNING;
        deviceStatus += ",&";
        // the command is sent three times, 330 ms apart
        int i;
        for(i=0;i<3;i++) {
            sendString(deviceStatus);
            try {
                Thread.sleep((330));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern as setCmdStartScanning, with code 3.
     */
    public void setCmdStopScanning(){
        String deviceStatus;
        deviceStatus = PARSE_HEADER + CMD_STOP_SCANNING;
        deviceStatus += ",&";
        // the command is sent three times, 330 ms apart
        int i;
        for(i=0;i<3;i++) {
            sendString(deviceStatus);
            try {
                Thread.sleep((330));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a read request for one buffer and returns the end index it asked for, or 0 when
     * nothing was sent.
     */
    public int refreshConfigs(int bufferNo)	//This refers to the index "BT_BUFFERS"
    {
        int [] bufferRange = getBufferLength(bufferNo);

        int bufOffset = 0;
        int readWriteFlag = BT_CONFIG_KEYS.CONF_READ.ordinal()	;      //1 is read, 2 is write
        // Buffers 0 to 3 all use subtable 0; buffers 4 and 5 become subtables 1 and 2 by
        // subtracting 3, matching the bufUsed values processCommand decodes.
        if((bufferNo>=BT_BUFFERS.val(BT_BUFFERS.BUFF_LARGE_PARAMS)) && (bufferNo<=BT_BUFFERS.val(BT_BUFFERS.BUFF_LARGE_PARAMS3))){
            bufOffset = 0;
        }else{
            bufOffset = bufferNo-BT_BUFFERS.val(BT_BUFFERS.BUFF_LARGE_PARAMS3);
        }
        // Example: buffer 4 sends the header and code 4, then {key,1,1,0,30,}, meaning subtable 1,
        // read, fields 0 to 30.
        if(bufferRange[1]>0){
            String deviceStatus;
            deviceStatus = PARSE_HEADER + CMD_CONFIGURE;
            deviceStatus += ",{";
            deviceStatus += BT_CONF_ACCESS_KEY;
            deviceStatus += ",";
            deviceStatus += bufOffset; // 0 X subtable(0 large param,1 sys param, 2 floats)
            deviceStatus += ",";
            deviceStatus += readWriteFlag; // 1 read, 2 write
            deviceStatus += ",";
            deviceStatus += bufferRange[0]; // pointer begin
            deviceStatus += ",";
            deviceStatus += bufferRange[1]; //pointer end
            deviceStatus += ",}";
            sendString(deviceStatus);
            // Marks that a reply is expected; compareString is cleared, so no particular text is
            // awaited.
            btParams.checkForAck = true;
            btParams.compareString = null;
            // set the flag to check for the response
        }
        return bufferRange[1];
    }
    /**
     * Cuts a decimal string to decPlaces digits after the point without rounding; a string with no
     * point comes back unchanged. Example: 36.87654 with 3 gives 36.876, while 36.8 stays 36.8.
     */
    public String getRestrictedFloat(String inp,int decPlaces){
        int position=0;
        String retVal = inp;
        try {
            position = inp.indexOf('.');
            if (position >= 0) {
                Log.e(TAG, inp + " , " + position + "1 = " + position + "1" + decPlaces);
                String intPart = inp.substring(0, position) + ".";
                position++;
                retVal = intPart + inp.substring(position, Math.min(inp.length(), position + decPlaces));
            }
        }catch (Exception e){
            // On any failure the original string is kept and a notice is shown.
            main.showNotif("Device Data Error");
        }
        return retVal;
        //Here decPlaces is the number of decimal places to retain from the string.
    }

    /**
     * Parses one data packet whose first field is CMD_DATA_FETCH, fills btParams with the
     * readings, feeds the averager and works out the battery state; other packets are ignored.
     */
    public void processBTData(String RawData){
        try {
            Log.e(TAG,RawData);
            String[] delimited = RawData.split(",");
            //PACKET STRUCTURE
            // 1,AMB_TEMP,OBJ_TEMP,NOR_TEMP,SURF_TEMP,SURF_AMB_TEMP,BODY_TEMP,RAW_IRLVL,DIFF_VALU,SCAN_STAT,CURR_STAT,SET_ACCUR,OBJ_DETEC,OPR_MODE,INT_BATT,EXT_BATT,LOW_BATT,EMM,COMP_TEMP
            if(delimited[0].equalsIgnoreCase(CMD_DATA_FETCH)) {
                int i=0;
                // Shifts every field left by one so the BT_PACKET_TAGS ordinals index straight
                // into the array; the last element is left duplicated.
                for(i=0;i<delimited.length-1;i++){
                    delimited[i] = delimited[i+1];
                }
                // A packet that is too short or has a non-numeric field throws, and the catch logs
                // it. Fields set before the failure keep their new values, and dataUpdated is not
                // set.
                btParams.ambRaw = Float.parseFloat(delimited[BT_PACKET_TAGS.TAG_AMB_RAW.ordinal()]);
                btParams.objRaw = Float.parseFloat(delimited[BT_PACKET_TAGS.TAG_OBJ_RAW.ordinal()]);
                btParams.objNorm = Float.parseFloat(delimited[BT_PACKET_TAGS.TAG_NOR_RAW.ordinal()]);
                btParams.surface = Float.parseFloat(delimited[BT_PACKET_TAGS.TAG_SURF_TEMP.ordinal()]);
                btParams.surfaceAmbComp = Float.parseFloat(delimited[BT_PACKET_TAGS.TAG_SURF_AMB_TEMP.ordinal()]); // compensated surf raw
                btParams.body = Float.parseFloat(delimited[BT_PACKET_TAGS.TAG_BODY_TEMP.ordinal()]); // parsing from the packet body
                btParams.rawIrValue = Float.parseFloat(delimited[BT_PACKET_TAGS.TAG_IR_RAW.ordinal()]);
                btParams.diffRd = Float.parseFloat(delimited[BT_PACKET_TAGS.TAG_IR_DIFF.ordinal()]);
                btParams.scanStatus = Integer.parseInt(delimited[BT_PACKET_TAGS.TAG_CUR_SCAN_STATUS.ordinal()]);
                btParams.deviceStatus = Integer.parseInt(delimited[BT_PACKET_TAGS.TAG_CUR_STATE.ordinal()]);
                btParams.irDetectionAccuracy = Integer.parseInt(delimited[BT_PACKET_TAGS.TAG_IR_DET_ACC.ordinal()]);
                btParams.objDetected = Integer.parseInt(delimited[BT_PACKET_TAGS.TAG_OBJ_DETECT.ordinal()]) == 1;
                btParams.deviceOperationMode = Integer.parseInt(delimited[BT_PACKET_TAGS.TAG_SYS_OPR_PARAMS.ordinal()]);
                // The value may arrive with decimals, so it is parsed as a float and truncated
                // before the offset. Example: 4100.7 gives 4100 - 150 = 3950, then 3800 if the
                // external value exceeds 6300.
                btParams.batteryVoltage = (int)Float.parseFloat(delimited[BT_PACKET_TAGS.TAG_INT_BATT_AVG.ordinal()]) + BluetoothProcessor.INTERNAL_BATT_OFFSET;
                if(btParams.batteryVoltage < 0){
                    btParams.batteryVoltage = 0;
                }
                btParams.externalVoltage = Integer.parseInt(delimited[BT_PACKET_TAGS.TAG_EXT_BATT_AVG.ordinal()]);
                if(btParams.externalVoltage>BluetoothProcessor.CHG_DET_THRESHOLD){
                    btParams.batteryVoltage = btParams.batteryVoltage + BluetoothProcessor.INTERNAL_BATT_CH_NUDGE ;
                }
                btParams.rawBattLow = Integer.parseInt(delimited[BT_PACKET_TAGS.TAG_LOW_BATT.ordinal()]);
                btParams.tempCompApply = Integer.parseInt(delimited[BT_PACKET_TAGS.TAG_AMB_COMP_APPLY.ordinal()]);

                // The averager receives the raw ambient value, the ambient-compensated surface
                // value and the body value.
                btParams.addToAverager(btParams.ambRaw,btParams.surfaceAmbComp,btParams.body);
                int voltsAboveMin = btParams.batteryVoltage - main.fileParser.configs.MIN_BATT;
                if(voltsAboveMin > 0){
                    // Integer division of the span above MIN_BATT by the configured range.
                    // Example: with MIN_BATT 3300 and MAX_BATT 4200, a value of 3800 gives
                    // 500*100/900 = 55.
                    btParams.batteryPercentage = voltsAboveMin*100 / (main.fileParser.configs.MAX_BATT - main.fileParser.configs.MIN_BATT);
                }else{
                    btParams.batteryPercentage = 0;
                }
                // Low is tested first, then anything above 100 is clamped to 100 and counted as
                // charging; an external voltage above CHG_DET_THRESHOLD then overrides both,
                // setting charging and not low.
                if(btParams.batteryPercentage<main.fileParser.configs.BATT_LOW_THRESHOLD){
                    btParams.batteryLow = true;
                    btParams.batteryCharging = false;
                }else if(btParams.batteryPercentage>100){		// Basically if above battery full voltage, set it back to full voltage
                    btParams.batteryLow = false;
                    btParams.batteryCharging = true;
                    btParams.batteryPercentage = 100;
                }else{
                    btParams.batteryLow = false;
                    btParams.batteryCharging = false;
                }
                if(btParams.externalVoltage>BluetoothProcessor.CHG_DET_THRESHOLD){		// Set to charging mode if device is charging
                    btParams.batteryCharging = true;
                    btParams.batteryLow = false;
                }
                btParams.dataUpdated = true;
            }
        }catch (Exception e){
            Log.e(TAG,"PACKET ERROR: "+e.getMessage());
        }
    }

    /**
     * Records the first reply for the command at outputCmdPntr while output commands are being
     * sent; later replies for the same entry are ignored until responseReceived is reset.
     */
    public void processCmdList(String response,boolean isFeedBack) {
        if ((btParams.sendOutputCmds == true) && (btParams.outputCmdPntr >= 0)) {
            if (btParams.cmds.get(btParams.outputCmdPntr).responseReceived == false) {    // Dont decode if read is repeated without a write
                btParams.cmds.get(btParams.outputCmdPntr).isWriteCommandSucess = isFeedBack;
                btParams.cmds.get(btParams.outputCmdPntr).responseForCmd = response;
                btParams.cmds.get(btParams.outputCmdPntr).responseReceived = true;
            }
        }
    }

    /**
     * Handles one braced reply. A reply containing OK is decoded as a configuration
     * acknowledgement, one containing 200 only marks success, and anything else marks failure. The
     * result is then passed to processCmdList.
     */
    public void processCommand(String commandOut)
    {
        int i;
        try{
            btParams.latestResponse = commandOut;
            if(commandOut.contains("OK")){
                int startPosition;
                int endPosition;
                startPosition = commandOut.indexOf('{');
                endPosition = commandOut.indexOf('}');
                // Fields inside the braces are: [0], which is not read here, [1] the subtable, [2]
                // the access mode, [3] the first index, [4] the last index, and then the values
                // from [5].
                String payload = commandOut.substring(startPosition+1,endPosition);
                String [] delimited = payload.split(",");
                btParams.ackSucess = true;
                int bufUsed = Integer.parseInt(delimited[1]);                 // 2nd one is the buffer
                int accessMode = Integer.parseInt(delimited[2]); 			// 3rd Element- this has the read / write access from the device
                int p1 = Integer.parseInt(delimited[3]);   //4th pointer - Start Config
                int p2 = Integer.parseInt(delimited[4]);   // 5th Pointer - End Config
                if(accessMode == BT_CONFIG_KEYS.CONF_READ.ordinal()){
                    // The value for index i sits at i - p1 + 5. Example: p1 6 and p2 11 copy
                    // fields 5 to 10 into largeParams[6] to largeParams[11]. A reply with fewer
                    // values than that throws and is handled as a failure.
                    for(i=p1;i<=p2;i++){
                        if(bufUsed==0){                                 // Large Params
                            btParams.largeParams[i] = delimited[i-p1+5];
                        }else if(bufUsed==1){
                            btParams.systemParams[i] = delimited[i-p1+5];
                        }else if(bufUsed==2){                           //Float Params
                            btParams.floatParams[i] = delimited[i-p1+5];
                        }
                    }
                    /*Finding where it is read*/
                    if(btParams.allBuffersRead==false){
                        // The ack pointer advances by one per read acknowledgement whatever
                        // subtable the reply named, so it follows the order of the requests.
                        if(btParams.ackBufferUpdPntr==BT_BUFFERS.val(BT_BUFFERS.BUFF_INVALID)){
                            btParams.ackBufferUpdPntr = 0;
                        }else{
                            btParams.ackBufferUpdPntr+=1;
                        }
                    }
                }
            }else if(commandOut.contains("200")){
                btParams.ackSucess = true;
                /* A 200 response is treated as success */
            }else{
                btParams.ackSucess = false;
                /* Response received but no okay. Maybe an invalid Command */
            }
            btParams.checkForAck = false;
        }catch (Exception e){
            // A malformed reply (missing braces, too few fields, bad numbers) lands here and
            // counts as a failed acknowledgement.
            e.printStackTrace();
            btParams.checkForAck = false;
            btParams.ackSucess = false;
            main.showNotif("CMD ERROR");
        }
        // Runs on both the success and the failure path.
        processCmdList(commandOut,btParams.ackSucess);
    }

    /**
     * Reads whatever bytes are buffered and dispatches them; runs only while the link is active.
     */
    public void processBluetoothComm() {
        if (zCassDeviceConnectedAndActive) {
            String btOut = readStrings();
            if (btOut != null) {
                // Since the link is active here, this fires when only the paired flag was cleared,
                // and restores it.
                if ((zCassDevicePaired == false) || (zCassDeviceConnectedAndActive == false)) {
                    deviceResume();
                }
                /*
                *
                * A configuration response is enclosed in braces.
                * */
                if (btOut.contains("{") && btOut.contains("}")) {
                    // Only the first braced reply in a read is handled here.
                    int sPos = 0;
                    int ePos = 0;
                    sPos = btOut.indexOf('{');
                    ePos = btOut.indexOf('}');
                    processCommand(btOut.substring(sPos, ePos + 1));
                }
                if (btOut.contains(DATA_HEADER)) {
                    // Pattern.quote makes the header's characters match literally instead of as
                    // regex syntax. The first piece is whatever came before the first header,
                    // which may be empty or the tail of an earlier packet.
                    String[] packetList = btOut.split(Pattern.quote(DATA_HEADER));
                    for (int loop = 0; loop < packetList.length; loop++) {
                        String packetOut = packetList[loop];
                   /*
                   * Strip a configuration response mixed into the data packet
                   * */
                        if (packetOut.contains("{")) {
                            // After the split, a piece no longer holds the header, so nPTR is -1
                            // and a piece containing a brace is cut just before it, dropping a
                            // reply that followed the data.
                            int sPos = 0;
                            int nPTR = 0;
                            sPos = packetOut.indexOf('{');
                            nPTR = packetOut.indexOf(DATA_HEADER);
                            if (sPos > nPTR) {
                                packetOut = packetOut.substring(0, sPos);
                            } else if (nPTR > sPos) {
                                sPos = packetOut.indexOf('}');
                                packetOut = packetOut.substring(sPos + 1);
                            }
                        }
                        // Fragments shorter than MIN_DATA_LEN are skipped; longer pieces that are
                        // not complete packets fail inside processBTData and are only logged.
                        if (packetOut.length() >= MIN_DATA_LEN) {
                            processBTData(packetOut);
                        }
                    }
                }
            }
        }
    }



};

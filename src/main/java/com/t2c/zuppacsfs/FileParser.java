package com.t2c.zuppacsfs;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's files: the settings (configs), the stored user record (usersData), the records still
 * to be sent (dataPackage) and the history CSV in the shared Documents folder.
 */
public class FileParser {
    public static final String TAG = "FILE_PARSER";
    public static final String HISTORY_FILE = "Temp2CloudHistory.csv";

    /**
     * The fields of one record, in the order uploadToServer fills them. MAX_NO_OF_FIELDS is the
     * count.
     */
    enum DATA_PKT_FIELDS {
        FLD_PROTOCOL_VER,
        FLD_COMPANY_IDX,
        FLD_USER_IDX,
        FLD_DEVICE_NAME,
        FLD_GLOBAL_MILLIS,
        FLD_TZ,
        FLD_DATE,
        FLD_TIME,
        FLD_BODY_TEMP,
        FLD_SURF_TEMP,
        FLD_SCAN_STATUS,
        FLD_AMB_TEMP,
        FLD_AMB_COMP,
        FLD_IRLEVEL,
        FLD_DIFF,
        FLD_OBJ_DET,
        FLD_ACC,
        FLD_OPR_MODE,
        FLD_FLOW_STATUS,
        FLD_UIN_NUMBER,
        FLD_UIN_TYPE_IDX,
        FLD_UIN_NAME,
        FLD_UIN_REMARKS,
        FLD_UIN_SCANNING_POST,
        FLD_LOCATION_PROVIDER,
        FLD_LATITUDE,
        FLD_LONGITUDE,
        FLD_ELEVATION,
        FLD_GEOCODE_DATA,
        MAX_NO_OF_FIELDS
    }

    /** configs.ENABLE_OFFLINE holds one of these ordinals. */
    enum APP_SETT {
        APP_ONLINE,
        APP_ONLINE_GPS,
        APP_OFFLINE,
        APP_OFFLINE_GPS
    }

    /** configs.OPR_FLOW holds one of these ordinals; OptionActivity's flow spinner lists them in this order. */
    enum OPR_FLOW {
        OPR_MANUAL,
        OPR_REG_AUTO,
        OPR_QR_AUTO,
        OPR_REG_UPLD_ON_QR
    }

    enum FILE_PNTRS {
        F_CONFIGS,
        F_USERS,
        F_DATA
    }

    static final String[] FILE_NAMES = {"configs.txt", "users.txt", "pending.txt"};

    /** Column names of the history CSV, one per DATA_PKT_FIELDS entry. */
    public static final String[] PKT_HEADER = new String[DATA_PKT_FIELDS.MAX_NO_OF_FIELDS.ordinal()];

    static {
        for (int i = 0; i < PKT_HEADER.length; i++) {
            PKT_HEADER[i] = DATA_PKT_FIELDS.values()[i].name().substring(4);
        }
    }

    private final Context context;
    public Configs configs = new Configs();
    public UsersData usersData = new UsersData();
    public DataPackage dataPackage = null;

    public FileParser(Context context) {
        this.context = context;
    }

    File getFile(FILE_PNTRS pntr) {
        return new File(context.getFilesDir(), FILE_NAMES[pntr.ordinal()]);
    }

    /** URL-encodes a value for the app's files; null is written as %00. */
    static String encode(String value) {
        if (value == null) {
            return "%00";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String value) {
        if (value.equals("%00")) {
            return null;
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The lines of a file, or null when it is missing or unreadable. */
    List<String> readLines(FILE_PNTRS pntr) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(getFile(pntr)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        } catch (IOException e) {
            return null;
        }
    }

    static boolean writeText(File file, String text, boolean append) {
        try (FileWriter writer = new FileWriter(file, append)) {
            writer.write(text);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "WRITE FAIL: " + file + " " + e.getMessage());
            return false;
        }
    }

    /**
     * The settings. getConfigsAsString gives NAME=value pairs joined by '&', each value
     * URL-encoded, and setConfigsFromString reads that form back; the configs file holds the same
     * string.
     */
    public class Configs {
        public int SCAN_SAMPLING_TIME = 2000;
        public int OPR_FLOW = FileParser.OPR_FLOW.OPR_MANUAL.ordinal();
        public int ENABLE_OFFLINE = APP_SETT.APP_ONLINE.ordinal();
        public String QR_JS = "";
        public String TEMP_JS = "";
        public int AUTO_LOGIN = 0;
        public String ID_JS = "EMPLOYEE ID,AADHAR CARD,LICENCE CARD";
        public String DASHBOARD_URL = "https://localhost:8443/t2c";
        public String DASHBOARD_KEY = "T2C";
        public String DASHBOARD_KEY1 = "";
        public String DASHBOARD_KEY2 = "";
        public String DASHBOARD_KEY3 = "";
        public float ABNORMAL_THRESHOLD = 37.5f;
        public float FEVER_THRESHOLD = 38.0f;
        public int ACCESS_SETTINGS = 1;
        public int BATT_LOW_THRESHOLD = 20;
        public int APPLY_QR_JS = 0;
        public int APPLY_JS = 0;
        public float FACE_MULTI = 1.0f;
        public float FACE_OFFSET = 0.0f;
        public int MIN_BATT = 3400;
        public int MAX_BATT = 4200;

        private List<Field> settingFields() {
            List<Field> fields = new ArrayList<>();
            for (Field field : Configs.class.getDeclaredFields()) {
                if (Modifier.isPublic(field.getModifiers())) {
                    fields.add(field);
                }
            }
            return fields;
        }

        public String getConfigsAsString() {
            StringBuilder out = new StringBuilder();
            try {
                for (Field field : settingFields()) {
                    if (out.length() > 0) {
                        out.append('&');
                    }
                    Object value = field.get(this);
                    out.append(field.getName()).append('=').append(encode(value == null ? null : value.toString()));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return out.toString();
        }

        /**
         * Takes any subset of the settings. A string with an unknown name, a pair without '=' or
         * a value of the wrong type is refused as a whole and changes nothing.
         */
        public boolean setConfigsFromString(String str) {
            if (str == null || str.trim().isEmpty()) {
                return false;
            }
            List<Object[]> updates = new ArrayList<>();
            try {
                for (String pair : str.trim().split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq <= 0) {
                        return false;
                    }
                    Field field = Configs.class.getField(pair.substring(0, eq));
                    String value = decode(pair.substring(eq + 1));
                    if (field.getType() == int.class) {
                        updates.add(new Object[]{field, Integer.parseInt(value)});
                    } else if (field.getType() == float.class) {
                        updates.add(new Object[]{field, Float.parseFloat(value)});
                    } else {
                        updates.add(new Object[]{field, value});
                    }
                }
                for (Object[] update : updates) {
                    ((Field) update[0]).set(this, update[1]);
                }
                return true;
            } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
                return false;
            }
        }

        public boolean readFromFile() {
            List<String> lines = readLines(FILE_PNTRS.F_CONFIGS);
            return lines != null && lines.size() == 1 && setConfigsFromString(lines.get(0));
        }

        public boolean writeToFile() {
            return writeText(getFile(FILE_PNTRS.F_CONFIGS), getConfigsAsString() + "\n", false);
        }
    }

    /**
     * The stored user: 0 skip flag ("1" skip, "0" logged in), 1 company, 2 user, 3 password,
     * 4 user index, 5 company index, 6 last device, 7 device id. One URL-encoded slot a line.
     */
    public class UsersData {
        public String[] userDetails = {"", "", "", "", "", "", "", ""};

        public boolean readFromFile() {
            List<String> lines = readLines(FILE_PNTRS.F_USERS);
            if (lines == null || lines.size() != userDetails.length) {
                return false;
            }
            for (int i = 0; i < userDetails.length; i++) {
                userDetails[i] = decode(lines.get(i));
            }
            return true;
        }

        public boolean writeToFile() {
            StringBuilder out = new StringBuilder();
            for (String detail : userDetails) {
                out.append(encode(detail)).append('\n');
            }
            return writeText(getFile(FILE_PNTRS.F_USERS), out.toString(), false);
        }
    }

    public class DataPkt {
        public String[] data;

        DataPkt(String[] data) {
            this.data = data;
        }
    }

    /** Records waiting for the server, oldest first, kept in a file over restarts. */
    public class DataPackage {
        public ArrayList<DataPkt> dataBuffer = new ArrayList<>();
        public long prevSaveTime = 0;
        private boolean changed = false;

        public synchronized boolean addIntoBuffer(String[] data) {
            dataBuffer.add(new DataPkt(data.clone()));
            changed = true;
            return true;
        }

        /** Takes the oldest record out of the buffer; null when it is empty. */
        public synchronized String[] getFromBuffer() {
            if (dataBuffer.isEmpty()) {
                return null;
            }
            changed = true;
            return dataBuffer.remove(0).data;
        }

        /** Writes the pending records to their file when the buffer changed since the last save. */
        public synchronized boolean processFileSave() {
            if (!changed) {
                return true;
            }
            StringBuilder out = new StringBuilder();
            for (DataPkt pkt : dataBuffer) {
                for (int i = 0; i < pkt.data.length; i++) {
                    out.append(i > 0 ? "," : "").append(encode(pkt.data[i]));
                }
                out.append('\n');
            }
            changed = !writeText(getFile(FILE_PNTRS.F_DATA), out.toString(), false);
            return !changed;
        }

        /** Loads the pending records saved before; true when there were some. */
        public synchronized boolean initializeDataBuffer() {
            List<String> lines = readLines(FILE_PNTRS.F_DATA);
            if (lines == null) {
                return false;
            }
            dataBuffer.clear();
            for (String line : lines) {
                String[] fields = line.split(",", -1);
                if (fields.length == DATA_PKT_FIELDS.MAX_NO_OF_FIELDS.ordinal()) {
                    for (int i = 0; i < fields.length; i++) {
                        fields[i] = decode(fields[i]);
                    }
                    dataBuffer.add(new DataPkt(fields));
                }
            }
            return !dataBuffer.isEmpty();
        }

        /** Appends a record to the history CSV in Documents, which starts with the PKT_HEADER line. */
        public boolean writeIntoLocalLog(String[] data) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            File log = new File(dir, HISTORY_FILE);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            String text = log.exists() ? "" : csvLine(PKT_HEADER);
            return writeText(log, text + csvLine(data), true);
        }
    }

    static String csvLine(String[] fields) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            String field = String.valueOf(fields[i]);
            if (field.contains(",") || field.contains("\"") || field.contains("\n")) {
                field = "\"" + field.replace("\"", "\"\"") + "\"";
            }
            line.append(i > 0 ? "," : "").append(field);
        }
        return line.append('\n').toString();
    }

    public void initializeDataPackage() {
        if (dataPackage == null) {
            dataPackage = new DataPackage();
        }
    }

    public String getDeviceUniqueId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public boolean deleteFile(FILE_PNTRS pntr) {
        File file = getFile(pntr);
        return !file.exists() || file.delete();
    }

    /** Deletes every file of the app's own, when deviceId is this device's id. */
    public boolean deleteAllData(String deviceId) {
        if (deviceId == null || !deviceId.equals(getDeviceUniqueId())) {
            return false;
        }
        boolean deleted = true;
        for (FILE_PNTRS pntr : FILE_PNTRS.values()) {
            deleted &= deleteFile(pntr);
        }
        return deleted;
    }

    public static long getGlobalMillis() {
        return System.currentTimeMillis();
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(getGlobalMillis()));
    }

    public static String getServerDate() {
        return now("yyyy-MM-dd");
    }

    public static String getServerYear() {
        return now("yyyy");
    }

    public static String getServerTime() {
        return now("HH:mm:ss");
    }

    /** The local time zone's offset, such as +0530. */
    public static String getTz() {
        return now("Z");
    }
}

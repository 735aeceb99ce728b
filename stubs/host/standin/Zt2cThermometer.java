/*
 * Stand-in for the ZT2C Bluetooth thermometer, a device that can't be had here. It runs inside
 * Robolectric: a bonded BluetoothDevice with UUIDs that accepts bonding and SDP, and, once the app
 * opens an RFCOMM socket to it (ShadowZt2cDevice), a thread that answers the app's commands and
 * sends a data packet about every half second from its own readings. See README.md.
 *
 * Commands it takes: ~*#@4,{<key>,<table>,1,<first>,<last>,} (parameter read, answered
 * {<key>,<table>,1,<first>,<last>,<values>...,OK}), ~*#@2,& (start scanning), ~*#@3,& (stop).
 * Data packet: $*#@1,<ambient>,<object raw>,<normalised>,<surface>,<surface ambient compensated>,
 * <body>,<IR raw>,<IR difference>,<scan status>,<state>,<IR accuracy>,<object detected>,
 * <operating mode>,<battery mV>,<external mV>,<low battery>,<emissivity>,<ambient compensation>
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Zt2cThermometer {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final Pattern CONFIG_READ = Pattern.compile("~\\*#@4,\\{([^,]*),(\\d+),1,(\\d+),(\\d+),\\}");
    static final Map<String, Zt2cThermometer> BY_ADDRESS = new HashMap<>();

    public final BluetoothDevice device;
    /** Its parameter tables: 0 large (19), 1 system (31), 2 float (42). */
    public final String[][] tables = {new String[19], new String[31], new String[42]};

    private volatile float ambient = 30.5f;
    private volatile float surface = 34.0f;
    private volatile float body = 36.6f;
    private volatile int batteryMv = 3900;
    private volatile int externalMv = 0;
    private volatile boolean scanning = false;
    private volatile boolean poweredOn = true;
    private final StringBuilder received = new StringBuilder();
    private volatile OutputStream link = null;

    /** A thermometer named ZT2CV180_<imei> at the address; bonded makes it one of the adapter's bonded devices. */
    public static Zt2cThermometer install(String imei, String address, boolean bonded) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Zt2cThermometer thermometer = new Zt2cThermometer(adapter.getRemoteDevice(address), "ZT2CV180_" + imei, bonded);
        BY_ADDRESS.put(address, thermometer);
        Set<BluetoothDevice> bondedDevices = new HashSet<>(adapter.getBondedDevices());
        if (bonded) {
            bondedDevices.add(thermometer.device);
        }
        shadowOf(adapter).setBondedDevices(bondedDevices);
        return thermometer;
    }

    static Zt2cThermometer at(String address) {
        return BY_ADDRESS.get(address);
    }

    Zt2cThermometer(BluetoothDevice device, String name, boolean bonded) {
        this.device = device;
        shadowOf(device).setName(name);
        shadowOf(device).setUuids(new ParcelUuid[]{new ParcelUuid(SPP_UUID)});
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setFetchUuidsWithSdpResult(true);
        for (int table = 0; table < tables.length; table++) {
            for (int i = 0; i < tables[table].length; i++) {
                tables[table][i] = table == 2 ? String.valueOf(0.5f * (i + 1)) : String.valueOf(100 * table + i + 1);
            }
        }
    }

    /** What it measures and reports from now on. */
    public void setReadings(float ambient, float surface, float body, int batteryMv, int externalMv) {
        this.ambient = ambient;
        this.surface = surface;
        this.body = body;
        this.batteryMv = batteryMv;
        this.externalMv = externalMv;
    }

    public boolean isScanning() {
        return scanning;
    }

    /** Off, it goes silent and takes no connection. */
    public void setPoweredOn(boolean on) {
        poweredOn = on;
    }

    /** Everything the app has sent it so far. */
    public synchronized String received() {
        return received.toString();
    }

    /** Serves the socket the app opened to it until the link breaks. */
    void serve(BluetoothSocket socket) throws IOException {
        if (!poweredOn) {
            throw new IOException("ZT2C is off");
        }
        ShadowBluetoothSocket pipes = shadowOf(socket);
        OutputStream toApp = pipes.getInputStreamFeeder();
        link = toApp;
        InputStream fromApp = pipes.getOutputStreamSink();
        Thread thread = new Thread(() -> run(fromApp, toApp), "ZT2C " + device.getAddress());
        thread.setDaemon(true);
        thread.start();
    }

    private void run(InputStream fromApp, OutputStream toApp) {
        long nextPacket = 0;
        try {
            while (poweredOn) {
                while (fromApp.available() > 0) {
                    String answer = take((char) fromApp.read());
                    if (answer != null) {
                        send(toApp, answer);
                    }
                }
                if (System.currentTimeMillis() >= nextPacket) {
                    nextPacket = System.currentTimeMillis() + 500;
                    send(toApp, packet());
                }
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            // the link broke: the thermometer stops serving it
        }
    }

    /** Sends the text to the app as it stands, in one write, over the open link. */
    public void sendRaw(String text) throws IOException {
        send(link, text);
    }

    private static void send(OutputStream toApp, String text) throws IOException {
        synchronized (toApp) {
            toApp.write(text.getBytes(StandardCharsets.ISO_8859_1));
            toApp.flush();
        }
    }

    /** Adds a character from the app; returns the answer once it completes a command. */
    synchronized String take(char c) {
        received.append(c);
        // the command being received: from its header on
        String text = received.substring(Math.max(0, received.lastIndexOf("~*#@")));
        if (text.endsWith("~*#@2,&")) {
            scanning = true;
        } else if (text.endsWith("~*#@3,&")) {
            scanning = false;
        } else if (text.endsWith(",}")) {
            Matcher read = CONFIG_READ.matcher(text);
            if (read.matches()) {
                return readAnswer(read.group(1), Integer.parseInt(read.group(2)), Integer.parseInt(read.group(3)), Integer.parseInt(read.group(4)));
            }
        }
        return null;
    }

    String readAnswer(String key, int table, int first, int last) {
        StringBuilder answer = new StringBuilder("{" + key + "," + table + ",1," + first + "," + last + ",");
        for (int i = first; i <= last && table < tables.length && i < tables[table].length; i++) {
            answer.append(tables[table][i]).append(',');
        }
        return answer.append("OK}").toString();
    }

    String packet() {
        boolean seen = scanning;
        return "$*#@1," + ambient + "," + (surface + 0.25f) + "," + surface + "," + surface + "," + surface + "," + body
                + ",512,12," + (seen ? 1 : 0) + "," + (seen ? 2 : 1) + ",90," + (seen ? 1 : 0) + ",0,"
                + batteryMv + "," + externalMv + ",0,0.98,1";
    }
}

package com.t2c.zuppacsfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;
import standin.ShadowZt2cDevice;

/** J9 and J10: the main screen connects to the thermometer, reads it and scans temperatures. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZt2cDevice.class)
public class ThermometerJobsTest extends MainScreenRig {
    /**
     * True when any tone the tone generator shadow has recorded so far has this type.
     */
    private static boolean played(int tone) {
        return ShadowToneGenerator.getPlayedTones().stream().anyMatch(t -> t.type() == tone);
    }

    @Test
    public void connectsDownloadsParametersShowsBatteryAndDisconnectsAfterSilence() {
        // The expected 25.3 from an ambient of 25.37 means the label drops the second decimal
        // instead of rounding it.
        thermometer.setReadings(25.37f, 33.0f, 36.5f, 4100, 0);
        Temp2CloudMain main = openConnected();
        assertTrue(ShadowToast.showedToast("DEVICE CONNECTED"));
        Host.runFor(2500);
        assertEquals("68%", text(main, R.id.lblBattPercentage));
        assertEquals(R.drawable.batterygrey, shownImage(main, R.id.imgv4battery));
        assertEquals("25.3", text(main, R.id.lblAmbTemp));

        // All three tables are compared whole, so every parameter the app asked for must have come
        // back at its own index.
        assertTrue(Host.runUntil(50000, () -> ShadowToast.showedToast("DEVICE PARAMS DOWNLOADED!!")));
        assertArrayEquals(thermometer.tables[0], main.bluetoothProcessor.btParams.largeParams);
        assertArrayEquals(thermometer.tables[1], main.bluetoothProcessor.btParams.systemParams);
        assertArrayEquals(thermometer.tables[2], main.bluetoothProcessor.btParams.floatParams);

        thermometer.setPoweredOn(false);
        assertTrue(Host.runUntil(20000, () -> ShadowToast.showedToast("DEVICE MAYBE DISCONNECTED!!")));
        assertTrue(Host.runUntil(10000, () -> ShadowToast.showedToast("DEVICE DISCONNECTED!!")));
        Host.runFor(1500);
        assertEquals(R.drawable.bltntcnct, shownImage(main, R.id.btnbluetooth));

        // The socket is read before power returns, so the assertion below can show that the
        // reconnect built a new socket and left this one unconnected.
        BluetoothSocket dropped = ReflectionHelpers.getField(main.bluetoothProcessor, "zCassSocket");
        thermometer.setPoweredOn(true);
        assertTrue(Host.runUntil(10000, () -> main.bluetoothProcessor.zCassDeviceConnectedAndActive));
        assertFalse(dropped.isConnected());

        closeScreens();
        assertTrue(screenLoopsEnded());
    }

    @Test
    public void scanShowsNormalAndFeverAndTogglesRedraw() {
        Temp2CloudMain main = openConnected();
        thermometer.setReadings(30.5f, 34.0f, 36.6f, 3900, 0);
        assertEquals(36.6f, Float.parseFloat(scan(main)), 0.01f);
        assertFalse(thermometer.isScanning());
        TextView shown = main.findViewById(R.id.txtvw4tmp);
        assertEquals(main.getColor(R.color.normalBgColour), shown.getCurrentTextColor());
        assertFalse(visible(main, R.id.txv4prf));
        // At 36.6 degrees the range bar reads 45; at 38.6 below it reads 100.
        assertEquals(45, main.tmprangebar.getProgress());

        thermometer.setReadings(30.5f, 35.0f, 38.6f, 3900, 0);
        assertEquals(38.6f, Float.parseFloat(scan(main)), 0.01f);
        assertEquals(main.getColor(R.color.feverBgColour), shown.getCurrentTextColor());
        assertTrue(visible(main, R.id.txv4prf));
        assertEquals(main.getString(R.string.highTemp), text(main, R.id.txv4prf));
        assertEquals(100, main.tmprangebar.getProgress());
        assertTrue(played(59));

        ToggleButton fahrenheit = main.findViewById(R.id.tglbutton4c2f);
        fahrenheit.setChecked(true);
        main.listenerCtoF(fahrenheit);
        Host.runFor(50);
        // 38.6 °C × 9/5 + 32 = 101.48 °F, and the bar keeps its 100 in the new unit.
        assertEquals(101.48f, Float.parseFloat(text(main, R.id.txtvw4tmp)), 0.02f);
        assertEquals(100, main.tmprangebar.getProgress());
        fahrenheit.setChecked(false);
        main.listenerCtoF(fahrenheit);

        ToggleButton surface = main.findViewById(R.id.tglBtnSurfToBody);
        surface.setChecked(true);
        main.listenerBodyToSurface(surface);
        Host.runFor(50);
        // With the surface toggle on, the label shows the packet's surface reading of 35.0 and
        // hides the fever text.
        assertEquals(35.0f, Float.parseFloat(text(main, R.id.txtvw4tmp)), 0.01f);
        assertFalse(visible(main, R.id.txv4prf));
    }

    @Test
    public void temperatureScriptAppliesToTheScan() {
        settings(c -> {
            c.APPLY_JS = 1;
            // The script reads the values as amb, surface and body and returns them comma-joined,
            // with one added to body.
            c.TEMP_JS = "amb + ',' + surface + ',' + (body + 1)";
        });
        Temp2CloudMain main = openConnected();
        thermometer.setReadings(30.5f, 34.0f, 36.7f, 3900, 0);
        // 36.7 plus 1 gives 37.7, which is shown in the abnormal colour with the abnormal text
        // rather than as fever.
        assertEquals(37.7f, Float.parseFloat(scan(main)), 0.05f);
        assertEquals(main.getColor(R.color.abnormalBgColour), ((TextView) main.findViewById(R.id.txtvw4tmp)).getCurrentTextColor());
        assertEquals(main.getString(R.string.abnormalTemp), text(main, R.id.txv4prf));
    }

    @Test
    public void scanWithoutConnectionIsRefused() {
        // Powered off before the screen opens, the thermometer takes no connection.
        thermometer.setPoweredOn(false);
        Temp2CloudMain main = openMain();
        main.listenerStartScan(null);
        assertEquals("ERROR: ZCASS NOT CONNECTED", ShadowToast.getTextOfLatestToast());
        // ~*#@2 heads the start-scan command, so its absence shows that no scan was sent.
        assertFalse(thermometer.received().contains("~*#@2"));
    }
}

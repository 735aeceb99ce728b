/*
 * Feeds BluetoothProcessor hand-built data packets and bracketed parameter answers, then reads the
 * parsed values back from its BTParams. The first test calls processBTData and processCommand
 * directly. The second sends one raw read that holds two packets with an answer between them, so
 * the processor must split them itself.
 */
package com.t2c.zuppacsfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Host;
import standin.ShadowZt2cDevice;

/** The rules the thermometer jobs rest on: data packets, battery, parameter answers and mixed reads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZt2cDevice.class)
public class BluetoothProcessorTest extends MainScreenRig {
    /**
     * Builds a 19-field packet. The body temperature is at index 6, and battery and external
     * millivolts are at indexes 14 and 15. Index 1 (25.5) and index 5 (33.1) are what ambRaw and
     * surfaceAmbComp are expected to hold.
     */
    static String packet(String body, int batteryMv, int externalMv) {
        return "1,25.5,33.25,33.0,33.0,33.1," + body + ",512,12,1,2,90,1,0," + batteryMv + "," + externalMv + ",0,0.98,1";
    }

    @Test
    public void packetsAndAnswersFillTheirFields() {
        // The thermometer is off while these strings are fed in by hand.
        thermometer.setPoweredOn(false);
        BluetoothProcessor processor = openMain().bluetoothProcessor;
        BluetoothProcessor.BTParams params = processor.btParams;

        processor.processBTData(packet("36.9", 3900, 0));
        assertTrue(params.dataUpdated);
        assertEquals(25.5f, params.ambRaw, 0f);
        assertEquals(36.9f, params.body, 0f);
        assertEquals(33.1f, params.surfaceAmbComp, 0f);
        assertTrue(params.objDetected);
        assertEquals(3750, params.batteryVoltage);
        assertEquals(43, params.batteryPercentage);
        assertFalse(params.batteryLow || params.batteryCharging);

        // A non-zero external voltage must mark charging and lower the same 3900 mV battery from
        // 43 to 25 percent. 3500 mV must read 0 percent and low; 4600 mV must read 100 percent.
        processor.processBTData(packet("36.9", 3900, 7000));
        assertEquals(25, params.batteryPercentage);
        assertTrue(params.batteryCharging);
        processor.processBTData(packet("36.9", 3500, 0));
        assertEquals(0, params.batteryPercentage);
        assertTrue(params.batteryLow);
        processor.processBTData(packet("36.9", 4600, 0));
        assertEquals(100, params.batteryPercentage);
        assertTrue(params.batteryCharging && !params.batteryLow);
        // Each of the four valid packets above added one body reading.
        assertEquals(4, params.bodyAvgList.size());

        params.dataUpdated = false;
        // A body that is not a number and a packet cut off after three fields must both be
        // dropped, leaving dataUpdated and the list untouched.
        processor.processBTData(packet("36.x", 3900, 0));
        processor.processBTData("1,25.5,33.25");
        assertFalse(params.dataUpdated);
        assertEquals(4, params.bodyAvgList.size());

        // In these answers the second field picks the table: 1 fills systemParams at the listed
        // indexes with the listed values, and 0 targets largeParams. An ERR answer stores nothing
        // and leaves ackSucess false.
        processor.processCommand("{KEY,1,1,29,30,7,8,OK}");
        assertEquals("7", params.systemParams[29]);
        assertEquals("8", params.systemParams[30]);
        assertEquals(0, params.ackBufferUpdPntr);
        processor.processCommand("{KEY,0,1,0,1,5,ERR}");
        assertTrue(params.ackSucess == false && params.largeParams[0] == null);
        assertEquals(0, params.ackBufferUpdPntr);
    }

    @Test
    public void dataAndAnswerMixedInOneReadAreBothTaken() throws Exception {
        Temp2CloudMain main = openConnected();
        thermometer.setPoweredOn(false);
        Host.runFor(600);
        thermometer.sendRaw("$*#@" + packet("37.4", 3900, 0) + "{KEY,2,1,40,41,37.2,38.1,OK}$*#@" + packet("37.6", 3900, 0));
        BluetoothProcessor.BTParams params = main.bluetoothProcessor.btParams;
        // The answer's values must land in floatParams[40] and [41] within two seconds.
        assertTrue(Host.runUntil(2000, () -> "38.1".equals(params.floatParams[41])));
        assertEquals("37.2", params.floatParams[40]);
        // The last packet sets body to 37.6, while the first packet's 37.4 must still be among the
        // averaged readings.
        Host.runFor(200);
        assertEquals(37.6f, params.body, 0f);
        assertTrue(params.bodyAvgList.contains(37.4f));
    }
}

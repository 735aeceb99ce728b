/*
 * Checks that FileParser keeps its data across files under Robolectric. It covers settings written
 * to the app's files directory and read back, settings parsed from key=value strings, the
 * pending-record buffer saved and reloaded, and the history CSV appended in the public Documents
 * folder. The first two tests read through a second FileParser, so the values must have passed
 * through the file rather than through one object's memory.
 */
package com.t2c.zuppacsfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileParserTest {
    /**
     * Every parser is bound to the same Robolectric application, so all parsers in a test share
     * its files directory.
     */
    private FileParser newParser() {
        return new FileParser(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a full-width record where index i holds "f" + i (index 3 holds "f3"), except the UIN
     * slot, which takes uin, and the remarks slot, which is null. Through assertArrayEquals, the
     * null also checks that a missing field comes back as null after save and load.
     */
    private static String[] record(String uin) {
        String[] data = new String[FileParser.DATA_PKT_FIELDS.MAX_NO_OF_FIELDS.ordinal()];
        for (int i = 0; i < data.length; i++) {
            data[i] = "f" + i;
        }
        data[FileParser.DATA_PKT_FIELDS.FLD_UIN_NUMBER.ordinal()] = uin;
        data[FileParser.DATA_PKT_FIELDS.FLD_UIN_REMARKS.ordinal()] = null;
        return data;
    }

    @Test
    public void settingsSurviveFileAndStringAndRefuseBadInput() throws Exception {
        FileParser writer = newParser();
        // Checked before any write: readFromFile returns false while no settings file exists.
        assertFalse("no file yet", writer.configs.readFromFile());
        // The script holds & and =, which separate pairs in the settings string, plus a comma and
        // both quote kinds, so the equality after reading shows they survive the round trip
        // intact.
        writer.configs.QR_JS = "var a='x,y'; a + \"&=\" + QR_CODE;";
        writer.configs.FEVER_THRESHOLD = 38.4f;
        writer.configs.OPR_FLOW = FileParser.OPR_FLOW.OPR_QR_AUTO.ordinal();
        assertTrue(writer.configs.writeToFile());

        FileParser reader = newParser();
        assertTrue(reader.configs.readFromFile());
        // Comparing the whole serialized form checks every setting at once, not only the three
        // changed above.
        assertEquals(writer.configs.getConfigsAsString(), reader.configs.getConfigsAsString());
        assertEquals(38.4f, reader.configs.FEVER_THRESHOLD, 0f);
        assertEquals("var a='x,y'; a + \"&=\" + QR_CODE;", reader.configs.QR_JS);

        // A partial list is accepted and only the named keys change.
        assertTrue("a subset updates those settings", reader.configs.setConfigsFromString("ACCESS_SETTINGS=0&SCAN_SAMPLING_TIME=3000"));
        assertEquals(0, reader.configs.ACCESS_SETTINGS);
        assertEquals(3000, reader.configs.SCAN_SAMPLING_TIME);

        String before = reader.configs.getConfigsAsString();
        // Text with no key=value pair and an unknown key are both refused with false.
        assertFalse(reader.configs.setConfigsFromString("hello"));
        assertFalse(reader.configs.setConfigsFromString("NO_SUCH=1"));
        assertFalse("a wrong type refuses the whole string", reader.configs.setConfigsFromString("ACCESS_SETTINGS=1&MIN_BATT=lots"));
        // No refused string may change anything. The last one would have set ACCESS_SETTINGS from
        // 0 to 1 before reaching the bad MIN_BATT value, yet ACCESS_SETTINGS stays 0, so a refusal
        // applies none of the pairs.
        assertEquals(before, reader.configs.getConfigsAsString());

        // Replaces the settings file with a line that is not key=value, so a new parser's
        // readFromFile must return false.
        try (FileWriter broken = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "configs.txt"))) {
            broken.write("garbage\n");
        }
        assertFalse(newParser().configs.readFromFile());
    }

    @Test
    public void pendingRecordsSurviveSaveAndLoadOldestFirst() {
        FileParser before = newParser();
        before.initializeDataPackage();
        // False because no pending records have been saved yet.
        assertFalse(before.dataPackage.initializeDataBuffer());
        before.dataPackage.addIntoBuffer(record("first, with comma"));
        before.dataPackage.addIntoBuffer(record("second"));
        before.dataPackage.addIntoBuffer(record("third"));
        // getFromBuffer removes and returns the oldest entry, so only "second" and "third" remain
        // to be saved.
        assertEquals("first, with comma", before.dataPackage.getFromBuffer()[FileParser.DATA_PKT_FIELDS.FLD_UIN_NUMBER.ordinal()]);
        assertTrue(before.dataPackage.processFileSave());

        FileParser after = newParser();
        after.initializeDataPackage();
        // Loading now returns true and restores the two queued records in insertion order, second
        // before third.
        assertTrue(after.dataPackage.initializeDataBuffer());
        assertEquals(2, after.dataPackage.dataBuffer.size());
        assertArrayEquals(record("second"), after.dataPackage.getFromBuffer());
        assertArrayEquals(record("third"), after.dataPackage.getFromBuffer());
    }

    @Test
    public void historyCsvGetsHeaderOnceAndALinePerRecord() throws Exception {
        FileParser fileParser = newParser();
        fileParser.initializeDataPackage();
        // Each call appends one record line and returns true.
        assertTrue(fileParser.dataPackage.writeIntoLocalLog(record("A1")));
        assertTrue(fileParser.dataPackage.writeIntoLocalLog(record("\"quoted\"")));

        File csv = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Temp2CloudHistory.csv");
        List<String> lines = Files.readAllLines(csv.toPath());
        // The header is written once, before the first record, followed by one line per record: 1
        // + 2 = 3.
        assertEquals(3, lines.size());
        assertEquals(String.join(",", FileParser.PKT_HEADER), lines.get(0));
        assertTrue(lines.get(0).startsWith("PROTOCOL_VER,COMPANY_IDX,USER_IDX,DEVICE_NAME"));
        assertTrue(lines.get(1).contains(",A1,"));
        // A field containing quotes is written CSV-style, wrapped in quotes with each inner quote
        // doubled, so "quoted" becomes """quoted""".
        assertTrue(lines.get(2).contains(",\"\"\"quoted\"\"\","));
    }
}

/*
 * Drives the main screen's options menu. One test opens the options screen through the menu and
 * checks the values it shows. It then checks that an empty or lone-dot fever threshold is refused,
 * and that a valid save finishes the screen and its result updates the main screen's settings. The
 * others check that clearing user data asks first and then removes the user file, and that with
 * ACCESS_SETTINGS 0 the options item is refused while history shows a hint and about opens a web
 * page.
 */
package com.t2c.zuppacsfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.Host;
import standin.ShadowZt2cDevice;

/** J15 and J16's other menu items: the options screen, history and about. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZt2cDevice.class)
public class OptionsMenuTest extends MainScreenRig {
    /**
     * Finds a view by its shown text, such as a button label. The first match is taken, and get(0)
     * throws if nothing matches.
     */
    static View labelled(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @Test
    public void optionsAreShownSavedAndRereadByMainScreen() {
        settings(c -> c.OPR_FLOW = FileParser.OPR_FLOW.OPR_QR_AUTO.ordinal());
        Temp2CloudMain main = openMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.option));
        // The menu starts the options screen for a result; this same intent opens it, so it
        // receives whatever extras the main screen sent.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        OptionActivity options = open(OptionActivity.class, request);
        // Only OPR_FLOW was changed, so the other fields show what the settings held before, and
        // the flow spinner shows OPR_QR_AUTO as saved.
        assertEquals("2000", text(options, R.id.tfScanTime));
        assertEquals("38.0", text(options, R.id.tfFeverThresh));
        assertEquals(Host.ANDROID_ID, text(options, R.id.tfEndPoint));
        assertEquals(FileParser.OPR_FLOW.OPR_QR_AUTO.ordinal(), ((Spinner) options.findViewById(R.id.cbFlowOption)).getSelectedItemPosition());
        assertFalse(((CheckBox) options.findViewById(R.id.chkBoxGpsEnable)).isChecked());

        // Neither an empty string nor a lone dot reads as a float; in each case Save toasts and
        // the screen stays open.
        for (String invalid : new String[]{"", "."}) {
            ((TextView) options.findViewById(R.id.tfFeverThresh)).setText(invalid);
            labelled(options, "Save").performClick();
            assertEquals("Please enter Valid Data", ShadowToast.getTextOfLatestToast());
            assertFalse(options.isFinishing());
        }

        ((TextView) options.findViewById(R.id.tfFeverThresh)).setText("39.2");
        ((CheckBox) options.findViewById(R.id.chkBoxGpsEnable)).setChecked(true);
        ((CheckBox) options.findViewById(R.id.chkboxAutoLogin)).setChecked(true);
        labelled(options, "Save").performClick();
        // A valid save finishes the screen; its result code and intent are then handed back to the
        // main screen as Android would deliver them.
        assertEquals("Please Restart APP For Changes to TAKE PLACE", ShadowToast.getTextOfLatestToast());
        assertTrue(options.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        assertEquals(39.2f, main.fileParser.configs.FEVER_THRESHOLD, 0f);
        // The ticked GPS box maps to APP_ONLINE_GPS and auto login to 1, while the untouched flow
        // still reads OPR_QR_AUTO after the result.
        assertEquals(FileParser.APP_SETT.APP_ONLINE_GPS.ordinal(), main.fileParser.configs.ENABLE_OFFLINE);
        assertEquals(1, main.fileParser.configs.AUTO_LOGIN);
        assertEquals(FileParser.OPR_FLOW.OPR_QR_AUTO.ordinal(), main.fileParser.configs.OPR_FLOW);
    }

    @Test
    public void clearDataAsksThenDeletesUserFile() {
        // Opened directly with an empty intent, not through the menu.
        OptionActivity options = open(OptionActivity.class, new Intent());
        labelled(options, "Clear user data").performClick();
        // The deletion runs once the dialog's positive button is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runFor(50);
        assertEquals("Cleared User Data!!", ShadowToast.getTextOfLatestToast());
        // readFromFile returning false on a fresh parser shows the user file is gone from storage.
        assertFalse(appFiles().usersData.readFromFile());
    }

    @Test
    public void menuRefusesOptionsWithoutAccessAndNamesHistoryAndOpensAbout() {
        settings(c -> c.ACCESS_SETTINGS = 0);
        Temp2CloudMain main = openMain();
        // Discards what opening the screen started, so a null next start below means the refused
        // item started nothing.
        shadowOf(main).clearNextStartedActivities();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.option));
        assertEquals("You Dont Have Access , Contact Respective ADMIN", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.history));
        // History only names the CSV file in a toast.
        assertEquals("Please Check 'Temp2CloudHistory.csv' in Documents for HISTORY", ShadowToast.getTextOfLatestToast());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        Intent about = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        // About is a view intent on an https address.
        assertTrue(about.getDataString().startsWith("https://"));
    }
}

/*
 * Runs the company screen, the login screen and the main screen's re-login through Robolectric
 * against a local DashboardServer. The server takes its answers from stubs/dashboard and keeps its
 * working files in a temporary folder. Each test starts a fresh server, points the app at it and
 * stops it afterwards. Buttons are pressed by calling their listeners, and the helpers wait on
 * Host's loop until a screen starts another or shows a toast. Outcomes are read from started
 * intents, toasts, result codes and the users file through FileParser.
 */
package com.t2c.zuppacsfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

import java.nio.file.Paths;

import standin.DashboardServer;
import standin.Host;
import standin.ShadowZt2cDevice;
import standin.Zt2cThermometer;

/** J1-J4: company check, skip, login and re-login, against the dashboard stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZt2cDevice.class)
public class CloudAccessTest {
    @Rule
    public TemporaryFolder work = new TemporaryFolder();
    private DashboardServer dashboard;

    @Before
    public void startDashboard() throws Exception {
        Host.prepareDevice();
        dashboard = new DashboardServer(0, Paths.get("stubs/dashboard"), work.getRoot().toPath()).start();
        // Every screen in the test talks to this server, so this must come before any activity is
        // built.
        Host.pointAt(dashboard);
    }

    @After
    public void stopDashboard() {
        dashboard.stop();
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Sets the text straight on the field, without key events.
     */
    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** The activity the screen started last, or null. */
    static String nextActivity(Activity from) {
        // Peeks without consuming, so a later getNextStartedActivity in the same test still sees
        // the intent.
        Intent next = shadowOf(from).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    static void confirm() {
        // Presses the newest dialog's positive button, then runs the loop for 50 ms so the click's
        // work finishes before results are read.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runFor(50);
    }

    static Intent waitForStart(Activity from, long millis) {
        // Waits up to millis for any start, then consumes it; the result is null when the wait ran
        // out.
        Host.runUntil(millis, () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private Intent proceed(String company) {
        EntitySelActivity entity = Robolectric.buildActivity(EntitySelActivity.class, launcher()).setup().get();
        type(entity, R.id.tfEnterServer, company);
        entity.listenerEnterButton(null);
        // Stops waiting at a started activity, a toast made only of digits, or a toast mentioning
        // Connection, whichever comes first within 5 seconds. The result is null when nothing was
        // started.
        Host.runUntil(5000, () -> shadowOf(entity).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast().matches("\\d+|.*Connection.*"));
        return shadowOf(entity).getNextStartedActivity();
    }

    private LoginActivity loginScreen(Intent intent, String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        type(login, R.id.tfUserName, user);
        type(login, R.id.tfPassword, password);
        login.listenerEnterButton(null);
        // Returns once the login screen finishes or shows a numeric toast, so callers can check
        // both success and refusal on the same object.
        Host.runUntil(5000, () -> login.isFinishing() || ShadowToast.getTextOfLatestToast().matches("\\d+"));
        return login;
    }

    @Test
    public void companyCheckOpensLoginForKnownCompanyOnly() {
        Intent login = proceed("Zuppa");
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The company name travels to the login screen under ENTITY_TAG.
        assertEquals("Zuppa", login.getStringExtra(EntitySelActivity.ENTITY_TAG));

        // An unknown company starts nothing, and its numeric code is shown as a toast.
        assertNull(proceed("Nobody"));
        assertEquals("203", ShadowToast.getTextOfLatestToast());

        // Blank input and the field's hint text are both refused with the same message.
        assertNull(proceed(""));
        assertEquals("Please Enter VALID 'Company Name'", ShadowToast.getTextOfLatestToast());
        assertNull(proceed("Enter Server Name here"));
        assertEquals("Please Enter VALID 'Company Name'", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void skipStoresFlagAndNextLaunchSkipsCompanyScreen() {
        EntitySelActivity entity = Robolectric.buildActivity(EntitySelActivity.class, launcher()).setup().get();
        entity.listenerSkipButton(null);
        // Skip asks for confirmation first; only after confirm does the users file hold the skip
        // flag "1" in slot 0.
        confirm();
        Intent login = shadowOf(entity).getNextStartedActivity();
        FileParser files = new FileParser(entity);
        assertTrue(files.usersData.readFromFile());
        assertEquals("1", files.usersData.userDetails[0]);

        // A login screen opened with the skip intent goes straight on to StartPage.
        LoginActivity skipped = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertEquals(StartPage.class.getName(), nextActivity(skipped));

        // With the flag stored, a new launch of the company screen finishes at once and hands
        // ACTION_SKIP to the login screen, which again passes through to StartPage.
        EntitySelActivity again = Robolectric.buildActivity(EntitySelActivity.class, launcher()).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertTrue(again.isFinishing());
        assertEquals(EntitySelActivity.ACTION_TYPES.ACTION_SKIP.ordinal(), next.getIntExtra(EntitySelActivity.ACTION_TAG, -1));
        LoginActivity passedOn = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(StartPage.class.getName(), nextActivity(passedOn));
    }

    @Test
    public void skipFromLoginScreenStoresFlagAndOpensStartPage() {
        // Skip is also offered on the login screen reached through a valid company, with the same
        // confirmation and the same stored flag.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, proceed("Zuppa")).setup().get();
        login.listenerSkipButton(null);
        confirm();
        assertEquals(StartPage.class.getName(), nextActivity(login));
        FileParser files = new FileParser(login);
        assertTrue(files.usersData.readFromFile());
        assertEquals("1", files.usersData.userDetails[0]);
    }

    @Test
    public void loginStoresUserAndNextLaunchLogsInByItself() {
        // A wrong password leaves the screen open with a numeric toast; empty fields get a message
        // and also leave it open.
        LoginActivity wrong = loginScreen(proceed("Zuppa"), "hello", "nope");
        assertEquals("205", ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());

        LoginActivity empty = loginScreen(proceed("Zuppa"), "", "");
        assertEquals("Please Enter VALID Credentials", ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());

        // A good login finishes the screen, opens StartPage and writes every slot checked below:
        // flag "0", company, user, password, the two indexes and this device's ANDROID_ID.
        LoginActivity login = loginScreen(proceed("Zuppa"), "hello", "world");
        assertTrue(login.isFinishing());
        assertEquals(StartPage.class.getName(), nextActivity(login));
        FileParser files = new FileParser(login);
        assertTrue(files.usersData.readFromFile());
        assertEquals("0", files.usersData.userDetails[0]);
        assertEquals("Zuppa", files.usersData.userDetails[1]);
        assertEquals("hello", files.usersData.userDetails[2]);
        assertEquals("world", files.usersData.userDetails[3]);
        assertEquals("4", files.usersData.userDetails[4]);
        assertEquals("20", files.usersData.userDetails[5]);
        assertEquals(Host.ANDROID_ID, files.usersData.userDetails[7]);

        // With the login stored, a fresh company screen starts the login screen by itself, already
        // filled with the saved user. That screen then logs in and opens StartPage without a
        // button press.
        EntitySelActivity relaunch = Robolectric.buildActivity(EntitySelActivity.class, launcher()).setup().get();
        Intent stored = waitForStart(relaunch, 5000);
        assertEquals(LoginActivity.class.getName(), stored.getComponent().getClassName());
        LoginActivity auto = Robolectric.buildActivity(LoginActivity.class, stored).setup().get();
        assertEquals("hello", ((TextView) auto.findViewById(R.id.tfUserName)).getText().toString());
        Host.runUntil(5000, auto::isFinishing);
        assertEquals(StartPage.class.getName(), nextActivity(auto));
    }

    @Test
    public void reLoginFromMainMenuReachesBackToMainScreen() {
        // Installs a paired thermometer and writes the skip flag, so the main screen opens in the
        // skipped state shown by the cldntcnct image on the submit button.
        Zt2cThermometer.install("868440035212334", "00:11:22:33:44:55", true);
        FileParser skipped = new FileParser(RuntimeEnvironment.getApplication());
        skipped.usersData.userDetails[0] = "1";
        skipped.usersData.writeToFile();
        Intent open = new Intent().putExtra("ACTION", 1).putExtra(StartPage.DEVICE_DETAILS_TAG[0], "ZT2CV180_868440035212334");
        ActivityController<Temp2CloudMain> screen = Robolectric.buildActivity(Temp2CloudMain.class, open).setup();
        Temp2CloudMain main = screen.get();
        assertEquals(R.drawable.cldntcnct, MainScreenRig.shownImage(main, R.id.btnsubmit));
        // The menu's login item restarts the company screen for a result, with ACTION_RE_ENTRY in
        // its ACTION extra.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.login));
        Intent reEntry = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(EntitySelActivity.ACTION_TYPES.ACTION_RE_ENTRY.ordinal(), reEntry.getIntExtra("ACTION", -1));

        EntitySelActivity entity = Robolectric.buildActivity(EntitySelActivity.class, reEntry).setup().get();
        type(entity, R.id.tfEnterServer, "Zuppa");
        entity.listenerEnterButton(null);
        Host.runUntil(5000, () -> shadowOf(entity).peekNextStartedActivityForResult() != null);
        Intent loginIntent = shadowOf(entity).getNextStartedActivityForResult().intent;
        // In re-entry the login screen is started for a result and ends with result code 7.
        LoginActivity login = loginScreen(loginIntent, "hello", "world");
        assertEquals(7, shadowOf(login).getResultCode());

        // Results between these activities are handed back by hand, up the chain: first the login
        // result to the company screen, which then finishes, then the company screen's result to
        // the main screen.
        shadowOf(entity).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertTrue(entity.isFinishing());
        shadowOf(main).receiveResult(reEntry, shadowOf(entity).getResultCode(), shadowOf(entity).getResultIntent());
        Host.runFor(50);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // After the loop runs, the main screen must greet the company and user, switch the submit
        // image to cloudupload and hold the user in srvCore's keys.
        assertTrue(ShadowToast.showedToast("Connected to Zuppa -> hello"));
        assertEquals(R.drawable.cloudupload, MainScreenRig.shownImage(main, R.id.btnsubmit));
        assertEquals("hello", main.srvCore.keys.user);

        // Skip during re-entry needs no confirmation: it finishes at once with the same code 7.
        EntitySelActivity skipper = Robolectric.buildActivity(EntitySelActivity.class, reEntry).setup().get();
        skipper.listenerSkipButton(null);
        assertTrue(skipper.isFinishing());
        assertEquals(7, shadowOf(skipper).getResultCode());
        // Ends the main screen's lifecycle before the test returns.
        screen.pause().stop().destroy();
    }
}

/*
 * Checks a first launch: the package's launcher intent targets EntitySelActivity, and that screen,
 * set up with the launch intent, shows the company-name hint and a welcome toast.
 */
package com.t2c.zuppacsfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void freshInstallOpensCompanyScreenWithWelcomeHint() {
        Context context = Host.prepareDevice();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(EntitySelActivity.class.getName(), launch.getComponent().getClassName());

        EntitySelActivity screen = Robolectric.buildActivity(EntitySelActivity.class, launch).setup().get();
        // The toast is checked only after Host.runFor, so it can be posted after setup returns.
        Host.runFor(100);

        assertEquals("Enter Company Name", ((TextView) screen.findViewById(R.id.tfEnterServer)).getHint().toString());
        // startsWith is used because the welcome text continues past the quoted label.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Welcome ! Please 'Enter Company Name'"));
    }
}

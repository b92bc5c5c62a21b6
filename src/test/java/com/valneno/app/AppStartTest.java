/*
 * Starts the app the way a launcher does and checks that the first screen is the terms screen
 * showing the terms string.
 */
package com.valneno.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, as a phone's launcher does it: the manifest's launch intent, its activity shown.
 * README's start command runs this test alone.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsOnTheTerms() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent, so the test checks the activity the manifest
        // declares as the launcher instead of naming it directly.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();

        // Reads the terms text as the first child of the accept button's parent, so this line
        // depends on that layout order.
        TextView terms = (TextView) ((ViewGroup) screen.findViewById(R.id.btn_accept).getParent()).getChildAt(0);
        Button accept = screen.findViewById(R.id.btn_accept);
        // Prints the start screen's title, terms and button label, so a run of this test shows
        // what the screen displays.
        System.out.println(screen.getTitle() + "\n" + terms.getText() + "\n[" + accept.getText() + "]");
        assertEquals(TermsActivity.class, screen.getClass());
        assertEquals(context.getString(R.string.terms_text), terms.getText().toString());
    }
}

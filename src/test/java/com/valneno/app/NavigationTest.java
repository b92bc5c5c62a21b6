/*
 * Checks the screens that lead from the terms to the two customer forms, and the bottom
 * navigation. Home must restart the app at the terms in a cleared task. Support must open a dialog
 * whose buttons start a dial or mail intent and close the dialog. The helpers select a navigation
 * item and then idle the main looper, so the dialogs and activity starts that follow can be
 * observed.
 */
package com.valneno.app;

import static com.valneno.app.Screens.click;
import static com.valneno.app.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The way from the terms to the two forms, and the bottom navigation's Home and Support items.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void acceptingTheTermsOpensTheCustomerChoice() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        click(terms, R.id.btn_accept);
        next(terms, UserTypeActivity.class);
        // The terms screen stays in the back stack, so Back from the customer choice returns to
        // it.
        assertFalse(terms.isFinishing());
    }

    @Test
    public void customerChoiceOpensTheMatchingForm() {
        UserTypeActivity choice = Robolectric.buildActivity(UserTypeActivity.class).setup().get();
        click(choice, R.id.btn_new_customer);
        next(choice, CustomerInformationActivity.class);
        click(choice, R.id.btn_existing_customer);
        next(choice, ExistingCustomerActivity.class);
    }

    @Test
    public void homeReturnsToTheTermsWithTheTaskCleared() {
        Activity form = Robolectric.buildActivity(ExistingCustomerActivity.class).setup().get();
        select(form, R.id.nav_home);
        Intent home = shadowOf(form).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), home.getComponent().getClassName());
        // assertEquals compares the whole flag set, so no flag beyond these two is allowed.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
    }

    @Test
    public void supportDialogCallsAndMailsTheHelpdesk() {
        Activity form = Robolectric.buildActivity(CustomerInformationActivity.class).setup().get();
        // Both buttons are checked in one test. Each assertSupport opens the support dialog again
        // because the previous click closed it.
        assertSupport(form, R.id.btn_call_support, Intent.ACTION_DIAL, "tel:0000000000");
        assertSupport(form, R.id.btn_email_support, Intent.ACTION_SENDTO, "mailto:helpdesk@mail.example");
    }

    @Test
    public void registrationSupportDialogCallsAndMailsSupport() {
        Intent intent = new Intent().putExtra("id_type", "NIDA");
        Activity form = Robolectric.buildActivity(CustomerRegistrationActivity.class, intent).setup().get();
        // The registration screen has its own support dialog, with different button ids and
        // contact targets.
        assertSupport(form, R.id.btn_call, Intent.ACTION_DIAL, "tel:+255000000001");
        assertSupport(form, R.id.btn_email, Intent.ACTION_SENDTO, "mailto:support@app.example");
    }

    private static void select(Activity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        // Idling runs the work the selection posted, such as starting an activity or showing a
        // dialog.
        Screens.idle();
    }

    private static void assertSupport(Activity activity, int button, String action, String uri) {
        select(activity, R.id.nav_support);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
        Screens.idle();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, sent.getAction());
        assertEquals(uri, sent.getDataString());
        // Pressing either contact button must also dismiss the dialog.
        assertFalse(dialog.isShowing());
    }
}

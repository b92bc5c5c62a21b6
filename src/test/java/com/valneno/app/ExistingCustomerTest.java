/*
 * Walks an existing customer through ExistingCustomerActivity: choosing an ID type, validating the
 * ID and phone, the deposit dialog, the PIN check, and the delayed payment verification that ends
 * on SuccessActivity. The shared submit helper fills the form and presses submit, and CaptureTest
 * reuses it after a fingerprint capture. Advancing the main looper four seconds lets the delayed
 * verification complete.
 */
package com.valneno.app;

import static com.valneno.app.Screens.click;
import static com.valneno.app.Screens.decodeQr;
import static com.valneno.app.Screens.dialog;
import static com.valneno.app.Screens.next;
import static com.valneno.app.Screens.press;
import static com.valneno.app.Screens.selectIdType;
import static com.valneno.app.Screens.toast;
import static com.valneno.app.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * An existing customer proves ID and PIN and gets a QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class ExistingCustomerTest {

    @Test
    public void passportCustomerWithTheRightPinGetsTheirQrCode() throws Exception {
        ExistingCustomerActivity existing = Robolectric.buildActivity(ExistingCustomerActivity.class).setup().get();
        // Index 1 is the passport type, so the passport field is filled and no fingerprint is
        // needed.
        submit(existing, 1, "AB1234567", "0716123456");
        AlertDialog deposit = dialog();
        assertTrue(((TextView) deposit.findViewById(android.R.id.message)).getText().toString().contains("0716123456"));
        press(deposit, DialogInterface.BUTTON_POSITIVE);

        AlertDialog verify = dialog();
        EditText pin = verify.findViewById(R.id.edt_confirm_pin);
        pin.setText("1234");
        press(verify, DialogInterface.BUTTON_POSITIVE);
        // A wrong PIN shows a message and empties the field, leaving the same dialog for another
        // try.
        assertEquals("Invalid PIN. Please try again.", toast());
        assertEquals("", pin.getText().toString());
        pin.setText("0000");
        press(verify, DialogInterface.BUTTON_POSITIVE);
        // Advancing the main looper four seconds lets the delayed payment verification finish and
        // start the success screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        SuccessActivity success = next(existing, SuccessActivity.class);
        assertEquals("Existing Customer", ((TextView) success.findViewById(R.id.txt_customer_name)).getText().toString());
        // The QR text for an existing customer holds the phone and the ID on separate lines, with
        // no name.
        assertEquals("eSIM Number: 0716123456\nID Number: AB1234567", decodeQr(success));
        assertTrue(existing.isFinishing());
    }

    @Test
    public void idTypeShowsItsFieldAndCaptureSection() {
        ExistingCustomerActivity existing = Robolectric.buildActivity(ExistingCustomerActivity.class).setup().get();
        int[] ids = {R.id.edt_nida, R.id.layout_fingerprint, R.id.edt_passport, R.id.layout_passport_capture};
        int[][] shown = {{View.VISIBLE, View.VISIBLE, View.GONE, View.GONE}, {View.GONE, View.GONE, View.VISIBLE, View.VISIBLE}};
        // Checks the passport type first and NIDA second, so both switches of the selection are
        // tested; shown is indexed by the same type number.
        for (int type = 1; type >= 0; type--) {
            selectIdType(existing, type);
            for (int i = 0; i < ids.length; i++) {
                assertEquals(shown[type][i], existing.findViewById(ids[i]).getVisibility());
            }
        }
    }

    @Test
    public void submitRefusesEachBadFieldAndAMissingFingerprint() {
        ExistingCustomerActivity existing = Robolectric.buildActivity(ExistingCustomerActivity.class).setup().get();
        // Each case gives an ID type, an ID, a phone and the expected message: a 19-digit NIDA, a
        // valid NIDA with no fingerprint, a 10-character passport and a 9-digit phone.
        String[][] cases = {
                {"0", "1990030511111000001", "0716123456", "NIDA must be exactly 20 digits"},
                {"0", "19900305111110000012", "0716123456", "Please scan your fingerprint to continue."},
                {"1", "AB12345678", "0716123456", "Passport must be exactly 9 characters"},
                {"1", "AB1234567", "071612345", "Phone number must be 10 digits"}};
        for (String[] c : cases) {
            submit(existing, Integer.parseInt(c[0]), c[1], c[2]);
            assertEquals(c[3], toast());
        }
        // None of the refused submits may open the deposit dialog.
        assertNull(dialog());
    }

    @Test
    public void leavingDuringPaymentVerificationStartsNoSuccess() {
        ActivityController<ExistingCustomerActivity> controller = Robolectric.buildActivity(ExistingCustomerActivity.class).setup();
        submit(controller.get(), 1, "AB1234567", "0716123456");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog verify = dialog();
        ((EditText) verify.findViewById(R.id.edt_confirm_pin)).setText("0000");
        press(verify, DialogInterface.BUTTON_POSITIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Tearing the activity down while verification is pending must dismiss the progress
        // dialog.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        // Even after the delay has passed, the destroyed activity must not start SuccessActivity.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    static void submit(Activity existing, int idType, String id, String phone) {
        selectIdType(existing, idType);
        // Type 0 fills the NIDA field; any other number fills the passport field.
        type(existing, idType == 0 ? R.id.edt_nida : R.id.edt_passport, id);
        type(existing, R.id.edt_phone, phone);
        click(existing, R.id.btn_submit);
    }
}

/*
 * Follows a new customer through CustomerInformationActivity, CustomerRegistrationActivity and
 * PinAndPaymentActivity to SuccessActivity, then checks the saved database row. Each screen's
 * rules are also tested on their own: the information form's validation and date format, the
 * registration screen's offered numbers, highlighting and handed-on extras, and the PIN rules. The
 * payment screen is started directly with the extras the registration screen hands on, built by
 * payment(). createPin and verifyPin fill and confirm the PIN dialogs in the order the payment
 * screen shows them: create PIN, deposit notice, verify PIN.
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
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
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
import java.util.HashSet;
import java.util.Set;

/**
 * A new customer: the information form, the registration screen, the PIN and payment, the saved
 * row and the QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class NewCustomerTest {

    /**
     * A 20-digit NIDA, the length the forms require.
     */
    private static final String NIDA = "19900305111110000012";
    /**
     * The registration screen's four number buttons, in order.
     */
    private static final int[] NUMBERS = {R.id.btn_number_1, R.id.btn_number_2, R.id.btn_number_3, R.id.btn_number_4};

    @Test
    public void newCustomerIsSavedAndGetsTheirQrCode() throws Exception {
        CustomerInformationActivity info = Robolectric.buildActivity(CustomerInformationActivity.class).setup().get();
        // ID type 0 is NIDA. The date is typed as text in the day-month-year form that the picker
        // writes.
        fill(info, 0, NIDA, "Asha Juma", "5-3-1990");
        click(info, R.id.btn_next);

        CustomerRegistrationActivity registration = next(info, CustomerRegistrationActivity.class);
        click(registration, R.id.btn_number_2);
        click(registration, R.id.btn_lang_sw);
        click(registration, R.id.btn_submit);
        // The offered numbers are generated, so the chosen one is read from its button label
        // instead of being hard-coded.
        String phone = ((Button) registration.findViewById(R.id.btn_number_2)).getText().toString();

        PinAndPaymentActivity payment = next(registration, PinAndPaymentActivity.class);
        // PIN creation comes before the deposit dialog, which must mention the chosen phone
        // number.
        createPin("2468", "2468");
        AlertDialog deposit = dialog();
        assertTrue(((TextView) deposit.findViewById(android.R.id.message)).getText().toString().contains(phone));
        press(deposit, DialogInterface.BUTTON_POSITIVE);
        verifyPin("2468");
        // Advancing four seconds completes the delayed payment verification, which saves the
        // customer and starts the success screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        SuccessActivity success = next(payment, SuccessActivity.class);
        assertEquals("Asha Juma", ((TextView) success.findViewById(R.id.txt_customer_name)).getText().toString());
        // A new customer's QR text has three lines: name, eSIM number and ID number.
        assertEquals("Customer Name: Asha Juma\neSIM Number: " + phone + "\nID Number: " + NIDA, decodeQr(success));
        try (Cursor row = new DBHelper(success).getReadableDatabase().rawQuery(
                "SELECT names, esimLanguage, idType, phone, dob, paymentVerified FROM customers", null)) {
            // Exactly one row is expected, so the database must be empty when the test starts.
            assertEquals(1, row.getCount());
            row.moveToFirst();
            String[] saved = {row.getString(0), row.getString(1), row.getString(2), row.getString(3), row.getString(4), row.getString(5)};
            // The row stores the language by name and paymentVerified as 1; the integer column
            // reads back as the string "1".
            assertEquals(String.join("|", "Asha Juma", "Swahili", "NIDA", phone, "5-3-1990", "1"), String.join("|", saved));
        }
    }

    @Test
    public void idTypeShowsTheNidaOrThePassportField() {
        CustomerInformationActivity info = Robolectric.buildActivity(CustomerInformationActivity.class).setup().get();
        selectIdType(info, 1);
        assertEquals(View.GONE, info.findViewById(R.id.layout_nida).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.layout_passport).getVisibility());
        selectIdType(info, 0);
        assertEquals(View.VISIBLE, info.findViewById(R.id.layout_nida).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.layout_passport).getVisibility());
    }

    @Test
    public void datePickerWritesDayMonthYear() {
        CustomerInformationActivity info = Robolectric.buildActivity(CustomerInformationActivity.class).setup().get();
        click(info, R.id.edt_dob);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 2 is March. The field then reads 5-3-1990: the
        // day, then the month plus one, then the year, with no zero padding.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals("5-3-1990", ((EditText) info.findViewById(R.id.edt_dob)).getText().toString());
    }

    @Test
    public void nextRefusesEachMissingOrBadField() {
        CustomerInformationActivity info = Robolectric.buildActivity(CustomerInformationActivity.class).setup().get();
        // Each case refills every field and gets one wrong: a 19-digit NIDA, an 8-character
        // passport, names that are only a space, and an empty date.
        String[][] cases = {
                {"0", NIDA.substring(1), "Asha Juma", "5-3-1990", "NIDA must be exactly 20 digits"},
                {"1", "AB123456", "Asha Juma", "5-3-1990", "Passport must be exactly 9 characters"},
                {"1", "AB1234567", " ", "5-3-1990", "Please enter your full names"},
                {"1", "AB1234567", "Asha Juma", "", "Please enter your date of birth"}};
        for (String[] c : cases) {
            fill(info, Integer.parseInt(c[0]), c[1], c[2], c[3]);
            click(info, R.id.btn_next);
            assertEquals(c[4], toast());
        }
        // None of the refused cases may start the registration screen.
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void registrationShowsTheSectionOfTheIdType() {
        CustomerRegistrationActivity nida = registration("NIDA");
        assertEquals(View.VISIBLE, nida.findViewById(R.id.layout_nida_registration).getVisibility());
        assertEquals(View.GONE, nida.findViewById(R.id.layout_passport_registration).getVisibility());
        CustomerRegistrationActivity passport = registration("Passport");
        assertEquals(View.GONE, passport.findViewById(R.id.layout_nida_registration).getVisibility());
        assertEquals(View.VISIBLE, passport.findViewById(R.id.layout_passport_registration).getVisibility());
    }

    @Test
    public void registrationOffersFourDistinctNumbersWithKnownPrefixes() {
        CustomerRegistrationActivity registration = registration("NIDA");
        Set<String> offered = new HashSet<>();
        for (int id : NUMBERS) {
            String number = ((Button) registration.findViewById(id)).getText().toString();
            // Each offered number must be one of six 4-digit prefixes followed by six digits, ten
            // digits in all.
            assertTrue(number, number.matches("(0716|0717|0718|0656|0676|0772)\\d{6}"));
            offered.add(number);
        }
        // The set grows only for distinct labels, so a size of 4 means no number is offered twice.
        assertEquals(4, offered.size());
    }

    @Test
    public void choosingHighlightsOnlyTheChosenNumberAndLanguage() {
        CustomerRegistrationActivity registration = registration("NIDA");
        // English is highlighted before any choice is made.
        assertHighlighted(registration, R.id.btn_lang_en, R.id.btn_lang_en, R.id.btn_lang_sw);
        click(registration, R.id.btn_number_3);
        // Choosing a number highlights it and leaves the other three unselected.
        assertHighlighted(registration, R.id.btn_number_3, NUMBERS);
        click(registration, R.id.btn_lang_sw);
        assertHighlighted(registration, R.id.btn_lang_sw, R.id.btn_lang_en, R.id.btn_lang_sw);
        // The chosen number and an unchosen one must end up with different backgrounds.
        assertNotEquals(background(registration, R.id.btn_number_3), background(registration, R.id.btn_number_1));
    }

    @Test
    public void submitNeedsANumberThenHandsOnNumberLanguageAndId() {
        CustomerRegistrationActivity registration = registration("Passport");
        // With no number chosen, submit only shows a message and starts nothing.
        click(registration, R.id.btn_submit);
        assertEquals("Please select a phone number", toast());
        assertNull(shadowOf(registration).getNextStartedActivity());

        click(registration, R.id.btn_number_4);
        click(registration, R.id.btn_submit);
        Intent sent = shadowOf(registration).getNextStartedActivity();
        assertEquals(PinAndPaymentActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(((Button) registration.findViewById(R.id.btn_number_4)).getText().toString(), sent.getStringExtra("phone"));
        // English is handed on although no language was chosen, so it is the default.
        assertEquals("English", sent.getStringExtra("esimLanguage"));
        // The ID type, ID number, names and date of birth pass through from the registration
        // screen's own extras.
        assertEquals("Passport|AB1234567|Asha Juma|5-3-1990", String.join("|", sent.getStringExtra("id_type"),
                sent.getStringExtra("id_number"), sent.getStringExtra("names"), sent.getStringExtra("dob")));
    }

    @Test
    public void registrationWithoutIdTypeClosesWithItsMessage() {
        CustomerRegistrationActivity registration = Robolectric.buildActivity(CustomerRegistrationActivity.class).setup().get();
        // Without an "id_type" extra, the screen finishes itself during setup and shows its
        // message.
        assertTrue(registration.isFinishing());
        assertEquals("Error: ID Type not provided.", toast());
    }

    @Test
    public void pinRulesRefuseBadPinsAndForgotPinAsksAgain() {
        Robolectric.buildActivity(PinAndPaymentActivity.class, payment()).setup();
        // The same create dialog is refilled for each attempt, so it must still be showing after
        // the refusals.
        AlertDialog create = createPin("12", "12");
        assertEquals("PIN must be 4 digits", toast());
        createPin("1234", "4321");
        assertEquals("PINs do not match. Please try again.", toast());
        // 1990 is the year of the birth date 5-3-1990 from payment(), so this PIN is refused even
        // though both entries match.
        createPin("1990", "1990");
        assertEquals("You cannot use your birth year as a PIN.", toast());
        assertTrue(create.isShowing());

        // The first accepted PIN moves on to the deposit dialog, which the next press confirms.
        createPin("2468", "2468");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog verify = verifyPin("1357");
        // A verify PIN that differs from the created one is refused, and its field is cleared.
        assertEquals("PIN mismatch. Please try again.", toast());
        assertEquals("", ((EditText) verify.findViewById(R.id.edt_confirm_pin)).getText().toString());
        // The neutral button brings back the create dialog, so the PIN can be set again.
        press(verify, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(dialog().findViewById(R.id.edt_create_pin).isShown());
    }

    @Test
    public void leavingDuringPaymentVerificationNeitherSavesNorStartsSuccess() {
        ActivityController<PinAndPaymentActivity> controller = Robolectric.buildActivity(PinAndPaymentActivity.class, payment()).setup();
        createPin("2468", "2468");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        verifyPin("2468");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Destroying the screen during verification must dismiss the progress dialog; the checks
        // below show that neither the save nor the success start happens afterwards.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // No row may be written once the screen is gone.
        try (Cursor rows = new DBHelper(controller.get()).getReadableDatabase().rawQuery("SELECT id FROM customers", null)) {
            assertEquals(0, rows.getCount());
        }
    }

    private static Intent payment() {
        // These are the extras CustomerRegistrationActivity hands on to the payment screen, as the
        // submit test checks them.
        return new Intent().putExtra("names", "Asha Juma").putExtra("dob", "5-3-1990").putExtra("phone", "0716000001")
                .putExtra("id_type", "NIDA").putExtra("id_number", NIDA).putExtra("esimLanguage", "English");
    }

    private static CustomerRegistrationActivity registration(String idType) {
        // The passport number and personal details every registration in this test starts with;
        // only the ID type varies.
        Intent intent = new Intent().putExtra("id_type", idType).putExtra("id_number", "AB1234567")
                .putExtra("names", "Asha Juma").putExtra("dob", "5-3-1990");
        return Robolectric.buildActivity(CustomerRegistrationActivity.class, intent).setup().get();
    }

    private static void fill(Activity info, int idType, String id, String names, String dob) {
        selectIdType(info, idType);
        // Type 0 fills the NIDA field and any other type the passport field. Every field is
        // written each time, so a case never inherits earlier input.
        type(info, idType == 0 ? R.id.edt_nida : R.id.edt_passport, id);
        type(info, R.id.edt_names, names);
        type(info, R.id.edt_dob, dob);
    }

    private static AlertDialog createPin(String pin, String confirm) {
        AlertDialog create = dialog();
        ((EditText) create.findViewById(R.id.edt_create_pin)).setText(pin);
        ((EditText) create.findViewById(R.id.edt_confirm_pin)).setText(confirm);
        // Pressing the positive button runs the screen's PIN checks; on a refusal the same dialog
        // stays for another try.
        press(create, DialogInterface.BUTTON_POSITIVE);
        return create;
    }

    private static AlertDialog verifyPin(String pin) {
        AlertDialog verify = dialog();
        ((EditText) verify.findViewById(R.id.edt_confirm_pin)).setText(pin);
        press(verify, DialogInterface.BUTTON_POSITIVE);
        return verify;
    }

    private static int background(Activity activity, int id) {
        // getCreatedFromResId gives the drawable resource the background was loaded from, so it
        // can be compared with R.drawable ids.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static void assertHighlighted(Activity activity, int chosen, int... group) {
        for (int id : group) {
            // Each id in the group must have the selected background if it is the chosen one, and
            // the unselected background otherwise.
            assertEquals(id == chosen ? R.drawable.button_background_selected : R.drawable.button_background_unselected,
                    background(activity, id));
        }
    }
}

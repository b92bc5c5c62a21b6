/*
 * Reads registration details from the Intent extras and runs a chain of dialogs. The user creates
 * and confirms a four-character PIN, reads the deposit instructions, and re-enters the PIN to
 * verify payment. After a four-second progress wait the customer is saved through DBHelper and
 * SuccessActivity opens. Every dialog is non-cancelable, and the PIN is passed from step to step
 * as a parameter, not kept in a field. "Forgot PIN?" restarts the chain at PIN creation.
 */
package com.valneno.app;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class PinAndPaymentActivity extends AppCompatActivity {

    private DBHelper db;
    private String names, dob, phone, idType, esimLanguage, idNumber;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_and_payment);
        db = new DBHelper(this);

        Intent intent = getIntent();
        names = intent.getStringExtra("names");
        dob = intent.getStringExtra("dob");
        phone = intent.getStringExtra("phone");
        idType = intent.getStringExtra("id_type");
        esimLanguage = intent.getStringExtra("esimLanguage");
        idNumber = intent.getStringExtra("id_number");

        // The chain starts straight away in onCreate. Extras missing from the Intent arrive as
        // null and are passed along unchanged.
        askForPinAndComplete(names, dob, idType, esimLanguage, phone, idNumber);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnItemSelectedListener(item -> {
            if (item.getItemId() == R.id.nav_home) {
                startActivity(new Intent(this, TermsActivity.class));
                return true;
            } else if (item.getItemId() == R.id.nav_support) {
                showSupportDialog();
                return true;
            }
            return false;
        });
    }

    private void askForPinAndComplete(String names, String dob, String idType, String esimLanguage, String phone, String idNumber) {
        View v = getLayoutInflater().inflate(R.layout.dialog_create_pin, null);
        EditText pinInput = v.findViewById(R.id.edt_create_pin);
        EditText pinConfirmInput = v.findViewById(R.id.edt_confirm_pin);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(v)
                .setCancelable(false)
                .setPositiveButton("Create", null)
                .create();

        // The create button's handler is replaced after show, so a failed check keeps the dialog
        // open instead of closing it.
        dialog.setOnShowListener(dialogInterface -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(view -> {
                String pin = pinInput.getText().toString().trim();
                String confirmPin = pinConfirmInput.getText().toString().trim();

                // Only the length is checked. Any four characters pass this step.
                if (pin.length() != 4) {
                    Toast.makeText(PinAndPaymentActivity.this, "PIN must be 4 digits", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!pin.equals(confirmPin)) {
                    Toast.makeText(PinAndPaymentActivity.this, "PINs do not match. Please try again.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Rejects a PIN equal to the last four characters of dob. For example, a dob
                // ending in four digits identical to the PIN is refused. The check is skipped when
                // dob is null or empty.
                if (dob != null && !dob.isEmpty() && pin.equals(dob.substring(dob.length() - 4))) {
                    Toast.makeText(PinAndPaymentActivity.this, "You cannot use your birth year as a PIN.", Toast.LENGTH_LONG).show();
                    return;
                }

                // The create dialog closes before the instruction dialog opens, so only one is
                // visible at a time.
                dialog.dismiss();
                showPaymentInstructionDialog(names, dob, idType, esimLanguage, pin, phone, idNumber);
            });
        });
        dialog.show();
    }

    private void showPaymentInstructionDialog(String names, String dob, String idType, String esimLanguage, String pin, String phone, String idNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Complete Your Registration")
                .setMessage(getString(R.string.complete_registration_message, phone))
                .setPositiveButton(R.string.proceed_after_deposit, (dialog, which) -> {
                    promptForPaymentPin(names, dob, idType, esimLanguage, pin, phone, idNumber);
                })
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void promptForPaymentPin(String names, String dob, String idType, String esimLanguage, String pin, String phone, String idNumber) {
        View v = getLayoutInflater().inflate(R.layout.dialog_verify_payment, null);
        EditText pinConfirm = v.findViewById(R.id.edt_confirm_pin);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v)
                .setCancelable(false)
                .setPositiveButton("Verify", null)
                .setNeutralButton("Forgot PIN?", (dialog, which) -> {
                    // Restarts at PIN creation. The new PIN replaces the old one because the later
                    // steps receive it as a parameter.
                    askForPinAndComplete(names, dob, idType, esimLanguage, phone, idNumber);
                });

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(dialogInterface -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(view -> {
                String confirm = pinConfirm.getText().toString().trim();
                // Compares the entry with the PIN chosen in the create step. On a mismatch the
                // field is cleared and the dialog stays open.
                if (!confirm.equals(pin)) {
                    Toast.makeText(PinAndPaymentActivity.this, "PIN mismatch. Please try again.", Toast.LENGTH_SHORT).show();
                    pinConfirm.setText("");
                } else {
                    dialog.dismiss();
                    simulatePaymentVerificationAndFinalize(names, dob, idType, esimLanguage, phone, idNumber);
                }
            });
        });
        dialog.show();
    }

    private void simulatePaymentVerificationAndFinalize(String names, String dob, String idType, String esimLanguage, String phone, String idNumber) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Verifying Payment...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        handler.postDelayed(() -> {
            progressDialog.dismiss();
            finalizeRegistration(names, dob, idType, esimLanguage, phone, idNumber);
        }, 4000);
    }

    private void finalizeRegistration(String names, String dob, String idType, String esimLanguage, String phone, String idNumber) {
        // idNumber is not part of the stored record; it appears only in the QR text below.
        db.insertCustomer(names, esimLanguage, idType, phone, dob, 1);

        // Joins the name, phone number and ID number into three labelled lines separated by
        // newlines.
        String qrData = "Customer Name: " + names + "\neSIM Number: " + phone + "\nID Number: " + idNumber;
        Intent intent = new Intent(PinAndPaymentActivity.this, SuccessActivity.class);
        intent.putExtra("customerName", names);
        intent.putExtra("qrCodeData", qrData);
        startActivity(intent);
        // Closes this activity and those below it in the task, so Back from SuccessActivity cannot
        // repeat the payment flow.
        finishAffinity();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending finalizeRegistration, which would otherwise insert the customer and
        // start SuccessActivity after destruction.
        handler.removeCallbacksAndMessages(null);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Offers call and email buttons, each of which dismisses the dialog after starting its intent.
     * A missing email app is reported with a toast.
     */
    private void showSupportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_support_custom, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        Button btnCall = dialogView.findViewById(R.id.btn_call_support);
        btnCall.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:0700000000"));
            startActivity(intent);
            dialog.dismiss();
        });
        Button btnEmail = dialogView.findViewById(R.id.btn_email_support);
        btnEmail.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:support@esim.example"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "No email app found", Toast.LENGTH_SHORT).show();
            }
            dialog.dismiss();
        });
        dialog.show();
    }
}

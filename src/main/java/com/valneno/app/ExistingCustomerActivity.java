/*
 * Collects an existing customer's ID and phone number, checks them, and leads the user through a
 * deposit notice and a PIN check before opening SuccessActivity. The ID-type spinner switches the
 * form between a NIDA number with a fingerprint image and a passport number with passport, visa,
 * face and signature images. Each photo button goes through capturePhotoFor, which asks for camera
 * permission if needed and then starts CameraActivity. The shared field currentPhotoTarget tells
 * the camera result callback which ImageView gets the returned image. Submit validates the form,
 * then runs showDepositInstructionDialog, promptForDefaultPin, a four-second delayed step and
 * finalizeRegistration, in that order.
 */
package com.valneno.app;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class ExistingCustomerActivity extends AppCompatActivity {

    private static final int CAMERA_REQUEST_PASSPORT = 1001;
    private static final int CAMERA_REQUEST_VISA = 1002;
    private static final int CAMERA_REQUEST_FACE = 1003;
    private static final int SIGNATURE_REQUEST = 1004;
    private static final int CAMERA_REQUEST_FINGERPRINT = 1005;

    private Spinner idTypeSpinner;
    private EditText edtNida, edtPassport, edtPhone;
    private Button btnScanFingerprint, btnSubmit;
    private ImageView imgFingerprint;
    private LinearLayout fingerprintLayout, passportCaptureLayout;

    // Passport-specific fields
    private Button btnCapturePassport, btnCaptureVisa, btnCaptureFace, btnSignature;
    private ImageView imgPassport, imgVisa, imgFace, imgSignature;
    private DBHelper db;
    /**
     * Becomes true only when a fingerprint image comes back from the camera. The NIDA branch of
     * submit stops while it is false. It is saved and restored through the instance-state bundle,
     * so it survives recreation.
     */
    private boolean fingerprintScanned = false;

    // Activity result launchers
    private ActivityResultLauncher<Intent> cameraLauncher;
    private ActivityResultLauncher<Intent> signatureLauncher;
    private ActivityResultLauncher<String> requestPermissionLauncher;
    /**
     * Holds which capture is in progress: "fingerprint", "passport", "visa" or "face". It is set
     * before the permission request or camera launch and read when the result arrives. It is saved
     * in onSaveInstanceState so a recreated activity still sends the image to the right view.
     */
    private String currentPhotoTarget;
    /**
     * Posts the delayed payment step on the main thread. onDestroy clears its queue, so
     * finalizeRegistration cannot run after the activity is gone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_existing_customer);
        db = new DBHelper(this);
        // Restores only the two values that the callbacks depend on. The images shown in the
        // ImageViews are not put back from this bundle.
        if (savedInstanceState != null) {
            currentPhotoTarget = savedInstanceState.getString("currentPhotoTarget");
            fingerprintScanned = savedInstanceState.getBoolean("fingerprintScanned");
        }

        idTypeSpinner = findViewById(R.id.spinner_id_type);
        edtNida = findViewById(R.id.edt_nida);
        edtPassport = findViewById(R.id.edt_passport);
        edtPhone = findViewById(R.id.edt_phone);
        btnScanFingerprint = findViewById(R.id.btn_scan_fingerprint);
        btnSubmit = findViewById(R.id.btn_submit);
        imgFingerprint = findViewById(R.id.img_fingerprint);

        fingerprintLayout = findViewById(R.id.layout_fingerprint);
        passportCaptureLayout = findViewById(R.id.layout_passport_capture);

        btnCapturePassport = findViewById(R.id.btn_capture_passport);
        btnCaptureVisa = findViewById(R.id.btn_capture_visa);
        btnCaptureFace = findViewById(R.id.btn_capture_face);
        btnSignature = findViewById(R.id.btn_signature);

        imgPassport = findViewById(R.id.img_passport);
        imgVisa = findViewById(R.id.img_visa);
        imgFace = findViewById(R.id.img_face);
        imgSignature = findViewById(R.id.img_signature);

        ArrayAdapter<CharSequence> idAdapter = ArrayAdapter.createFromResource(
                this, R.array.id_types, android.R.layout.simple_spinner_item);
        idAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        idTypeSpinner.setAdapter(idAdapter);

        idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selected = (String) parent.getItemAtPosition(position);
                // Only the exact entry "NIDA" selects the NIDA layout. Every other spinner entry
                // is treated as a passport and shows the capture section instead of the
                // fingerprint one.
                if (selected.equals("NIDA")) {
                    edtNida.setVisibility(View.VISIBLE);
                    edtPassport.setVisibility(View.GONE);
                    fingerprintLayout.setVisibility(View.VISIBLE);
                    passportCaptureLayout.setVisibility(View.GONE);
                } else {
                    edtNida.setVisibility(View.GONE);
                    edtPassport.setVisibility(View.VISIBLE);
                    fingerprintLayout.setVisibility(View.GONE);
                    passportCaptureLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // registerForActivityResult has to be called before the activity reaches STARTED. That is
        // why the launchers are created here in onCreate and not in the click handlers.
        setupLaunchers();

        btnScanFingerprint.setOnClickListener(v -> capturePhotoFor("fingerprint"));

        btnCapturePassport.setOnClickListener(v -> capturePhotoFor("passport"));
        btnCaptureVisa.setOnClickListener(v -> capturePhotoFor("visa"));
        btnCaptureFace.setOnClickListener(v -> capturePhotoFor("face"));
        // The signature uses its own launcher and leaves currentPhotoTarget unchanged, so a
        // pending photo target is not overwritten.
        btnSignature.setOnClickListener(v -> {
            Intent intent = new Intent(this, SignatureActivity.class);
            signatureLauncher.launch(intent);
        });

        // Checks run in a fixed order and the first failure shows a toast and returns. For
        // example, a NIDA entry of 20 characters with no fingerprint scanned reaches the
        // fingerprint message. The passport branch checks only the number's length; the captured
        // images do not affect submission.
        btnSubmit.setOnClickListener(v -> {
            String idType = (String) idTypeSpinner.getSelectedItem();
            String nida = edtNida.getText().toString().trim();
            String passport = edtPassport.getText().toString().trim();
            String phone = edtPhone.getText().toString().trim();
            String idNumber;

            if (idType.equals("NIDA")) {
                if (nida.length() != 20) {
                    Toast.makeText(this, "NIDA must be exactly 20 digits", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!fingerprintScanned) {
                    Toast.makeText(this, "Please scan your fingerprint to continue.", Toast.LENGTH_SHORT).show();
                    return;
                }
                idNumber = nida;
            } else { // Passport
                if (passport.length() != 9) {
                    Toast.makeText(this, "Passport must be exactly 9 characters", Toast.LENGTH_SHORT).show();
                    return;
                }
                idNumber = passport;
            }

            // Applies to both ID types, after the type-specific checks have passed.
            if (phone.length() != 10) {
                Toast.makeText(this, "Phone number must be 10 digits", Toast.LENGTH_SHORT).show();
                return;
            }
            showDepositInstructionDialog(phone, idNumber);
        });

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnItemSelectedListener(item -> {
            if (item.getItemId() == R.id.nav_home) {
                Intent homeIntent = new Intent(this, TermsActivity.class);
                // Clearing the task makes TermsActivity the only activity on the stack, so Back
                // cannot return to this form.
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(homeIntent);
                return true;
            } else if (item.getItemId() == R.id.nav_support) {
                showSupportDialog();
                return true;
            }
            return false;
        });
    }

    private void setupLaunchers() {
        // The callback receives only the grant result, so it reads the target from the field that
        // capturePhotoFor set before the request.
        requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                launchCamera(currentPhotoTarget);
            } else {
                Toast.makeText(this, "Camera permission is required.", Toast.LENGTH_SHORT).show();
            }
        });

        cameraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled capture, or a result with no "imagePath" extra, leaves the
                    // previous image and fingerprintScanned unchanged. The file is decoded at full
                    // size.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        String imagePath = result.getData().getStringExtra("imagePath");
                        if (imagePath != null) {
                            if ("fingerprint".equals(currentPhotoTarget)) {
                                imgFingerprint.setImageBitmap(BitmapFactory.decodeFile(imagePath));
                                // This is the only place that marks the fingerprint as done.
                                fingerprintScanned = true;
                            } else if ("passport".equals(currentPhotoTarget)) {
                                imgPassport.setImageBitmap(BitmapFactory.decodeFile(imagePath));
                            } else if ("visa".equals(currentPhotoTarget)) {
                                imgVisa.setImageBitmap(BitmapFactory.decodeFile(imagePath));
                            } else if ("face".equals(currentPhotoTarget)) {
                                imgFace.setImageBitmap(BitmapFactory.decodeFile(imagePath));
                            }
                        }
                    }
                });

        signatureLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        String imagePath = result.getData().getStringExtra("imagePath");
                        if (imagePath != null) {
                            imgSignature.setImageBitmap(BitmapFactory.decodeFile(imagePath));
                        }
                    }
                });
    }

    private void capturePhotoFor(String target) {
        // The target is stored before branching so that both the direct launch and the later
        // permission callback use it.
        currentPhotoTarget = target;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchCamera(target);
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    private void launchCamera(String target) {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("shape", target);
        // Only the face capture asks for the front camera; every other target uses "back". The
        // target is also passed as "shape", which OverlayView recognises.
        intent.putExtra("camera", "face".equals(target) ? "front" : "back");
        cameraLauncher.launch(intent);
    }

    private void showDepositInstructionDialog(String phone, String idNumber) {
        // Because the dialog is not cancelable, the only way forward is the button, which opens
        // the PIN dialog with the already validated values.
        new AlertDialog.Builder(this)
                .setTitle("Complete Your Registration")
                .setMessage(getString(R.string.complete_registration_message, phone))
                .setPositiveButton(R.string.proceed_after_deposit, (dialog, which) -> promptForDefaultPin(phone, idNumber))
                .setCancelable(false)
                .show();
    }

    private void promptForDefaultPin(String phone, String idNumber) {
        View v = getLayoutInflater().inflate(R.layout.dialog_verify_payment, null);
        EditText pinConfirm = v.findViewById(R.id.edt_confirm_pin);

        // The positive listener is null here and replaced in OnShowListener. Replacing the
        // button's click handler stops the dialog from closing itself, so a wrong entry keeps it
        // open.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(v)
                .setCancelable(false)
                .setPositiveButton("Verify", null)
                .create();

        dialog.setOnShowListener(dialogInterface -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(view -> {
                String confirmPin = pinConfirm.getText().toString().trim();
                // Compares the trimmed entry with a fixed literal. On a mismatch the field is
                // cleared for another try.
                if (confirmPin.equals("0000")) {
                    dialog.dismiss();
                    simulatePaymentVerificationAndFinalize(phone, idNumber);
                } else {
                    Toast.makeText(ExistingCustomerActivity.this, "Invalid PIN. Please try again.", Toast.LENGTH_SHORT).show();
                    pinConfirm.setText("");
                }
            });
        });
        dialog.show();
    }

    private void simulatePaymentVerificationAndFinalize(String phone, String idNumber) {
        // Kept in a field so that onDestroy can dismiss it if the activity ends during the wait.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Verifying Payment...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // After 4000 ms the progress dialog closes and registration is finalized on the main
        // thread.
        handler.postDelayed(() -> {
            progressDialog.dismiss();
            finalizeRegistration(phone, idNumber);
        }, 4000);
    }

    private void finalizeRegistration(String phone, String idNumber) {
        // Builds two labelled lines separated by a newline, first the phone number and then the
        // validated NIDA or passport number. SuccessActivity receives this string as qrCodeData.
        String qrData = "eSIM Number: " + phone + "\nID Number: " + idNumber;

        Intent intent = new Intent(this, SuccessActivity.class);
        intent.putExtra("customerName", "Existing Customer");
        intent.putExtra("qrCodeData", qrData);
        startActivity(intent);
        // finishAffinity closes this activity and those below it in the task, so Back from
        // SuccessActivity does not reopen the form.
        finishAffinity();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentPhotoTarget", currentPhotoTarget);
        outState.putBoolean("fingerprintScanned", fingerprintScanned);
    }

    @Override
    protected void onDestroy() {
        // Removing every pending callback stops a pending finalizeRegistration from starting
        // SuccessActivity after destruction.
        handler.removeCallbacksAndMessages(null);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Builds a custom dialog with call and email buttons. Each button starts its intent and then
     * dismisses the dialog. A missing mail app is reported with a toast.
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

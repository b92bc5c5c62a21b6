/*
 * Second registration step. It reads the identity fields from the incoming intent and offers four
 * generated phone numbers and an eSIM language choice. It also opens capture screens for
 * fingerprint, passport, visa, face and signature, and finally forwards the collected values to
 * PinAndPaymentActivity. A single onClick dispatches every button by view id. Capture screens are
 * started for a result with separate request codes, and onActivityResult decodes the returned
 * image path into the matching ImageView. The chosen number and language live in fields set by
 * selectNumber and selectLanguage and are read only when Submit is pressed. Captured images are
 * shown on screen but are not added to the Submit intent.
 */
package com.valneno.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class CustomerRegistrationActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * onActivityResult uses these codes to route a returned image to its ImageView, so each must
     * be distinct.
     */
    private static final int CAMERA_REQUEST_PASSPORT = 1001;
    private static final int CAMERA_REQUEST_VISA = 1002;
    private static final int CAMERA_REQUEST_FACE = 1003;
    private static final int SIGNATURE_REQUEST = 1004;
    private static final int CAMERA_REQUEST_FINGERPRINT = 1005;

    private LinearLayout layoutNida, layoutPassport;
    /**
     * Copied from the extras set by the previous screen. Any of them is null if the activity is
     * started without that extra.
     */
    private String idType, idNumber, names, dob;
    /**
     * The four number buttons in order. generateRandomNumbers fills them by index, and onClick
     * tests membership by view id.
     */
    private List<Button> numberButtons;
    private Button btnNumber1, btnNumber2, btnNumber3, btnNumber4;
    private Button btnLangEn, btnLangSw, btnScanFingerprint, btnCapturePassport, btnCaptureVisa, btnCaptureFace, btnSignature, btnSubmit;
    private ImageView imgFingerprint, imgPassport, imgVisa, imgFace, imgSignature;
    /**
     * Null until a number button is tapped, and Submit refuses to continue while it is null.
     */
    private String selectedNumber;
    /**
     * onCreate sets this to "English" through selectLanguage before the user can tap anything.
     */
    private String selectedLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_registration);

        Intent intent = getIntent();
        idType = intent.getStringExtra("id_type");
        idNumber = intent.getStringExtra("id_number");
        names = intent.getStringExtra("names");
        dob = intent.getStringExtra("dob");

        layoutNida = findViewById(R.id.layout_nida_registration);
        layoutPassport = findViewById(R.id.layout_passport_registration);

        btnNumber1 = findViewById(R.id.btn_number_1);
        btnNumber2 = findViewById(R.id.btn_number_2);
        btnNumber3 = findViewById(R.id.btn_number_3);
        btnNumber4 = findViewById(R.id.btn_number_4);
        btnLangEn = findViewById(R.id.btn_lang_en);
        btnLangSw = findViewById(R.id.btn_lang_sw);
        btnScanFingerprint = findViewById(R.id.btn_scan_fingerprint);
        btnCapturePassport = findViewById(R.id.btn_capture_passport);
        btnCaptureVisa = findViewById(R.id.btn_capture_visa);
        btnCaptureFace = findViewById(R.id.btn_capture_face);
        btnSignature = findViewById(R.id.btn_signature);
        btnSubmit = findViewById(R.id.btn_submit);

        imgFingerprint = findViewById(R.id.img_fingerprint);
        imgPassport = findViewById(R.id.img_passport);
        imgVisa = findViewById(R.id.img_visa);
        imgFace = findViewById(R.id.img_face);
        imgSignature = findViewById(R.id.img_signature);

        // The list must be built before generateRandomNumbers and onClick use it.
        numberButtons = new ArrayList<>(Arrays.asList(btnNumber1, btnNumber2, btnNumber3, btnNumber4));
        for (Button btn : numberButtons) {
            btn.setOnClickListener(this);
        }
        btnLangEn.setOnClickListener(this);
        btnLangSw.setOnClickListener(this);
        btnScanFingerprint.setOnClickListener(this);
        btnCapturePassport.setOnClickListener(this);
        btnCaptureVisa.setOnClickListener(this);
        btnCaptureFace.setOnClickListener(this);
        btnSignature.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);


        // Listeners are already attached at this point, but with no ID type the activity finishes
        // before numbers are generated or a language is chosen.
        if (idType == null) {
            Toast.makeText(this, "Error: ID Type not provided.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The constant comes first, so the comparison is null-safe. Any value other than "NIDA"
        // shows the passport section.
        if ("NIDA".equals(idType)) {
            layoutNida.setVisibility(View.VISIBLE);
            layoutPassport.setVisibility(View.GONE);
        } else { // Passport
            layoutNida.setVisibility(View.GONE);
            layoutPassport.setVisibility(View.VISIBLE);
        }

        // Runs on every onCreate, so a recreated activity shows a fresh set of numbers, and
        // selectedNumber starts null again.
        generateRandomNumbers();
        selectLanguage(btnLangEn);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnItemSelectedListener(item -> {
            if (item.getItemId() == R.id.nav_home) {
                Intent homeIntent = new Intent(this, TermsActivity.class);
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

    // Offers four distinct random numbers, each a known prefix followed by six digits
    private void generateRandomNumbers() {
        List<String> prefixes = Arrays.asList("0716", "0717", "0718", "0656", "0676", "0772");
        Random random = new Random();
        Set<String> generatedNumbers = new HashSet<>();

        // The set discards duplicates, so the loop repeats until four different strings exist.
        // With six prefixes and a million suffixes, repeats are rare.
        while (generatedNumbers.size() < 4) {
            String prefix = prefixes.get(random.nextInt(prefixes.size()));
            // %06d zero-pads the draw. For example, 4521 becomes "004521", and with prefix "0716"
            // the full number is "0716004521" (ten characters).
            String remainingDigits = String.format("%06d", random.nextInt(1000000));
            String fullNumber = prefix + remainingDigits;
            generatedNumbers.add(fullNumber);
        }

        // HashSet iteration order follows hashing, not generation order, so button order is
        // effectively arbitrary.
        List<String> numberList = new ArrayList<>(generatedNumbers);
        // The loop is bounded by the button count, so the four-number target above must match the
        // four buttons in numberButtons.
        for (int i = 0; i < numberButtons.size(); i++) {
            numberButtons.get(i).setText(numberList.get(i));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_lang_en || id == R.id.btn_lang_sw) {
            selectLanguage((Button) v);
        } else if (numberButtons.stream().anyMatch(b -> b.getId() == id)) {
            selectNumber((Button) v);
        } else if (id == R.id.btn_scan_fingerprint) {
            // Each capture passes a "shape" extra to CameraActivity. The request code, not the
            // extra, decides which ImageView receives the result.
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("shape", "fingerprint");
            startActivityForResult(intent, CAMERA_REQUEST_FINGERPRINT);
        } else if (id == R.id.btn_capture_passport) {
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("shape", "passport");
            startActivityForResult(intent, CAMERA_REQUEST_PASSPORT);
        } else if (id == R.id.btn_capture_visa) {
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("shape", "visa");
            startActivityForResult(intent, CAMERA_REQUEST_VISA);
        } else if (id == R.id.btn_capture_face) {
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("shape", "face");
            // Only the face capture also sends a "camera" extra.
            intent.putExtra("camera", "front");
            startActivityForResult(intent, CAMERA_REQUEST_FACE);
        } else if (id == R.id.btn_signature) {
            Intent intent = new Intent(this, SignatureActivity.class);
            startActivityForResult(intent, SIGNATURE_REQUEST);
        } else if (id == R.id.btn_submit) {
            // Only the phone number is required before moving on. Captures are not checked, and
            // the language already has its default.
            if (selectedNumber == null) {
                Toast.makeText(this, "Please select a phone number", Toast.LENGTH_SHORT).show();
                return;
            }
            // Extra keys read by PinAndPaymentActivity. The language travels under "esimLanguage"
            // with the value "English" or "Swahili".
            Intent intent = new Intent(this, PinAndPaymentActivity.class);
            intent.putExtra("id_type", idType);
            intent.putExtra("id_number", idNumber);
            intent.putExtra("names", names);
            intent.putExtra("dob", dob);
            intent.putExtra("phone", selectedNumber);
            intent.putExtra("esimLanguage", selectedLanguage);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are ignored, leaving any previously shown
        // image in place.
        if (resultCode == RESULT_OK && data != null) {
            String source = null;

            if (requestCode == CAMERA_REQUEST_PASSPORT) {
                source = data.getStringExtra("imagePath");
                if (source != null) {
                    // BitmapFactory.decodeFile returns null if the file cannot be decoded, and
                    // setting a null bitmap clears the view. The file is decoded at full size,
                    // with no sampling.
                    Bitmap bitmap = BitmapFactory.decodeFile(source);
                    imgPassport.setImageBitmap(bitmap);
                }
            } else if (requestCode == CAMERA_REQUEST_VISA) {
                source = data.getStringExtra("imagePath");
                if (source != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(source);
                    imgVisa.setImageBitmap(bitmap);
                }
            } else if (requestCode == CAMERA_REQUEST_FACE) {
                source = data.getStringExtra("imagePath");
                if (source != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(source);
                    imgFace.setImageBitmap(bitmap);
                }
            } else if (requestCode == SIGNATURE_REQUEST) {
                source = data.getStringExtra("imagePath");
                if (source != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(source);
                    imgSignature.setImageBitmap(bitmap);
                }
            } else if (requestCode == CAMERA_REQUEST_FINGERPRINT) {
                source = data.getStringExtra("imagePath");
                if (source != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(source);
                    imgFingerprint.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Every button's background is reset so exactly one appears selected. selectedNumber takes
     * that button's displayed text.
     */
    private void selectNumber(Button selectedButton) {
        for (Button btn : numberButtons) {
            if (btn == selectedButton) {
                btn.setBackgroundResource(R.drawable.button_background_selected);
                selectedNumber = btn.getText().toString();
            } else {
                btn.setBackgroundResource(R.drawable.button_background_unselected);
            }
        }
    }

    /**
     * Both buttons' backgrounds are set on each call, so only one appears selected. A button with
     * any other id changes nothing.
     */
    private void selectLanguage(Button selectedButton) {
        if (selectedButton.getId() == R.id.btn_lang_en) {
            btnLangEn.setBackgroundResource(R.drawable.button_background_selected);
            btnLangSw.setBackgroundResource(R.drawable.button_background_unselected);
            selectedLanguage = "English";
        } else if (selectedButton.getId() == R.id.btn_lang_sw) {
            btnLangSw.setBackgroundResource(R.drawable.button_background_selected);
            btnLangEn.setBackgroundResource(R.drawable.button_background_unselected);
            selectedLanguage = "Swahili";
        }
    }

    /**
     * Same flow as the dialog on the previous screen, but it uses the dialog_support layout and
     * the btn_call and btn_email ids, which must exist in that layout.
     */
    private void showSupportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_support, null);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();

        Button btnCall = dialogView.findViewById(R.id.btn_call);
        btnCall.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL only fills in the number, so no call is placed without the user.
            intent.setData(Uri.parse("tel:+255000000001"));
            startActivity(intent);
            dialog.dismiss();
        });

        Button btnEmail = dialogView.findViewById(R.id.btn_email);
        btnEmail.setOnClickListener(v -> {
            // If no email app can handle the mailto URI, a toast is shown instead, and the dialog
            // closes in both cases.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:support@app.example"));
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

/*
 * Collects a customer's ID type, ID number, full names and date of birth, checks them, and passes
 * them as intent extras to CustomerRegistrationActivity. The ID-type spinner's listener decides
 * which of the two ID input sections is visible. The Next handler reads the same spinner to decide
 * which field to validate, so both depend on the "NIDA" entry string. A date picker fills the
 * birth-date field. The bottom navigation either restarts at TermsActivity on a cleared task or
 * opens a support dialog with dial and email actions.
 */
package com.valneno.app;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class CustomerInformationActivity extends AppCompatActivity {

    private Spinner spinnerIdType;
    private LinearLayout layoutNida, layoutPassport;
    private EditText edtNida, edtPassport, edtNames, edtDob;
    private Spinner spinnerGender;
    private Button btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_information);

        spinnerIdType = findViewById(R.id.spinner_id_type);
        layoutNida = findViewById(R.id.layout_nida);
        layoutPassport = findViewById(R.id.layout_passport);
        edtNida = findViewById(R.id.edt_nida);
        edtPassport = findViewById(R.id.edt_passport);
        edtNames = findViewById(R.id.edt_names);
        spinnerGender = findViewById(R.id.spinner_gender);
        edtDob = findViewById(R.id.edt_dob);
        btnNext = findViewById(R.id.btn_next);

        // Populate ID Type Spinner
        ArrayAdapter<CharSequence> idTypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.id_types, android.R.layout.simple_spinner_item);
        idTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerIdType.setAdapter(idTypeAdapter);

        // Populate Gender Spinner
        ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(this,
                R.array.gender_options, android.R.layout.simple_spinner_item);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGender.setAdapter(genderAdapter);

        // Toggle fields visibility based on ID Type selection
        spinnerIdType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedType = parent.getItemAtPosition(position).toString();
                // The test uses the text shown from R.array.id_types. Any entry other than exactly
                // "NIDA" is treated as a passport, so renaming that array entry changes this
                // branch and the Next handler together.
                if (selectedType.equals("NIDA")) {
                    layoutNida.setVisibility(View.VISIBLE);
                    layoutPassport.setVisibility(View.GONE);
                } else {
                    layoutNida.setVisibility(View.GONE);
                    layoutPassport.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Date picker for DOB
        edtDob.setOnClickListener(v -> {
            // The dialog always opens at 1 January 2000, not at a previously picked date.
            // DatePickerDialog months are zero-based, so 0 is January.
            int mYear = 2000;
            int mMonth = 0;
            int mDay = 1;

            DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                    (view, year, monthOfYear, dayOfMonth) -> edtDob.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year),
                    mYear, mMonth, mDay);
            datePickerDialog.show();
        });

        btnNext.setOnClickListener(v -> {
            // The spinner text chosen here is forwarded unchanged as the id_type extra, so the
            // next screen relies on the same "NIDA" string.
            String idType = spinnerIdType.getSelectedItem().toString();
            String idNumber;
            if (idType.equals("NIDA")) {
                idNumber = edtNida.getText().toString().trim();
                // Only the length of the trimmed text is compared. The field's characters are not
                // inspected here.
                if (idNumber.length() != 20) {
                    Toast.makeText(this, "NIDA must be exactly 20 digits", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                idNumber = edtPassport.getText().toString().trim();
                if (idNumber.length() != 9) {
                    Toast.makeText(this, "Passport must be exactly 9 characters", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Checks run in order (ID, names, date of birth), and the first failure shows its
            // toast and stops the handler.
            String names = edtNames.getText().toString().trim();
            if (names.isEmpty()) {
                Toast.makeText(this, "Please enter your full names", Toast.LENGTH_SHORT).show();
                return;
            }

            // This text is whatever the picker last wrote, in the day-month-year form built above.
            String dob = edtDob.getText().toString().trim();
            if (dob.isEmpty()) {
                Toast.makeText(this, "Please enter your date of birth", Toast.LENGTH_SHORT).show();
                return;
            }

            // These extra keys must match the ones CustomerRegistrationActivity reads: id_type,
            // id_number, names and dob.
            Intent intent = new Intent(this, CustomerRegistrationActivity.class);
            intent.putExtra("id_type", idType);
            intent.putExtra("id_number", idNumber);
            intent.putExtra("names", names);
            intent.putExtra("dob", dob);
            startActivity(intent);
        });

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnItemSelectedListener(item -> {
            if (item.getItemId() == R.id.nav_home) {
                Intent intent = new Intent(this, TermsActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity in the task, so
                // TermsActivity becomes the root and Back cannot return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                return true;
            } else if (item.getItemId() == R.id.nav_support) {
                showSupportDialog();
                return true;
            }
            // Returning false for any other item leaves it unselected in the navigation bar.
            return false;
        });
    }

    /**
     * Builds the dialog from the custom layout and creates it before wiring the buttons, so each
     * button lambda can dismiss the same instance.
     */
    private void showSupportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_support_custom, null);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();

        Button btnCall = dialogView.findViewById(R.id.btn_call_support);
        btnCall.setOnClickListener(v -> {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:0000000000"));
            startActivity(intent);
            dialog.dismiss();
        });

        Button btnEmail = dialogView.findViewById(R.id.btn_email_support);
        btnEmail.setOnClickListener(v -> {
            // ACTION_SENDTO with a mailto URI limits the handlers to email apps. If none is
            // installed, the catch shows a toast, and the dialog is dismissed either way.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:helpdesk@mail.example"));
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

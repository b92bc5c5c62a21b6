/*
 * Shows a choice between new and existing customer and opens the matching screen when either
 * button is tapped.
 */
package com.valneno.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class UserTypeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they find no views.
        setContentView(R.layout.activity_user_type);

        Button btnNewCustomer = findViewById(R.id.btn_new_customer);
        Button btnExistingCustomer = findViewById(R.id.btn_existing_customer);

        // No finish() is called, so this screen stays on the back stack and Back returns here.
        btnNewCustomer.setOnClickListener(v -> {
            Intent intent = new Intent(UserTypeActivity.this, CustomerInformationActivity.class);
            startActivity(intent);
        });

        btnExistingCustomer.setOnClickListener(v -> {
            Intent intent = new Intent(UserTypeActivity.this, ExistingCustomerActivity.class);
            startActivity(intent);
        });
    }
}

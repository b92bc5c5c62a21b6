package com.valneno.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's first screen and the Home of the bottom navigation: shows the registration's terms.
 */
public class TermsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        Button btnAccept = findViewById(R.id.btn_accept);

        // The terms are not finished, so Back from the customer choice returns to them.
        btnAccept.setOnClickListener(v -> {
            Intent intent = new Intent(TermsActivity.this, UserTypeActivity.class);
            startActivity(intent);
        });
    }
}

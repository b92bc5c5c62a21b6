/*
 * Hosts the signature pad. When Save is pressed, it renders the pad to a PNG file in the app's
 * files directory and finishes with that file's path as the result; a failed write leaves the
 * screen open and shows a message.
 */
package com.valneno.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Lets the customer sign on a SignatureView. Save returns the signature as a PNG file in the
 * result's extra "imagePath".
 */
public class SignatureActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        SignatureView signatureView = findViewById(R.id.signature_view);
        Button btnSave = findViewById(R.id.btn_save);

        btnSave.setOnClickListener(v -> {
            try {
                // Each save gets a fresh, uniquely named file, so an earlier signature file is
                // never overwritten.
                File file = File.createTempFile("signature", ".png", getFilesDir());
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality argument of 100 has no effect. The bitmap
                    // includes the view's background, which gives black strokes on white.
                    signatureView.getSignatureBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                Intent result = new Intent();
                result.putExtra("imagePath", file.getAbsolutePath());
                setResult(RESULT_OK, result);
                finish();
            } catch (IOException e) {
                Toast.makeText(this, "Could not save the signature.", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

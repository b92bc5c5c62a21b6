/*
 * Shows the customer name from the extra "customerName" and renders the extra "qrCodeData" as a
 * 512-by-512 black-and-white QR code. If encoding throws a WriterException, the image stays empty
 * and a message is shown.
 */
package com.valneno.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * The end of both flows: shows the customer's name and a QR code of the extra "qrCodeData".
 */
public class SuccessActivity extends AppCompatActivity {

    /**
     * Width and height in pixels of both the encoded matrix and the displayed bitmap.
     */
    private static final int QR_SIZE = 512;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success);

        TextView txtCustomerName = findViewById(R.id.txt_customer_name);
        ImageView imgQrCode = findViewById(R.id.img_qr_code);

        txtCustomerName.setText(getIntent().getStringExtra("customerName"));

        try {
            BitMatrix matrix = new QRCodeWriter().encode(getIntent().getStringExtra("qrCodeData"),
                    BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
            int[] pixels = new int[QR_SIZE * QR_SIZE];
            for (int y = 0; y < QR_SIZE; y++) {
                for (int x = 0; x < QR_SIZE; x++) {
                    // Pixels are stored row by row, so module (x, y) lands at index y * 512 + x;
                    // for example, x = 3, y = 2 gives index 1027.
                    pixels[y * QR_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            // RGB_565 has no alpha channel but represents pure black and white exactly, which is
            // all the QR code needs.
            imgQrCode.setImageBitmap(Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.RGB_565));
        } catch (WriterException e) {
            Toast.makeText(this, "Could not create the QR code", Toast.LENGTH_SHORT).show();
        }
    }
}

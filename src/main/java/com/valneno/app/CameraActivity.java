/*
 * Opens one camera, shows its preview on a SurfaceView under the OverlayView guide, and when the
 * capture button is pressed takes a JPEG picture. It writes the picture to a file in the app's
 * files directory and finishes with that file's path as the result. The preview needs both an open
 * camera and a created surface, and openCamera and surfaceCreated each call startPreview, so
 * whichever of the two happens last starts it. The camera permission is checked first; a refusal,
 * or no camera facing the wanted way, finishes without a result. The camera is released in
 * onDestroy.
 */
package com.valneno.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes one photo with the OverlayView guide of the extra "shape" over the preview, using the front
 * camera when the extra "camera" is "front". The result's extra "imagePath" is the JPEG file.
 */
public class CameraActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * The open camera. It stays null until openCamera finds one facing the wanted way, and
     * onDestroy releases and clears it.
     */
    private Camera camera;
    // Set once the preview's surface exists.
    private SurfaceHolder previewHolder;
    /**
     * The extra "shape", used both for the overlay and as the prefix of the saved file's name.
     */
    private String shape;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        shape = getIntent().getStringExtra("shape");
        OverlayView overlayView = findViewById(R.id.overlay_view);
        overlayView.setShape(shape);

        SurfaceView preview = findViewById(R.id.camera_preview);
        preview.getHolder().addCallback(this);

        Button btnCapture = findViewById(R.id.btn_capture);
        // Only the JPEG callback is given, so the picture arrives as compressed bytes and goes
        // straight to saveAndFinish.
        btnCapture.setOnClickListener(v -> camera.takePicture(null, null, (data, cam) -> saveAndFinish(data)));

        // A refused permission finishes without a result, which the callers take as cancelled.
        ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), isGranted -> {
                    if (isGranted) {
                        openCamera();
                    } else {
                        Toast.makeText(this, "Camera permission is required.", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
        // The launcher is registered above this check because the Activity Result API needs
        // registration before the activity is started. If the permission is already granted, the
        // camera opens at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    private void openCamera() {
        // Any value of "camera" other than "front", including no value, picks the back camera.
        int facing = "front".equals(getIntent().getStringExtra("camera"))
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop condition stops at the first camera whose facing matches. For example, with a
        // back camera at index 0 and a front one at index 1, "front" opens index 1.
        for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                camera = Camera.open(i);
            }
        }
        if (camera == null) {
            Toast.makeText(this, "No camera found.", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            startPreview();
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        previewHolder = holder;
        startPreview();
    }

    private void startPreview() {
        // Returns until both the camera and the surface exist, so the earlier of the two calls
        // does nothing and the later one starts the preview.
        if (camera == null || previewHolder == null) return;
        try {
            camera.setPreviewDisplay(previewHolder);
            camera.startPreview();
        } catch (IOException e) {
            Toast.makeText(this, "Could not start the camera preview.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
    }

    private void saveAndFinish(byte[] jpeg) {
        try {
            // createTempFile adds a unique part to the name, so each capture gets its own file
            // instead of overwriting the last one.
            File file = File.createTempFile(shape, ".jpg", getFilesDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(jpeg);
            }
            Intent result = new Intent();
            result.putExtra("imagePath", file.getAbsolutePath());
            setResult(RESULT_OK, result);
            finish();
        } catch (IOException e) {
            Toast.makeText(this, "Could not save the picture.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing lets other apps use the camera, and clearing the field keeps a second release
        // from happening.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}

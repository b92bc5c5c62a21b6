/*
 * Drives the photo and signature captures end to end under Robolectric. A shadow camera hands back
 * a fixed JPEG, the capture or signature screen finishes with a file path, and the screen that
 * asked receives it and shows the decoded image. Setup registers a back and a front camera and
 * grants the camera permission, so CameraActivity opens a camera without a prompt unless a test
 * denies it. Native graphics mode makes bitmap encoding, decoding and drawing produce real pixels,
 * which the size and colour checks depend on.
 */
package com.valneno.app;

import static com.valneno.app.Screens.click;
import static com.valneno.app.Screens.dialog;
import static com.valneno.app.Screens.image;
import static com.valneno.app.Screens.next;
import static com.valneno.app.Screens.returnResult;
import static com.valneno.app.Screens.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The photos taken through CameraActivity and the signature drawn on SignatureActivity, back on the
 * screens that asked for them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureTest.JpegCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {

    /** The device's camera: it hands over the test's JPEG picture, as a real camera hands over its own. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static so that setUp can set it before any camera is opened; every takePicture call
         * hands over these same bytes.
         */
        static byte[] picture;
        @RealObject
        private Camera realCamera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is called, and synchronously, so one click on capture runs
            // saveAndFinish at once.
            jpeg.onPictureTaken(picture, realCamera);
        }
    }

    @Before
    public void setUp() {
        // A 40-by-30 solid red image, so the screens' decoded images can be checked as 40 pixels
        // wide and 30 high.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        JpegCamera.picture = jpeg.toByteArray();
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            // Uses the facing constant as the camera id, so the back camera is id 0 and the front
            // one id 1. This lets the facing test compare the last opened id with the facing
            // constants.
            ShadowCamera.addCameraInfo(facing, info);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void registrationPassportPhotoShowsInItsImage() throws Exception {
        CustomerRegistrationActivity registration = registration();
        click(registration, R.id.btn_capture_passport);
        CameraActivity camera = next(registration, CameraActivity.class);
        click(camera, R.id.btn_capture);

        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        String path = shadowOf(camera).getResultIntent().getStringExtra("imagePath");
        // The saved file must hold exactly the bytes the camera handed over.
        assertArrayEquals(JpegCamera.picture, Files.readAllBytes(Paths.get(path)));
        // Once the result goes back, the registration screen decodes the file, which gives the
        // 40-by-30 size checked next.
        returnResult(registration, camera);
        assertEquals(40, image(registration, R.id.img_passport).getWidth());
        assertEquals(30, image(registration, R.id.img_passport).getHeight());
    }

    @Test
    public void existingCustomerFingerprintLetsANidaCustomerSubmit() {
        ExistingCustomerActivity existing = Robolectric.buildActivity(ExistingCustomerActivity.class).setup().get();
        click(existing, R.id.btn_scan_fingerprint);
        CameraActivity camera = next(existing, CameraActivity.class);
        click(camera, R.id.btn_capture);
        returnResult(existing, camera);

        assertEquals(40, image(existing, R.id.img_fingerprint).getWidth());
        // ExistingCustomerTest refuses this same NIDA input for lacking a fingerprint; here a
        // fingerprint was captured, so it passes validation and a dialog appears.
        ExistingCustomerTest.submit(existing, 0, "19900305111110000012", "0716123456");
        assertNotNull(dialog());
    }

    @Test
    public void faceCaptureOpensTheFrontCameraAndOthersTheBack() {
        CustomerRegistrationActivity registration = registration();
        click(registration, R.id.btn_capture_visa);
        next(registration, CameraActivity.class);
        // The visa capture must use the back camera and the face capture the front one.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        click(registration, R.id.btn_capture_face);
        next(registration, CameraActivity.class);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void refusedCameraPermissionFinishesWithoutAResult() {
        // Overrides the grant from setUp, so CameraActivity launches the permission request
        // instead of opening a camera.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CustomerRegistrationActivity registration = registration();
        click(registration, R.id.btn_scan_fingerprint);
        CameraActivity camera = next(registration, CameraActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(camera).getLastRequestedPermission();
        // The request is answered by hand with a denial, and the idle that follows delivers it to
        // the registered callback.
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        Screens.idle();

        assertTrue(camera.isFinishing());
        // No result was set before finish, so the caller sees RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertEquals("Camera permission is required.", toast());
    }

    @Test
    public void signatureStrokesComeBackAsTheSignatureImage() {
        CustomerRegistrationActivity registration = registration();
        click(registration, R.id.btn_signature);
        SignatureActivity pad = next(registration, SignatureActivity.class);
        View view = pad.findViewById(R.id.signature_view);
        // One horizontal stroke from (20, 20) to (200, 20). The lift is a third event, so the path
        // also gets its final lineTo.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200, 20, 0));
        click(pad, R.id.btn_save);

        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(shadowOf(pad).getResultIntent().getStringExtra("imagePath"));
        // The point (100, 20) lies on the 8-pixel stroke and must be black, while (100, 60) lies
        // well off it and must show the white background.
        assertEquals(Color.BLACK, saved.getPixel(100, 20));
        assertEquals(Color.WHITE, saved.getPixel(100, 60));
        returnResult(registration, pad);
        // The signature image keeps the pad's width because the bitmap is made at the view's size.
        assertEquals(view.getWidth(), image(registration, R.id.img_signature).getWidth());
    }

    private static CustomerRegistrationActivity registration() {
        // The registration screen needs an "id_type" extra; without it the screen closes at once.
        Intent intent = new Intent().putExtra("id_type", "Passport");
        return Robolectric.buildActivity(CustomerRegistrationActivity.class, intent).setup().get();
    }
}

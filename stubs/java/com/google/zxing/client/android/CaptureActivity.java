/*
 * Stand-in for the QR scanner screen of zxing's Android app (com.google.zxing.client.android, which no
 * registry serves): only what Activity_Walkthrough_step_4_qrcodescanner uses. The camera is a device and
 * is not rebuilt: its picture is handed in by showToCamera(Bitmap). While the scanner is open every
 * frame is decoded by the served zxing core; a decoded setup code goes on to the Wi-Fi step as the
 * six-digit entry does. e() closes the camera.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.MelbeRel.EnMesh.Activity_Walkthrough_step_4_6digit;
import com.MelbeRel.EnMesh.Activity_Walkthrough_step_5_wificonnecting;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class CaptureActivity extends Activity {
    private static final long FRAME_MS = 200;
    private static final Handler camera = new Handler(Looper.getMainLooper());
    private static Bitmap picture;
    private static CaptureActivity open;

    /** What the camera sees from now on (null: nothing). */
    public static void showToCamera(Bitmap bitmap) {
        picture = bitmap;
    }

    /** Closes the camera: no more frames are decoded. */
    public static void e() {
        camera.removeCallbacksAndMessages(null);
        open = null;
    }

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (open != CaptureActivity.this) return;
            String code = picture == null ? null : decode(picture);
            if (code != null && !Activity_Walkthrough_step_4_6digit.determineSetupType(code).equals("ERROR")) {
                Intent i = new Intent(CaptureActivity.this, Activity_Walkthrough_step_5_wificonnecting.class);
                i.putExtra("ssid", Activity_Walkthrough_step_4_6digit.determineSetupType(code) + code);
                startActivity(i);
                finish();
                return;
            }
            camera.postDelayed(this, FRAME_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("QR");
        setContentView(view);
        open = this;
        camera.postDelayed(frame, FRAME_MS);
    }

    private static String decode(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}

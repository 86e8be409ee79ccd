/*
 * Runs the scan page: opens the back camera once permission is granted, shows its preview on a
 * SurfaceView and decodes each preview frame with ZXing's QR reader, or decodes one image the user
 * picks. The first text found ends the page through finishWithCodes, while errors and the close
 * button end it through finishWithError and cancel, all funnelled into finishWith. The camera is
 * opened in onResume and released in onPause, and the preview starts only once both camera and
 * surface exist. A static reference to the latest page lets the static methods drive its light,
 * album and close actions.
 */
package com.cyravan.mlkitscanner.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.cyravan.mlkitscanner.R;
import com.cyravan.mlkitscanner.callback.OnCameraAnalyserCallback;
import com.cyravan.mlkitscanner.manager.QrScanManager;
import com.cyravan.mlkitscanner.model.ScanConfig;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The scan page: a camera preview whose frames are decoded for QR codes, with close, album and
 * light buttons. It ends with QrScanManager's RESULT_SUCCESS (the codes' texts), RESULT_FAIL (an
 * error text) or RESULT_CANCLE. The static controls act on the page that is open, if any.
 */
public class ScanPreviewActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Request codes that tell the album result apart from the camera permission result.
     */
    private static final int REQUEST_ALBUM = 1;
    private static final int REQUEST_CAMERA = 2;
    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this page, so an older
     * page closing does not unset a newer one.
     */
    private static ScanPreviewActivity sCurrent;

    /**
     * One reader is reused for every frame and image; decode resets it after each attempt.
     */
    private final QRCodeReader mReader = new QRCodeReader();
    /**
     * Live decoding ends the page through this callback with the found codes; the bitmap argument
     * is not used.
     */
    private final OnCameraAnalyserCallback mAnalyserCallback = (bitmap, barcodes) -> finishWithCodes(barcodes);
    private ScanConfig mConfig;
    private Camera mCamera;
    private SurfaceHolder mHolder;
    private boolean mLightOn;
    private TextView mLightButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mn_scan_activity_scan_preview);
        // Falls back to a default config when the caller passed none, because finishWith reads the
        // exit animation from it.
        mConfig = (ScanConfig) getIntent().getSerializableExtra("INTENT_KEY_CONFIG_MODEL");
        if (mConfig == null) {
            mConfig = new ScanConfig.Builder().builder();
        }
        ((SurfaceView) findViewById(R.id.previewView)).getHolder().addCallback(this);
        findViewById(R.id.btn_close).setOnClickListener(v -> cancel());
        findViewById(R.id.btn_photo).setOnClickListener(v -> openAlbum());
        mLightButton = findViewById(R.id.btn_scan_light);
        mLightButton.setOnClickListener(v -> setLight(!mLightOn));
        sCurrent = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            // The answer arrives in onRequestPermissionsResult, which opens the camera only when
            // it was granted.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On denial nothing is done, so the page stays open with no preview until it is closed.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the callback before stopping keeps frames from arriving for a released camera;
        // nulling mCamera lets openCamera reopen it on the next resume.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // Releasing the camera also turns the torch off, so the flag and button are reset to
        // match.
        mLightOn = false;
        showLight();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sCurrent == this) {
            sCurrent = null;
        }
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    private void openCamera() {
        // Guards against opening a second camera when onResume and the permission result both call
        // this.
        if (mCamera != null) {
            return;
        }
        mCamera = Camera.open();
        mCamera.setPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
        // Whichever of the camera and the surface arrives second starts the preview; the first
        // caller returns here.
        if (mCamera == null || mHolder == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            // A failure to attach or start the preview ends the page with RESULT_FAIL and the
            // exception's message.
            finishWithError(e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the holder reference is dropped, so a later startPreview waits until a new surface
        // is created.
        mHolder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The whole frame is decoded, its first width times height bytes read as luminance, so a
        // 640 by 480 frame uses its first 307200 bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = decode(new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false));
        // Frames with no readable code give null and are skipped, so scanning simply continues.
        if (text != null) {
            mAnalyserCallback.onSuccess(null, Collections.singletonList(new Barcode(text)));
        }
    }

    private String decode(LuminanceSource source) {
        try {
            // HybridBinarizer turns the luminance into black and white; ReaderException covers no
            // code found as well as checksum and format errors.
            return mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Resetting in finally clears the reader's state whether or not a code was found.
            mReader.reset();
        }
    }

    private void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_ALBUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or an empty result leaves the page open and scanning.
        if (requestCode != REQUEST_ALBUM || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String text = null;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                // getPixels fills one ARGB int per pixel, row by row, so a 100 by 50 image needs
                // 5000 ints.
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                text = decode(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels));
            }
        } catch (Exception e) {
            // A stream that cannot be opened or read ends the page with RESULT_FAIL.
            finishWithError(e.getMessage());
            return;
        }
        if (text == null) {
            // A picked image with no QR code ends the page with RESULT_FAIL, unlike a camera
            // frame, which is just skipped.
            finishWithError(getString(R.string.mn_scan_no_code));
        } else {
            finishWithCodes(Collections.singletonList(new Barcode(text)));
        }
    }

    private void finishWithCodes(List<Barcode> barcodes) {
        // Preview frames keep arriving after the first code is found, so later hits return here
        // instead of setting the result again.
        if (isFinishing()) {
            return;
        }
        ArrayList<String> texts = new ArrayList<>();
        for (Barcode barcode : barcodes) {
            texts.add(barcode.getRawValue());
        }
        finishWith(QrScanManager.RESULT_SUCCESS,
                new Intent().putStringArrayListExtra(QrScanManager.INTENT_KEY_RESULT_SUCCESS, texts));
    }

    private void finishWithError(String error) {
        finishWith(QrScanManager.RESULT_FAIL, new Intent().putExtra(QrScanManager.INTENT_KEY_RESULT_ERROR, error));
    }

    private void cancel() {
        finishWith(QrScanManager.RESULT_CANCLE, new Intent());
    }

    /**
     * Every exit passes through here so the result is set before finish and the exit animation is
     * applied.
     */
    private void finishWith(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
        // An enter animation of 0 means none for the page shown underneath.
        overridePendingTransition(0, mConfig.getActivityExitAnime());
    }

    private void setLight(boolean on) {
        // With no open camera the request is ignored and the button keeps its state.
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(parameters);
        mLightOn = on;
        showLight();
    }

    private void showLight() {
        // The label names the action a tap will take, so it shows flash_off while the light is on.
        mLightButton.setText(mLightOn ? R.string.flash_off : R.string.flash_on);
        mLightButton.setBackgroundResource(mLightOn
                ? R.drawable.mn_icon_scan_flash_light_on : R.drawable.mn_icon_scan_flash_light_off);
    }

    /**
     * The static controls act on sCurrent and do nothing when no page is open.
     */
    public static boolean isLightOn() {
        return sCurrent != null && sCurrent.mLightOn;
    }

    public static void openScanLight() {
        if (sCurrent != null) {
            sCurrent.setLight(true);
        }
    }

    public static void closeScanLight() {
        if (sCurrent != null) {
            sCurrent.setLight(false);
        }
    }

    public static void openAlbumPage() {
        if (sCurrent != null) {
            sCurrent.openAlbum();
        }
    }

    public static void closeScanPage() {
        if (sCurrent != null) {
            sCurrent.cancel();
        }
    }
}

/*
 * Scans the camera preview for a barcode and returns its text with the phone's position and
 * address. onCreate turns the "scan_mode" extra into zxing hints. onResume opens the camera and
 * onPause releases it. The preview starts only once both the camera and the surface exist, so it
 * starts in whichever of onResume and surfaceCreated runs second. Each frame goes through
 * onPreviewFrame. The first decoded frame stops the preview and hands the text to answer, which
 * geocodes off the UI thread and then sets the result and finishes.
 */
package cn.com.alnevex.kaicheng.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cn.com.alnevex.changancv.tools.ToastUtil;
import cn.com.alnevex.kaicheng.R;
import cn.com.alnevex.kaicheng.application.IMUserApplication;

/**
 * The code scanner (elbeMexCommon "scanBarCode"): reads the camera's preview frames until zxing
 * finds a code in one, then returns its text as "result", with where the phone is: "longitude",
 * "latitude", and the "address" and "city" found there. The "scan_mode" extra takes zxing's mode
 * names (QR_CODE_MODE, ONE_D_MODE, PRODUCT_MODE, DATA_MATRIX_MODE); any other scans every format.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * One reader serves every frame: it keeps the hints set in onCreate, and it is reset after
     * each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceHolder holder;
    private Camera camera;
    /**
     * Together with camera, this flag decides which of onResume and surfaceCreated calls
     * startPreview.
     */
    private boolean hasSurface;
    /**
     * Set on the first decoded frame, so any frame delivered before the callback is removed is
     * ignored.
     */
    private boolean found;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        holder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
        holder.addCallback(this);
        // With no POSSIBLE_FORMATS hint, MultiFormatReader tries every format it supports.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        EnumSet<BarcodeFormat> formats = formatsOf(getIntent().getStringExtra("scan_mode"));
        if (formats != null) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        reader.setHints(hints);
    }

    /**
     * A null result, which a missing extra or any unknown mode also gives, means no restriction.
     * For example, ONE_D_MODE returns the six product formats plus five more, eleven in all.
     */
    private static EnumSet<BarcodeFormat> formatsOf(String mode) {
        EnumSet<BarcodeFormat> product = EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED);
        if ("QR_CODE_MODE".equals(mode)) {
            return EnumSet.of(BarcodeFormat.QR_CODE);
        } else if ("DATA_MATRIX_MODE".equals(mode)) {
            return EnumSet.of(BarcodeFormat.DATA_MATRIX);
        } else if ("PRODUCT_MODE".equals(mode)) {
            return product;
        } else if ("ONE_D_MODE".equals(mode)) {
            // Adding to product in place is fine because the set is built fresh on every call.
            product.addAll(EnumSet.of(BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
                    BarcodeFormat.ITF, BarcodeFormat.CODABAR));
            return product;
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open throws when the camera is busy or unavailable, and returns null when there
        // is no back-facing camera; both cases end below with a toast and finish.
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            ToastUtil.show(this, getString(R.string.capture_no_camera));
            finish();
            return;
        }
        // If the surface is not ready yet, surfaceCreated starts the preview later instead.
        if (hasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        // The callback is cleared before release so no frame reaches onPreviewFrame for a released
        // camera. Nulling camera stops surfaceCreated from using it.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The camera itself is stopped in onPause, not here.
        hasSurface = false;
    }

    private void startPreview() {
        try {
            // If the surface cannot take the preview, the scanner closes just as it does when
            // there is no camera.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            ToastUtil.show(this, getString(R.string.capture_no_camera));
            finish();
            return;
        }
        // This rotates only what is shown; the frame bytes passed to onPreviewFrame keep the
        // sensor's orientation.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    /** One preview frame (NV21: its first width*height bytes are the luminance). */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (found || data == null) {
            return;
        }
        // The whole frame is decoded, with no crop and no mirroring (the final false).
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result;
        try {
            // A ReaderException means this frame held no readable code, so the method returns and
            // waits for the next frame.
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return;
        } finally {
            // Runs after every attempt, whether it succeeded or not.
            reader.reset();
        }
        found = true;
        // Frames stop before the slow location lookup, so no second result can start.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        answer(result.getText());
    }

    /** Looks up where the phone is off the main thread, then returns the result. */
    private void answer(final String text) {
        // Geocoder lookups can block on the network, so they run on this thread instead of the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> location = IMUserApplication.instance().getLocation();
                final Intent data = new Intent();
                data.putExtra("result", text);
                String address = "";
                String city = "";
                // With no fix the map is empty: the latitude and longitude extras are left out,
                // and address and city stay empty strings.
                if (location.containsKey("lat")) {
                    double latitude = Double.parseDouble(location.get("lat"));
                    double longitude = Double.parseDouble(location.get("lng"));
                    data.putExtra("latitude", latitude);
                    data.putExtra("longitude", longitude);
                    try {
                        List<Address> found = new Geocoder(CaptureActivity.this, Locale.getDefault())
                                .getFromLocation(latitude, longitude, 1);
                        if (found != null && !found.isEmpty()) {
                            // getMaxAddressLineIndex is -1 when the address has no lines, which
                            // keeps getAddressLine(0) from being called.
                            address = found.get(0).getMaxAddressLineIndex() >= 0 ? found.get(0).getAddressLine(0) : "";
                            city = found.get(0).getLocality() == null ? "" : found.get(0).getLocality();
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        // No address service: the position is returned without one.
                    }
                }
                data.putExtra("address", address);
                data.putExtra("city", city);
                // setResult and finish run back on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            }
        }).start();
    }
}

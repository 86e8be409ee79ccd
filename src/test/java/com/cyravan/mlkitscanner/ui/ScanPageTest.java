/*
 * Drives the scan page end to end under Robolectric with native graphics. setUp starts a
 * LoginServer backed by the shared KeyServer, grants camera permission and builds a host activity.
 * It then gets a manager from ScanManagerFactory with the key server's address and credentials,
 * starts a scan, and builds ScanPreviewActivity from the intent the host launched for a result.
 * finishPage hands the page's result back to the host, and RecordingScanCallBack turns the outcome
 * into text such as "onSuccess ...", "onCancel" or "onFail ...". The tests feed the page a camera
 * frame, an album image, a close or a light toggle.
 */
package com.cyravan.mlkitscanner.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;

import com.cyravan.mlkitscanner.contract.IScanManager;
import com.cyravan.mlkitscanner.manager.ScanManagerFactory;
import com.cyravan.mlkitscanner.model.MCKInfo;
import com.cyravan.mlkitscanner.model.SignParams;
import com.example.H5PlusPlugin.utils.GsonUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import javax.imageio.ImageIO;

import standin.host.RecordingScanCallBack;
import standin.server.KeyServer;
import standin.server.LoginServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanPageTest {
    private static final String SCAN = "{\"id\":\"t-7\",\"clientid\":\"client-1\"}";
    private final RecordingScanCallBack callback = new RecordingScanCallBack();
    private LoginServer loginServer;
    private Activity host;
    private IScanManager manager;
    private Intent scanIntent;
    private ScanPreviewActivity page;

    @Before
    public void setUp() throws Exception {
        KeyServer keyServer = KeyServer.shared(0);
        loginServer = new LoginServer(0, keyServer);
        // Granted before the page is built so that it can open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        MCKInfo mck = GsonUtils.gsonToBean("{\"ip\":\"127.0.0.1\",\"port\":" + keyServer.getPort()
                + ",\"appID\":\"demo\",\"appSecret\":\"demo-secret\"}", MCKInfo.class);
        manager = ScanManagerFactory.getInstance(host, loginServer.getUrl(), mck,
                GsonUtils.gsonToBean("{\"phone\":\"13800000000\"}", SignParams.class));
        manager.startScan(host, callback);
        // Robolectric records the launch without starting the page, so the page is built by hand
        // from the captured intent.
        scanIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        page = Robolectric.buildActivity(ScanPreviewActivity.class, scanIntent).setup().get();
    }

    @After
    public void tearDown() {
        // Only the per-test login server is closed; the shared key server stays up.
        loginServer.close();
    }

    /** Hands the page's result to the host, as the system does, and waits for the callback. */
    private String finishPage() throws Exception {
        assertTrue(page.isFinishing());
        ShadowActivity pageShadow = shadowOf(page);
        shadowOf(host).receiveResult(scanIntent, pageShadow.getResultCode(), pageShadow.getResultIntent());
        // Waits up to 30000 ms because the login may complete on another thread. Exactly one
        // callback is expected.
        List<String> results = callback.await(30000);
        assertEquals(1, results.size());
        return results.get(0);
    }

    private Camera camera() throws Exception {
        // mCamera is private, so it is read by reflection.
        Field field = ScanPreviewActivity.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(page);
    }

    private static BitMatrix qr(String text, int width, int height) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
    }

    private Uri image(BitMatrix matrix) throws Exception {
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Dark modules become black and light ones white.
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        File file = File.createTempFile("album", ".png");
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file);
    }

    private void pickFromAlbum(Uri uri) {
        manager.openAlbumPage();
        // The album request is started from the page, and the picked image's Uri is delivered back
        // to the page.
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void cameraFrameWithACodeLogsIn() throws Exception {
        Camera camera = camera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix matrix = qr(SCAN, size.width, size.height);
        // Builds an NV21 frame: a full-size luma plane followed by chroma at half that size. For
        // 640x480 that is 307200 + 153600 = 460800 bytes. Chroma is filled with 128, the neutral
        // value, and luma is set to 0 for dark modules and 255 for light ones.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        String result = finishPage();
        // The status "confirmed" comes from the login server's answer.
        assertTrue(result, result.startsWith("onSuccess {\"id\":\"t-7\",\"status\":\"confirmed\""));
    }

    @Test
    public void lightTogglesAndIsReported() throws Exception {
        assertFalse(manager.isLightOn());
        manager.openScanLight();
        assertTrue(manager.isLightOn());
        // The light toggle is expected to set torch mode on the page's camera.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        manager.closeScanLight();
        assertFalse(manager.isLightOn());
    }

    @Test
    public void closingThePageCancels() throws Exception {
        manager.closeScanPage();
        assertEquals("onCancel", finishPage());
    }

    @Test
    public void albumImageWithoutACodeFails() throws Exception {
        // A new BitMatrix has no modules set, so the image is plain white and holds no code.
        pickFromAlbum(image(new BitMatrix(200, 200)));
        assertEquals("onFail 未发现二维码", finishPage());
    }

    @Test
    public void albumImageWithACodeLogsIn() throws Exception {
        pickFromAlbum(image(qr(SCAN, 300, 300)));
        String result = finishPage();
        assertTrue(result, result.startsWith("onSuccess {\"id\":\"t-7\""));
    }
}

/*
 * Drives the scan flow end to end under Robolectric. It starts the key and login servers, grants
 * the camera permission, has a plain Activity call startScan, opens the page from the intent that
 * call started, and saves a screenshot. It then feeds the QR image either as an NV21 preview frame
 * through the camera shadow, with the camera read from the page's private mCamera field, or as an
 * album result. Finally it hands the page's result back to the launching Activity and prints what
 * the callback recorded within 30 seconds.
 */
package standin.host;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;

import com.cyravan.mlkitscanner.contract.IScanManager;
import com.cyravan.mlkitscanner.manager.ScanManagerFactory;
import com.cyravan.mlkitscanner.model.MCKInfo;
import com.cyravan.mlkitscanner.model.SignParams;
import com.cyravan.mlkitscanner.ui.ScanPreviewActivity;
import com.example.H5PlusPlugin.utils.GsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import standin.server.KeyServer;
import standin.server.LoginServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Example host of the scan page (Robolectric is the Android host, its camera shadow the camera):
 * an Activity calls startScan as an app would, with the key server (127.0.0.1:9410) and login
 * server (127.0.0.1:9411) running; the QR image -Dimage is fed to the page as a camera frame, or
 * with -Dalbum=true as the album pick; it prints the callback and saves the page as PNG
 * (-Dscreenshot, default target/scan-page.png).
 * mvn -B test -Dtest=ScanHost -Dimage=/path/to/qr.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanHost {
    @Test
    public void run() throws Exception {
        KeyServer keyServer = KeyServer.shared(Integer.getInteger("keyserver.port", 9410));
        try (LoginServer loginServer = new LoginServer(Integer.getInteger("loginserver.port", 9411), keyServer)) {
            RecordingScanCallBack callback = new RecordingScanCallBack();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            Activity app = Robolectric.buildActivity(Activity.class).setup().get();
            MCKInfo mck = GsonUtils.gsonToBean("{\"ip\":\"127.0.0.1\",\"port\":" + keyServer.getPort() + ",\"appID\":\""
                    + KeyServer.DEFAULT_APP_ID + "\",\"appSecret\":\"" + KeyServer.DEFAULT_APP_SECRET + "\"}", MCKInfo.class);
            IScanManager manager = ScanManagerFactory.getInstance(app, loginServer.getUrl(), mck,
                    GsonUtils.gsonToBean(System.getProperty("signParams", "{\"phone\":\"13800000000\"}"), SignParams.class));
            manager.startScan(app, callback);
            Intent scanIntent = shadowOf(app).getNextStartedActivityForResult().intent;
            ScanPreviewActivity page = Robolectric.buildActivity(ScanPreviewActivity.class, scanIntent).setup().get();
            screenshot(page.getWindow().getDecorView(), new File(System.getProperty("screenshot", "target/scan-page.png")));

            File imageFile = new File(System.getProperty("image"));
            if (Boolean.getBoolean("album")) {
                manager.openAlbumPage();
                Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
                shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imageFile)));
            } else {
                Field field = ScanPreviewActivity.class.getDeclaredField("mCamera");
                field.setAccessible(true);
                Camera camera = (Camera) field.get(page);
                Camera.Size size = camera.getParameters().getPreviewSize();
                shadowOf(camera).invokePreviewCallback(frame(ImageIO.read(imageFile), size.width, size.height));
            }
            shadowOf(app).receiveResult(scanIntent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
            callback.await(30000).forEach(System.out::println);
        }
    }

    /** The image scaled into an NV21 frame of the preview size: its luminance, then neutral colour. */
    private static byte[] frame(BufferedImage image, int width, int height) {
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setColor(java.awt.Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        int side = Math.min(width, height);
        graphics.drawImage(image, (width - side) / 2, (height - side) / 2, side, side, null);
        graphics.dispose();
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        scaled.getRaster().getDataElements(0, 0, width, height, frame);
        return frame;
    }

    private static void screenshot(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + file.getAbsolutePath());
    }
}

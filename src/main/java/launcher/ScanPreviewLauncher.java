package launcher;

import android.app.Activity;
import android.content.Intent;

import com.cyravan.mlkitscanner.model.ScanConfig;
import com.cyravan.mlkitscanner.ui.ScanPreviewActivity;

import result.ResultCallback;
import result.ResultLauncher;

/**
 * Static entry points that need no instance. The page controls below only delegate to static
 * methods of ScanPreviewActivity.
 */
public class ScanPreviewLauncher {

    /**
     * [原有核心API] 开启一个自带的扫码相机预览页面，并监听其扫码回调
     * [Core API] Launch ScanPreviewActivity and obtain the scan result callback afterwards.
     * @param activity 调起方
     * @param config 参数配置
     * @param callback 回调参入
     */
    public static void startScanPreview(Activity activity, ScanConfig config, ResultCallback callback) {
        // A null config falls back to a default built by the Builder, so the getActivityOpenAnime
        // call below never sees null.
        if (null == config) {
            config = new ScanConfig.Builder().builder();
        }
        Intent intent = new Intent(activity.getApplicationContext(), ScanPreviewActivity.class);
        intent.putExtra("INTENT_KEY_CONFIG_MODEL", config);
        new ResultLauncher(activity).launch(intent, callback);
        // Must come after launch, because Android applies the override to the transition just
        // started. The preview page enters with the configured animation while the calling page
        // fades out.
        activity.overridePendingTransition(config.getActivityOpenAnime(), android.R.anim.fade_out);
    }

    /**
     * [核心组件化支持API] 判断扫码预览页的闪光灯是否处于打开状态
     * [Core API] Used to judge whether the flashlight of scanner-view is on;
     *
     * @return true if the flashlight is on
     */
    public static boolean isLightOn() {
        return ScanPreviewActivity.isLightOn();
    }

    /**
     * [核心组件化支持API] 关闭扫码预览页
     * [Core API] Used to close the scanner-view page;
     */
    public static void closeScanPage() {
        ScanPreviewActivity.closeScanPage();
    }

    /**
     * [核心组件化支持API] 打开系统相册Page
     * [Core API] Used to open system album;
     */
    public static void openAlbumPage() {
        ScanPreviewActivity.openAlbumPage();
    }

    /**
     * [核心组件化支持API] 打开预览页闪光灯
     * [Core API] Used to open scanner-view flashlight;
     */
    public static void openScanLight() {
        ScanPreviewActivity.openScanLight();
    }

    /**
     * [核心组件化支持API] 关闭预览页闪光灯
     * [Core API] Used to close scanner-view flashlight;
     */
    public static void closeScanLight() {
        ScanPreviewActivity.closeScanLight();
    }
}

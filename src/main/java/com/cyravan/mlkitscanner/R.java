package com.cyravan.mlkitscanner;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static final int mn_scan_activity_bottom_in = 2130772010;
        public static final int mn_scan_activity_bottom_out = 2130772011;
    }

    public static final class string {
        private string() {
        }

        public static final int flash_on = 2131624231;
        public static final int s_cancel = 2131624234;
    }

    public static final class style {
        private style() {
        }

        public static final int MNScanAnimation = 2131689643;
        public static final int MNScanCaptureTheme = 2131689644;
    }

    public static final class layout {
        private layout() {
        }

        public static final int mn_scan_action_menu = 2131361866;
        public static final int mn_scan_activity_scan_preview = 2131361867;
        public static final int mn_scan_result_point_item_view = 2131361868;
        public static final int mn_scan_result_point_view = 2131361869;
    }

    public static final class id {
        private id() {
        }

        public static final int action_menu_view = 2131165237;
        public static final int btn_close = 2131165271;
        public static final int btn_photo = 2131165274;
        public static final int btn_scan_light = 2131165275;
        public static final int fakeStatusBar = 2131165357;
        public static final int fakeStatusBar2 = 2131165358;
        public static final int fl_result_point_root = 2131165371;
        public static final int iv_point_arrow = 2131165402;
        public static final int iv_point_bg = 2131165403;
        public static final int iv_scan_light = 2131165404;
        public static final int iv_show_result = 2131165405;
        public static final int ll_custom_view = 2131165416;
        public static final int previewView = 2131165447;
        public static final int result_point_view = 2131165458;
        public static final int rl_act_root = 2131165464;
        public static final int rl_default_menu = 2131165465;
        public static final int rl_result_root = 2131165467;
        public static final int rl_root = 2131165468;
        public static final int tv_cancle = 2131165548;
        public static final int tv_scan_light = 2131165555;
        public static final int viewfinderView = 2131165562;
    }

    public static final class color {
        private color() {
        }

        public static final int mn_scan_viewfinder_laser = 2130968670;
        public static final int mn_scan_viewfinder_laser_result_point = 2130968671;
        public static final int mn_scan_viewfinder_laser_result_point_border = 2130968672;
        public static final int mn_scan_viewfinder_mask = 2130968673;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int mn_icon_scan_close = 2131099844;
        public static final int mn_icon_scan_default_result_point_arrow = 2131099845;
        public static final int mn_icon_scan_flash_light_off = 2131099846;
        public static final int mn_icon_scan_flash_light_on = 2131099847;
        public static final int mn_icon_scan_photo = 2131099848;
        public static final int mn_scan_icon_thumb = 2131099849;
        public static final int mn_scan_icon_zoom_in = 2131099850;
        public static final int mn_scan_icon_zoom_out = 2131099851;
        public static final int mn_scan_result_point_default = 2131099852;
    }

    public static final class raw {
        private raw() {
        }

        public static final int mn_scan_beep = 2131558400;
    }
}

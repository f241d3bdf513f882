package com.welvatec.lematrix;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int accent = 0x7f050019;
        public static int bottom_nav_item = 0x7f050022;
        public static int darkAccent = 0x7f050031;
        public static int darkBar = 0x7f050032;
        public static int darkBg = 0x7f050033;
        public static int darkCard = 0x7f050034;
        public static int darkRail = 0x7f050035;
        public static int darkStroke = 0x7f050036;
        public static int darkText = 0x7f050037;
        public static int darkText2 = 0x7f050038;
        public static int darkTextDim = 0x7f050039;
        public static int darkTextMuted = 0x7f05003a;
        public static int primary = 0x7f0502fb;
        public static int primary_dark = 0x7f0502fc;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_add = 0x7f070086;
        public static int ic_back = 0x7f070088;
        public static int ic_exit = 0x7f070091;
        public static int ic_info = 0x7f070092;
        public static int ic_nav_home = 0x7f07009b;
        public static int ic_nav_manage = 0x7f07009c;
        public static int ic_refresh = 0x7f07009d;
        public static int ic_search = 0x7f07009e;
        public static int ic_settings = 0x7f0700a0;
        public static int spinner_bg = 0x7f0700ea;
        public static int spinner_bg_dark = 0x7f0700eb;
        public static int terminal_tab_bg = 0x7f0700ec;
        public static int terminal_tab_bg_active = 0x7f0700ed;
    }

    public static final class id {
        private id() {
        }

        public static int bottomNav = 0x7f08005e;
        public static int btnEmptySearch = 0x7f080063;
        public static int btnModeGrid = 0x7f080064;
        public static int btnModeList = 0x7f080065;
        public static int btnRetry = 0x7f080066;
        public static int catContent = 0x7f08006c;
        public static int catSummary = 0x7f08006d;
        public static int catTitle = 0x7f08006e;
        public static int categoryScreen = 0x7f08006f;
        public static int consoleHost = 0x7f080084;
        public static int consoleScreen = 0x7f080085;
        public static int contentPages = 0x7f080089;
        public static int emptyPanel = 0x7f0800bb;
        public static int errorPanel = 0x7f0800c0;
        public static int errorText = 0x7f0800c1;
        public static int etFilter = 0x7f0800c3;
        public static int homeContent = 0x7f0800e5;
        public static int homeScreen = 0x7f0800e6;
        public static int localScreen = 0x7f080103;
        public static int manageList = 0x7f080105;
        public static int manageScreen = 0x7f080106;
        public static int menuAdd = 0x7f080120;
        public static int menuManage = 0x7f080121;
        public static int menuRefresh = 0x7f080122;
        public static int menuSearch = 0x7f080123;
        public static int menuSettings = 0x7f080124;
        public static int nav_cat_matrix = 0x7f080147;
        public static int nav_home = 0x7f080148;
        public static int nav_local = 0x7f080149;
        public static int offlinePanel = 0x7f08015d;
        public static int offlineText = 0x7f08015e;
        public static int progress = 0x7f080181;
        public static int rail = 0x7f080185;
        public static int railScroll = 0x7f080186;
        public static int railTerminals = 0x7f080187;
        public static int railToggle = 0x7f080188;
        public static int searchProgress = 0x7f08019d;
        public static int toolbar = 0x7f0801f4;
        public static int toolbarTitle = 0x7f0801f5;
        public static int tvSummary = 0x7f080204;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
        public static int content_pages = 0x7f0b001d;
        public static int spinner_dropdown_dark = 0x7f0b006c;
        public static int spinner_item_dark = 0x7f0b006d;
    }

    public static final class menu {
        private menu() {
        }

        public static int bottom_nav = 0x7f0d0000;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_background = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
    }

    public static final class string {
        private string() {
        }

        public static int about = 0x7f10001b;
        public static int about_body = 0x7f10001c;
        public static int add_selected_n = 0x7f10001d;
        public static int added_n = 0x7f10001e;
        public static int already_added = 0x7f10001f;
        public static int app_name = 0x7f100021;
        public static int cancel = 0x7f100030;
        public static int category_auto = 0x7f100031;
        public static int category_count_section = 0x7f100032;
        public static int category_decode = 0x7f100033;
        public static int category_matrix = 0x7f100034;
        public static int category_page_title = 0x7f100035;
        public static int category_player = 0x7f100036;
        public static int category_splice = 0x7f100037;
        public static int category_unknown = 0x7f100038;
        public static int close = 0x7f10003d;
        public static int confirm_exit = 0x7f10003e;
        public static int confirm_remove = 0x7f10003f;
        public static int connect_failed = 0x7f100040;
        public static int default_name_splice = 0x7f100041;
        public static int device_info = 0x7f100042;
        public static int device_info_app = 0x7f100043;
        public static int device_info_ip = 0x7f100044;
        public static int device_info_model = 0x7f100045;
        public static int device_info_os = 0x7f100046;
        public static int device_info_screen = 0x7f100047;
        public static int device_info_server = 0x7f100048;
        public static int download_failed = 0x7f100049;
        public static int download_saved = 0x7f10004a;
        public static int download_started = 0x7f10004b;
        public static int err_invalid_ip = 0x7f10004c;
        public static int err_invalid_ip_field = 0x7f10004d;
        public static int exit = 0x7f100050;
        public static int hint_ip = 0x7f100055;
        public static int hint_name = 0x7f100056;
        public static int home_empty_hint = 0x7f100057;
        public static int home_empty_title = 0x7f100058;
        public static int home_summary = 0x7f100059;
        public static int ip_applying = 0x7f10005b;
        public static int ip_change_fail = 0x7f10005c;
        public static int ip_change_ok = 0x7f10005d;
        public static int ip_conflict_tag = 0x7f10005e;
        public static int ip_conflict_target = 0x7f10005f;
        public static int ip_edit_title = 0x7f100060;
        public static int ip_gw_required = 0x7f100061;
        public static int ip_probe_fail = 0x7f100062;
        public static int ip_suffix_local = 0x7f100063;
        public static int ip_suffix_virtual = 0x7f100064;
        public static int label_category = 0x7f100066;
        public static int label_gw = 0x7f100067;
        public static int label_mac = 0x7f100068;
        public static int label_mask = 0x7f100069;
        public static int label_new_ip = 0x7f10006a;
        public static int lang_en = 0x7f10006b;
        public static int lang_system = 0x7f10006c;
        public static int lang_zh = 0x7f10006d;
        public static int language = 0x7f10006e;
        public static int load_timeout = 0x7f10006f;
        public static int local_control = 0x7f100070;
        public static int manage_empty = 0x7f100081;
        public static int manage_filter_hint = 0x7f100082;
        public static int manual_add = 0x7f100083;
        public static int manual_add_title = 0x7f100084;
        public static int mode_local_hint = 0x7f10009b;
        public static int mode_local_off = 0x7f10009c;
        public static int mode_local_on = 0x7f10009d;
        public static int mode_toggle = 0x7f10009e;
        public static int mode_web_hint = 0x7f10009f;
        public static int modify_ip = 0x7f1000a0;
        public static int move_down = 0x7f1000a1;
        public static int move_up = 0x7f1000a2;
        public static int nav_home = 0x7f1000e1;
        public static int no = 0x7f1000e2;
        public static int not_connected = 0x7f1000e3;
        public static int offline = 0x7f1000e4;
        public static int online = 0x7f1000e5;
        public static int open_control = 0x7f1000e6;
        public static int probe_alive = 0x7f1000ec;
        public static int probe_hit = 0x7f1000ed;
        public static int probe_miss = 0x7f1000ee;
        public static int probe_type = 0x7f1000ef;
        public static int probing = 0x7f1000f0;
        public static int refresh = 0x7f1000f1;
        public static int remove = 0x7f1000f2;
        public static int rename = 0x7f1000f3;
        public static int rename_fail_title = 0x7f1000f4;
        public static int rename_ok_fmt = 0x7f1000f5;
        public static int rename_pushing = 0x7f1000f6;
        public static int rename_title = 0x7f1000f7;
        public static int retry = 0x7f1000f8;
        public static int search_cancelled = 0x7f1000f9;
        public static int search_devices = 0x7f1000fa;
        public static int search_empty = 0x7f1000fb;
        public static int search_no_new = 0x7f1000fd;
        public static int search_result_hint = 0x7f1000fe;
        public static int search_result_title = 0x7f1000ff;
        public static int searching = 0x7f100101;
        public static int select_all = 0x7f100104;
        public static int select_none = 0x7f100105;
        public static int server_local_label = 0x7f100106;
        public static int settings = 0x7f100107;
        public static int terminal_add = 0x7f10010b;
        public static int terminal_add_ok = 0x7f10010c;
        public static int terminal_manage = 0x7f10010d;
        public static int terminal_offline_hint = 0x7f10010e;
        public static int unknown = 0x7f10010f;
        public static int view_grid = 0x7f100110;
        public static int view_list = 0x7f100111;
        public static int yes = 0x7f100112;
    }

    public static final class style {
        private style() {
        }

        public static int ThemeOverlay_LeControl_Dialogs = 0x7f11027f;
        public static int Theme_LeControl = 0x7f110227;
    }

    public static final class xml {
        private xml() {
        }

        public static int locales_config = 0x7f130000;
    }
}

package com.synotor.sdk;

public final class R {
    public static final class anim {
        public static final int rotate = 2131034126;
        public static final int slide_in_at_bottom = 2131034127;
        public static final int slide_out_at_bottom = 2131034128;
    }

    public static final class attr {
        public static final int layoutManager = 2130772224;
        public static final int reverseLayout = 2130772226;
        public static final int spanCount = 2130772225;
        public static final int stackFromEnd = 2130772227;
    }

    public static final class bool {
        public static final int is_portrait = 2131230723;
        public static final int is_tablet = 2131230724;
    }

    public static final class color {
        public static final int synotor_accent = 2131493024;
        public static final int synotor_accent_opacity = 2131493025;
        public static final int synotor_dark_full = 2131493026;
        public static final int synotor_dark_opacity = 2131493027;
        public static final int synotor_primary = 2131493028;
        public static final int synotor_primary_dark = 2131493029;
        public static final int synotor_text = 2131493030;
        public static final int synotor_white = 2131493031;
    }

    public static final class dimen {
        public static final int applet_text_message = 2131296344;
        public static final int applet_text_title = 2131296345;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131296408;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131296409;
        public static final int item_touch_helper_swipe_escape_velocity = 2131296410;
        public static final int live_preview_border_stroke = 2131296411;
        public static final int recorder_bar = 2131296431;
        public static final int recorder_btn = 2131296432;
        public static final int recorder_dialog_button = 2131296433;
        public static final int recorder_dialog_text = 2131296434;
        public static final int recorder_space = 2131296435;
        public static final int recorder_space_big = 2131296436;
        public static final int recorder_space_huge = 2131296437;
        public static final int recorder_space_huge2 = 2131296438;
        public static final int recorder_text = 2131296439;
        public static final int recorder_total = 2131296440;
        public static final int size_01 = 2131296447;
        public static final int size_015 = 2131296448;
        public static final int size_02 = 2131296449;
        public static final int size_03 = 2131296450;
        public static final int size_04 = 2131296451;
        public static final int size_05 = 2131296452;
        public static final int size_08 = 2131296453;
        public static final int size_10 = 2131296454;
        public static final int tooltip_max_width = 2131296463;
        public static final int tooltip_pointer = 2131296464;
    }

    public static final class drawable {
        public static final int drawable_rect_white_corner_radius = 2130837691;
        public static final int drawable_tooltip_bg = 2130837692;
        public static final int ic_synotor_logo = 2130837838;
        public static final int ic_synotor_logo_disabled = 2130837839;
        public static final int ic_synotor_logo_selector = 2130837840;
        public static final int ic_wm_logo = 2130837841;
        public static final int record_btn_reselect_active = 2130837886;
        public static final int record_btn_reselect_disabled = 2130837887;
        public static final int record_btn_reselect_selector = 2130837888;
        public static final int record_ic_approve = 2130837889;
        public static final int record_ic_cancel = 2130837890;
        public static final int record_ic_cancel_disabled = 2130837891;
        public static final int record_ic_cancel_selector = 2130837892;
        public static final int record_ic_connecting = 2130837893;
        public static final int record_ic_error = 2130837894;
        public static final int record_ic_navigate = 2130837895;
        public static final int record_ic_too_big = 2130837896;
        public static final int record_img_connecting = 2130837897;
        public static final int record_img_device_illustration = 2130837898;
        public static final int record_img_like = 2130837899;
        public static final int record_img_tutorial = 2130837900;
        public static final int xml_recorder_approve_btn = 2130837931;
        public static final int xml_recorder_dialog_btn = 2130837932;
        public static final int xml_recorder_dialog_view = 2130837933;
        public static final int xml_recorder_view_selected = 2130837934;
    }

    public static final class id {
        public static final int bg = 2131558569;
        public static final int imageView = 2131558742;
        public static final int item_touch_helper_previous_elevation = 2131558409;
        public static final int ivDevice = 2131558743;
        public static final int mBtnFailed = 2131558760;
        public static final int mBtnReselect = 2131558758;
        public static final int mBtnSuccess = 2131558761;
        public static final int mCta = 2131558739;
        public static final int mIvApprove = 2131558753;
        public static final int mIvCancel = 2131558750;
        public static final int mIvLoadingRotate = 2131558741;
        public static final int mIvLogo = 2131558755;
        public static final int mIvNavigate = 2131558747;
        public static final int mLlApprove = 2131558752;
        public static final int mLlCancel = 2131558749;
        public static final int mLlContainer = 2131558745;
        public static final int mLlNavigate = 2131558746;
        public static final int mLlReselect = 2131558756;
        public static final int mTvApprove = 2131558754;
        public static final int mTvCancel = 2131558751;
        public static final int mTvMessage = 2131558572;
        public static final int mTvNavigate = 2131558748;
        public static final int mTvReselectBottom = 2131558759;
        public static final int mTvReselectTop = 2131558757;
        public static final int mTvTitle = 2131558571;
        public static final int mVgBar = 2131558744;
        public static final int mWmPbLoading = 2131558640;
        public static final int mWmTvLoading = 2131558641;
        public static final int onItemClick = 2131558411;
        public static final int onRecyclerItemClick = 2131558412;
        public static final int onTouch = 2131558413;
        public static final int onViewSelectedBg = 2131558414;
        public static final int onViewSelectedBorderView = 2131558415;
        public static final int orgBackground = 2131558416;
        public static final int showcase_title_id = 2131558419;
        public static final int snackWebView = 2131558570;
        public static final int tvMessage = 2131558740;
    }

    public static final class integer {
        public static final int anim_duration_long = 2131427335;
        public static final int anim_duration_medium = 2131427336;
        public static final int anim_duration_short = 2131427337;
        public static final int leak_canary_max_stored_leaks = 2131427343;
        public static final int spotlight_default_height_percent = 2131427328;
        public static final int spotlight_default_width_percent = 2131427329;
    }

    public static final class layout {
        public static final int applet_so_alert_dialog = 2130968607;
        public static final int applet_so_alert_full = 2130968608;
        public static final int applet_so_snackbar = 2130968609;
        public static final int applet_spotlight_text = 2130968610;
        public static final int applet_tooltip_view = 2130968611;
        public static final int editor_acitivty = 2130968642;
        public static final int record_dialog_capture = 2130968681;
        public static final int record_dialog_error_generic = 2130968682;
        public static final int record_dialog_establishing_connection = 2130968683;
        public static final int record_dialog_successful_capture = 2130968684;
        public static final int record_dialog_too_big = 2130968685;
        public static final int recorder_bar_view = 2130968686;
        public static final int recorder_dialog_view = 2130968687;
        public static final int synotor_activity = 2130968706;
    }

    public static final class string {
        public static final int app_name = 2131165545;
        public static final int record_dialog_cancel_body = 2131165607;
        public static final int record_dialog_cancel_title = 2131165608;
        public static final int record_state_started = 2131165609;
        public static final int record_state_stopped = 2131165610;
        public static final int recorder_dialog_cancel_connection = 2131165611;
        public static final int recorder_dialog_element_is_too_big = 2131165612;
        public static final int recorder_dialog_error_establish_connection = 2131165613;
        public static final int recorder_dialog_error_no_preview = 2131165614;
        public static final int recorder_dialog_establishing_connection = 2131165615;
        public static final int recorder_dialog_ok_got_it = 2131165616;
        public static final int recorder_dialog_reselect = 2131165617;
        public static final int recorder_dialog_selection_button_cancel = 2131165618;
        public static final int recorder_dialog_selection_button_save_and_close = 2131165619;
        public static final int recorder_dialog_selection_title = 2131165620;
        public static final int recorder_dialog_tutorial = 2131165621;
        public static final int recorder_dialog_tutorial_button = 2131165622;
        public static final int recorder_dialog_tutorial_title = 2131165623;
    }

    public static final class style {
        public static final int AppletMessage = 2131361935;
        public static final int AppletTitle = 2131361936;
        public static final int RecordDialogAction = 2131362023;
        public static final int RecordDialogAction_Error = 2131362024;
        public static final int RecordDialogContainer = 2131362025;
        public static final int RecordDialogFullScreen = 2131362026;
        public static final int RecordDialogMessage = 2131362027;
        public static final int RecordDialogSeparator = 2131362028;
        public static final int RecordDialogSpace = 2131362029;
        public static final int SynoTor_AppTheme_SO_Dialog = 2131362111;
        public static final int SynoTor_AppTheme_SO_Full = 2131362112;
        public static final int SynoTor_AppTheme_Transparent = 2131362113;
    }

    public static final class styleable {
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 1;
        public static final int RecyclerView_reverseLayout = 3;
        public static final int RecyclerView_spanCount = 2;
        public static final int RecyclerView_stackFromEnd = 4;
        public static final int[] RecyclerView = {16842948, 2130772224, 2130772225, 2130772226, 2130772227};
    }
}

package cn.lantavex.bu4g;

public final class R {

    public static final class color {
        public static final int activity_bg = 2131099675;
        public static final int btn_share_pressed = 2131099688;
        public static final int colorAccent = 2131099697;
        public static final int colorPrimary = 2131099698;
        public static final int colorPrimaryDark = 2131099699;
        public static final int line = 2131099748;
        public static final int result_list_line = 2131100413;
        public static final int speed_list_gray = 2131100420;
        public static final int speed_list_green = 2131100421;
        public static final int speed_list_title_gray = 2131100422;
        public static final int speedboard_gray = 2131100423;
        public static final int speedboard_orange = 2131100424;
        public static final int yellow_widget = 2131100433;

        private color() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165265;
        public static final int activity_vertical_margin = 2131165266;
        public static final int default_item_height = 2131165281;
        public static final int default_padding = 2131165282;
        public static final int main_row_padding = 2131165737;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int block_bg = 2131230842;
        public static final int block_bg2 = 2131230843;
        public static final int btn_bg = 2131230846;
        public static final int btn_result_disable = 2131230855;
        public static final int btn_result_normal = 2131230856;
        public static final int btn_result_pressed = 2131230857;
        public static final int btn_test_normal = 2131230858;
        public static final int btn_test_pressed = 2131230859;
        public static final int dash_board = 2131230860;
        public static final int dash_board_indicator = 2131230861;
        public static final int ic_launcher_background = 2131230877;
        public static final int ic_launcher_foreground = 2131230878;
        public static final int remote_intro = 2131230960;
        public static final int sample = 2131230961;
        public static final int sl_btn_result = 2131230962;
        public static final int sl_btn_test = 2131230963;
        public static final int spinner_bg = 2131230964;
        public static final int spinner_pressed_bg = 2131230965;
        public static final int toolbar_bg = 2131230967;

        private drawable() {
        }
    }

    public static final class id {
        public static final int about = 2131296274;
        public static final int altitude = 2131296337;
        public static final int area = 2131296344;
        public static final int area_table = 2131296345;
        public static final int area_table_r1 = 2131296346;
        public static final int area_table_r2 = 2131296347;
        public static final int area_table_r3 = 2131296348;
        public static final int arfcn = 2131296349;
        public static final int bmapView = 2131296364;
        public static final int btn_speed_test = 2131296370;
        public static final int btn_submit_report = 2131296371;
        public static final int cb_privacy = 2131296377;
        public static final int cell_panel = 2131296378;
        public static final int cellid = 2131296379;
        public static final int change_mode_btn = 2131296388;
        public static final int checkbox = 2131296389;
        public static final int code_btn = 2131296398;
        public static final int commit = 2131296400;
        public static final int commit_label = 2131296401;
        public static final int download_manual = 2131296438;
        public static final int e_rru = 2131296448;
        public static final int edit_code = 2131296454;
        public static final int edit_phone = 2131296455;
        public static final int enable_remote = 2131296460;
        public static final int full_image = 2131296485;
        public static final int h_accuracy = 2131296495;
        public static final int history_cellid = 2131296499;
        public static final int history_header = 2131296500;
        public static final int history_load = 2131296501;
        public static final int history_panel = 2131296502;
        public static final int history_row_cellid = 2131296503;
        public static final int history_row_village = 2131296504;
        public static final int history_time = 2131296505;
        public static final int history_village = 2131296506;
        public static final int history_village_label = 2131296507;
        public static final int iv_speed_board = 2131296527;
        public static final int iv_speed_indicator = 2131296528;
        public static final int l_rru = 2131296531;
        public static final int label_area = 2131296532;
        public static final int latitude = 2131296534;
        public static final int list = 2131296542;
        public static final int ll_test_btn = 2131296545;
        public static final int longitude = 2131296551;
        public static final int mobile = 2131296581;
        public static final int mode = 2131296582;
        public static final int network = 2131296621;
        public static final int pci = 2131296662;
        public static final int photo_hint = 2131296665;
        public static final int photo_panel = 2131296666;
        public static final int pic = 2131296667;
        public static final int pic_button = 2131296668;
        public static final int pic_desc = 2131296669;
        public static final int pic_sample = 2131296670;
        public static final int pic_time = 2131296671;
        public static final int pic_title = 2131296672;
        public static final int pick = 2131296673;
        public static final int picture_container = 2131296674;
        public static final int picture_text = 2131296675;
        public static final int privacy = 2131296680;
        public static final int privacy_agree = 2131296681;
        public static final int privacy_disagree = 2131296682;
        public static final int province_city = 2131296685;
        public static final int r_prru = 2131296686;
        public static final int r_rru = 2131296687;
        public static final int radio_mode0 = 2131296689;
        public static final int radio_mode1 = 2131296690;
        public static final int radio_mode2 = 2131296691;
        public static final int radio_mode_group = 2131296692;
        public static final int reg_panel = 2131296695;
        public static final int register = 2131296696;
        public static final int register_btn = 2131296697;
        public static final int report_time = 2131296699;
        public static final int reset_location = 2131296700;
        public static final int rsrp = 2131296708;
        public static final int rsrq = 2131296709;
        public static final int speed_avg = 2131296750;
        public static final int speed_panel = 2131296751;
        public static final int speed_result = 2131296752;
        public static final int speed_test_btn = 2131296753;
        public static final int speed_time = 2131296754;
        public static final int spinner_city = 2131296755;
        public static final int spinner_county = 2131296756;
        public static final int spinner_province = 2131296757;
        public static final int spinner_town = 2131296758;
        public static final int spinner_type = 2131296759;
        public static final int spinner_village = 2131296760;
        public static final int ssid = 2131296770;
        public static final int succlist1 = 2131296782;
        public static final int swipeLayout = 2131296784;
        public static final int switch_mode = 2131296785;
        public static final int switch_speedtest = 2131296786;
        public static final int toolbar = 2131296822;
        public static final int tv_current_net = 2131296837;
        public static final int tv_privacy = 2131296838;
        public static final int tv_speed_down_level = 2131296840;
        public static final int tv_speed_rtt = 2131296841;
        public static final int tv_speed_up_level = 2131296842;
        public static final int v_accuracy = 2131296848;
        public static final int view_confirm = 2131296851;
        public static final int view_speed_board = 2131296853;
        public static final int web = 2131296861;
        public static final int webview = 2131296862;
        public static final int wifi_panel = 2131296864;
        public static final int wmode = 2131296868;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_help = 2131492892;
        public static final int activity_history = 2131492893;
        public static final int activity_main = 2131492894;
        public static final int activity_register = 2131492895;
        public static final int activity_splash = 2131492896;
        public static final int activity_web = 2131492897;
        public static final int dialog_enable_remote = 2131492915;
        public static final int fragment_speed_test = 2131492916;
        public static final int picture_container = 2131492976;
        public static final int report_item = 2131492977;
        public static final int view_speed_board = 2131492982;

        private layout() {
        }
    }

    public static final class menu {
        public static final int menu_main = 2131623936;
        public static final int menu_register = 2131623937;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131689472;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int about_me = 2131820571;
        public static final int access_type = 2131820572;
        public static final int app_name = 2131820575;
        public static final int around_the_countr = 2131820577;
        public static final int bda_app_cn = 2131820578;
        public static final int bda_app_en = 2131820579;
        public static final int bda_app_version = 2131820580;
        public static final int bda_describe = 2131820581;
        public static final int bda_home_page = 2131820582;
        public static final int bda_home_url = 2131820583;
        public static final int button_code = 2131820594;
        public static final int button_register = 2131820595;
        public static final int camera_permisson = 2131820603;
        public static final int cancel = 2131820604;
        public static final int cancel_test = 2131820605;
        public static final int clear = 2131820609;
        public static final int commit = 2131820611;
        public static final int confirm = 2131820612;
        public static final int confirm_clear = 2131820613;
        public static final int continue_test = 2131820614;
        public static final int current_download_speed = 2131820615;
        public static final int current_net_type = 2131820616;
        public static final int current_speed = 2131820617;
        public static final int date = 2131820618;
        public static final int do_net_test = 2131820620;
        public static final int download_manual = 2131820621;
        public static final int downstream = 2131820622;
        public static final int downstream_rate = 2131820623;
        public static final int gateway_header = 2131820629;
        public static final int getting_location = 2131820630;
        public static final int help = 2131820631;
        public static final int hint_code = 2131820633;
        public static final int hint_commit = 2131820634;
        public static final int hint_mobile = 2131820635;
        public static final int hint_privacy = 2131820636;
        public static final int hisotry_failed = 2131820637;
        public static final int hisotry_none = 2131820638;
        public static final int hisotry_not5g = 2131820639;
        public static final int history_header = 2131820640;
        public static final int input_int = 2131820642;
        public static final int label_area = 2131820644;
        public static final int label_gps_h1 = 2131820645;
        public static final int label_mobile = 2131820646;
        public static final int label_mode = 2131820647;
        public static final int label_op = 2131820648;
        public static final int location_header = 2131820649;
        public static final int low_qq_version = 2131820650;
        public static final int max_limit = 2131820689;
        public static final int mb_per_second = 2131820690;
        public static final int mobile_traffic_alert = 2131820691;
        public static final int mode_header = 2131820692;
        public static final int net_unavailable = 2131820755;
        public static final int network = 2131820756;
        public static final int network_disconnect = 2131820757;
        public static final int network_error = 2131820758;
        public static final int no_authorization = 2131820760;
        public static final int no_data = 2131820761;
        public static final int no_gps_permisson = 2131820762;
        public static final int no_imei_permission = 2131820763;
        public static final int no_wifi_permisson = 2131820764;
        public static final int not_connected = 2131820765;
        public static final int not_tested = 2131820766;
        public static final int packet_loss_probability = 2131820767;
        public static final int photo_hint = 2131820773;
        public static final int please_input = 2131820774;
        public static final int please_wait = 2131820775;
        public static final int pls_choose_county = 2131820776;
        public static final int pls_choose_village = 2131820777;
        public static final int pls_locate_again = 2131820778;
        public static final int pls_wait_gps = 2131820779;
        public static final int press_again = 2131820780;
        public static final int privacy = 2131820781;
        public static final int privacy_agree = 2131820782;
        public static final int privacy_disagree = 2131820783;
        public static final int prompt = 2131820784;
        public static final int qq = 2131820785;
        public static final int reginfo_carrier = 2131820786;
        public static final int reginfo_header = 2131820787;
        public static final int reginfo_mobile = 2131820788;
        public static final int reset_location = 2131820789;
        public static final int setting = 2131820794;
        public static final int sever_list_empty = 2131820795;
        public static final int share_cancel = 2131820796;
        public static final int share_content = 2131820797;
        public static final int share_content_car = 2131820798;
        public static final int share_content_rocket = 2131820799;
        public static final int share_content_snail = 2131820800;
        public static final int share_content_ufo = 2131820801;
        public static final int share_failed = 2131820802;
        public static final int share_succeed = 2131820803;
        public static final int share_title = 2131820804;
        public static final int speed_areaspeed = 2131820810;
        public static final int speed_ispspeed = 2131820811;
        public static final int speed_test = 2131820812;
        public static final int speed_test_report = 2131820813;
        public static final int speed_test_result = 2131820814;
        public static final int speed_testing = 2131820815;
        public static final int speed_unity = 2131820816;
        public static final int storage_permisson = 2131820818;
        public static final int submit_result = 2131820819;
        public static final int tab1_text = 2131820820;
        public static final int tab2_text = 2131820821;
        public static final int tab3_text = 2131820822;
        public static final int tab4_text = 2131820823;
        public static final int test_fail = 2131820824;
        public static final int test_interupt = 2131820825;
        public static final int time = 2131820826;
        public static final int time_lapse = 2131820827;
        public static final int time_unity = 2131820828;
        public static final int title_register = 2131820829;
        public static final int title_succ_list = 2131820830;
        public static final int traffic_consumed = 2131820831;
        public static final int traffic_limit = 2131820832;
        public static final int traffic_mobile = 2131820833;
        public static final int traffic_out_of_limit = 2131820834;
        public static final int traffic_up_limit = 2131820835;
        public static final int traffic_used = 2131820836;
        public static final int traffic_wifi = 2131820837;
        public static final int unit_millisecond = 2131820838;
        public static final int unit_per_cent = 2131820839;
        public static final int upstream = 2131820840;
        public static final int upstream_rate = 2131820841;
        public static final int wchat_circle = 2131820842;
        public static final int we_chat = 2131820843;
        public static final int wrong_bssid = 2131820844;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131886091;
        public static final int NoTitleDialog = 2131886391;
        public static final int mySpinnerStyle = 2131887208;
        public static final int spinnerStyle = 2131887209;

        private style() {
        }
    }

    public static final class xml {
        public static final int file_paths = 2132017152;
        public static final int network_security_config = 2132017153;

        private xml() {
        }
    }

    private R() {
    }
}

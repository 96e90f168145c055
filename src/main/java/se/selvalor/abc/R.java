package se.selvalor.abc;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f0502f5;
        public static int purple_500 = 0x7f0502f6;
        public static int purple_700 = 0x7f0502f7;
        public static int teal_200 = 0x7f050304;
        public static int teal_700 = 0x7f050305;
        public static int white = 0x7f050308;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_baseline_check = 0x7f070087;
        public static int ic_popup_sync_1 = 0x7f070098;
        public static int ic_visibility = 0x7f07009a;
        public static int ic_volume_up = 0x7f07009b;
        public static int icon = 0x7f07009c;
    }

    public static final class id {
        private id() {}

        public static int a = 0x7f08000e;
        public static int b = 0x7f080052;
        public static int c = 0x7f08005b;
        public static int d = 0x7f08007a;
        public static int e = 0x7f080094;
        public static int editor = 0x7f08009b;
        public static int f = 0x7f0800a5;
        public static int g = 0x7f0800b6;
        public static int misc = 0x7f0800f8;
        public static int msg = 0x7f080100;
        public static int num = 0x7f080127;
        public static int playMidi = 0x7f080146;
        public static int showPdf = 0x7f080171;
        public static int tv_about = 0x7f0801bd;
        public static int verifyAbc = 0x7f0801c3;
    }

    public static final class layout {
        private layout() {}

        public static int about = 0x7f0b001c;
        public static int main = 0x7f0b0034;
    }

    public static final class string {
        private string() {}

        public static int abc_code = 0x7f0e0008;
        public static int about_text = 0x7f0e001c;
        public static int app_name = 0x7f0e001e;
        public static int default_tune = 0x7f0e0031;
        public static int error_no_url_handler = 0x7f0e0034;
        public static int hello = 0x7f0e0038;
        public static int mail_body = 0x7f0e004c;
        public static int mail_subject = 0x7f0e004d;
        public static int menu_title_about = 0x7f0e0064;
        public static int menu_title_add = 0x7f0e0065;
        public static int menu_title_bundle_in = 0x7f0e0066;
        public static int menu_title_bundle_out = 0x7f0e0067;
        public static int menu_title_changes = 0x7f0e0068;
        public static int menu_title_demos = 0x7f0e0069;
        public static int menu_title_feedback = 0x7f0e006a;
        public static int menu_title_help = 0x7f0e006b;
        public static int menu_title_import = 0x7f0e006c;
        public static int menu_title_load = 0x7f0e006d;
        public static int menu_title_manage = 0x7f0e006e;
        public static int menu_title_save = 0x7f0e006f;
        public static int menu_title_share = 0x7f0e0070;
        public static int msg_network_error = 0x7f0e0071;
        public static int play = 0x7f0e00b5;
        public static int verify = 0x7f0e00bd;
        public static int view = 0x7f0e00be;
    }

    public static final class style {
        private style() {}

        public static int LightThemeSelector = 0x7f0f0122;
        public static int Theme_Abc = 0x7f0f020c;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int preferences = 0x7f110002;
        public static int provider_path = 0x7f110003;
    }
}

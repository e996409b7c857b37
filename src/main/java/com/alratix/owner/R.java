package com.alratix.owner;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0000;
        public static int file_paths = 0x7f0d0001;
        private xml() {}
    }

    public static final class drawable {
        public static int icon_background = 0x7f04001e;
        public static int icon_foreground = 0x7f04001f;
        public static int k1_logo = 0x7f040020;
        public static int owner_ui_arrow_left_right = 0x7f04002e;
        public static int owner_ui_badge_check = 0x7f04002f;
        public static int owner_ui_badge_percent = 0x7f040030;
        public static int owner_ui_banknote = 0x7f040031;
        public static int owner_ui_book_open = 0x7f040032;
        public static int owner_ui_boxes = 0x7f040033;
        public static int owner_ui_building_2 = 0x7f040034;
        public static int owner_ui_calendar_check = 0x7f040035;
        public static int owner_ui_calendar_days = 0x7f040036;
        public static int owner_ui_calendar_range = 0x7f040037;
        public static int owner_ui_chart_no_axes_column = 0x7f040038;
        public static int owner_ui_clipboard_check = 0x7f040039;
        public static int owner_ui_clipboard_list = 0x7f04003a;
        public static int owner_ui_clock = 0x7f04003b;
        public static int owner_ui_cog = 0x7f04003c;
        public static int owner_ui_coins = 0x7f04003d;
        public static int owner_ui_credit_card = 0x7f04003e;
        public static int owner_ui_database = 0x7f04003f;
        public static int owner_ui_eye = 0x7f040040;
        public static int owner_ui_file_chart_column = 0x7f040041;
        public static int owner_ui_flag = 0x7f040042;
        public static int owner_ui_folder_tree = 0x7f040043;
        public static int owner_ui_hand_coins = 0x7f040044;
        public static int owner_ui_key_round = 0x7f040045;
        public static int owner_ui_layout_grid = 0x7f040046;
        public static int owner_ui_link_2 = 0x7f040047;
        public static int owner_ui_list_tree = 0x7f040048;
        public static int owner_ui_lock = 0x7f040049;
        public static int owner_ui_messages_square = 0x7f04004a;
        public static int owner_ui_monitor_smartphone = 0x7f04004b;
        public static int owner_ui_network = 0x7f04004c;
        public static int owner_ui_notebook_text = 0x7f04004d;
        public static int owner_ui_package = 0x7f04004e;
        public static int owner_ui_package_check = 0x7f04004f;
        public static int owner_ui_package_plus = 0x7f040050;
        public static int owner_ui_package_x = 0x7f040051;
        public static int owner_ui_plug = 0x7f040052;
        public static int owner_ui_receipt = 0x7f040053;
        public static int owner_ui_receipt_text = 0x7f040054;
        public static int owner_ui_scale = 0x7f040055;
        public static int owner_ui_scan_barcode = 0x7f040056;
        public static int owner_ui_settings_2 = 0x7f040057;
        public static int owner_ui_shield_alert = 0x7f040058;
        public static int owner_ui_shield_check = 0x7f040059;
        public static int owner_ui_shopping_bag = 0x7f04005a;
        public static int owner_ui_shopping_cart = 0x7f04005b;
        public static int owner_ui_sliders_horizontal = 0x7f04005c;
        public static int owner_ui_store = 0x7f04005d;
        public static int owner_ui_tag = 0x7f04005e;
        public static int owner_ui_tags = 0x7f04005f;
        public static int owner_ui_trending_up = 0x7f040060;
        public static int owner_ui_triangle_alert = 0x7f040061;
        public static int owner_ui_truck = 0x7f040062;
        public static int owner_ui_upload = 0x7f040063;
        public static int owner_ui_user_round = 0x7f040064;
        public static int owner_ui_users = 0x7f040065;
        public static int owner_ui_wallet = 0x7f040066;
        public static int owner_ui_warehouse = 0x7f040067;
        private drawable() {}
    }
}

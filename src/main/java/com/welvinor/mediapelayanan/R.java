package com.welvinor.mediapelayanan;

public final class R {
    private R() {} // cegah instansiasi

    // ================= STYLE =================
    public static final class style {
        private style() {}
        public static int Theme_MediaAplikasiPelayanan = 0x7f100275;
        public static int Base_Theme_MediaAplikasiPelayanan = 0x7f100078;
    }

    // ================= COLOR =================
    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int white = 0x7f050306;
    }

    // ================= DRAWABLE =================
    public static final class drawable {
        private drawable() {}
        public static int button_gradient = 0x7f070082;
        public static int button_hijau = 0x7f070083;
        public static int ic_launcher_background = 0x7f070093;
        public static int ic_launcher_foreground = 0x7f070094;
        public static int icon = 0x7f07009d;
    }

    // ================= LAYOUT =================
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c; // sesuai file activity_main.xml
    }

    // ================= ID =================
    public static final class id {
        private id() {}
        public static int webview = 0x7f0801f3;
        public static int btnOffline = 0x7f080066;
        public static int buttonContainer = 0x7f080067;
        public static int btnClearAll = 0x7f080065;
    }

    // ================= STRING =================
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c; // sesuai strings.xml
    }

    // ================= MIPMAP / XML RULES =================
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f120001;
        public static int backup_rules = 0x7f120000;
    }
}

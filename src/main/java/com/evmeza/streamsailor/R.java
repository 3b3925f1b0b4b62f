package com.evmeza.streamsailor;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131035069;
        public static int purple_500 = 2131035070;
        public static int purple_700 = 2131035071;
        public static int teal_200 = 2131035084;
        public static int teal_700 = 2131035085;
        public static int white = 2131035090;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165354;
        public static int ic_launcher_foreground = 2131165355;
        public static int logo = 2131165368;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689502;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_StreamSailor = 2131755862;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }

    private R() {
    }
}

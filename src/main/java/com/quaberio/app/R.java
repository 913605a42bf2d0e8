package com.quaberio.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int app_backdrop = 2131099649;

        public static int brand_squad = 2131099650;

        public static int header_logo = 2131099732;

        public static int ic_launcher_background = 2131099739;

        public static int ic_launcher_foreground = 2131099740;

        public static int ic_stat_clones = 2131099741;

        public static int settings_bg_morgue = 2131099755;

        public static int signin_bg_soldier = 2131099756;

        public static int signin_bg_soldier_portrait = 2131099757;

        public static int splash_helmet = 2131099758;

        public static int squad_backdrop = 2131099759;

        public static int theme_icon_dark = 2131099760;

        public static int theme_icon_minimal = 2131099761;

        public static int theme_icon_squad = 2131099762;

        public static int tv_banner = 2131099763;

        public static int update_fired_portrait = 2131099764;

        public static int update_fired_wide = 2131099765;
    }

    public static final class font {
        private font() {}

        public static int black_ops_one = 2131165184;
    }

    public static final class layout {
        private layout() {}

        public static int player_view_surface_view = 2131361820;

        public static int player_view_texture_view = 2131361821;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131427328;

        public static int ic_launcher_round = 2131427329;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558401;

        public static int categories = 2131558409;

        public static int legal_disclaimer = 2131558469;

        public static int now_playing = 2131558529;

        public static int select_channel = 2131558532;

        public static int tab_guide = 2131558540;

        public static int tab_live = 2131558541;

        public static int tab_movies = 2131558542;

        public static int tab_series = 2131558543;

        public static int tab_settings = 2131558544;
    }

    public static final class style {
        private style() {}

        public static int Theme_QuabeRio = 2131623983;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131755008;

        public static int data_extraction_rules = 2131755009;

        public static int file_paths = 2131755010;

        public static int network_security_config = 2131755011;
    }
}

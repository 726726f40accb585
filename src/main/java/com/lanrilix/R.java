package com.lanrilix;

/**
 * Auto-generated resource references
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        
        // Banner
        public static int tv_banner = 2131230997;
        
        // Other drawables
        public static int rn_edit_text_material = 2131230993;
    }

    public static final class mipmap {
        private mipmap() {}
        
        // App Icons
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623938;
        public static int ic_launcher_foreground = 2131623937;
    }

    public static final class string {
        private string() {}
        
        // App Name
        public static int app_name = 2131755037;

        public static int react_native_dev_server_ip = 2131755190;
    }

    public static final class color {
        private color() {}
        
        // Launcher icon colors
        public static int ic_launcher_background = 2131099711;
    }

    public static final class style {
        private style() {}
        
        // App Theme
        public static int AppTheme = 2131820551;
    }

    public static final class integer {
        private integer() {}
        
        // React Native dev server port
        public static int react_native_dev_server_port = 2131427334;
    }

    public static final class xml {
        private xml() {}
        
        // Network security config
        public static int network_security_config = 2131951617;

        public static int update_paths = 2131951619;
    }
}

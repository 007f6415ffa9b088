package com.cynoro.tasks;

public final class R {
    private R() {}

    public static final class color {
        public static int life_mint = 0x7f020005;
        public static int life_bg   = 0x7f020004;
        private color() {}
    }

    public static final class drawable {
        public static int ic_workspace_foreground = 0x7f040007;
        public static int ic_launcher_foreground  = 0x7f040006;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_workspace = 0x7f080001;
        public static int ic_launcher  = 0x7f080000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name       = 0x7f090001;
        public static int workspace_name = 0x7f09005a;
        private string() {}
    }

    public static final class style {
        public static int Theme_Tasks = 0x7f0a000a;
        private style() {}
    }
}

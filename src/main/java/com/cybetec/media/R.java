package com.cybetec.media;

public final class R {
    private R() {}

    public static final class color {
        public static final int video_bg = 0x7f040085;

        private color() {}
    }

    public static final class dimen {
        public static final int media_button_size = 0x7f05007a;
        public static final int media_open_size = 0x7f05007b;
        public static final int media_padding = 0x7f05007c;
        public static final int progress_size = 0x7f050097;

        private dimen() {}
    }

    public static final class drawable {
        public static final int icon_play = 0x7f0600a6;
        public static final int media_fullscreen_in = 0x7f0600a8;
        public static final int media_fullscreen_out = 0x7f0600a9;
        public static final int media_pause = 0x7f0600aa;
        public static final int media_play = 0x7f0600ab;
        public static final int media_stop = 0x7f0600ac;
        public static final int seekbar_progress = 0x7f0600d0;

        private drawable() {}
    }

    public static final class id {
        public static final int media_ad_seekbar = 0x7f0700a3;
        public static final int media_fullscreen = 0x7f0700a4;
        public static final int media_play_pause = 0x7f0700a5;
        public static final int media_seekbar = 0x7f0700a6;
        public static final int media_skip = 0x7f0700a7;
        public static final int media_stop = 0x7f0700a8;

        private id() {}
    }

    public static final class layout {
        public static final int audio_controller_bar = 0x7f09001e;
        public static final int media_controller_bar = 0x7f090033;

        private layout() {}
    }

    public static final class string {
        public static final int error_player = 0x7f0b0061;
        public static final int error_player_video = 0x7f0b0062;
        public static final int error_title = 0x7f0b0063;
        public static final int media_skip = 0x7f0b006e;

        private string() {}
    }
}

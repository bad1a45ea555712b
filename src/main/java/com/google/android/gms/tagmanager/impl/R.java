package com.google.android.gms.tagmanager.impl;

public final class R {
    public static final class string {
        public static final int tagmanager_preview_dialog_button = 2131558473;
        public static final int tagmanager_preview_dialog_message = 2131558474;
        public static final int tagmanager_preview_dialog_title = 2131558475;

        private string() {
        }
    }

    private R() {
    }
}

package com.zc1.h5dualfloating;

public final class R {
    public static final class drawable {
        public static final int carlife_official = 0x7f010000;

        public static final int carplay_oem = 0x7f010001;

        public static final int ic_phone_link = 0x7f010002;
    }
}

package com.evmerel.account.base;

public final class R {

    private R() {
    }

    public static final class id {
        public static int on = 0x7f07011b;
        public static int off = 0x7f07011a;

        private id() {
        }
    }
}

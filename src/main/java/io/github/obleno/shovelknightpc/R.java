package io.github.obleno.shovelknightpc;

public final class R {
    public static final class style { public static final int Theme_SK = 2130837504; }
    public static final class mipmap {
        public static final int ic_launcher = 2130771968, ic_launcher_fg = 2130771969;
    }
}

package com.twofortyfouram.locale.api;

@SuppressWarnings("all")
public final class R {

    public static final class drawable {
        public static final int twofortyfouram_locale_ic_menu_dontsave=0x7f0800f2;
        public static final int twofortyfouram_locale_ic_menu_help=0x7f0800f3;
        public static final int twofortyfouram_locale_ic_menu_save=0x7f0800f4;
    }
    public static final class id {
        public static final int twofortyfouram_locale_menu_dontsave=0x7f09015d;
        public static final int twofortyfouram_locale_menu_help=0x7f09015e;
        public static final int twofortyfouram_locale_menu_save=0x7f09015f;
    }
    public static final class integer {
        public static final int twofortyfouram_locale_maximum_blurb_length=0x7f0a000b;
    }
    public static final class menu {
        public static final int twofortyfouram_locale_help_save_dontsave=0x7f0c0006;
    }
    public static final class string {
        public static final int twofortyfouram_locale_breadcrumb_format=0x7f0f00a3;
        public static final int twofortyfouram_locale_breadcrumb_separator=0x7f0f00a4;
        public static final int twofortyfouram_locale_menu_dontsave=0x7f0f00a5;
        public static final int twofortyfouram_locale_menu_help=0x7f0f00a6;
        public static final int twofortyfouram_locale_menu_save=0x7f0f00a7;
    }
    public static final class style {
        public static final int MotorolaListViewHackStyle=0x7f1000f4;
        public static final int Theme_Locale_Dark=0x7f10019a;
        public static final int Theme_Locale_Dialog=0x7f10019b;
        public static final int Theme_Locale_Light=0x7f10019c;
    }
}

package ru.talriria.api;

public final class R {
    private R() {}

    public static final class id {
        public static final int leftSpacer=0x7f030002;
        public static final int login=0x7f030003;
        public static final int loginButton=0x7f030004;
        public static final int password=0x7f030005;
        private id() {}
    }

    public static final class layout {
        public static final int api_login=0x7f040000;
        public static final int only_once=0x7f040002;
        private layout() {}
    }

    public static final class string {
        public static final int api_auth_data=0x7f050000;
        public static final int background=0x7f050002;
        public static final int check_notification=0x7f050003;
        public static final int default_domain=0x7f050004;
        public static final int hide=0x7f050005;
        public static final int log_in=0x7f050006;
        public static final int password=0x7f05000b;
        public static final int username=0x7f05000c;
        private string() {}
    }

    public static final class style {
        public static final int LoginDialogTheme=0x7f060001;
        private style() {}
    }
}

package fr.dornerix.jembe;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int loader0=0x7f020001;
        public static final int loader1=0x7f020002;
        public static final int loader10=0x7f020003;
        public static final int loader11=0x7f020004;
        public static final int loader2=0x7f020005;
        public static final int loader3=0x7f020006;
        public static final int loader4=0x7f020007;
        public static final int loader5=0x7f020008;
        public static final int loader6=0x7f020009;
        public static final int loader7=0x7f02000a;
        public static final int loader8=0x7f02000b;
        public static final int loader9=0x7f02000c;
        public static final int notification_icon=0x7f02000d;
        public static final int splash=0x7f02000e;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_id=0x7f040005;
        public static final int app_name=0x7f040001;
        public static final int app_title=0x7f040002;
        public static final int app_version=0x7f040003;
        public static final int app_version_code=0x7f040004;
        public static final int hello=0x7f040000;
    }
}

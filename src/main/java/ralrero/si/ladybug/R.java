package ralrero.si.ladybug;

public final class R {
    public static final class array {
        public static final int bug_typenames=0x7f050000;
        public static final int bug_typeprefix=0x7f050001;
        public static final int ladybug_red_pics=0x7f050002;
        public static final int ladybug_red_specialeffect=0x7f050003;
        public static final int ladybug_yellow_pics=0x7f050004;
        public static final int ladybug_yellow_specialeffect=0x7f050005;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int b01=0x7f020000;
        public static final int b02=0x7f020001;
        public static final int b03=0x7f020002;
        public static final int b04=0x7f020003;
        public static final int b05=0x7f020004;
        public static final int b06=0x7f020005;
        public static final int b07=0x7f020006;
        public static final int bg=0x7f020007;
        public static final int bg_main=0x7f020008;
        public static final int bk1=0x7f020009;
        public static final int bk2=0x7f02000a;
        public static final int bk3=0x7f02000b;
        public static final int bk4=0x7f02000c;
        public static final int bkr1=0x7f02000d;
        public static final int bkr2=0x7f02000e;
        public static final int bkr3=0x7f02000f;
        public static final int bkr4=0x7f020010;
        public static final int br1=0x7f020011;
        public static final int br2=0x7f020012;
        public static final int br3=0x7f020013;
        public static final int br4=0x7f020014;
        public static final int br5=0x7f020015;
        public static final int br6=0x7f020016;
        public static final int br7=0x7f020017;
        public static final int icon=0x7f020018;
        public static final int icon_scorpio=0x7f020019;
        public static final int icon_spider=0x7f02001a;
        public static final int letter=0x7f02001b;
    }
    public static final class id {
        public static final int About=0x7f080002;
        public static final int Button=0x7f080006;
        public static final int IntroContent=0x7f080000;
        public static final int Logo=0x7f08000b;
        public static final int Logo_content=0x7f08000a;
        public static final int Scorpio=0x7f080008;
        public static final int Set_1=0x7f080004;
        public static final int Set_2=0x7f080005;
        public static final int Set_title=0x7f080003;
        public static final int Set_title_other=0x7f080007;
        public static final int Spider=0x7f080009;
        public static final int Title=0x7f080001;
    }
    public static final class layout {
        public static final int border=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int bug_settings=0x7f060002;
        public static final int bug_settings_summary=0x7f060004;
        public static final int bug_settings_title=0x7f060003;
        public static final int description=0x7f060001;
        public static final int intro=0x7f060005;
    }
    public static final class style {
        public static final int TextView_Title=0x7f070001;
        public static final int Theme_Transparent=0x7f070000;
    }
    public static final class xml {
        public static final int bug_settings=0x7f040000;
        public static final int wallpaper=0x7f040001;
    }
}

package com.selriBex.android.app;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int graph_no_data=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int widget_icon=0x7f020003;
        public static final int widget_icon2=0x7f020004;
        public static final int wind_arrow=0x7f020005;
        public static final int wind_arrow_placement=0x7f020006;
        public static final int windcam_logo=0x7f020007;
        public static final int windcam_logo_disconnected=0x7f020008;
    }
    public static final class id {
        public static final int humidity=0x7f060015;
        public static final int location1=0x7f060008;
        public static final int location2=0x7f060012;
        public static final int locationLayout1=0x7f060007;
        public static final int locationLayout2=0x7f060011;
        public static final int speed1=0x7f060004;
        public static final int speed2=0x7f06000e;
        public static final int speedLayout1=0x7f060003;
        public static final int speedLayout2=0x7f06000d;
        public static final int speedUnit1=0x7f060006;
        public static final int speedUnit2=0x7f060010;
        public static final int speedUnitLayout1=0x7f060005;
        public static final int speedUnitLayout2=0x7f06000f;
        public static final int temperature=0x7f060014;
        public static final int temperatureGraph=0x7f060016;
        public static final int widget2=0x7f06000a;
        public static final int widgetLayout1=0x7f060000;
        public static final int widgetLayout2=0x7f060009;
        public static final int windArrow1=0x7f060002;
        public static final int windArrow2=0x7f06000c;
        public static final int windGraph=0x7f060013;
        public static final int windcamLogo1=0x7f060001;
        public static final int windcamLogo2=0x7f06000b;
    }
    public static final class layout {
        public static final int widget1=0x7f030000;
        public static final int widget2=0x7f030001;
    }
    public static final class string {
        public static final int Unkown=0x7f050001;
        public static final int UV=0x7f050000;
        public static final int app_name=0x7f050002;
        public static final int emptyString=0x7f050003;
        public static final int goto_selriBex=0x7f050004;
        public static final int hello=0x7f050005;
        public static final int humidity=0x7f050006;
        public static final int knots=0x7f050007;
        public static final int question_mark=0x7f050008;
        public static final int wind_arrow=0x7f050009;
        public static final int windcam=0x7f05000a;
    }
    public static final class xml {
        public static final int widget1=0x7f040000;
        public static final int widget2=0x7f040001;
    }
}

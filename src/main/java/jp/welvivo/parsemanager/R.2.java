package jp.welvivo.parsemanager;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int btn160_70=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int systemwindow=0x7f020002;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f080005;
        public static final int action_settings=0x7f080008;
        public static final int button1=0x7f080001;
        public static final int button2=0x7f080002;
        public static final int ctitle=0x7f080003;
        public static final int leftbtn=0x7f080006;
        public static final int msg=0x7f080004;
        public static final int rightbtn=0x7f080007;
        public static final int textView1=0x7f080000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_parse_proxy=0x7f030001;
        public static final int activity_parse_test=0x7f030002;
        public static final int activity_popup_proxy=0x7f030003;
        public static final int alert_dialog_custom=0x7f030004;
    }
    public static final class menu {
        public static final int main=0x7f070000;
        public static final int parse_proxy=0x7f070001;
        public static final int parse_test=0x7f070002;
        public static final int popup_proxy=0x7f070003;
        public static final int test=0x7f070004;
    }
    public static final class string {
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int hello_world=0x7f050002;
        public static final int title_activity_parse_proxy=0x7f050004;
        public static final int title_activity_parse_test=0x7f050006;
        public static final int title_activity_popup_proxy=0x7f050003;
        public static final int title_activity_test=0x7f050005;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
        public static final int Theme_Trans=0x7f060002;
    }
}

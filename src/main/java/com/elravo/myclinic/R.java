package com.elravo.myclinic;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int close=0x7f020000;
        public static final int close_silver=0x7f020001;
        public static final int facebook_icon=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int install=0x7f020004;
        public static final int installed=0x7f020005;
        public static final int mg=0x7f020006;
        public static final int mg_new=0x7f020007;
        public static final int mgcell_line=0x7f020008;
        public static final int noicon=0x7f020009;
        public static final int play=0x7f02000a;
        public static final int qr=0x7f02000b;
        public static final int screen_back=0x7f02000c;
        public static final int update=0x7f02000d;
        public static final int updateslice=0x7f02000e;
    }
    public static final class id {
        public static final int but_close=0x7f07000b;
        public static final int button1=0x7f070001;
        public static final int button_action=0x7f070006;
        public static final int button_download=0x7f070015;
        public static final int editText1=0x7f070000;
        public static final int image=0x7f070003;
        public static final int imageGame=0x7f070012;
        public static final int imageView1=0x7f070004;
        public static final int layout_price=0x7f070005;
        public static final int listview=0x7f07000a;
        public static final int offerTitle=0x7f07000f;
        public static final int package_caption=0x7f070007;
        public static final int package_desc=0x7f070008;
        public static final int progressBar1=0x7f07000e;
        public static final int relativeLayout1=0x7f070009;
        public static final int relativeLayout2=0x7f07000c;
        public static final int table_cell=0x7f070002;
        public static final int textAppAward=0x7f070014;
        public static final int textAppCost=0x7f070013;
        public static final int textAppName=0x7f070011;
        public static final int textAppTerms=0x7f070010;
        public static final int textView_failload=0x7f07000d;
        public static final int videoView1=0x7f070016;
    }
    public static final class layout {
        public static final int inputl=0x7f030000;
        public static final int moregames_cell=0x7f030001;
        public static final int moregames_view=0x7f030002;
        public static final int special_offer_view=0x7f030003;
        public static final int videol=0x7f030004;
    }
    public static final class raw {
        public static final int logo=0x7f040000;
        public static final int save_clinic=0x7f040001;
    }
    public static final class string {
        public static final int achi_build_plants3_caption=0x7f050001;
        public static final int achi_build_plants3_desc=0x7f050002;
        public static final int app_name=0x7f050000;
        public static final int failLoadPage=0x7f050004;
        public static final int install_text=0x7f050006;
        public static final int moreGamesTitle=0x7f050003;
        public static final int play_text=0x7f050005;
        public static final int update_text=0x7f050007;
    }
    public static final class style {
        public static final int MoreGamesTheme=0x7f060001;
        public static final int SettingsDialogTheme=0x7f060000;
    }
}

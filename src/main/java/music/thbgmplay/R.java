package music.thbgmplay;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int back2=0x7f020000;
        public static final int btn_back=0x7f020001;
        public static final int btn_next=0x7f020002;
        public static final int btn_pause=0x7f020003;
        public static final int btn_play=0x7f020004;
        public static final int btn_stop=0x7f020005;
        public static final int gradient=0x7f020006;
        public static final int gradient2=0x7f020007;
        public static final int gradient90=0x7f020008;
        public static final int ic_config=0x7f020009;
        public static final int ic_scroll=0x7f02000a;
        public static final int ic_th=0x7f02000b;
        public static final int icon=0x7f02000c;
        public static final int list_akyu=0x7f02000d;
        public static final int list_back=0x7f02000e;
    }
    public static final class id {
        public static final int About=0x7f060028;
        public static final int BtnBack=0x7f060016;
        public static final int BtnNext=0x7f060019;
        public static final int BtnPlay=0x7f060018;
        public static final int BtnStop=0x7f060017;
        public static final int ConfigLangDesc=0x7f06000a;
        public static final int ListSong=0x7f060022;
        public static final int ListTotalSong=0x7f060023;
        public static final int ListTotalTouhou=0x7f060024;
        public static final int ListView01=0x7f060025;
        public static final int ListViewLeft=0x7f06001d;
        public static final int ListViewRight=0x7f06001f;
        public static final int ScrollView01=0x7f060000;
        public static final int btnLangOpt=0x7f06000b;
        public static final int btnRefresh=0x7f06000c;
        public static final int btnReset=0x7f06000f;
        public static final int chkDecoder=0x7f06000e;
        public static final int chkLoop=0x7f060002;
        public static final int chkNotice=0x7f06000d;
        public static final int chkShuffle=0x7f060001;
        public static final int config=0x7f060027;
        public static final int linearLayout1=0x7f06001a;
        public static final int linearLayoutLeft=0x7f06001b;
        public static final int linearLayoutRight=0x7f06001e;
        public static final int listclear=0x7f060029;
        public static final int listsave=0x7f06002a;
        public static final int mainlayout=0x7f060010;
        public static final int playlist=0x7f06002b;
        public static final int songpos=0x7f060015;
        public static final int textView1=0x7f06001c;
        public static final int thsonglist=0x7f060026;
        public static final int txtFade=0x7f060008;
        public static final int txtFadeOut1=0x7f060006;
        public static final int txtFadeOut2=0x7f060007;
        public static final int txtLooped=0x7f060013;
        public static final int txtPath=0x7f060009;
        public static final int txtTime=0x7f060014;
        public static final int txtValue=0x7f060005;
        public static final int txtamount1=0x7f060003;
        public static final int txtamount2=0x7f060004;
        public static final int txtsong=0x7f060011;
        public static final int txtsongname=0x7f060020;
        public static final int txttouhou=0x7f060012;
        public static final int txttouhouname=0x7f060021;
    }
    public static final class layout {
        public static final int config=0x7f030000;
        public static final int main=0x7f030001;
        public static final int playlist=0x7f030002;
        public static final int playlisting=0x7f030003;
        public static final int readme=0x7f030004;
        public static final int songlist=0x7f030005;
        public static final int songlisting=0x7f030006;
        public static final int version=0x7f030007;
    }
    public static final class menu {
        public static final int menu=0x7f050000;
        public static final int playlistmenu=0x7f050001;
        public static final int scroll=0x7f050002;
    }
    public static final class string {
        public static final int ConfigLangDescE=0x7f040017;
        public static final int ConfigLangDescJ=0x7f040016;
        public static final int ConfigLoopDescE=0x7f040015;
        public static final int ConfigLoopDescJ=0x7f040014;
        public static final int ConfigLoopInfiniteE=0x7f040013;
        public static final int ConfigLoopInfiniteJ=0x7f040012;
        public static final int ListSong=0x7f04001a;
        public static final int ListTitle=0x7f040019;
        public static final int ListTitleJ=0x7f040018;
        public static final int ListTotalSong=0x7f04001b;
        public static final int ListTotalSongE=0x7f04001c;
        public static final int ListTotalTouhou=0x7f04001d;
        public static final int MenuAboutE=0x7f04000d;
        public static final int MenuAboutJ=0x7f04000c;
        public static final int MenuConfigE=0x7f04000f;
        public static final int MenuConfigJ=0x7f04000e;
        public static final int MenuListE=0x7f040011;
        public static final int MenuListJ=0x7f040010;
        public static final int app_name=0x7f040000;
        public static final int app_name_long=0x7f040001;
        public static final int code=0x7f040002;
        public static final int readme=0x7f04001f;
        public static final int txtFadeEdit=0x7f040020;
        public static final int txtLoopE=0x7f04000b;
        public static final int txtLoopJ=0x7f04000a;
        public static final int txtLooped=0x7f040006;
        public static final int txtPathEdit=0x7f040009;
        public static final int txtTime=0x7f040007;
        public static final int txtValueEdit=0x7f040008;
        public static final int txtsong=0x7f040004;
        public static final int txttouhou=0x7f040005;
        public static final int version=0x7f040003;
        public static final int versioning=0x7f04001e;
    }
}

package dev.bellefen.studio.screen;

/** Resource IDs. */
public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int app_name = 0x7f030000;
    public static int change = 0x7f030004;
    public static int change_p = 0x7f030005;
    public static int change_q = 0x7f030006;
    public static int cancel = 0x7f030003;
    public static int exit = 0x7f030007;
    public static int gone = 0x7f030008;
    public static int gone_p = 0x7f030009;
    public static int keep = 0x7f03000a;
    public static int menu_title = 0x7f03000b;
    public static int boot = 0x7f030001;
    public static int boot_none = 0x7f030002;
    public static int privacy = 0x7f03000c;
    public static int privacy_p = 0x7f03000d;
    public static int waiting_net = 0x7f03000e;
  }

  public static final class drawable {
    private drawable() {}
    public static int banner = 0x7f010000;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f020000;
  }

  public static final class xml {
    private xml() {}
    public static int data_extraction = 0x7f050000;
    public static int network_security = 0x7f050001;
  }

  public static final class style {
    private style() {}
    public static int Screen = 0x7f040000;
  }
}

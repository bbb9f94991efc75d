package com.elnenex.androidupdater;

public final class R {
  private R() {
  }
  
  public static final class color {
    public static int black = 0x7f050022;
    
    public static int purple_200 = 0x7f0502f9;
    
    public static int purple_500 = 0x7f0502fa;
    
    public static int purple_700 = 0x7f0502fb;
    
    public static int teal_200 = 0x7f050309;
    
    public static int teal_700 = 0x7f05030a;
    
    public static int white = 0x7f05030f;
    
    private color() {
    }
  }
  
  public static final class drawable {
    public static int ic_launcher_background = 0x7f070092;
    
    public static int ic_launcher_foreground = 0x7f070093;
    
    private drawable() {
    }
  }
  
  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    
    public static int ic_launcher_round = 0x7f0d0001;
    
    public static int elnenex_updater = 0x7f0d0002;
    
    private mipmap() {
    }
  }
  
  public static final class string {
    public static int app_name = 0x7f0f001c;
    
    private string() {
    }
  }
  
  public static final class style {
    public static int Theme_AndroidUpdater = 0x7f10020e;
    
    private style() {
    }
  }
}

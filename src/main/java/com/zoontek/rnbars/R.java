package com.zoontek.rnbars;

public final class R {
  private R() {}

  public static final class style {
    public static int Theme_EdgeToEdge = 2131952201;

    public static int Theme_EdgeToEdge_Common = 2131952202;

    public static int Theme_EdgeToEdge_v21 = 2131952203;

    public static int Theme_EdgeToEdge_v23 = 2131952204;

    public static int Theme_EdgeToEdge_v27 = 2131952205;

    public static int Theme_EdgeToEdge_v29 = 2131952206;

    private style() {}
  }
}

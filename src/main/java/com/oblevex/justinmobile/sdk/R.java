package com.oblevex.justinmobile.sdk;

public final class R {
  private R() {}

  public static final class string {
    public static int aiddescription = 2131886134;

    public static int servicedesc = 2131886364;

    private string() {}
  }
}

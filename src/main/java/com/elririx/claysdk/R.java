package com.elririx.claysdk;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 2131886138;

    private string() {}
  }
}

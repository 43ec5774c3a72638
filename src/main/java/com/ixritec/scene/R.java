package com.ixritec.scene;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static final int app_name = 2131755087;

    public static final int foreground_service = 2131755294;
  }
}

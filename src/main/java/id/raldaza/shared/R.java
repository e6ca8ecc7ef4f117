package id.raldaza.shared;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static int field_camera_paths = 2131755010;
  }
}

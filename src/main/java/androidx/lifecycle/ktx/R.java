package androidx.lifecycle.ktx;

public final class R {
  private R() {}

  public final static class id {
    @java.lang.SuppressWarnings("ALL")
    private id() {}

    public static int view_tree_lifecycle_owner = 0x7f0700ff;
  }
}

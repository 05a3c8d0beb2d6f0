package io.zentaza.app;

/**
 * Permission names are prefixed with the application id io.zentaza.app.rbl.
 */
public final class Manifest {
  public static final class permission {
    public static final String PROCESS_PUSH_MSG = "io.zentaza.app.rbl.permission.PROCESS_PUSH_MSG";
    public static final String PUSH_PROVIDER = "io.zentaza.app.rbl.permission.PUSH_PROVIDER";
    public static final String PUSH_WRITE_PROVIDER = "io.zentaza.app.rbl.permission.PUSH_WRITE_PROVIDER";
  }
}

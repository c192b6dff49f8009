package de.solretec.teamversion.edge.common;

public final class AppConstants {

  /** Search filters and their fragments shorter than this are ignored. */
  public static final int SEARCH_FILTER_MIN_LENGTH_THRESHOLD = 2;

  /**
   * The name of the local database, which is also the alias of its documents in every query.
   */
  public static final String DATABASE_NAME = "edge";

  private AppConstants() {
  }
}

/*
 * Holds shared integer constants for POI column widths and a row count.
 */
package in.cropdata.toolsuite.sdk.poi;

public class POIDefaults {
  public static final int MAX_COLUMN_WIDTH = 12800;
  public static final int DEFAULT_COLUMN_WIDTH = 2560;
  public static final int DEFAULT_ROW_COUNT = 1048576;
}

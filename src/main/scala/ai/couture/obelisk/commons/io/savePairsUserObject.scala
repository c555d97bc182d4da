package ai.couture.obelisk.commons.io

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object savePairsUserObject {
  val USERID = "userid"
  val TIMESTAMP = "timestamp"

  /**
   * pair (userid, device) and the most recent timestamp it occurs
   *
   * @param filepath path the pairs are written to as parquet
   * @param deviceId name of the device column
   * @param DF       dataframe holding userid, device and timestamp columns
   */
  def saveDevices(filepath: String, deviceId: String, DF: DataFrame) = {

    // Rows with a null userid or device are dropped, then each pair keeps its latest timestamp,
    // e.g. (u1, d1, 5) and (u1, d1, 9) give (u1, d1, 9).
    DFToParquet.putDF(filepath,
      DF
        .filter(DF(USERID).isNotNull && DF(deviceId).isNotNull)
        .groupBy(USERID, deviceId)
        .agg(max(TIMESTAMP).as(TIMESTAMP)))
  }
}

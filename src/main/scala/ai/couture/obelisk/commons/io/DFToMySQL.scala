package ai.couture.obelisk.commons.io

import org.apache.spark.sql.DataFrame

/**
 * This Scala object provides functionality to write a DataFrame to a MySQL table.
 */
object DFToMySQL {

  /**
   * Writes a DataFrame to a MySQL table.
   *
   * @param df       The DataFrame to be written to MySQL.
   * @param tableName The name of the MySQL table to write to.
   * @param saveMode  The save mode for writing the DataFrame. Default is "overwrite".
   * @note   The MySQL connection string is obtained from the Spark configuration with the key "spark.mysql.connection.url".
   *         If the connection string is not provided in the configuration, an exception is thrown.
   *         The `saveMode` parameter can be one of the following values: "append", "overwrite", "ignore", "error".
   *         The default value is "overwrite". The `save` method performs the actual write operation to the MySQL table.
   */
  def putDF(tableName: String, df: DataFrame, saveMode: String = "overwrite"): Unit = {
    // A missing key yields "", which throws below. With truncate set, overwrite empties the
    // existing table and keeps its definition rather than recreating it. numPartitions caps the
    // number of concurrent JDBC connections at 10.
    val mySQLJdbcConnectionString = SparkConfig.getSparkSession.conf.get("spark.mysql.connection.url", "")
    if (mySQLJdbcConnectionString.isEmpty)
      throw new Exception("CTR202: Config is not provided")
    (df.write
      .option("truncate", "true")
      .format("jdbc")
      .option("url", mySQLJdbcConnectionString)
      .option("dbtable", tableName)
      .option("driver", "com.mysql.jdbc.Driver")
      .option("numPartitions", 10)
      .option("rewriteBatchedStatements", true)
      .mode(saveMode)
      .save())
  }
}

package ai.couture.obelisk.commons.io

import org.apache.spark.sql.DataFrame

/**
 * This Scala object provides functionality to write a DataFrame to a PostgreSQL table.
 */
object DFToPostgres {

  /**
   * Writes a DataFrame to a PostgreSQL table.
   *
   * @param df       The DataFrame to be written to PostgreSQL.
   * @param tableName The name of the PostgreSQL table to write to.
   * @param saveMode  The save mode for writing the DataFrame. Default is "overwrite".
   * @param connectionURL PostgreSQL Connection URL in case if we want to overwrite it. otherwise by default it will fetch from spark session
   * @note   The Postgres connection string is obtained from the Spark configuration with the key "spark.postgres.connection.url".
   *         If the connection string is not provided in the configuration, an exception is thrown.
   *         The `saveMode` parameter can be one of the following values: "append", "overwrite", "ignore", "error".
   *         The default value is "overwrite". The `save` method performs the actual write operation to the Postgres table.
   */
  def putDF(tableName: String, df: DataFrame, saveMode: String = "overwrite", connectionURL: String = null): Unit = {
    // A non-null connectionURL always wins, even "", which is then used as is and not replaced by
    // the config value.
    val postgresJdbcConnectionString = if (connectionURL != null)
      connectionURL
    else
      // A missing key yields "", which throws below. With truncate set, overwrite empties the
      // existing table and keeps its definition. numPartitions caps concurrent JDBC connections at
      // 10.
      SparkConfig.getSparkSession.conf.get("spark.postgres.connection.url", "")

    if (postgresJdbcConnectionString.isEmpty)
      throw new Exception("CTR202: Config is not provided")

    (df.write
      .option("truncate", "true")
      .format("jdbc")
      .option("url", postgresJdbcConnectionString)
      .option("dbtable", tableName)
      .option("driver", "org.postgresql.Driver")
      .option("numPartitions", 10)
      .option("rewriteBatchedStatements", true)
      .mode(saveMode)
      .save())
  }
}

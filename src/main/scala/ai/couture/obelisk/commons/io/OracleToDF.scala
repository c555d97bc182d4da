/*
 * Reads one Oracle table into a DataFrame through Spark's JDBC source, using the URL set under
 * spark.oracle.connection.url.
 */
package ai.couture.obelisk.commons.io

import ai.couture.obelisk.commons.io.SparkConfig.getSparkSession
import org.apache.spark.sql.DataFrame

object OracleToDF {
  def getDF(tableName: String): DataFrame = {

    val oracleJdbcConnectionString = getSparkSession.conf.get("spark.oracle.connection.url", "")
    // A missing key defaults to empty, so this fails with CTR202 before any connection is tried.
    if (oracleJdbcConnectionString.isEmpty) throw new Exception("CTR202: Config is not provided")

    getSparkSession
      .read
      .format("jdbc")
      .option("url", oracleJdbcConnectionString)
      .option("dbtable", tableName)
      .option("driver", "oracle.jdbc.driver.OracleDriver")
      .load()
  }
}

/*
 * Runs as a main program that tries to write a small parquet file and to reach the HBase master,
 * logging success at WARN and failure at ERROR. Optional arguments replace the write path and the
 * table whose existence is reported.
 */
package ai.couture.obelisk.commons.utils

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{HBaseUtils, SparkConfig}
import org.apache.hadoop.hbase.HBaseConfiguration
import org.apache.hadoop.hbase.client.HBaseAdmin
import org.apache.log4j.{Level, LogManager}

import scala.util.Try

object ConnectivityTest {

  def main(args: Array[String]): Unit = {

    var path: String = Constants.CONNECTIVITY_TEST_FILE_PATH

    var tablename: String = Constants.HBASE_LOAD_NAMESPACE + ":" + "PRODUCTS"
    var prefix:String = ""

    val logManager = LogManager.getRootLogger
    logManager.setLevel(Level.WARN)
    logManager.warn("Acme Connectivity Test Initiated")

    if(args.length>0)
      // The first argument overrides the parquet output path, and the second overrides the table
      // name.
      path = args(0)
    if(args.length>1)
      tablename = args(1)

    val spark = SparkConfig.getSparkSession
    val data1 = Array(1, 2, 3, 4, 5)
    import spark.implicits._
    // The frame has a single row holding the five-element array.
    val df1 = spark.sparkContext.parallelize(Seq(data1)).toDF()

    //HDFS_connection
    if (Try(df1.write.mode("overwrite").parquet(path)).isSuccess)
      logManager.warn("Successfully Connected with hdfs")
    else
      logManager.error("Connection failed with hdfs")

    //Hbase_connection
    // tableExists returns false when HBase cannot be reached, so the check asks for the master instead.
    if(Try(HBaseAdmin.available(HBaseConfiguration.create())).isSuccess) {
      logManager.warn("Successfully Connected with hbase")
      // The table is looked up only after the master has answered.
      val isExists = HBaseUtils.tableExists(tablename)
      logManager.warn(s"The table $tablename existence is $isExists")
      // Returning here skips the failure log below.
      return
    }
    logManager.error("Connection with hbase failed")

  }

}

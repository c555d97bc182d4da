package ai.couture.obelisk.commons.utils

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{HBaseToDF, HBaseUtils, SparkConfig}
import org.apache.hadoop.hbase.HBaseConfiguration
import org.apache.hadoop.hbase.client.{Admin, Connection, ConnectionFactory, Scan}
import org.apache.hadoop.hbase.filter.PageFilter
import org.apache.log4j.{Level, LogManager, Logger}
import org.apache.spark.sql.SaveMode

import scala.collection.mutable.ArrayBuffer

object HbaseDumpGenerator {
  val logManager: Logger = LogManager.getRootLogger
  logManager.setLevel(Level.WARN)

  case class classTableCatalog(name: String, catalog: String)

  def main(args: Array[String]) {
    if (args == null || args.length == 0) {
      SparkConfig.getSparkSession
      logManager.warn("Usage --class ai.couture.obelisk.commons.utils.HbaseDumpGenerator <hdfsOutputPath> <tablenames> <tablenames2> ... ")
      return
    } else if (args.length == 1) {
      SparkConfig.getSparkSession
      logManager.warn("No table provided to Load: Usage --class ai.couture.obelisk.commons.utils.HbaseDumpGenerator <hdfsOutputPath> <tablenames> <tablenames2> ... ")
      return
    } else {
      val basePath = args(0)

      // Requested names that are not enabled tables in the load namespace are skipped without any
      // warning.
      val tableCatalogMap = getTableCatalog(args.drop(1))

      //save as parquet
      tableCatalogMap.foreach(load => {
        logManager.warn("Currently loading: " + load.name)
        writeDataFrame(load.catalog, load.name, basePath)
        logManager.warn("Loaded: " + load.name)
      })
      return
    }
  }

  /**
   * Expects table names without the namespace prefix and returns one catalog per matching enabled
   * table.
   */
  def getTableCatalog(args: Array[String]): Array[classTableCatalog] = {
    val tableCatalogMap = ArrayBuffer[classTableCatalog]()

    val nameSpace = Constants.HBASE_LOAD_NAMESPACE
    val hbConf = HBaseConfiguration.create()
    var hbConnection: Connection = ConnectionFactory.createConnection(hbConf)
    val hbAdmin: Admin = hbConnection.getAdmin()
    val tableNamesList = hbAdmin.listTableNamesByNamespace(nameSpace).filter(hbAdmin.isTableEnabled(_))

    // close admin connection
    hbAdmin.close()

    //iterate through the requested enabled tables in the namespace
    tableNamesList.map(tableName => {
      (tableName, tableName.getNameAsString().replace(nameSpace + ":", ""))
    }).withFilter(tableName => args.contains(tableName._2)).foreach(tableName => {

        // Reopens the shared connection if it has been closed, so later tables can still be read.
        if (hbConnection != null && hbConnection.isClosed()) {
          hbConnection = ConnectionFactory.createConnection(hbConf)
        }

        //get first record
        var scan = new Scan()
        // Columns come from the first row only, so columns missing from that row are left out of
        // the catalog. An empty table has no first row and gets the row key alone, so its dump is empty.
        scan.setFilter(new PageFilter(1))
        scan.setCacheBlocks(false)
        val table = hbConnection.getTable(tableName._1)
        var results = table.getScanner(scan)

        //get all hbase columns name for filter
        val columnArray = Option(results.next()).map(_.toString().split("/").filter(x => x.contains("cf:") && x != "cf:PK").map(s => s.replace("cf:", ""))).getOrElse(Array[String]())
        results.close()

        // Generate Table catalog
        val tableCatalog = HBaseUtils.generateCatalog("PK", columnArray, tableName._2, tableName._1.getNamespaceAsString())

        tableCatalogMap += classTableCatalog(tableName._2, tableCatalog)
      })

    hbConnection.close()
    tableCatalogMap.toArray
  }

  def writeDataFrame(catalog: String, tabName: String, basePath: String) {
    val df = HBaseToDF.getDF(catalog)
    df.cache()
    // One folder per table under basePath: "/dump" and "orders" give "/dump/orders".
    df.write.mode(SaveMode.Overwrite).parquet(basePath.stripSuffix("/") + "/" + tabName)
    df.unpersist()
  }
}

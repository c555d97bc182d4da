/*
 * Loads Parquet dumps back into HBase. Each entry listed under the input path is read, has its
 * nulls replaced, gets its PK column moved first and is repartitioned. It is then put into the
 * HBase table named after that entry, in the load namespace.
 */
package ai.couture.obelisk.commons.utils

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{DFToHBase, HdfsUtils, ParquetToDF}
import org.apache.log4j.{Level, LogManager, Logger}

object HbaseDumpLoader {
  val logManager: Logger = LogManager.getRootLogger
  logManager.setLevel(Level.WARN)

  def main(args: Array[String]) {
    if (args.length < 1) {
      logManager.warn("Usage --class ai.couture.obelisk.commons.utils.HbaseDumpLoader <hdfsInputPath> <tablesnames>*")
      return
    }

    val hdfsInputPath = args(0)
    val tablePaths = HdfsUtils.getListOfFiles(hdfsInputPath)

    // With only the input path given, every entry is loaded. Otherwise only entries whose name
    // matches a later argument are loaded, so a misspelt table name is skipped without a warning.
    tablePaths
      .withFilter(table => (1 == args.length || args.drop(1).contains(table.getName)))
      .foreach(table => {
      logManager.warn("Currently loading: " + table.getName)
      var df = ParquetToDF.getDF(table.toString()).transform(DumpUtil.nullReplace)
      df = df.select("PK", df.columns.filter(_ != "PK"): _*).repartition(Constants.HBASE_NEW_TABLE_REPLICATION_FACTOR.toInt)
      DFToHBase.putDF(df, table.getName, Constants.HBASE_LOAD_NAMESPACE)
      logManager.warn("Finished loading: " + table.getName)
    })
  }
}

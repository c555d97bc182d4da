package ai.couture.obelisk.commons.io

import org.apache.spark.sql.DataFrame
import ai.couture.obelisk.commons.Constants
import org.apache.spark.sql.execution.datasources.hbase.HBaseTableCatalog

/**
 * This Scala object provides functionality to write a DataFrame to an HBase table.
 */
object DFToHBase {

  /**
   * Writes a DataFrame to the specified HBase table.
   *
   * @param df The DataFrame to be written to HBase.
   * @param tableName HBase Table name in which df is going to be stored
   */
  def putDF(df: DataFrame, tableName:String, namespace: String = "etl"): Unit = {
    // The first column is passed on its own and the rest as a group, so reordering df's columns
    // changes the catalog. A DataFrame with no columns fails here on columns(0).
    val catalog = HBaseUtils.generateCatalog(df.columns(0), df.columns.drop(1), tableName, namespace)
    return DFToHBase.putDF(catalog,df)
  }

  /**
   * Writes a DataFrame to the specified HBase table.
   *
   * @param catalog   A string representing the catalog information for the HBase table.
   * @param df        The DataFrame to be written to HBase.
   * @note   The `catalog` parameter should contain the necessary information for mapping DataFrame columns to HBase table columns.
   *         The `newTable` option is used to configure the replication factor for the HBase table.
   */
  def putDF(catalog: String, df: DataFrame): Unit = {
    // The table and the column mapping come only from the catalog. That is why save takes no path.
    df.write
      .options(Map(HBaseTableCatalog.tableCatalog -> catalog, HBaseTableCatalog.newTable -> Constants.HBASE_NEW_TABLE_REPLICATION_FACTOR))
      .format("org.apache.spark.sql.execution.datasources.hbase")
      .save()
  }

}

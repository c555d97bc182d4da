package ai.couture.obelisk.commons.io

import org.apache.hadoop.hbase.{HBaseConfiguration, NamespaceDescriptor, TableName}
import org.apache.hadoop.hbase.client.{ColumnFamilyDescriptorBuilder, ConnectionFactory, Delete, Scan, TableDescriptorBuilder}
import org.apache.hadoop.hbase.filter.KeyOnlyFilter
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.sql._

import scala.collection.JavaConverters._

/**
 *
 * Functions performed on Hbase tables
 *
 */
object HBaseUtils{
  /**
   * Checks if a given table exists in Hbase
   *
   * @param tableName: Hbase table name with namespace
   * @return True if exists
   */
  def tableExists(tableName: String): Boolean = {
    var isExists: Boolean = false
    val hbConf = HBaseConfiguration.create()
    val hbConnection = ConnectionFactory.createConnection(hbConf)
    try {
      val hbAdmin = hbConnection.getAdmin
      try {
        // listTableNames treats its argument as a pattern, so the result is true when any table
        // name matches it. Errors are printed and leave the result false.
        isExists = (hbAdmin.listTableNames(tableName).isEmpty == false)
      } catch {
        case e: Throwable => println(e)
      } finally hbAdmin.close()
    } finally hbConnection.close()
    return isExists
  }

  /**
   * Create a Hbase table if there is none
   *
   * @param tableName: A string of format 'namespace:tablename'
   */
  def createTable(tableName: String): Unit = {
    val name = TableName.valueOf(tableName)
    val hbConnection = ConnectionFactory.createConnection(HBaseConfiguration.create())
    val hbAdmin = hbConnection.getAdmin
    try {
      if (!hbAdmin.listNamespaces().contains(name.getNamespaceAsString))
        hbAdmin.createNamespace(NamespaceDescriptor.create(name.getNamespaceAsString).build())
      // The column family is the one generateCatalog uses by default.
      if (!hbAdmin.tableExists(name))
        hbAdmin.createTable(TableDescriptorBuilder.newBuilder(name).setColumnFamily(ColumnFamilyDescriptorBuilder.of("cf")).build())
    } finally { hbAdmin.close(); hbConnection.close() }
  }

  /**
   * Deletes all rows specified in the input DataFrame from the table.
   *
   * @param tableName: A string of format 'namespace:tablename'
   * @param df         : DataFrame to delete
   */
  def deleteRows(tableName: String, df: DataFrame): Unit = {
    // The row keys are in the first column, as DFToHBase writes them.
    val deletes = df.select(df.columns(0)).collect().map(row => new Delete(Bytes.toBytes(row.get(0).toString)))
    val hbConnection = ConnectionFactory.createConnection(HBaseConfiguration.create())
    val table = hbConnection.getTable(TableName.valueOf(tableName))
    try table.delete(new java.util.ArrayList(deletes.toList.asJava))
    finally { table.close(); hbConnection.close() }
  }

  /**
   * Get column names without the primary key columns
   *
   * @param tableName : A string of format 'namespace:tablename'
   * @return
   */
  def getColumnNames(tableName: String): Array[String] = {
    // The row key is not a column in HBase; the names are the qualifiers of all cells.
    val hbConnection = ConnectionFactory.createConnection(HBaseConfiguration.create())
    val table = hbConnection.getTable(TableName.valueOf(tableName))
    val scanner = table.getScanner(new Scan().setFilter(new KeyOnlyFilter()))
    try scanner.asScala.flatMap(_.rawCells().map(cell => Bytes.toString(cell.getQualifierArray,
      cell.getQualifierOffset, cell.getQualifierLength))).toArray.distinct
    finally { scanner.close(); table.close(); hbConnection.close() }
  }

  /**
   * Generate the catalog string for a given table
   *
   * @param rowIdentifier : Name of the primary key in the table
   * @param columns       : Array of the columns to be present in the catalog
   * @param tableName     : Name of the table for which the catalog needs to be generated
   * @param namespace     : Namespace of the table (default: "etl")
   * @param columnFamily  : Name of the column family (default: "cf")
   * @return returns a catalog string
   */
  def generateCatalog(rowIdentifier: String, columns: Array[String], tableName: String,
                      namespace: String = "etl", columnFamily: String = "cf"): String = {
    // Example: ("id", Array("a"), "t") gives a catalog with table etl:t, "id" mapped to the row
    // key and "a" in family cf, all typed string. Names are inserted unescaped, so they must not
    // contain double quotes.
    val catalog = new StringBuilder()
    catalog.append("{ \"table\": {\"namespace\":\"").append(namespace)
      .append("\", \"name\":\"").append(tableName).append("\"}, ")
      .append(" \"rowkey\": \"key\", ")
      .append("\"columns\": { \"").append(rowIdentifier).append("\": {\"cf\":\"rowkey\", \"col\": \"key\", \"type\":\"string\"}, ")
    // Every column goes into the same family and is typed string.
    for (pos <- columns.indices) {
      catalog.append('"').append(columns(pos)).append("\": {\"cf\": \"").append(columnFamily)
        .append("\", \"col\": \"").append(columns(pos)).append("\", \"type\":\"string\"}")
      // The last column also closes the "columns" object; the closing brace at the end closes the
      // outer object.
      if (pos == columns.length - 1)
        catalog.append("} ")
      else
        catalog.append(", ")
    }
    // With no other columns, the row key entry closes the "columns" object.
    if (columns.isEmpty) { catalog.setLength(catalog.length - 2); catalog.append("} ") }
    catalog.append("}").toString()
  }

}

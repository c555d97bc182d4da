// Stand-in for the Spark-HBase connector (package org.apache.spark.sql.execution.datasources.hbase),
// which no registry serves for Scala 2.12. Only what the callers use: the option names in
// HBaseTableCatalog and HBaseRelation, and a data source that reads a catalog JSON
// ({"table":{"namespace":..,"name":..}, "rowkey":"key", "columns":{name:{"cf":..,"col":..,"type":"string"}}}),
// scans the table through hbase-client (within minStamp/maxStamp when given) and writes a DataFrame
// as puts, creating the table when "newtable" is set and the table is missing.
package org.apache.spark.sql.execution.datasources.hbase

import org.apache.hadoop.hbase.client.{ColumnFamilyDescriptorBuilder, ConnectionFactory, Put, Scan, TableDescriptorBuilder}
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.hbase.{HBaseConfiguration, NamespaceDescriptor, TableName}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.sources.{BaseRelation, CreatableRelationProvider, RelationProvider, TableScan}
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Row, SQLContext, SaveMode}
import org.json4s._
import org.json4s.jackson.JsonMethods.parse

import scala.collection.JavaConverters._

object HBaseTableCatalog {
  val tableCatalog = "catalog"
  val newTable = "newtable"
}

object HBaseRelation {
  val MIN_STAMP = "minStamp"
  val MAX_STAMP = "maxStamp"
}

/** A parsed catalog: the row key column (cf "rowkey") and the other columns as (name, cf, col). */
case class Catalog(namespace: String, name: String, rowKey: String, columns: Seq[(String, String, String)]) {
  def tableName: TableName = TableName.valueOf(namespace, name)
  def schema: StructType = StructType((rowKey +: columns.map(_._1)).map(StructField(_, StringType)))
}

object Catalog {
  private implicit val formats: Formats = DefaultFormats

  def apply(json: String): Catalog = {
    val root = parse(json)
    val table = root \ "table"
    val namespace = (table \ "namespace").extractOpt[String].getOrElse("default")
    val columns = (root \ "columns").asInstanceOf[JObject].obj.map { case (field, spec) =>
      val str = (key: String) => (spec \ key).extract[String]
      // Only string columns are accepted in this stub; the Spark-HBase connector also maps numeric
      // and other Spark types.
      require(str("type") == "string", s"column $field: only type string is supported")
      (field, str("cf"), str("col"))
    }
    val rowKey = columns.find(_._2 == "rowkey").getOrElse(throw new IllegalArgumentException("catalog has no row key"))._1
    Catalog(namespace, (table \ "name").extract[String], rowKey,
      columns.filter(_._2 != "rowkey"))
  }
}

class DefaultSource extends RelationProvider with CreatableRelationProvider {

  override def createRelation(sqlContext: SQLContext, parameters: Map[String, String]): BaseRelation = {
    val catalog = Catalog(parameters(HBaseTableCatalog.tableCatalog))
    val connection = ConnectionFactory.createConnection(HBaseConfiguration.create())
    val admin = connection.getAdmin
    try if (!admin.tableExists(catalog.tableName)) throw new IllegalArgumentException(s"no table ${catalog.tableName}")
    finally { admin.close(); connection.close() }
    new HBaseScanRelation(sqlContext, catalog, parameters.get(HBaseRelation.MIN_STAMP), parameters.get(HBaseRelation.MAX_STAMP))
  }

  override def createRelation(sqlContext: SQLContext, mode: SaveMode, parameters: Map[String, String],
                              data: DataFrame): BaseRelation = {
    val catalog = Catalog(parameters(HBaseTableCatalog.tableCatalog))
    // Only the presence of newtable matters in this stub; the connector reads its value as the
    // number of regions to pre-split the new table into.
    if (parameters.contains(HBaseTableCatalog.newTable)) createIfMissing(catalog)
    val fields = data.schema.fieldNames
    data.foreachPartition { (rows: Iterator[Row]) =>
      val connection = ConnectionFactory.createConnection(HBaseConfiguration.create())
      val table = connection.getTable(catalog.tableName)
      try rows.foreach { row =>
        val put = new Put(Bytes.toBytes(row.get(fields.indexOf(catalog.rowKey)).toString))
        for ((name, cf, col) <- catalog.columns; value = row.get(fields.indexOf(name)) if value != null)
          put.addColumn(Bytes.toBytes(cf), Bytes.toBytes(col), Bytes.toBytes(value.toString))
        if (!put.isEmpty) table.put(put)
      } finally { table.close(); connection.close() }
    }
    createRelation(sqlContext, parameters)
  }

  private def createIfMissing(catalog: Catalog): Unit = {
    val connection = ConnectionFactory.createConnection(HBaseConfiguration.create())
    val admin = connection.getAdmin
    try {
      if (!admin.listNamespaces().contains(catalog.namespace))
        admin.createNamespace(NamespaceDescriptor.create(catalog.namespace).build())
      if (!admin.tableExists(catalog.tableName)) {
        val families = catalog.columns.map(_._2).distinct.map(cf => ColumnFamilyDescriptorBuilder.of(cf))
        admin.createTable(TableDescriptorBuilder.newBuilder(catalog.tableName)
          .setColumnFamilies(families.asJava).build())
      }
    } finally { admin.close(); connection.close() }
  }
}

/** Scans the whole table on the driver; a row keeps only the cells within the time window. */
class HBaseScanRelation(val sqlContext: SQLContext, catalog: Catalog, minStamp: Option[String], maxStamp: Option[String])
  extends BaseRelation with TableScan {

  override def schema: StructType = catalog.schema

  override def buildScan(): RDD[Row] = {
    val connection = ConnectionFactory.createConnection(HBaseConfiguration.create())
    val table = connection.getTable(catalog.tableName)
    try {
      val scan = new Scan()
      if (minStamp.isDefined || maxStamp.isDefined)
        scan.setTimeRange(minStamp.map(_.toLong).getOrElse(0L), maxStamp.map(_.toLong).getOrElse(Long.MaxValue))
      val scanner = table.getScanner(scan)
      val rows = try scanner.asScala.map { result =>
        Row.fromSeq(Bytes.toString(result.getRow) +: catalog.columns.map { case (_, cf, col) =>
          Option(result.getValue(Bytes.toBytes(cf), Bytes.toBytes(col))).map(Bytes.toString).orNull
        })
      }.toList finally scanner.close()
      // Every row is gathered on the driver and served as one partition, unlike the connector,
      // which scans each region in its own partition.
      sqlContext.sparkContext.parallelize(rows, 1)
    } finally { table.close(); connection.close() }
  }
}

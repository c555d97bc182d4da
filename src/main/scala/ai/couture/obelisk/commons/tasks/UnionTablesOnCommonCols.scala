/*
 * Reads several Parquet tables, aligns their columns, merges them one by one with customUnion
 * keyed on the primary columns, and writes the merged table back to Parquet. The columns are
 * aligned either to those the tables share or to the schema of a separate reference table. The
 * mutable fields carry state between the steps, so setArguments must run before load, load before
 * doTransformations, and doTransformations before save fills unionDF.
 */
package ai.couture.obelisk.commons.tasks

import ai.couture.obelisk.commons.Constants.NUM_PARTITIONS
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.ObeliskException
import ai.couture.obelisk.commons.sql.UnionFunctions.customUnion
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.functions.{col, lit}

object UnionTablesOnCommonCols extends ArgumentsSetterUtils with BaseBlocks {

  private var allDFs: Array[DataFrame] = _
  private var allDFPaths: Array[String] = _
  private var primaryCols: Array[String] = _
  private var colsHandleType: String = _
  private var unionDF: DataFrame = _

  override def setArguments(): Unit = {
    allDFPaths = setArgument[Array[String]]("all_dfs", Array[String]("force", "fail"))
    primaryCols = setArgument[Array[String]]("primary_cols", Array[String]("force", "fail"))
    // Any value other than "intersect" or "reference" makes doTransformations throw.
    colsHandleType = setArgument[String]("cols_handle_type", "intersect")
  }

  override def load(): Unit = {
    // A null base directory means the paths are used unchanged; otherwise exactly one slash joins
    // them, so "/data" and "/data/" both give "/data/x".
    val basePath = if (taskConfigs.inputBaseDirPath == null) "" else taskConfigs.inputBaseDirPath.stripSuffix("/") + "/"
    allDFs = allDFPaths.map(dfPath => ParquetToDF.getDF(basePath + dfPath))
  }

  override def doTransformations(): Unit = {
    var orderOfCols: Array[String] = null
    val selectedColumns: Array[Column] = colsHandleType match {
      case "intersect" =>
        // An empty table list makes reduce and head throw. Columns [a,b,c] and [b,c,d] intersect
        // to [b,c].
        val commonColumns = allDFs.map(_.columns).reduce(_ intersect _)
        orderOfCols = allDFs.head.columns
        commonColumns.map(colName => col(colName))
      case "reference" =>
        val referenceDF = ParquetToDF.getDF(setInputPath("reference"))
        // Bring every table up to the reference schema, filling missing columns with defaults
        allDFs = allDFs.par.map(_.transform(DataFrameUtil.addColumnsWithDefault(referenceDF.schema))).toArray
        orderOfCols = referenceDF.columns
        referenceDF.columns.map(colName => col(colName))
      case _ => throw new ObeliskException("Invalid `cols_handle_type` provided: " + colsHandleType, null)
    }

    // Every table gets the same constant other_col before customUnion, and the column is dropped
    // once all tables are merged.
    unionDF = allDFs.tail.foldLeft(allDFs.head.select(selectedColumns: _*)
      .withColumn("other_col", lit(0)))((acc, df) => {
      customUnion(acc, df.withColumn("other_col", lit(0)), primaryCols, "other_col")
    }).drop("other_col").repartition(NUM_PARTITIONS)
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("union_df", "UnionDF"), unionDF)
  }

}

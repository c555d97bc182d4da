/*
 * Reads every file listed under one directory as Parquet and full-outer-joins them on user_id into
 * one table, which is then written out.
 */
package ai.couture.discovery.legos.UserFeatureExtraction

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql
import org.apache.spark.sql.DataFrame

object UnionAllFeatures extends ArgumentsSetterUtils with BaseBlocks{
  var unionedDF: sql.DataFrame = _

  def getDFNested(directoryPath: String):Array[DataFrame] = {
    val files = HdfsUtils.getListOfFiles(directoryPath)
    val dfs = files.map((file)=>ParquetToDF.getDF(file.toString))
    dfs
  }

  override def load(): Unit = {
    // The resolved path is not kept; the files are read in doTransformations.
    setInputPath("user_features_files")(taskConfigs)
  }

  override def doTransformations(): Unit = {
    val dfs = getDFNested(setInputPath("user_features_files")(taskConfigs))
    // The outer join keeps users who are absent from some files, with nulls in those columns.
    // Array.reduce throws if the directory lists no files.
    unionedDF = dfs.reduce((df1,df2)=>df1.join(df2,Seq("user_id"),"outer"))

  }

  override def save(): Unit = {
    val outputPath = setOutputPath("user_features_files", "unioned_features")(taskConfigs)
    DFToParquet.putDF(outputPath, unionedDF)
  }
}

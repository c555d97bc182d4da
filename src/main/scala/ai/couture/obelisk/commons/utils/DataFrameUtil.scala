package ai.couture.obelisk.commons.utils

import ai.couture.obelisk.commons.Constants.SPARK_CONFIG
import ai.couture.obelisk.commons.ObeliskException
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.arrayutil.Array2D
import org.apache.hadoop.fs.PathNotFoundException
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{StructType, _}
import org.apache.spark.sql.{Column, DataFrame}

/**
 * Utilities for dataframes.
 */
object DataFrameUtil {

  /**
   * Standard Scaler using the DataFrame Aggregation API
   * @param columns columns to be scaled
   * @param df the dataframe to operate
   */
  def standardScaler(columns:Seq[String])(df:DataFrame):DataFrame = {
    // The aggregation needs at least one column because head throws on an empty list. getDouble
    // throws on a null aggregate, so an empty frame or an all-null column fails here.
    val aggList = columns.map(c => avg(col(c)).as(s"${c}_mean")) ++ columns.map(c => stddev(col(c)).as(s"${c}_stddev"))
    val aggregated = df.agg(aggList.head, aggList.tail: _*).first()
    val means = columns.map(c => aggregated.getDouble(aggregated.fieldIndex(s"${c}_mean")))
    val stddevs = columns.map(c => aggregated.getDouble(aggregated.fieldIndex(s"${c}_stddev")))

    var result = df
    for ((columnName, (mean, stddev)) <- columns.zip(means.zip(stddevs))) {
      result = result.withColumn(columnName, (col(columnName) - mean)/stddev)
    }
    result
  }

  /**
   * MinMax Scaler using the DataFrame Aggregation API
   * @param columns columns to be scaled
   * @param df the dataframe to operate
   */
  def minMaxScaler(columns:Seq[String])(df:DataFrame):DataFrame = {
    val aggList = columns.map(c => min(col(c)).as(s"${c}_min")) ++ columns.map(c => max(col(c)).as(s"${c}_max"))
    val aggregated = df.agg(aggList.head, aggList.tail: _*).first()
    val mins = columns.map(c => aggregated.getAs[Number](s"${c}_min").doubleValue)
    val maxs = columns.map(c => aggregated.getAs[Number](s"${c}_max").doubleValue)

    var result = df
    for ((columnName, (min, max)) <- columns.zip(mins.zip(maxs))) {
      result = result.withColumn(columnName, (col(columnName) - min)/(max - min))
    }
    result
  }

  /**
   * MinMax Scaler
   * @param columnsToScale columns to be scaled
   * @param groupKey group cols
   * @param df the dataframe to operate
   */
  def minMaxScaler(columnsToScale: Array[String], groupKey: Array[String])(df: DataFrame): DataFrame = {
    val originalColumns = df.columns
    val reqColsToScale = columnsToScale++groupKey
    // groupBy().min() and max() name their outputs "min(<col>)" and "max(<col>)". The scaling
    // expression below looks these names up.
    val dfMin = df.select(reqColsToScale.head, reqColsToScale.tail: _*).groupBy(groupKey.map(col): _*).min()
    val dfMax = df.select(reqColsToScale.head, reqColsToScale.tail: _*).groupBy(groupKey.map(col): _*).max()
    // This is an inner join on the group key, so rows whose key is null match nothing and are
    // dropped from the result.
    var dfScaled = df.join(dfMax, groupKey).join(dfMin, groupKey)
    for (feature <- columnsToScale) {
      // A group whose values are all equal has max - min = 0. It gets 0.0 instead of a division by
      // zero. Example: min 2, max 6, value 5 gives (5-2)/(6-2) = 0.75.
      dfScaled = dfScaled.withColumn(feature, when(col("max(" + feature + ")")-col("min(" + feature + ")") > 0, (col(feature)-col("min(" + feature + ")"))/ (col("max(" + feature + ")")-col("min(" + feature + ")"))).otherwise(0.0))
    }
    // Selecting the original columns drops the helper min/max columns and restores the input
    // column order.
    dfScaled.select(originalColumns.map(col): _*)
  }

  /**
   * StandardScaler
   * @param columnsToStandardize columns to be scaled
   * @param groupKey group cols
   * @param df the dataframe to operate
   */
  def standardScaler(columnsToStandardize: Array[String], groupKey: Array[String])(df: DataFrame): DataFrame = {
    val originalColumns = df.columns
    val reqColsToStandardize = columnsToStandardize++groupKey
    // mean() names its outputs "avg(<col>)", which the standardising expression below refers to.
    val dfMean = df.select(reqColsToStandardize.head, reqColsToStandardize.tail: _*).groupBy(groupKey.map(col): _*).mean()
    // The Map keys are column names, so a repeated column yields a single "stddev(<col>)" output.
    val exprs = columnsToStandardize.map((_ -> "stddev")).toMap
    val dfStdDev = df.select(reqColsToStandardize.head, reqColsToStandardize.tail: _*).groupBy(groupKey.map(col): _*).agg(exprs)
    var dfStandardized = df.join(dfStdDev, groupKey).join(dfMean, groupKey)
    for (feature <- columnsToStandardize) {
      dfStandardized = dfStandardized.withColumn(feature, ((col(feature) - col("avg(" + feature + ")")) / col("stddev(" + feature + ")")))
    }
    dfStandardized.select(originalColumns.map(col): _*)
  }

  /**
   * Polymorphic function for describeDuplicates
   * Returns the duplicate count of records based
   *
   * @param df the dataframe to operate
   * @param primaryCol the columns used to identify duplicates
   * @return resulting dataframe with duplicate count
   */
  def describeDuplicates(df:DataFrame, primaryCol:String):DataFrame = describeDuplicates(df, Seq(primaryCol), List())

  def describeDuplicates(df:DataFrame, primaryCol:Seq[String]):DataFrame = describeDuplicates(df, primaryCol, List())

  def describeDuplicates(df:DataFrame, primaryCol:String, aggCols:String):DataFrame = describeDuplicates(df, Seq(primaryCol), Seq(aggCols))

  def describeDuplicates(df:DataFrame, primaryCol:String, aggCols:Seq[String]):DataFrame = describeDuplicates(df, Seq(primaryCol), aggCols)

  def describeDuplicates(df:DataFrame, primaryCol:Seq[String], aggCols:String):DataFrame = describeDuplicates(df, primaryCol, Seq(aggCols))

  /**
   * Returns the duplicate count of records based
   * on the primaryCol passed.
   * @param df the dataframe to operate
   * @param primaryCols the columns used to identify duplicates
   * @param aggCols columns on which the aggrgations needs to be performed
   * @return resulting dataframe with duplicate count
   */
  def describeDuplicates(df:DataFrame, primaryCols:Seq[String], aggCols:Seq[String]):DataFrame = {

    var aggExpr: Seq[Column] = Seq()
    var finalCols: Seq[Column] = Seq(col("*"))

    //For an empty aggCols, populate just the counts
    if (aggCols.isEmpty) {
      aggExpr = Seq(count("*").as("count"))
    }
    else {
      // The order of this list matters. Index 0 (collect_list, "_collected") drives "count" and
      // index 1 (collect_set, "_unique") drives the unique counts.
      val aggFuncs = List((collect_list(_: Column), "_collected"), (collect_set(_: Column), "_unique"))

      //Create aggregation expressions based on each aggCol
      aggExpr = for (f <- aggFuncs; d = f._2; c <- aggCols) yield f._1(col(c)).as(c + d)

      //Create final selection statement based on aggregations performed on aggCols
      finalCols = finalCols ++ Seq(size(col(aggCols.head + aggFuncs.head._2)).as("count")) ++ {
        for (c <- aggCols) yield size(col(c + aggFuncs(1)._2)).as("unique_count_" + c)
      }
    }

    // primaryCols must be non-empty because head is taken. Groups with the most duplicates sort
    // first.
    df.groupBy(primaryCols.head, primaryCols.tail: _*).
      agg(aggExpr.head, aggExpr.tail: _*).
      select(finalCols: _*).
      sort(desc("count"))
  }

  /**
   * Compares two DFs and creates a resulting df with columns from both the dfs side by side
   * @param df1 the dataframe to operate
   * @param df2 the dataframe to operate
   * @param primaryCols Primary Columns on which the join needs to be performed
   * @param otherCols Columns for which the comparison needs to be performed
   * @return resulting dataframe with columns from both the dfs side by side
   */
  def compareDFs(df1:DataFrame, df2:DataFrame, primaryCols:Any, otherCols:Any):DataFrame = {

    val primaryCol: Seq[String] = primaryCols match {
      // Type arguments are erased, so any Seq matches here. Elements that are not Strings are
      // turned into names with toString.
      case b: Seq[Any] => b.map{case a:String => a case a => a.toString}
      case a: String => Seq(a)
      case _ => throw new ObeliskException("incorrect data type for primary columns")
    }

    val otherCol: Seq[String] = otherCols match {
      case b: Seq[Any] => b.map{case a:String => a case a => a.toString}
      case a: String => Seq(a)
      case _ => throw new ObeliskException("incorrect data type for other columns")
    }

    // Only df1's compared columns are renamed, so after the join df1 values sit in "<col>_old"
    // beside df2's "<col>". The outer join keeps keys found on only one side, with nulls on the
    // other.
    val df1Upd: DataFrame = otherCol.foldLeft(df1)((acc,column) => acc.withColumnRenamed(column,column + "_old"))
    df1Upd.select(primaryCol.head,primaryCol.tail ++ otherCol.map(a => a+"_old"): _*).
      join(df2.select(primaryCol.head,primaryCol.tail ++ otherCol: _*),primaryCol,"outer")
  }

  /**
   * function to persist a Spark dataframe to HDFS using the DFtoParquet utility and returning
   * the dataframe reference to the persisted dataframe (by reading it back in)
   *
   * @param dfName - Name of the dataframe to be persisted onto HDFS
   * @param path - Optional argument (defaulted to SPARK_CONFIG.ARCHIVE_DIRECTORY)
   * @param df -Input Dataframe
   * @return - Output Dataframe (read back from HDFS)
   */
  def persistToHDFS(dfName:String = null, path:String = SPARK_CONFIG.ARCHIVE_DIRECTORY)(df:DataFrame):DataFrame = {
    val dfNameFinal = if (dfName != null) dfName else {
      /**
       * Getting the parent method's name using getStackTrace()
       */
      val stackTrace = java.lang.Thread.currentThread().getStackTrace.reverse
      /**
       * Getting the index after which the name of the
       * method which called this function is present in the StackTrace
       */
      val index = 1 + stackTrace.map(_.getFileName).lastIndexOf("BaseBlocks.scala")

      stackTrace(index).getFileName + "." + stackTrace(index).getLineNumber
    }

    // The path and the name are joined with no separator, so path must end in "/".
    persistToHDFS(path+dfNameFinal)(df)
  }

  def persistToHDFS(fullPath:String)(df:DataFrame):DataFrame = {
    DFToParquet.putDF(fullPath,df)
    // Reading back means later use starts from the written files instead of recomputing the
    // lineage of df.
    ParquetToDF.getDF(fullPath)
  }

  /**
   * Returns a typed dataframe cols by using schema of another dataframe.
   *
   * @param df1 the dataframe to operate
   * @param df2 the dataframe to operate
   * @return data frame with typed columns
   */
  def standardiseSchema(df1:DataFrame, df2:DataFrame):DataFrame = {
    val schema1 = df1.schema
    val typedCols = for (colName <- df2.columns) yield {
      // Every column of df2 must exist in df1, or the schema lookup throws.
      val dataType = schema1(colName).dataType
      val typedCol = dataType match {
        case dType: StructType => {
          // The struct is rebuilt from the fields inside colName, each cast to its df1 type.
          val nestedCols = dType.fields.map(nestedField => col(colName + "." + nestedField.name).cast(nestedField.dataType).as(nestedField.name))
          struct(nestedCols:_*)
        }
        case _ => col(colName).cast(dataType)
      }
      typedCol.as(colName)
    }
    df2.select(typedCols:_*)
  }

  /**
   * Adds Column to a dataframe with default values
   *
   * @param schema the schema to be added to the dataframe
   * @param df     the original dataframe
   * @return augmented dataframe with new columns
   */
  def addColumnsWithDefault(schema: StructType)(df: DataFrame): DataFrame = {
    var ret = df
    schema.foreach(s => {
      // This checks the input frame, so columns already present keep their values and types.
      if (!df.columns.contains(s.name)) {
        val dataType = s.dataType
        dataType match {
          case _: NumericType =>
            ret = ret.withColumn(s.name, lit(0).cast(s.dataType))
          case _: StringType =>
            ret = ret.withColumn(s.name, lit(""))
          case _: BooleanType =>
            ret = ret.withColumn(s.name, lit(false))
          case x@ArrayType(e, _) =>
            e match {
              case _: NumericType | StringType | BooleanType  =>
                ret = ret.withColumn(s.name, typedLit(array()).cast(x))
              case _: StructType =>
                // from_json of "[]" produces an empty array that already carries the struct
                // element type.
                ret = ret.withColumn(s.name, from_json(lit("[]"),x))
              case _ => throw new IllegalArgumentException(s"Unsupported ElementType in Array ${s.name} : $e")
            }
          case _ => throw new IllegalArgumentException(s"Unsupported DataType Schema ${s.name} : $dataType")
        }
      }
    })
    // The output holds exactly the schema's columns in schema order. Any other input columns are
    // dropped.
    ret.select((for (x <- schema) yield col(x.name)): _*)
  }

  /**
   * Function to extract the date part from the delta path
   *
   * @param deltaPath - the path of the deltaPath from where the date needs to be extracted
   * @return the third-last folder name of the path, which holds the date
   */

  def getDateFromDeltaPath(deltaPath: String): String = {
    val folderNames = deltaPath.split("/")
    // Example: "/a/b/c/d" splits into "", "a", "b", "c", "d" and returns "b". A path with fewer
    // than three segments throws. A trailing "/" does not count as a segment.
    folderNames(folderNames.length - 3)
  }

  /**
   * Function to validate whether the merge for the current date is already done
   *
   * @param date         - the date of the delta to be merged
   * @param metadataPath - the path where the meta-data for the delta-merge is stored
   * @return true or false based on whether the merge for current date is already done or not
   */

  def isMergeAlreadyDone(date: String, metadataPath: String): Boolean = {
    // No metadata yet means no merge has been recorded.
    if (!HdfsUtils.existPath(metadataPath)) return false

    val metadataDF = CSVToDF.getDF(metadataPath)
    println(date)

    // Any metadata row with this date counts as done.
    metadataDF.filter(metadataDF("date") === date).count() > 0
  }

  /**
   * Function to update the metadata after the merge of delta into accumulated data
   *
   * @param date         - the date of the delta to be merged
   * @param metadataPath - the path where the meta-data for the delta-merge is stored
   */

  def updateMergeMetadata(date: String, metadataPath: String): Unit = {
    val spark = ai.couture.obelisk.commons.io.SparkConfig.getSparkSession

    import spark.implicits._

    // union matches columns by position, so the metadata CSV must have a date column followed by
    // the flag column. The first merge starts the metadata with its own row.
    val newRow = Seq((date, "true")).toDF("date", "merged-on")
    val updatedMetadata = if (HdfsUtils.existPath(metadataPath)) CSVToDF.getDF(metadataPath).union(newRow) else newRow

    // Written beside the metadata first, since the plan reads the path it replaces.
    DFToCSV.putDF(metadataPath + "Temp", updatedMetadata)
    HdfsUtils.copy(metadataPath + "Temp", metadataPath)
  }

  /**
   * Function to merge delta data into accumulated data.
   * It unions the accumulated and delta data and aggregates the aggCols grouped by the primary columns.
   *
   * @param accumulatedPath - the HDFS path of the accumulated data
   * @param deltaPath       - the HDFS path of the delta data
   * @param primaryCols     - the columns to group by
   * @param aggCols         - the columns to aggregate
   *
   */

  def mergeDataFrames(accumulatedPath: String, deltaPath: String, primaryCols: Seq[String], aggCols: Seq[String]): Unit = {
    val processedDF = ParquetToDF.getDF(deltaPath)

    // With no accumulated data yet, the delta is written as the accumulated data and its date is
    // recorded.
    if (HdfsUtils.existPath(accumulatedPath)) {
      val outputDF = ParquetToDF.getDF(accumulatedPath);
      if (HdfsUtils.existPath(deltaPath)) {
        val date = getDateFromDeltaPath(deltaPath)

        if (isMergeAlreadyDone(date, "/data/searchengine/metadata/DeltaMetaData")) {
          println(s"Merge for date $date has already been completed. Skipping...")
          return
        }
        val aggregations = aggColAggregations(processedDF, aggCols)

        // union is positional, so the accumulated and delta data need the same column order.
        val mergedDF = outputDF.union(processedDF).groupBy(primaryCols.head, primaryCols.tail: _*).agg(aggregations.head, aggregations.tail: _*)
        // mergedDF is computed lazily from files under accumulatedPath. It is written to a sibling
        // path first so the write does not overwrite its own input.
        DFToParquet.putDF(accumulatedPath+"Temp", mergedDF)
        HdfsUtils.copy(accumulatedPath+"Temp", accumulatedPath)

        // Metadata is written only after the copy. A failure earlier leaves the date unmarked, so
        // the merge runs again.
        updateMergeMetadata(date,"/data/searchengine/metadata/DeltaMetaData")
        println(s"Merge for date $date completed successfully.")
      }
      else
        throw new PathNotFoundException(s"The Delta DataFrame does not exist at $deltaPath")
    }
    else {
      DFToParquet.putDF(accumulatedPath, processedDF)
      updateMergeMetadata(getDateFromDeltaPath(deltaPath), "/data/searchengine/metadata/DeltaMetaData")
    }
  }

  def aggColAggregations(df: DataFrame, aggCols: Seq[String]): Seq[Column] = {

    // Build one aggregation expression per column, chosen by its data type
    aggCols.map { colName =>
      val colType = df.schema(colName).dataType
      colType match {
        // sum widens Int to Long and Float to Double. Casting back keeps the accumulated schema
        // equal to the delta's for the next union.
        case _: IntegerType => sum(colName).cast(IntegerType).as(colName)
        case _: FloatType => sum(colName).cast(FloatType).as(colName)
        case _: BooleanType => max(colName).as(colName)
        case _: ArrayType =>
          val elementType = colType.asInstanceOf[ArrayType].elementType
          elementType match {
            case StringType => flatten(collect_list(colName)).as(colName)
            // Arrays of structs are merged by name via Array2D; the first field decides the value type
            case _: StructType =>
              val leftType = elementType.asInstanceOf[StructType].fields(0).dataType
              leftType match {
                case FloatType =>
                  Array2D.aggregateValuesByName[Float]().apply(collect_list(colName)).as(colName)
                case IntegerType =>
                  Array2D.aggregateValuesByName[Int]().apply(collect_list(colName)).as(colName)
                case _ =>
                  throw new IllegalArgumentException(s"Unsupported Tuple._1 type for col $colName: $leftType")
              }
            case _ => throw new IllegalArgumentException("Unsupported for Seq[T] other than the specified cases")
          }
        case _ => throw new IllegalArgumentException(s"Unsupported data type for column $colName: $colType")
      }
    }
  }

  def extractDeltaData(fullDataPath: String, liveDataPath: String, primaryKeys: Seq[String]): (DataFrame) = {

    if (HdfsUtils.existPath(fullDataPath)) {

      val fullData = ParquetToDF.getDF(fullDataPath)
      val liveData = ParquetToDF.getDF(liveDataPath)

      val fullDataKeys = fullData.select(primaryKeys.head, primaryKeys.tail: _*)
      val liveDataKeys = liveData.select(primaryKeys.head, primaryKeys.tail: _*)

      // left_anti keeps only the live keys that are absent from the full data.
      val newKeys = liveDataKeys.join(fullDataKeys, primaryKeys, "left_anti")

      // Joining back restores full rows. A new key that appears more than once in liveData yields
      // one row per occurrence.
      newKeys.join(liveData, primaryKeys)
    }
    else if (HdfsUtils.existPath(liveDataPath)) {
      ParquetToDF.getDF(liveDataPath)
    }
    else {
      throw new IllegalArgumentException(s"Both fullData and liveData do not exist.");

    }
  }

}

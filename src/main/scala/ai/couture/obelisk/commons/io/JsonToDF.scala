package ai.couture.obelisk.commons.io

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.{NUMBER_OF_PARTITIONS_MIN, STANDARD_COL_NAMES}
import ai.couture.obelisk.commons.sql.ColumnFunctions._
import ai.couture.obelisk.commons.utils.{HybrisTable, TableLoadStyle}
import ai.couture.obelisk.commons.sql.DeltaUpdateFunctions.mergeTables
import ai.couture.obelisk.commons.sql.DataFrameFunctions.schemaMatches
import ai.couture.obelisk.commons.utils.DateTimeUtil.{dateTimeToMillis, getDateFromMillis, getOldDate, getOldMonthDate}
import org.apache.log4j.{Level, LogManager}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, desc, row_number, split}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, SaveMode}

import scala.util.Try

/**
 * Exposes functions to read json to dataframe
 */
object JsonToDF {

  val spark = SparkConfig.getSparkSession

  /**
   * Returns a DataFrame for a JSON File or folder containing files. Expects the files to have same schema
   *
   * @param filepath
   * @param doDropDuplicates set if you want to drop duplicates
   * @param containsHeader   if False will load it without header
   * @param containsMultiLine Set for parsing file with records having embedded newline characters
   * @param inferSchema indicates if schema should be inferred from file, only works when schema is not passed
   * @param numPartitions to specify the partitions for the dataframe to be created in memory.
   */
  @throws[Exception]
  def getDF(filepath: String,
            doDropDuplicates: Boolean = false,
            containsHeader: Boolean = true,
            containsMultiLine: Boolean = false,
            schema: StructType = null,
            inferSchema: Boolean = false,
            numPartitions : Int = Constants.NUM_PARTITIONS ): DataFrame = {
    // Missing paths fail early with a CTR101 message instead of a Spark read error.
    if (HdfsUtils.existPath(filepath)) {
      val df =
        if (schema == null)
          spark.read.option("header", containsHeader.toString).option("multiline", containsMultiLine.toString)
            .option("inferSchema",inferSchema).json(filepath)
        else
          // With an explicit schema, inferSchema is not passed.
          spark.read.schema(schema).option("header", containsHeader.toString).option("multiline", containsMultiLine.toString).json(filepath)
      // Duplicates are judged across all columns.
      (if (doDropDuplicates) df.dropDuplicates()
      else df).repartition(numPartitions)
    }
    else throw new Exception("CTR101: " + filepath + " doesn't exist. Loading Json file failed.")
  }

  /**
   * this method will load delta data from JSON
   * if there is a schema mismatch and if loadIfSchemaMismatches is set to true then it will reload
   * the source data of the last 12 months and overwrite the history with it
   *
   * If there is no schema mismatch then data will be appended or merged depending on the table load style
   * @param hybrisTable it takes input of table Object of class Table, containing table configurations
   * @param startTime
   * @param endTime
   * @param historyPath
   * @param sourcePath
   * @param loadIfSchemaMismatches
   * @param initialTransformation a dataFrame to dataFrame transformation to be applied before any other operation
   * @param enableCountDebugging
   * @param multipleColumnPrimaryKey
   * @return
   */
  def saveDelta(hybrisTable: HybrisTable,
                startTime: String,
                endTime: String,
                historyPath: String,
                sourcePath: String,
                loadIfSchemaMismatches: Boolean = true,
                initialTransformation: DataFrame => DataFrame = df => df,
                enableCountDebugging: Boolean = false,
                multipleColumnPrimaryKey : Boolean = false,
                deltaOnParent: Boolean = false,
                removeDeleteOP_TYPE:Boolean = false): Boolean = {
    val logManager = LogManager.getRootLogger
    // This changes the root logger for the whole JVM, and the level stays after return.
    // saveDeltaB2B sets WARN instead.
    logManager.setLevel(Level.DEBUG)
    logManager.warn(s" Inside line 69 - Save Delta Function Begin ")

    val partitionConfig = Constants.NUM_PARTITIONS.toString
    // This is set on the shared session, so later jobs in the same session keep it.
    SparkConfig.getSparkSession.conf.set(Constants.NUMBER_OF_PARTITIONS, partitionConfig)

    val colMap = hybrisTable.getTableCatalog
    val usefulCols = colMap.keys.toSeq
    val timestampKey = hybrisTable.getTimeStampKey

    //List the json files for duration
    val filesToRead = getListOfFilesForDuration(sourcePath, startTime, endTime, deltaOnParent)

    //when no delta or increment files are found
    if (filesToRead.isEmpty) return true

    //Read Delta (Increment)
    val dfDelta_idb = SparkConfig.getSparkSession.read.format("json").load(filesToRead: _*)
      .select(usefulCols.head, usefulCols.tail: _*)
      .transform(df => renameMultipleColumns(colMap)(df))
      .transform(initialTransformation)
      .transform(uniqueRowsPrimaryKey(hybrisTable, timestampKey, multipleColumnPrimaryKey, removeDeleteOP_TYPE))

    //Unprocessed delta, used for count debugging
    val dfDelta_idb_Debug = SparkConfig.getSparkSession.read.format("json").load(filesToRead: _*)

    // The absence of the history folder is the only first-load signal.
    val isFirstLoad = !HdfsUtils.existPath(historyPath)
    //if first load then save as parquet and return
    if (isFirstLoad) {
      logManager.warn(s" Inside line 110 ; First load")

      DFToParquet.putDF(historyPath, dfDelta_idb)

      if (enableCountDebugging) {
        DFToParquet.putDF(s"${historyPath}_debug", dfDelta_idb_Debug)
        val rawCount = ParquetToDF.getDF(s"${historyPath}_debug")
          .count()
        val rawCountUniquePK = ParquetToDF.getDF(s"${historyPath}_debug")
          .select("PK").distinct().count()
        val savedDeltaCount = ParquetToDF.getDF(s"${historyPath}")
          .count()
        val savedDeltaUniquePK = ParquetToDF.getDF(s"${historyPath}")
          .select(hybrisTable.getPrimaryKey).distinct().count()

        logManager.warn(s" Inside line 114 ; Total raw counts = ${rawCount}, unique PK raw counts = ${rawCountUniquePK}, formatted count = ${savedDeltaCount}, formatted unique PK count = ${savedDeltaUniquePK}")
      }

      return true
    }

    //Read raw Data
    var dfRaw = ParquetToDF.getDF(historyPath)

    var dfDelta:org.apache.spark.sql.DataFrame = dfDelta_idb

    // Types are aligned only when both sides have the same column names. withColumn replaces each
    // column in place, so the order stays and schemaMatches then compares the aligned frames.
    if(dfRaw.columns.sorted.sameElements(dfDelta_idb.columns.sorted)) {
      logManager.warn(s"Inside line 146: Both raw and delta data have same columns")
      dfDelta = dfRaw.schema.foldLeft(dfDelta_idb)((memoDF, schemaCol) => memoDF.withColumn(schemaCol.name, col(schemaCol.name).cast(schemaCol.dataType)))
      dfRaw = dfDelta.schema.foldLeft(dfRaw)((memoDF, schemaCol) => memoDF.withColumn(schemaCol.name, col(schemaCol.name).cast(schemaCol.dataType)))
    }

    //check for schema mismatches
    val isSchemaMatched = schemaMatches(dfRaw,dfDelta)
    logManager.warn(s"Schema mismatch checks:- isSchemaMatched: ${isSchemaMatched.toString}, loadIfSchemaMismatches: ${loadIfSchemaMismatches.toString}")

    // With a mismatch and no reload allowed, history is left unchanged and the call reports false.
    if ((!isSchemaMatched) && (!loadIfSchemaMismatches)) {
      logManager.warn(s"Schema has not matched, skipping load task")
      return false
    }

    if ((!isSchemaMatched) && loadIfSchemaMismatches) {
      logManager.warn(s" Inside line 146 ; Schema not matched. Full load")
      // if the code has reached this part in the code
      // it assumes the schema to be mismatched
      // hence perform a full table load by reading source of the last 12 months

      val filesToReadFullLoad = getListOfFilesForDuration(sourcePath, getOldMonthDate(12, "yyyyMMddHH"), endTime,deltaOnParent)

      val df_full = SparkConfig.getSparkSession.read.format("json").load(filesToReadFullLoad: _*)
        .select(usefulCols.head, usefulCols.tail: _*)
        .transform(df => renameMultipleColumns(colMap)(df))
        .transform(initialTransformation)
        .transform(uniqueRowsPrimaryKey(hybrisTable, timestampKey, multipleColumnPrimaryKey, removeDeleteOP_TYPE))

      val df_full_debug = SparkConfig.getSparkSession.read.format("json").load(filesToReadFullLoad: _*)

      DFToParquet.putDF(historyPath, df_full)

      if (enableCountDebugging) {
        DFToParquet.putDF(s"${historyPath}_debug", df_full_debug)
        val rawCount = ParquetToDF.getDF(s"${historyPath}_debug")
          .count()
        val rawCountUniquePK = ParquetToDF.getDF(s"${historyPath}_debug")
          .select("PK").distinct().count()
        val savedDeltaCount = ParquetToDF.getDF(s"${historyPath}")
          .count()
        val savedDeltaUniquePK = ParquetToDF.getDF(s"${historyPath}")
          .select(hybrisTable.getPrimaryKey).distinct().count()

        logManager.warn(s" Inside line 163; Total raw counts = ${rawCount}, unique PK raw counts = ${rawCountUniquePK}, formatted count = ${savedDeltaCount}, formatted unique PK count = ${savedDeltaUniquePK}")
      }

      return true
    }

    if (enableCountDebugging) {
      DFToParquet.putDF(s"${historyPath}_dfDelta_idb", dfDelta_idb)
      DFToParquet.putDF(s"${historyPath}_dfDelta_idb_debug", dfDelta_idb_Debug)

      val rawCount = ParquetToDF.getDF(s"${historyPath}_dfDelta_idb_debug")
        .count()
      val rawCountUniquePK = ParquetToDF.getDF(s"${historyPath}_dfDelta_idb_debug")
        .select("PK").distinct().count()
      val savedDeltaCount = ParquetToDF.getDF(s"${historyPath}_dfDelta_idb")
        .count()
      val savedDeltaUniquePK = ParquetToDF.getDF(s"${historyPath}_dfDelta_idb")
        .select(hybrisTable.getPrimaryKey).distinct().count()
      logManager.warn(s" Inside line 178 ; Total raw counts = ${rawCount}, unique PK raw counts = ${rawCountUniquePK}, formatted count = ${savedDeltaCount}, formatted unique PK count = ${savedDeltaUniquePK}")
    }

    //When write mode is append and schemas have matched
    if (hybrisTable.getTableLoadStyle == TableLoadStyle.APPEND) {
      logManager.warn(s" Inside line 191 ; Load style APPEND tables")
      // A single partition writes one file per run into history.
      DFToParquet.putDF(historyPath, dfDelta.repartition(1), SaveMode.Append)
      return true
    }

    //When write mode is merge and schemas have matched
    if (hybrisTable.getTableLoadStyle == TableLoadStyle.UPDATE) {
      logManager.warn(s" Inside line 197 ; Update Method Merge Tables using Union method")
      // This reads the folder written above, which exists only because both steps share the same
      // flag.
      if (enableCountDebugging) {
        val newPKAdded = ParquetToDF.getDF(s"${historyPath}_dfDelta_idb_debug")
          .filter(col("CREATEDTS")>=getDateFromMillis(dateTimeToMillis(startTime, "yyyyMMddHH").toString, "yyyy-MM-dd HH"))
          .select("PK").distinct().count()
        val oldrawcount = ParquetToDF.getDF(s"${historyPath}")
          .select(hybrisTable.getPrimaryKey).distinct().count()
        DFToParquet.putDF(s"${historyPath}_tmp",
          mergeTables(dfRaw.transform(uniqueRowsPrimaryKey(hybrisTable, timestampKey, multipleColumnPrimaryKey, removeDeleteOP_TYPE)),
            dfDelta, hybrisTable.getPrimaryKey, timestampKey, true)
        )
        // The merge reads lazily from historyPath, so it is written to _tmp first and the old
        // history is deleted only afterwards. If the job stops between delete and rename, history
        // is gone, the next run takes the first-load branch, and _tmp still holds the merged data.
        HdfsUtils.delete(historyPath)
        HdfsUtils.rename(s"${historyPath}_tmp", s"${historyPath}")
        val newRawCount = ParquetToDF.getDF(s"${historyPath}")
          .select(hybrisTable.getPrimaryKey).distinct().count()
        logManager.warn(s" Inside line 201 ; New PK in raw = $newPKAdded, old raw counts = $oldrawcount, new raw count = $newRawCount ")
      } else {
        DFToParquet.putDF(s"${historyPath}_tmp",
          mergeTables(dfRaw.transform(uniqueRowsPrimaryKey(hybrisTable, timestampKey, multipleColumnPrimaryKey, removeDeleteOP_TYPE)), dfDelta, hybrisTable.getPrimaryKey, timestampKey)
        )
        HdfsUtils.delete(historyPath)
        HdfsUtils.rename(s"${historyPath}_tmp", s"${historyPath}")
      }
      return true
    }
    // Load styles other than APPEND and UPDATE write nothing apart from debug output and return
    // false.
    false
  }

  def saveDeltaB2B(hybrisTable: HybrisTable,
                   startTime: String,
                   endTime: String,
                   historyPath: String,
                   sourcePath: String,
                   dumpPath: String,
                   loadIfSchemaMismatches: Boolean = true,
                   loadOnlyDelta:Boolean = false,
                   initialTransformation: DataFrame => DataFrame = df => df): Boolean = {
    val logManager = LogManager.getRootLogger
    logManager.setLevel(Level.WARN)
    logManager.warn(s"Inside line 69 - Save Delta Function Begin")
    // Falls back from NUMBER_OF_PARTITIONS_MIN to NUMBER_OF_PARTITIONS, then to "200".
    val partitionConfig = SparkConfig.getSparkSession.conf.get(NUMBER_OF_PARTITIONS_MIN, SparkConfig.getSparkSession.conf.get(Constants.NUMBER_OF_PARTITIONS, "200"))
    SparkConfig.getSparkSession.conf.set(Constants.NUMBER_OF_PARTITIONS, partitionConfig)

    val colMap = hybrisTable.getTableCatalog
    val usefulCols = colMap.keys.toSeq
    // This timestamp key comes from the catalog entry "POS", defaulting to "MODIFIEDTS", and is
    // lowercased. It is not taken from getTimeStampKey.
    val timestampKey = hybrisTable.getTableCatalog.getOrElse("POS", "MODIFIEDTS").toLowerCase

    //List the json files for duration
    val filesToRead = getListOfFilesForDuration(sourcePath, startTime, endTime)
    // "1980010100" works as a lower bound below every file prefix, so this lists all files up to
    // endTime.
    val filesToReadFullLoad = getListOfFilesForDuration(sourcePath, "1980010100", endTime)

    //Returns if its a first Load
    val isFirstLoad = !HdfsUtils.existPath(historyPath)
    logManager.warn(s"Inside line 102")
    if(isFirstLoad & !loadOnlyDelta) {
      logManager.warn(s"It's first load, starting loading the dump")

      // Column names are uppercased before the select, so catalog keys must be uppercase.
      val dfDump = SparkConfig.getSparkSession.read.format("parquet").parquet(dumpPath)
        .transform(upperColumnNames)
        .select(usefulCols.head, usefulCols.tail: _*)
        .transform(df => renameMultipleColumns(colMap)(df))
        .transform(initialTransformation)
        .transform(uniqueRowsPrimaryKey(hybrisTable, timestampKey, false, false))

      // With no source files yet the delta is empty and the history is the dump alone.
      var dfDeltaFullLoad = if (filesToReadFullLoad.isEmpty) dfDump.limit(0) else SparkConfig.getSparkSession.read.format("json").load(filesToReadFullLoad: _*)
        .transform(upperColumnNames)
        .select(usefulCols.head, usefulCols.tail: _*)
        .transform(df => renameMultipleColumns(colMap)(df))
        .transform(initialTransformation)
        .transform(uniqueRowsPrimaryKey(hybrisTable, timestampKey, false, false))

      // Casting the delta to the dump's types keeps the two appends to the same folder
      // type-compatible.
      dfDeltaFullLoad = dfDump.schema.foldLeft(dfDeltaFullLoad)((memoDF, schemaCol) =>
        memoDF.withColumn(schemaCol.name, col(schemaCol.name).cast(schemaCol.dataType)))
      logManager.warn(s" Inside line 109 ; First load")

      logManager.warn("Also writing the dump")
      logManager.warn("Wrote dump successfully")
      // The dump and the full delta are appended one after the other without deduplication across
      // them. A key present in both keeps both rows.
      DFToParquet.putDF(historyPath, dfDump, SaveMode.Append)
      DFToParquet.putDF(historyPath, dfDeltaFullLoad, SaveMode.Append)
      return true
    }
    // With no source files yet there is nothing to load; the "no delta" return below is taken.
    if(isFirstLoad & loadOnlyDelta & filesToReadFullLoad.nonEmpty){
      logManager.warn(s"It's first load and we only have to load delta data")
      val dfDeltaFullLoad = SparkConfig.getSparkSession.read.format("json").load(filesToReadFullLoad: _*)
        .transform(upperColumnNames)
        .select(usefulCols.head, usefulCols.tail: _*)
        .transform(df => renameMultipleColumns(colMap)(df))
        .transform(initialTransformation)
        .transform(uniqueRowsPrimaryKey(hybrisTable, timestampKey, false, false))

      DFToParquet.putDF(historyPath, dfDeltaFullLoad, SaveMode.Append)
      return true
    }

    //when no delta or increment files are found
    if (filesToRead.isEmpty) {
      logManager.warn("No delta for this table from last run")
      return true
    }

    //Read Delta (Increment)
    var dfDelta = SparkConfig.getSparkSession.read.format("json").load(filesToRead: _*)
      .transform(upperColumnNames)
      .select(usefulCols.head, usefulCols.tail: _*)
      .transform(df => renameMultipleColumns(colMap)(df))
      .transform(initialTransformation)

    //Read raw Data
    val dfRaw = ParquetToDF.getDF(historyPath)

    // Only the columns both sides have are cast; a dropped or added column fails the schema check.
    dfDelta = dfRaw.schema.filter(schemaCol => dfDelta.columns.contains(schemaCol.name)).foldLeft(dfDelta)((memoDF, schemaCol) =>
      memoDF.withColumn(schemaCol.name, col(schemaCol.name).cast(schemaCol.dataType)))
    //check for schema mismatches
    val isSchemaMatched = schemaMatches(dfRaw, dfDelta)

    if ((!isSchemaMatched) && (!loadIfSchemaMismatches)) return false

    if ((!isSchemaMatched) && loadIfSchemaMismatches) {
      logManager.warn(s" Inside line 122 ; Schema not matched. Full load")
      // if the code has reached this part in the code
      // it assumes the schema to be mismatched
      // hence perform a full table load by reading source from beginning of time

      val df_full = SparkConfig.getSparkSession.read.format("json").load(filesToReadFullLoad: _*)
        .transform(upperColumnNames)
        .select(usefulCols.head, usefulCols.tail: _*)
        .transform(df => renameMultipleColumns(colMap)(df))
        .transform(initialTransformation)
        .transform(uniqueRowsPrimaryKey(hybrisTable, timestampKey, false, false))

      DFToParquet.putDF(historyPath, df_full)
      return true
    }

    //When write mode is append and schemas have matched
    if (hybrisTable.getTableLoadStyle == TableLoadStyle.APPEND) {

      DFToParquet.putDF(historyPath, dfDelta.repartition(1), SaveMode.Append)
      return true
    }

    //When write mode is merge and schemas have matched
    if (hybrisTable.getTableLoadStyle == TableLoadStyle.UPDATE) {
      logManager.warn(s" Inside line 147 ; Update Method Merge Tables using Union method")
      DFToParquet.putDF(s"${historyPath}_tmp",
        mergeTables(dfRaw.transform(uniqueRowsPrimaryKey(hybrisTable, timestampKey, false, false)), dfDelta, hybrisTable.getPrimaryKey, timestampKey)
      )
      HdfsUtils.delete(historyPath)
      HdfsUtils.rename(s"${historyPath}_tmp", s"${historyPath}")
      return true
    }
    false
  }

  def saveDelta_withDatePartition(hybrisTable: HybrisTable,
                                  startTime: String,
                                  endTime: String,
                                  historyPath: String,
                                  sourcePath: String,
                                  loadIfSchemaMismatches: Boolean = true,
                                  initialTransformation: DataFrame => DataFrame = df => df,
                                  enableCountDebugging: Boolean = false,
                                  modifyNHistoryDays:Int = 180,
                                  columnFromWhichDateShouldBeCreated:String = "CREATEDTS",
                                  multipleColumnPrimaryKey : Boolean = false,
                                  deltaOnParent: Boolean = false,
                                  removeDeleteOP_TYPE:Boolean = false): Boolean = {
    val logManager = LogManager.getRootLogger
    logManager.setLevel(Level.DEBUG)
    logManager.warn(s" Inside line 69 - Save Delta Function Begin ")

    val partitionConfig = Constants.NUM_PARTITIONS.toString
    SparkConfig.getSparkSession.conf.set(Constants.NUMBER_OF_PARTITIONS, partitionConfig)

    val colMap = hybrisTable.getTableCatalog
    val usefulCols = colMap.keys.toSeq
    val timestampKey = hybrisTable.getTimeStampKey

    //List the json files for duration
    val filesToRead = getListOfFilesForDuration(sourcePath, startTime, endTime, deltaOnParent)

    //when no delta or increment files are found
    if (filesToRead.isEmpty) return true

    val dfDelta_idb = SparkConfig.getSparkSession.read.format("json").load(filesToRead: _*)
      .select(usefulCols.head, usefulCols.tail: _*)
      .transform(df => renameMultipleColumns(colMap)(df))
      .transform(initialTransformation)
      .transform(uniqueRowsPrimaryKey(hybrisTable, timestampKey, multipleColumnPrimaryKey, removeDeleteOP_TYPE))
      .withColumn(STANDARD_COL_NAMES.DATE, split(col(columnFromWhichDateShouldBeCreated), " ").getItem(0))

    //Unprocessed delta, used for count debugging
    val dfDelta_idb_Debug = SparkConfig.getSparkSession.read.format("json").load(filesToRead: _*)

    val isFirstLoad = !HdfsUtils.existPath(historyPath)

    //if first load then save as parquet and return
    if (isFirstLoad) {
      logManager.warn(s" Inside line 110 ; First load")

      DFToParquet.putDF(historyPath, dfDelta_idb, partitionedColumn = STANDARD_COL_NAMES.DATE)

      if (enableCountDebugging) {
        DFToParquet.putDF(s"${historyPath}_debug", dfDelta_idb_Debug)
        val rawCount = ParquetToDF.getDF(s"${historyPath}_debug")
          .count()
        val rawCountUniquePK = ParquetToDF.getDF(s"${historyPath}_debug")
          .select("PK").distinct().count()
        val savedDeltaCount = ParquetToDF.getDF(s"${historyPath}")
          .count()
        val savedDeltaUniquePK = ParquetToDF.getDF(s"${historyPath}")
          .select(hybrisTable.getPrimaryKey).distinct().count()

        logManager.warn(s" Inside line 114 ; Total raw counts = ${rawCount}, unique PK raw counts = ${rawCountUniquePK}, formatted count = ${savedDeltaCount}, formatted unique PK count = ${savedDeltaUniquePK}")
      }

      return true
    }
    // check the files which will be overwritten

    val updateFromDate = getOldDate(modifyNHistoryDays, "yyyy-MM-dd")
    // Entries are expected to look like "<historyPath>/<DATE>=yyyy-MM-dd". Element 1 after
    // splitting on "=" is the date, so historyPath itself must not contain "=". Entries without
    // "=" are skipped.
    val hdfsFilesList = HdfsUtils.getListOfFiles(historyPath).map(x=>historyPath+"/"+x.getName)

    var fileListToDelete: Array[String] = Array()
    hdfsFilesList.foreach{ i=>
      if(i.split("=").size>1){
        if(i.split("=")(1)>=updateFromDate) fileListToDelete = fileListToDelete :+ i
      }
    }

    //Read raw Data
    var dfRaw:org.apache.spark.sql.DataFrame = ParquetToDF.getDF(historyPath).filter(col(STANDARD_COL_NAMES.DATE)>=updateFromDate)
    // Delta rows dated before updateFromDate are dropped here and never reach history.
    var dfDelta = dfDelta_idb.filter(col(STANDARD_COL_NAMES.DATE)>=updateFromDate)

    if(dfRaw.columns.sorted.sameElements(dfDelta_idb.columns.sorted)) {
      logManager.warn(s"Inside line 367: Both raw and delta data have same columns")
      // The cast starts again from the unfiltered delta, so the date filter has to be reapplied.
      dfDelta = dfRaw.schema.foldLeft(dfDelta_idb)((memoDF, schemaCol) => memoDF.withColumn(schemaCol.name, col(schemaCol.name).cast(schemaCol.dataType)))
        .filter(col(STANDARD_COL_NAMES.DATE)>=updateFromDate)
      dfRaw = dfDelta.schema.foldLeft(dfRaw)((memoDF, schemaCol) => memoDF.withColumn(schemaCol.name, col(schemaCol.name).cast(schemaCol.dataType)))
    }
    //check for schema mismatches
    val isSchemaMatched = schemaMatches(dfRaw,dfDelta)

    if ((!isSchemaMatched) && (!loadIfSchemaMismatches)) return false

    if ((!isSchemaMatched) && loadIfSchemaMismatches) {
      logManager.warn(s" Inside line 146 ; Schema not matched. Full load")
      // if the code has reached this part in the code
      // it assumes the schema to be mismatched
      // hence perform a full table load by reading source of the last 12 months

      val filesToReadFullLoad = getListOfFilesForDuration(sourcePath, getOldMonthDate(12, "yyyyMMddHH"), endTime,deltaOnParent)

      val df_full = SparkConfig.getSparkSession.read.format("json").load(filesToReadFullLoad: _*)
        .select(usefulCols.head, usefulCols.tail: _*)
        .transform(df => renameMultipleColumns(colMap)(df))
        .transform(initialTransformation)
        .transform(uniqueRowsPrimaryKey(hybrisTable, timestampKey, multipleColumnPrimaryKey, removeDeleteOP_TYPE))
        .withColumn(STANDARD_COL_NAMES.DATE, split(col(columnFromWhichDateShouldBeCreated), " ").getItem(0))

      val df_full_debug = SparkConfig.getSparkSession.read.format("json").load(filesToReadFullLoad: _*)

      DFToParquet.putDF(historyPath, df_full, partitionedColumn = STANDARD_COL_NAMES.DATE)

      if (enableCountDebugging) {
        DFToParquet.putDF(s"${historyPath}_debug", df_full_debug)
        val rawCount = ParquetToDF.getDF(s"${historyPath}_debug")
          .count()
        val rawCountUniquePK = ParquetToDF.getDF(s"${historyPath}_debug")
          .select("PK").distinct().count()
        val savedDeltaCount = ParquetToDF.getDF(s"${historyPath}")
          .count()
        val savedDeltaUniquePK = ParquetToDF.getDF(s"${historyPath}")
          .select(hybrisTable.getPrimaryKey).distinct().count()

        logManager.warn(s" Inside line 163; Total raw counts = ${rawCount}, unique PK raw counts = ${rawCountUniquePK}, formatted count = ${savedDeltaCount}, formatted unique PK count = ${savedDeltaUniquePK}")
      }

      return true
    }

    if (enableCountDebugging) {
      DFToParquet.putDF(s"${historyPath}_dfDelta_idb", dfDelta_idb)
      DFToParquet.putDF(s"${historyPath}_dfDelta_idb_debug", dfDelta_idb_Debug)

      val rawCount = ParquetToDF.getDF(s"${historyPath}_dfDelta_idb_debug")
        .count()
      val rawCountUniquePK = ParquetToDF.getDF(s"${historyPath}_dfDelta_idb_debug")
        .select("PK").distinct().count()
      val savedDeltaCount = ParquetToDF.getDF(s"${historyPath}_dfDelta_idb")
        .count()
      val savedDeltaUniquePK = ParquetToDF.getDF(s"${historyPath}_dfDelta_idb")
        .select(hybrisTable.getPrimaryKey).distinct().count()
      logManager.warn(s" Inside line 178 ; Total raw counts = ${rawCount}, unique PK raw counts = ${rawCountUniquePK}, formatted count = ${savedDeltaCount}, formatted unique PK count = ${savedDeltaUniquePK}")
    }

    //When write mode is append and schemas have matched
    if (hybrisTable.getTableLoadStyle == TableLoadStyle.APPEND) {
      logManager.warn(s" Inside line 191 ; Load style APPEND tables")
      // With one partition, each DATE folder gets at most one new file per run.
      DFToParquet.putDF(historyPath, dfDelta.repartition(1), SaveMode.Append,STANDARD_COL_NAMES.DATE)
      return true
    }

    //When write mode is merge and schemas have matched
    if (hybrisTable.getTableLoadStyle == TableLoadStyle.UPDATE) {
      logManager.warn(s" Inside line 197 ; Update Method Merge Tables using Union method")
      if (enableCountDebugging) {
        val newPKAdded = ParquetToDF.getDF(s"${historyPath}_dfDelta_idb_debug")
          .filter(col(columnFromWhichDateShouldBeCreated)>=getDateFromMillis(dateTimeToMillis(startTime, "yyyyMMddHH").toString, "yyyy-MM-dd HH"))
          .select("PK").distinct().count()
        // Splitting on "," makes composite keys count as distinct tuples.
        val primaryKeyColumns = hybrisTable.getPrimaryKey.split(",")
        val oldrawcount = ParquetToDF.getDF(s"${historyPath}")
          .select(primaryKeyColumns.head, primaryKeyColumns.tail: _*).distinct().count()
        DFToParquet.putDF(s"${historyPath}_tmp",
          mergeTables(dfRaw.transform(uniqueRowsPrimaryKey(hybrisTable, timestampKey, multipleColumnPrimaryKey, removeDeleteOP_TYPE)), dfDelta, hybrisTable.getPrimaryKey, timestampKey, true)
          ,partitionedColumn = STANDARD_COL_NAMES.DATE
        )
        // Only partition folders dated inside the window are deleted, after _tmp is fully written,
        // because dfRaw still reads from them. Older partitions are never touched. A failure
        // before the append below leaves the window's rows only in _tmp.
        fileListToDelete.foreach(i=>HdfsUtils.delete(i))
        val updatedrawdata = ParquetToDF.getDF(s"${historyPath}_tmp")
        DFToParquet.putDF(historyPath, updatedrawdata,SaveMode.Append,STANDARD_COL_NAMES.DATE)
        HdfsUtils.delete(s"${historyPath}_tmp")
        val newRawCount = ParquetToDF.getDF(s"${historyPath}")
          .select(primaryKeyColumns.head, primaryKeyColumns.tail: _*).distinct().count()
        logManager.warn(s" Inside line 201 ; New PK in raw = $newPKAdded, old raw counts = $oldrawcount, new raw count = $newRawCount ")
      } else {
        DFToParquet.putDF(s"${historyPath}_tmp",
          mergeTables(dfRaw.transform(uniqueRowsPrimaryKey(hybrisTable, timestampKey, multipleColumnPrimaryKey, removeDeleteOP_TYPE)), dfDelta, hybrisTable.getPrimaryKey, timestampKey),
          partitionedColumn = STANDARD_COL_NAMES.DATE
        )
        fileListToDelete.foreach(i=>HdfsUtils.delete(i))
        val updatedrawdata = ParquetToDF.getDF(s"${historyPath}_tmp")
        DFToParquet.putDF(historyPath, updatedrawdata,SaveMode.Append,STANDARD_COL_NAMES.DATE)
        HdfsUtils.delete(s"${historyPath}_tmp")
      }
      return true
    }
    false
  }

  /**
   * Utility function to get list of files for specified duration.
   *
   * @param sourcePath
   * @param startTime
   * @param endTime
   * @return
   */
  def getListOfFilesForDuration(sourcePath: String, startTime: String, endTime: String): Array[String] = {
    val dateFolders = HdfsUtils.getListOfFiles(sourcePath)
    val hybrisFiles = dateFolders.map(x => sourcePath + "/" + x.getName).flatMap(HdfsUtils.getListOfFiles)
    // File names are compared by the text before their first underscore, as strings, over the
    // half-open range [startTime, endTime). This only orders correctly when that prefix has the
    // same fixed width and format as the bounds, e.g. "2020030214_x.json" against "2020030200" and
    // "2020030300".
    var filesToRead = hybrisFiles.filter(x => x.getName.split("_")(0) >= startTime && x.getName.split("_")(0) < endTime).map(x => x.toString)
    // In it is possible that in the folder corresponding to a day some files correspond to previous day
    // the following handles the edge scenario for daily folders
    // (i.e. 20200302 folder sometimes contains 20200301 data in which case the data is lost)
    // failures here are ignored and the files found so far are returned
    Try {
      val parentDateFolderToInCorrectFiles = hybrisFiles.filter(
        { x =>
          // Folders are matched on the first 8 characters of the bounds (yyyyMMdd). For start
          // "2020030200" and end "2020030300", folder "20200302" passes, and a file in it named
          // "20200301..." is added because its name does not start with the folder date.
          val parentFolderDate = x.getParent.toString.split("/").last
          parentFolderDate >= startTime.substring(0, 8) && parentFolderDate < endTime.substring(0, 8) &&
            !(x.getName.startsWith(parentFolderDate) )
        })
        .map(x => x.toString)

      // A file can pass both filters, e.g. "2020030123..." in folder "20200302" when the start is
      // "2020030100". Removing duplicates keeps it from being read twice.
      filesToRead = (filesToRead ++ parentDateFolderToInCorrectFiles).distinct
    }
    filesToRead
  }

  def getListOfFilesForDuration(sourcePath: String, startTime: String, endTime: String,deltaOnParent:Boolean =false): Array[String] = {
    if (deltaOnParent) {
      val dateFolders = HdfsUtils.getListOfFiles(sourcePath)
      val hybrisFiles = dateFolders.map(x => sourcePath + "/" + x.getName).flatMap(HdfsUtils.getListOfFiles)
      val filesToRead = hybrisFiles.filter { x =>
        // The folder name after its last "=" must have at least 10 characters, e.g. "x=2020030214"
        // gives "2020030214". A shorter name throws here, since this branch has no Try. Only the
        // folder is filtered on, so every file in a matching folder is read.
        val parentFolder = x.getParent.toString.split("=").last.substring(0, 10)
        parentFolder >= startTime && parentFolder < endTime
      }.map(x => x.toString)
      return filesToRead
    } else {
      // This three-argument call resolves to the overload without deltaOnParent. That is also the
      // one saveDeltaB2B reaches.
      getListOfFilesForDuration(sourcePath, startTime, endTime)
    }
  }

  /**
   * Keeps one row per primary key, the one with the greatest timestampKey. Spark's desc puts nulls
   * last, so a null timestamp wins only when no other row exists for that key. Ties are broken by
   * row_number in no defined order.
   */
  private def uniqueRowsPrimaryKey(hybrisTable: HybrisTable, timestampKey: String, multipleColumnPrimaryKey : Boolean, removeDeleteOP_TYPE:Boolean=false)(df: DataFrame): DataFrame = {
   // `=!=` on a null OP_TYPE yields null, which a filter drops, so nulls are kept explicitly.
   // Deletes are removed before deduplication, so for a key whose latest row is a delete, its
   // latest non-delete row survives.
   val data = if(removeDeleteOP_TYPE) df.filter(col("OP_TYPE") =!= "D" || col("OP_TYPE").isNull) else df
    val primaryKey = hybrisTable.getPrimaryKey
    if(multipleColumnPrimaryKey){
      val primarykeycolumns = primaryKey.split(",")
      // A composite key always orders by timestampKey, so that column must exist or analysis
      // fails. There is no dropDuplicates fallback here.
      val pkWindow = Window.partitionBy(primarykeycolumns.head, primarykeycolumns.tail: _*).orderBy(desc(timestampKey))
      data.withColumn("row_order", row_number().over(pkWindow)).filter(col("row_order") === 1).drop("row_order")
    }
    else {
      data match {
        // The column check is an exact, case-sensitive match. Without the column, dropDuplicates
        // keeps an arbitrary row per key.
        case withTimeStamp if withTimeStamp.columns.contains(timestampKey)=>
          val pkWindow = Window.partitionBy(primaryKey).orderBy(desc(timestampKey))
          data.withColumn("row_order", row_number().over(pkWindow)).filter(col("row_order") === 1).drop("row_order")
        case _ => data.dropDuplicates(primaryKey)
      }
    }
  }
}

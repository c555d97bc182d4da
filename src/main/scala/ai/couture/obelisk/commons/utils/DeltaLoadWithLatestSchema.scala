package ai.couture.obelisk.commons.utils

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.DataFrameFunctions._
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.types.StructType

import scala.annotation.tailrec
import scala.collection.immutable.{HashSet, Queue}

/**
 * This ETL is used for Delta loading the data from the datalake.
 * If the schema changes, the schema from the current day is taken and all the history along with delta data
  * is moved/replaced with aligning the latest schema.
 * This class also supports for any changes to data path or output path or if the input data has different date format instead of "yyyy-MM-dd".
  * The date level info in the file names should be numeric, for ex."20170512".
 * By default numMonthsData is the last 12 months.
 * The DagLoad looks for the data in the datalake for the actualCurrDate and loads only if it finds the data,otherwise throws Exception
 * If the pipeline runs after a delayed schedule,
 * user can set the property actualCurrDate to the incident day for which this pipeline failed.
 * so although the pipeline launch day is later, the currentDate is set to the incident day,
 * and the pipeline loads data for the incident day as in a normal run.
  *@param rawDataPath path of the un-curated data from datalake
  *@param outputPath file path where final data is kept.
  *@param actualCurrDate Current date for this ETL
  *@param numMonthsData number of months of data to be in scope for the Delta loading
  *@param inputDateFormat date Format of the input data(date format in the datalake or input datasource)
  *@param format format of the data in the inputPath
  *@param loadOnlyIfCurrentDayDataExist  true, if this ETL needs to load only when current day data exists.
  *                                      false, this looks recent data along with current date data for load.
  *                                      if true, loads only actualCurrDate's data
  *                                        if no data found, then it throws an exception.
  *                                      if false, loads recent data on or before actualCurrDate.
  *@param replaceIfSchemaMismatchInHistoryData if true, the data in outputPath is replaced with new data with current schema from rawDataPath
  *                                            if false, the data in outputPath will be appended with data from new schema causing a schema mismatch issue.
  *
  * Typical usage...
 *      val etl =  new  DeltaLoadWithLatestSchema("/data/ingress/raw-sources/source/v1/stream/dataset/",
  *                           "/data/pre-curated/source/v1/dataset",
  *                           "2018-07-11", numMonthsData = 12, inputDateFormat = "yyyyMMdd",loadOnlyIfCurrentDayDataExist = true, replaceIfSchemaMismatchInHistoryData = true)
 *      etl.deltaLoad()
 *
 *      if the pipeline fails for the day 2018-07-11, and runs on 2018-07-13(07-12 run is missed), this pipeline can load the data correctly for 07-11 day.
  *      val etl =  new  DeltaLoadWithLatestSchema("/data/ingress/raw-sources/source/v1/stream/dataset/",
  *                           "/data/pre-curated/source/v1/dataset",
  *                           "2018-07-11", numMonthsData = 12, inputDateFormat = "yyyyMMdd",loadOnlyIfCurrentDayDataExist = true, replaceIfSchemaMismatchInHistoryData = true)
  *      etl.deltaLoad()
 *
 */

class DeltaLoadWithLatestSchema (val rawDataPath: String, val outputPath: String, var actualCurrDate: String, numMonthsData: Int = 12,
                                 inputDateFormat: String = "yyyy-MM-dd", format: String = "parquet", loadOnlyIfCurrentDayDataExist: Boolean = true,replaceIfSchemaMismatchInHistoryData: Boolean = true) {


  // actualCurrDate is given as yyyy-MM-dd, the form file-name dates take after getOldDateFromHere.

  /**
   * Compared as a string with file dates, so both must share one zero-padded, year-first format
   * for >= to order correctly.
   */
  val startDate: String = DateTimeUtil.getOldMonthDate(numMonthsData)
  /**
   * Paths are sorted descending so the front is the newest file. After trimming, the front is the
   * file for actualCurrDate, or the latest one before it.
   */
  val rawFilesQueue: Queue[String] =removeTillCurrDay(Queue(removeInvalidFilePaths(HdfsUtils.getListOfFiles(rawDataPath).map(_.toUri.getPath)).sorted.reverse: _*))
  val currentDayDataPath: String = rawFilesQueue.front
  /**
    * Replaces or appends the outputPath with latest schema from rawDatapath
    */
  def deltaLoad(): Unit = {
    if(currentDayDataPath != ""){

      // Any format other than these four raises a MatchError.
      val currentDayDataSchema =
      format match {
        case "csv" => CSVToDF.getDF(currentDayDataPath).schema
        case "json" => JsonToDF.getDF(currentDayDataPath).schema
        case "orc" => ORCToDF.getDF(currentDayDataPath).schema
        case "parquet" => ParquetToDF.getDF(currentDayDataPath).schema
      }

      if(HdfsUtils.existPath(outputPath) && replaceIfSchemaMismatchInHistoryData){

        // Partitions are written as date=..., so reading outputPath adds a partition column. It is
        // dropped before comparing with the raw schema.
        val historySchema = ParquetToDF.getDF(outputPath).drop(STANDARD_COL_NAMES.DATE).schema

        if(!schemaMatches(historySchema, currentDayDataSchema))
          // Deleting all history removes every partition, so the walk below rewrites each day from
          // startDate with the new schema.
          HdfsUtils.delete(outputPath)

      }

      fetchCorrectSchemaRawData(rawFilesQueue,currentDayDataSchema)
    }

    val daysInLastNmonths = DateTimeUtil.getNumberOfDaysBetweenTwoDates(startDate, actualCurrDate)

    val filesList = HdfsUtils.getListOfFiles(outputPath).map(_.toUri.getPath).sorted.reverse

    // Keeps only the newest daysInLastNmonths entries. For example, with 365 days in range, the
    // 366th-newest entry and older are deleted.
    filesList.drop(daysInLastNmonths.toInt).foreach(file => HdfsUtils.delete(file))
  }

  def removeInvalidFilePaths(filePathArray:Array[String]):Array[String] ={
    var filePathSet = HashSet(filePathArray: _*)
    filePathArray.foreach(filePath =>{
      // Only digits from the file name count. For example, "data_20170512_v2" gives "201705122",
      // and callers take the first 8 digits.
      val dateString=new Path(filePath).getName.replaceAll("[^0-9]", "")
      if (filePathSet.isEmpty) throw new Exception("CTR103: DataPath with date level info doesn't exist")
      else if(dateString.length < 8) filePathSet = filePathSet - filePath
    })
    // Order is lost in the set, so the caller re-sorts. An empty input returns an empty array, and
    // removeTillCurrDay then throws.
    filePathSet.toArray

  }


  @tailrec
  final def removeTillCurrDay( hdfsFilesList: Queue[String]): Queue[String] = {
    if (hdfsFilesList.isEmpty) throw new Exception("CTR103: Data for the day on or before "+actualCurrDate+" doesn't exist")
    else {
        val (queueFront,dequeuedFileList) = hdfsFilesList.dequeue
        val date=DateTimeUtil.getOldDateFromHere(0,new Path(queueFront).getName.replaceAll("[^0-9]", "").substring(0,8), "yyyyMMdd")
        // With loadOnlyIfCurrentDayDataExist, a newer or older non-matching front is dropped, so a
        // missing current day empties the queue and throws.
        if(loadOnlyIfCurrentDayDataExist  &&  date == actualCurrDate) hdfsFilesList  else if (!loadOnlyIfCurrentDayDataExist  && date <= actualCurrDate) hdfsFilesList else  removeTillCurrDay(dequeuedFileList)
    }
  }

  @tailrec
  final def fetchCorrectSchemaRawData(hdfsFilesList: Queue[String], latestSchema: StructType): Unit = {
    if (hdfsFilesList.nonEmpty) {
      val (path, pathsList) = hdfsFilesList.dequeue
      val date=DateTimeUtil.getOldDateFromHere(0,new Path(path).getName.replaceAll("[^0-9]", "").substring(0,8), "yyyyMMdd")

      // The walk stops at the first date before startDate or an already-written partition. When
      // two files share a date, the second ends the walk.
      if (date >= startDate && !HdfsUtils.existPath(s"$outputPath/date=$date")) {
        val df = format match {
          case "csv" => CSVToDF.getDF(path)
          case "json" => JsonToDF.getDF(path)
          case "orc" => ORCToDF.getDF(path)
          case "parquet" => ParquetToDF.getDF(path)
          }
        // A day whose schema differs is skipped, but the walk goes on to older files.
        if (schemaMatches(df.schema, latestSchema)) {
          DFToParquet.putDF(s"$outputPath/date=$date", df)
        }
        fetchCorrectSchemaRawData(pathsList, latestSchema)
      }
    }
  }

}

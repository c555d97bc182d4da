/*
 * Builds a per-file summary of every entry under an HDFS directory: row count, column count,
 * on-disk size, candidate keys (columns with no nulls and all-distinct values) and how many there
 * are. getTables lists the entries and reads each one by its extension, descending one level into
 * folders. getAllTableInfo zips the entry paths with their DataFrames and unions one summary row
 * per entry. getTableInfo and getShortTableInfo reuse that work for a single table, and the Spark
 * session is shared by every step.
 */
package ai.couture.obelisk.commons.maths.statistics.descriptive

import ai.couture.obelisk.commons.io.{ExcelToDF, HdfsUtils}
import org.apache.hadoop.fs.Path
import ai.couture.obelisk.commons.maths.statistics.descriptive.exploratorydataanalysis.multivariate.MultivariateAnalysis
import org.apache.spark.sql.{DataFrame, SparkSession}

case class AnyVal(tableName: String, dataFormat: String, rows: Long, cols: Long, approxDataMemorySize: Long, candidateKeys: Array[String], numOfPrimaryKeys: Int)
case class rowType(tableName:String,rows: Long, cols: Long, primaryKeys: Array[String])
class DataInfo extends MultivariateAnalysis {

  /**
   * getOrCreate returns the already active session if one exists, so this instance shares the
   * caller's Spark context.
   */
  override val spark: SparkSession = SparkSession.builder().getOrCreate()
  /**
   * Matching is case-sensitive: an entry ending in "CSV" is not in this list and is treated as a
   * folder.
   */
  val FILE_EXTENSIONS = Array("parquet", "csv","tsv", "xls", "xlsx")

  def getTableInfo(uriPath: String, fileName: String): org.apache.spark.sql.DataFrame ={

    // This recomputes the summary for every entry, including the counts and key checks, just to
    // pick one table.
    val tables = getAllTableInfo(uriPath)._2
    // fileName is compared with the full path string from the listing, not the bare name; head
    // throws NoSuchElementException when nothing matches.
    tables.filter( x=> x._1 == fileName).head._2
  }

  def getAllTableInfo(path: String): (org.apache.spark.sql.DataFrame, Seq[(String, org.apache.spark.sql.DataFrame)]) = {
    val session = this.spark
    import spark.implicits._
    // The empty Dataset of the AnyVal case class fixes the schema, so each union below lines up
    // column by column.
    var allTableSummary = session.emptyDataset[AnyVal].toDF

    val allFilesAndTables = getTables(path)
    val allFiles = allFilesAndTables._1
    val allTables = allFilesAndTables._2
    val zippedFilesAndTables: Seq[(String, org.apache.spark.sql.DataFrame)] = allFiles.zip(allTables)

    zippedFilesAndTables
      .foreach( z => {

        val tableInfo = generateTableInfo(z._2, z._1)
        val dataFormat = this.getDataFormat(z._1)
        val tableName = z._1
        val row = Seq(AnyVal(tableName, dataFormat, tableInfo._1, tableInfo._2, tableInfo._3, tableInfo._4, tableInfo._5))
        val df = row.toDS().toDF()
        // Each union stacks one more row onto the logical plan; nothing runs until the result is
        // acted on.
        allTableSummary = allTableSummary.union(df)
      })

    (allTableSummary, zippedFilesAndTables)
  }

  /*
   * Rows, columns, approximate size in mb, candidate keys and their count
   */

  def generateTableInfo(data: DataFrame, file: String): (Long, Long, Long, Array[String], Int) = {

    val dim = this.dataDimension(data)
    val rows = dim._1
    val cols = dim._2
    val approxDataMemorySize = this.dataMemorySize(file)
    val candidateKeys = this.identifyCandidateKeys(data, rows)
    val numOfPrimaryKeys = candidateKeys.length
    (rows, cols, approxDataMemorySize, candidateKeys, numOfPrimaryKeys)

  }

  /*
  Read all the files from hdfs and convert them to dataframe and create an array of dataframe
   */

  private[this] def getTables(path: String): (Seq[String], Array[DataFrame]) = {

    import spark.implicits._

    val files = HdfsUtils.getListOfFiles(path)
    var tables = Array.empty[DataFrame]
    files.foreach(
      file => {
        val filePath = file.toString
        val ext = getDataFormat(filePath)

        // Entries ending in DS_Store still get an empty placeholder table, so files and tables
        // stay aligned for the zip in getAllTableInfo.
        if (ext != "DS_Store") {
          if (!FILE_EXTENSIONS.contains(ext)) {
            val lowerLevelFiles = HdfsUtils.getListOfFiles(filePath)

            val lowerLevelFilePaths: Seq[String] = lowerLevelFiles.map(_.toString)
            val extensions = lowerLevelFilePaths.map(this.getDataFormat(_))

            // only the first supported extension found inside the directory is read; without one
            // the entry gets an empty placeholder table, so it still has a table for the zip
            val table = extensions.find(FILE_EXTENSIONS.contains(_)).map(readDataOfMultipleFormats(filePath, _))
              .getOrElse(spark.emptyDataset[Int].toDF)
            tables = tables ++ Array(table)
          } else {
            val table = readDataOfMultipleFormats(filePath, ext)
            tables = tables ++ Array(table)
          }
        } else {
          // A placeholder from emptyDataset[Int] has 0 rows and one "value" column, so its summary
          // reports that column as a candidate key.
          val table = spark.emptyDataset[Int].toDF
          tables = tables ++ Array(table)
        }
      }
    )
    (files.map(_.toString), tables)
  }

  private[this] def getDataFormat(file: String): String = {
    // Text after the last dot of the last path segment: "part-0.snappy.parquet" gives "parquet",
    // while a name with no dot, such as "sales", comes back whole.
    file.split("/").last.split("\\.").last
  }

  private[this] def readDataOfMultipleFormats(filePath: String, ext: String): org.apache.spark.sql.DataFrame = {
    val parquetType = if (ext == "parquet") true else false
    // xls and xlsx go through ExcelToDF, everything else other than parquet through the CSV
    // reader (tab-separated for tsv); both take the first line as the header.
    parquetType match {
      case true => this.spark.sqlContext.read.parquet(filePath)
      case false if ext == "xls" || ext == "xlsx" => ExcelToDF.getDF(filePath)
      case false => this.spark
        .read.option("header", "true").option("sep", if (ext == "tsv") "\t" else ",")
        .csv(filePath)
    }
  }
  def getShortTableInfo(data:DataFrame,filePath:String): DataFrame = {

    import spark.implicits._
    print("info table function called")
    val fileName = filePath.split("/").last
   val info= generateTableInfo(data)
   // The candidate keys fill the rowType field named primaryKeys, and toDF then renames all four
   // columns.
   val seq = Seq(rowType(fileName,info._1,info._2,info._3))
    seq.toDF("TableName","NumberOfRows","NumberOfColumns","CandidateKeys")

  }

  def generateTableInfo(data: DataFrame): (Long, Long, Array[String]) = {
    val dim = this.dataDimension(data)
    val rows = dim._1
    val cols = dim._2
    val candidateKeys = this.identifyCandidateKeys(data, rows)
    print("candidate key identification done")
    (rows, cols, candidateKeys)
  }

  private[this] def identifyCandidateKeys(data: DataFrame, rows: Long): Array[String] = {

    var candidateKeys = Array.empty[String]
    // The columns are checked in parallel, so the order of the returned keys can vary from run to
    // run.
    val features = data.columns.par

    features.foreach(
      feature => {
        val dataWithoutNa = data.select(feature).na.drop()
        val NotNaNRowCount = dataWithoutNa.count()
        val distinctCount  = dataWithoutNa.dropDuplicates().count()
        val NaNCount = rows - NotNaNRowCount
        // A column qualifies only if it has no nulls and every value is distinct. With rows = 100,
        // it needs 100 non-null values and 100 distinct ones. With rows = 0, every column
        // qualifies.
        if (NotNaNRowCount == rows) {
          if (distinctCount == rows) {
            // This locks on this instance, so appends from parallel threads do not overwrite each
            // other's reassignment of the array.
            synchronized {
              candidateKeys = candidateKeys ++ Array(feature)
            }
          }
        }
      }
    )

    candidateKeys
  }

  private[this] def dataDimension(data: DataFrame): (Long, Long) = {
    // count() runs a full Spark job over the data.
    val numRows = data.count()
    val numCols = data.columns.length
    (numRows, numCols.toLong)
  }

  /**
   * Size of the file or folder on its Hadoop file system; integer division truncates: a 1.5 MB
   * file reports 1 in "mb"; any other unit string returns bytes.
   */
  private[this] def dataMemorySize(filePath: String, unit: String = "mb"): Long = {
    val path = new Path(filePath)
    // getContentSummary totals the bytes of all files below a directory, so folders are measured
    // as a whole.
    val fileLength = path.getFileSystem(spark.sparkContext.hadoopConfiguration).getContentSummary(path).getLength
    if (unit == "mb") {
      fileLength / (1024 * 1024)
    } else if (unit == "kb"){
      fileLength / (1024)
    } else {
      fileLength
    }
  }

  private[this] def dataReliability(data: DataFrame): Double = {

    this.dataPresenceScore(data)._1
  }

}

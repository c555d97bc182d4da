package ai.couture.obelisk.commons.io

import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, SparkSession}

object FileToDF {
  val spark: SparkSession = SparkSession.builder().getOrCreate()
  val supportedExtensions = Array("orc", "csv","tsv", "parquet", "avro", "xls", "xlsx", "txt", "xml", "json")

  /**
   * This API validates file extensions and support common file type
   * @param filePath : Full file path
   * @param doDropDuplicates : Boolean
   * @param containsHeader: With or without header
   * @param delimiter: Default , for CSV and TSV
   * @param schema: Custom schema to apply
   * @param defaultSchema
   * @param metrics
   * @param taskName: task name
   * @param basePath
   * @param dataAddress: String address where start reading data in excel
   * @param treatEmptyValuesAsNulls
   * @param inferSchema
   */
  def getDF(filePath: String,
             doDropDuplicates : Boolean = false,
             containsHeader: Boolean = true,
             delimiter: Char = ',',
             schema: StructType = null,
             defaultSchema: StructType =null,
             metrics: Boolean=false,
             taskName: String="",
             basePath: String="",
             dataAddress : String = "A1",
             treatEmptyValuesAsNulls : Boolean = false,
             inferSchema : Boolean = false
           ): DataFrame = {
    // Trailing empty segments are dropped by split, so "dir/sub/" gives "sub".
    val fileName = filePath.split("/").last
    val fileType = getFileType(fileName)
    if( supportedExtensions.contains(fileType))
      readDF(filePath, fileType, doDropDuplicates, containsHeader, delimiter, schema, defaultSchema, metrics,
        taskName, basePath, dataAddress, treatEmptyValuesAsNulls, inferSchema)
    else {
     // A name whose suffix is not listed, such as a directory, is resolved by looking at the
     // extensions of the files inside it.
     val fileInfo =  fileValidation(filePath)
      if(fileInfo._1)
        readDF(filePath, fileInfo._2, doDropDuplicates, containsHeader, delimiter, schema, defaultSchema, metrics,
          taskName, basePath, dataAddress, treatEmptyValuesAsNulls, inferSchema)
      else
        throw new Exception ("CTR101: File Path doesn't exist. Loading file failed.")
    }
  }

  //Function to verify directory
  def fileValidation(filePath : String): (Boolean, String) ={
        val uniqueFileExtensions = getListOfUniqueFilesExt(filePath)
        val uniqueFileExtensionsCount = uniqueFileExtensions.length
        // Zero or several distinct extensions give false. getDF then throws CTR101 even when the
        // path exists but holds mixed file types.
        if(uniqueFileExtensionsCount == 1) {
          val fileType = uniqueFileExtensions.head
          println((fileType, "line no 62"))
          (true , fileType)
        }
        else (false, "")
  }

  //Function to get unique file extension
  def getListOfUniqueFilesExt(filePath : String) : Array[String] ={
    val listOfFiles = HdfsUtils.getListOfFiles(filePath)
    println( listOfFiles.toSeq)
    // A sub-folder (a partition such as date=2024-01-01) gives the extensions of its files, names
    // starting with "_" or "." are left out as Spark's readers leave them out, and a part file
    // without a dot is text.
    val fileExtensions: Seq[String] = listOfFiles.filterNot(x => x.getName.startsWith("_") || x.getName.startsWith("."))
      .flatMap(x => if (HdfsUtils.isDirectory(x.toString)) getListOfUniqueFilesExt(x.toString).toSeq
        else Seq(if (x.getName.contains(".")) x.getName.split("\\.").last else "txt"))
    println(fileExtensions , "line no 80")
    // Hadoop checksum files end in "crc". For a.parquet, .a.parquet.crc and _SUCCESS only "parquet"
    // is left.
    val uniqueFileExtensions = fileExtensions.toSet.toArray.filter(x=> (x != "crc") && (x != "_SUCCESS"))
    println(uniqueFileExtensions.toSeq , "line no 80 in fileToDF")
    uniqueFileExtensions
  }

  //function to get file type
  def getFileType(fileName : String ): String ={
      // Takes the text after the last dot, so "part-0000.snappy.parquet" gives "parquet" and a
      // name with no dot is returned whole.
      fileName.split("\\.").last
  }

  //Function to read dataFrame based on file type
  def readDF( filePath: String,
              fileType: String,
              doDropDuplicates : Boolean = false,
              containsHeader: Boolean = true,
              delimiter: Char = ',',
              schema: StructType = null,
              defaultSchema: StructType =null,
              metrics: Boolean=false,
              taskName: String="",
              basePath: String="",
              dataAddress : String = "A1",
              treatEmptyValuesAsNulls : Boolean = false,
              inferSchema : Boolean = false ): DataFrame ={
    fileType match {
      case "csv" | "tsv" => CSVToDF.getDF(filePath, doDropDuplicates, containsHeader, delimiter, schema, inferSchema)
      case "parquet" => ParquetToDF.getDF(filePath, doDropDuplicates, schema, defaultSchema, metrics, taskName,basePath)
      case "orc" => ORCToDF.getDF(filePath, inferSchema, doDropDuplicates, schema)
      case "avro" => AvroToDF.getDF(filePath, doDropDuplicates, schema, defaultSchema, metrics, taskName, basePath)
      case "txt" => TextToDF.getDF(filePath, doDropDuplicates)
      case "xml" => XMLToDF.getDF(filePath, "ROWS", "ROW", doDropDuplicates, metrics = metrics, taskName = taskName)
      case "json" => JsonToDF.getDF(filePath, doDropDuplicates, containsHeader, schema= schema)
      case "xls" | "xlsx" => ExcelToDF.getDF(filePath, dataAddress, containsHeader, treatEmptyValuesAsNulls, inferSchema, schema)
      // Any type without a branch here yields an empty DataFrame rather than an error.
      case _ => spark.emptyDataFrame
    }
  }

}

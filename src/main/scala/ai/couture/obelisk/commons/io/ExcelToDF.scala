package ai.couture.obelisk.commons.io

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.types.StructType

object ExcelToDF {

  /**
   * getOrCreate reuses the session already running in the JVM, if there is one.
   */
  val spark = SparkSession.builder().getOrCreate()

  /**
   * Booleans are passed as "true"/"false" strings. With the default dataAddress "A1", reading
   * starts at A1 of the first sheet. A null schema leaves column types to the header and
   * inferSchema options.
   */
  @throws(classOf[Exception])
  def getDF(filePath: String, dataAddress: String = "A1", containsHeader: Boolean = true,
            treatEmptyValuesAsNulls: Boolean = false, inferSchema: Boolean = false, schema: StructType = null): DataFrame = {

    /**
     * Read an excel file and convert it to a DataFrame using the com.crealytics.spark.excel data source.
     * Path containing the excel file; If reading from Azure, the container path must be included.
     *
     * Example of loading an Excel file from Azure with ExcelToDF.getDF():
     *
     * val filePath = "wasbs://container@storage.example/ExcelTest.xlsx"
     *
     * val df = ExcelToDF.getDF(filePath = filePath, dataAddress = "'Sheet1'!A1:D5", containsHeader = true,
     *   treatEmptyValuesAsNulls = true, inferSchema = false, schema = null)
     */

    spark.read
      .format("com.crealytics.spark.excel")
      .option("dataAddress", dataAddress) // sheet and cell range to read
      .option("header", containsHeader.toString)
      .option("treatEmptyValuesAsNulls", treatEmptyValuesAsNulls.toString)
      .option("inferSchema", inferSchema.toString)
      .schema(schema)
      .load(filePath)

  }

}

package ai.couture.obelisk.commons.sql

import ai.couture.obelisk.commons.io.SparkConfig.getSparkSession
import ai.couture.obelisk.commons.utils.{Bucketizer, Validator}
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{ DoubleType, StringType}

import scala.util.Try

/**
  * Contains transformations which may be applied to dataframes.
  */
object FieldFunctions {

  /**
    * 1. Remove Rs / commas / any other special characters from price
    * 2. If a discount column exists, add discountpercent column by extracting value from discount column
    *
    * @param dataFrame dataset
    * @return
    */
  def dataCleaning(dataFrame: DataFrame): DataFrame = {
    val spark = getSparkSession
    import spark.implicits._

    var result = dataFrame

    // Resolving a missing column throws, so Try turns the lookup into a presence check and frames
    // without a price column come back unchanged.
    if (Try(result("price")).isSuccess) {
      // The cleaned value ends up under the name price, but as the last column, because temp is
      // appended before the original is dropped.
      result = result.withColumn("temp", priceCleaning($"price")).drop("price").withColumnRenamed("temp", "price")

      if (Try(result("price")).isSuccess && Try(result("discount")).isSuccess) {
        // This runs after price cleaning, so the discount math uses the cleaned price, not the raw
        // text.
        result = result.withColumn("discountpercent", discountExtractor($"discount", $"price"))
      }
    }
    result
  }

  /**
    * Removes all special characters from the price
    *
    * @param price : Column- price column
    * @return Column - containing cleaned price
    */
  private def priceCleaning(price: Column): Column = {
    priceCleanUdf(price)
  }

  /**
    * Extracts the discount percentage
    * 1. If discount is in percentage, keep as it is.
    * 2. If discount is in price, find discount percentage
    *
    * @param discount : Column- discount column
    * @param price    : Column- price column
    * @return Column - containing discount percentage
    */
  private def discountExtractor(discount: Column, price: Column): Column = {
    val cleanDiscount = discountCleanUdf(discount)
    // The percent test reads the raw discount because cleanDiscount strips the '%'. A non-percent
    // discount is measured against price plus discount, taken as the original price.
    when(containsPercentUdf(discount), cleanDiscount) //e.g. 50% -> 50
      .otherwise(
        when(price.isNull, null)
          .otherwise(((cleanDiscount.cast(DoubleType) /
          (price.cast(DoubleType) + cleanDiscount.cast(DoubleType))) * 100)
          .cast(StringType)) //e.g. price=800 & discount=100, then discountpercent= (100/900)*100 = 11.11
      )
  }

  //UDF
  private val priceCleanUdf = udf((s: String) => priceExtractor(s))
  private val discountCleanUdf = udf((s: String) => cleanDiscount(s))
  private val containsPercentUdf = udf((s: String) => containsChar(s, '%'))

  /**
    * Replaces values recognised as null by Validator.isColNull with null in all columns, casting the rest to string
    *
    * @param dataFrame dataset
    * @return
    */
  def nullColumnHandler(dataFrame: DataFrame): DataFrame = {
    var result = dataFrame
    for (colName: String <- dataFrame.columns) {
      // Columns are replaced in place. Every value not flagged as null becomes a string, whatever
      // its original type.
      result = result.withColumn(colName,
        when(Validator.isColNull(result(colName)), null)
          .otherwise(result(colName).cast(StringType)))
    }
    result
  }

  /**
    *
    * @param inputString , discount or price value containing Rs or any other special character
    * @return clean price as string
    */
  private def priceExtractor(inputString: String): String = {
    if (!Validator.isNull(inputString)) {
      // The class removes each listed character anywhere, not the word "Rs". For example, "Rs.
      // 1,299" becomes ".1299", and the leading dot is then dropped to give "1299". Null-like
      // input is returned as given.
      val cleanString = inputString.replaceAll( """[₹Rs, ]""", "").trim
      if (cleanString.nonEmpty && cleanString.charAt(0) == '.') cleanString.substring(1)
      else cleanString
    } else inputString
  }

  /**
    *
    * @param discount , string containing discount
    Rs 475 off 80% off (80% off)  (Rs 450 off)
    * @return price ,discount column  after removing unwanted chars
    */
  private def cleanDiscount(discount: String): String = {
    if (Validator.isNull(discount))
      return null

    // A '(' selects the bracketed part, and the last character is dropped as the closing bracket.
    // For example, "Rs 475 off (80% off)" gives "80". Where a number carries '%', only that number
    // is kept, so "Rs 475 off 80% off" gives "80" too. Commas and the dot of "Rs." go as in prices.
    val bracketPos: Int = getPos(discount, '(')
    priceExtractor(if (bracketPos >= 0)
      discount.substring(bracketPos + 1, discount.length - 1)
        .replaceAll("[A-Za-z% ]", "")
    else discount.replaceAll(".*?([0-9.]+)\\s*%.*", "$1").replaceAll("[A-Za-z% ]", ""))
  }

  /**
    * Buckets the given input column
    *
    * @param groupCol            : String - Grouping column name
    * @param idCol               : String - Id column name
    * @param inputPriceCol       :  String - Input Price column
    * @param outputPriceBucketCol: String - Name of the column holding price category
    * @param outputPriceRangeCol : String- Name of the column holding price range
    * @param numBuckets          : Int - Number of buckets required
    * @param df                  : DataFrame - input dataframe
    * @return : (DataFrame, DataFrame) - Tuple containing (priceCategory and priceRange) dataframes
    */
  def derivePriceBucket(groupCol: String, idCol: String, inputPriceCol: String, outputPriceBucketCol: String,
                        outputPriceRangeCol: String, numBuckets: Int)(df: DataFrame): (DataFrame, DataFrame) = {
    val bucketMaker = new Bucketizer()
      .setGroupColumn(groupCol)
      .setIdColumn(idCol)
      .setInputColumn(inputPriceCol)
      .setNumberOfBuckets(numBuckets)
      .setOutputBucketColumn(outputPriceBucketCol)
      .setOutputRangeColumn(outputPriceRangeCol)

    bucketMaker.bucketify(df)
  }

  /**
    * Clean/Standardize [[org.apache.spark.sql.types.StringType]] columns, by trimming, replacing runs of non-alphanumeric characters with "-", and lowercasing
    *
    * @param cols Columns to standardize
    */
  def standardizeColumnValues(cols: Seq[String])(df: DataFrame): DataFrame = {
    cols.foldLeft(df)((memoDf: DataFrame, colName: String) => {
      // Trimming comes first, and each run of other characters collapses to one '-'. For example,
      // " Men's T Shirt " becomes "men-s-t-shirt".
      memoDf.withColumn(colName, lower(regexp_replace(trim(col(colName)), "[^a-zA-Z0-9]+", "-")))
    })
  }

  /**
    * Make StringType columns values lowercase
    *
    * @param cols Columns
    * @return Dataframe with given columns values lowercase
    */
  def lowerColumnValues(cols: Seq[String])(df: DataFrame): DataFrame = {
    cols.foldLeft(df)((memoDf: DataFrame, colName: String) => {
      memoDf.withColumn(colName, lower(col(colName)))
    })
  }

  /**
    * finds position of character in given string
    *
    * @param inputString : string to be searched
    * @param char : character to be searched
    * @return index of the first occurrence, or -1 if not found
    */
  private def getPos(inputString: String, char: Char): Int = {
    for (i <- 0 until inputString.length) {
      if (inputString.charAt(i) == char) return i
    }
    -1
  }

  /**
    * Checks if given string contains character
    *
    * @param inputString : string to be checked
    * @param compareTo   : character to be searched
    * @return Boolean
    */
  private def containsChar(inputString: String, compareTo: Char): Boolean = {
    // A null discount yields false, so it takes the non-percent branch.
    if (inputString == null) false
    else inputString.contains(compareTo)
  }

  /**
    * Propagates null value in rows
    *
    * @param valueList : Array containing values to replace with null
    * @param dataFrame : DataFrame - input dataframe
    * @return : DataFrame
    */
  def nullPropagator(valueList: Array[String])(dataFrame: DataFrame): DataFrame = {
    val columns = dataFrame.columns

    columns.foldLeft(dataFrame) {
      (memoDF, column) => {
        // Every column is tested. A null cell makes isin null, so it falls to otherwise and stays
        // null.
        memoDF.withColumn(column, when(col(column).isin(valueList: _*),
          null).otherwise(col(column)))
      }
    }
  }
}

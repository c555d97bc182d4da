/*
 * Produces a one-row-per-measure summary table for every column of a Spark DataFrame. Column types
 * are first guessed from a deduplicated sample, and Int and Float columns are cast to match.
 * Spark's describe statistics then pass through a chain of map-based steps: distinct count,
 * completeness, sum, empty share, type, and zero, positive and negative shares. Numeric values are
 * rounded by type before the result is turned back into a DataFrame. Finally the column names are
 * stripped of awkward characters and the rows are sorted into the fixed order of orderedMeasures.
 */
package ai.couture.obelisk.commons.maths.statistics.descriptive.exploratorydataanalysis.univariate

import ai.couture.obelisk.commons.maths.statistics.descriptive.exploratorydataanalysis.columnTypeIdentification
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{col, _}
import org.apache.spark.sql.types.{FloatType, IntegerType}

import scala.collection.mutable.{Map => MutableMap}
import scala.util.control.Breaks.{break, breakable}

class BriefUniVariateDataSummary extends UnivariateAnalysis {

  /**
   * Marker strings counted as missing when a column is sampled for type detection.
   */
  override val REDUNDANT_VALUES = Array("null", "nan", "Nan", "Nan", "na", "Na", "NA", "", " ", "NAN",
    "NULL", "Null")
  override val NUMERICAL_MEASURES = Array("count", "max", "min", "mean", "stddev")
  val SYMBOLS = Array("#", "@", "!", "&", "*", "(", ")", "~", " ")
  /**
   * Output row order; generateBriefTableSummary sorts rows by each label's position here.
   */
  val orderedMeasures = Array("Type", "Count", "DistinctCount", "AvailableValuePct", "EmptyPct", "ZeroPct",
    "PositivePct", "NegativePct", "Minimum", "Maximum", "Sum", "Average", "StandardDeviation")
  private val measuresForModification = Array("mean", "25%", "50%",
    "75%", "range", "max", "min", "stddev", "variance", "pearsonCoefficientOfSkewness1",
    "pearsonCoefficientOfSkewness2", "bowleySkewness", "iqr")

  /**
   * Chained whens rename Spark's lowercase statistic labels to display labels, e.g.
   * "featureNotNullPct" becomes "AvailableValuePct"; any unmatched label passes through unchanged.
   */
  override def modifySummaryCol(data: DataFrame): DataFrame = {
    data.withColumn(
      "summary",
      when(col("summary") === "count", "Count").otherwise(
        when(col("summary") === "mean", "Average").otherwise(
          when(col("summary") === "type", "Type").otherwise(
            when(col("summary") === "max", "Maximum").otherwise(
              when(col("summary") === "min", "Minimum").when(col("summary") === "featureNotNullPct", "AvailableValuePct")
                .otherwise(
                  when(col("summary") === "stddev", "StandardDeviation").otherwise(
                    when(col("summary") === "sum", "Sum").otherwise(
                      when(col("summary") === "distinctCount", "DistinctCount").otherwise(col("summary"))
                    )
                  )
                )
            )
          )
        )
      )
    )
  }

  /**
   * Only "Int" and "Float" columns are cast; columns of every other detected type keep their
   * original Spark type.
   */
  override def modifyDataSchema(data: DataFrame, featureTypes: Array[(String, String)]): DataFrame = {
    var df = data
    featureTypes.foreach(feature => {
      var feat = feature._1
      var dataType = feature._2
      if (dataType == "Int") df = df.withColumn(feat, col(feat).cast(IntegerType))
      if (dataType == "Float") df = df.withColumn(feat, col(feat).cast(FloatType))
    })
    return df
  }

  override def getColumnTypes(data: DataFrame): Array[(String, String)] = {
    import spark.implicits._
    //noinspection ScalaStyle
    val features = data.columns
    val colTypes: Array[(String, String)] = Array.ofDim[(String, String)](features.length)
    val identificationObj = new columnTypeIdentification
    // Columns are typed in parallel, but each task writes only its own slot i, so colTypes stays
    // aligned with data.columns.
    features.indices.par.foreach(i => {
      val feature = features(i)
      println(feature)
      // Nulls, redundant markers and duplicates are removed before sampling, so the type guess
      // sees only distinct real values.
      val sampleData = randomSample(data.select(feature).na.drop().filter(!col(feature).isin(REDUNDANT_VALUES: _*)).dropDuplicates(), SAMPLE_SIZE)
      val featureValues = sampleData.select(feature).map(x => x(0).toString).collect()
      // getting the type of column with the help of column identification object
      val featureWithDataType: (String, String) = (feature, identificationObj.valArray(featureValues, 150))
      println(featureWithDataType)
      colTypes(i) = featureWithDataType
    })
    colTypes
  }

  /**
   * Returns true as soon as any SYMBOLS entry occurs in x; break stops the scan at the first hit.
   */
  def charMatch(x: String): Boolean = {
    var isMatch: Boolean = false
    breakable {
      SYMBOLS.foreach(m => {
        if (x.contains(m)) {
          isMatch = true
          break()
        }
      }
      )
    }
    isMatch
  }

  /**
   * Labels absent from orderedMeasures get -1 and therefore sort ahead of all listed measures.
   */
  val getIndex: UserDefinedFunction = udf((a: String) => orderedMeasures.indexOf(a))

  /**
   * Values are matched to colTypes by position, so x must hold one entry per column in the same
   * order.
   */
  override def roundValues(x: Array[String], colTypes: Array[(String, String)]): Array[String] = {
    val regex = "[a-zA-Z]".r
    // exponent notation ("1.0E7") is written out in full ("10000000") before letters are stripped
    val Y = x.map(el => regex.replaceAllIn(plainNumber(el), ""))
    //noinspection ScalaStyle
    println("Stuck at Y: " + Y.mkString("; "))
    //noinspection ScalaStyle
    var A = Array[String]()
    for (i <- Y.indices) {
      var e = Y(i)
      //noinspection ScalaStyle
      println("Stuck at e: " + e.mkString("; "))
      var featureType: String = colTypes(i)._2
      //noinspection ScalaStyle
      println("Stuck at featuretype: " + featureType)
      // Non-numeric types get "-" in place of a statistic.
      if (featureType == "String" || featureType == "null" || featureType == "Undefined") A = A :+ "-"
      else if (featureType == "Date") {
        A = A :+ e
      }
      else if (featureType == "Float") {
        if (e.contains(".")) {
          val S = e.split("\\.")
          //noinspection ScalaStyle
          println("Stuck at S: " + S.mkString("; "))
          // Decimals are truncated rather than rounded to two places: "3.14159" splits into "3"
          // and "14159" and yields "3.14". "5." splits into just "5", fails the length test, and
          // yields "5.00".
          if (e.length > S(0).length + 1) {
            A = A :+ (S(0) + "." + S(1).slice(0, 2))
          }
          else {
            A = A :+ (S(0) + "." + "00")
          }
        }
        else A = A :+ e
      }
      else A = A :+ e
    }
    //noinspection ScalaStyle
    println("Success: roundValues run Successfully")
    A
  }

  /**
   * Pairs are (value, type); any listed non-numeric type masks the value as "-".
   */
  def modifyNonNumericValues(x: (String, String)): String = {
    var valueType = x._2
    var value = x._1
    if (Array("String", "Date", "Undefined", "Boolean", "null").contains(valueType)) {
      value = "-"
    }
    value
  }

  /**
   * Adds ZeroPct, PositivePct and NegativePct to the summary. colType must align with df.columns.
   */
  def extendSummary(df: DataFrame, summaryInStrVal: MutableMap[String, Array[String]], colType: Array[String]): MutableMap[String, Array[String]] = {
    var row = df.count()
    var features = df.columns

    var numFeatures: Int = features.length
    var zeroPcts: Array[String] = Array.ofDim[String](numFeatures)
    var posPcts: Array[String] = Array.ofDim[String](numFeatures)
    var negPcts: Array[String] = Array.ofDim[String](numFeatures)
    for (i <- features.indices) {
      val feature = features(i)

      // The arithmetic is on Longs, so the fraction is truncated before floor: 3 zeros in 8 rows
      // gives 300/8 = 37, then 3700/100 = 37, which is stored as "37.0".
      var zeroVal: Any = math.floor((((df.select(feature).filter(col(feature) === "0").count() * 100) / row) * 100) / 100)
      var posVal: Any = math.floor((((df.select(feature).filter(col(feature) > "0.0").count() * 100) / row) * 100) / 100)
      var negVal: Any = math.floor((((df.select(feature).filter(col(feature) < "0.0").count() * 100) / row) * 100) / 100)
      zeroPcts(i) = zeroVal.toString
      posPcts(i) = posVal.toString
      negPcts(i) = negVal.toString
    }
    zeroPcts = zeroPcts.zip(colType).map(x => modifyNonNumericValues(x))
    posPcts = posPcts.zip(colType).map(x => modifyNonNumericValues(x))
    negPcts = negPcts.zip(colType).map(x => modifyNonNumericValues(x))
    //noinspection ScalaStyle
    println(posPcts.toSeq)
    var zeroMap = MutableMap[String, Array[String]]("ZeroPct" -> zeroPcts)
    val posMap = MutableMap[String, Array[String]]("PositivePct" -> posPcts)
    val negMap = MutableMap[String, Array[String]]("NegativePct" -> negPcts)

    // The new keys are merged into a fresh map, so the caller's map is not given these entries.
    var extendedSummary = summaryInStrVal ++ zeroMap
    extendedSummary = extendedSummary ++ negMap
    extendedSummary = extendedSummary ++ posMap

    return extendedSummary
  }

  def updateSumVal(summaryUpdatedWithSum: MutableMap[String, Array[String]], colType: Array[String]): MutableMap[String, Array[String]] = {

    return summaryUpdatedWithSum
  }

  /**
   * Clamps each distinct count to the column's count, e.g. a distinct count of "105" against a
   * count of "100" becomes "100"; both values must parse as integers.
   */
  override def capOverDistinctCount(extendedSummary: MutableMap[String, Array[String]]): MutableMap[String, Array[String]] = {
    extendedSummary("distinctCount") = extendedSummary("distinctCount").zip(extendedSummary("count")).map {
      case (x, y) =>
        scala.math.min(x.toInt, y.toInt).toString
    }
    extendedSummary
  }

  /**
   * Each summary step takes the previous map, so the call order fixes which keys exist at each
   * stage.
   */
  def getBriefSummary(dataset: DataFrame): DataFrame = {
    val colTypes = getColumnTypes(dataset)
    //    schema modification for processing on data
    val data = modifyDataSchema(dataset, colTypes)
    var basicSummary = data.describe()
    // Only the five describe rows used downstream are kept; persisting avoids recomputing describe
    // while the map is built.
    basicSummary = basicSummary.filter(col("summary").isin("count", "mean", "max", "stddev", "min")).persist()
    val basicSummaryMap = summaryMapStr(basicSummary, data.columns)

    val features = data.columns
    val numRows = data.count()
    val summaryUpdatedWithDVCount = getApproxDistinctCountVal(data, features, basicSummaryMap)
    val summaryUpdatedWithDataComp = dataCompletenessVal(summaryUpdatedWithDVCount, numRows)
    val summaryUpdatedWithSum = sumVal(summaryUpdatedWithDataComp)
    val summaryUpdatedWithEmptyPct = emptyVal(summaryUpdatedWithSum)
    // Remaining "Nan" strings are shown as "-".
    val summaryWithNanReplaced = summaryUpdatedWithEmptyPct.map(x => (x._1, x._2.map(el => if (el == "Nan") "-" else el)))
    //noinspection ScalaStyle
    val summaryUpdatedWithColType = colType(data = data, summary = summaryWithNanReplaced, featureType = colTypes.map(x => x._2))
    // Percentages are computed on the original dataset rather than the cast copy, using the same
    // column types.
    var extendedSummary = extendSummary(df = dataset, summaryInStrVal = summaryUpdatedWithColType, colType = colTypes.map(x => x._2))
    // tail skips "count", so only max, min, mean and stddev are rounded.
    NUMERICAL_MEASURES.tail.foreach(measure => {
      println(measure)
      extendedSummary.update(measure, roundValues(x = extendedSummary(measure), colTypes = colTypes))
    })
    extendedSummary = capOverDistinctCount(extendedSummary)
    val statisticalSummary = mapToDf(extendedSummary, features)

    var summaryDf = modifySummaryCol(statisticalSummary)
    summaryDf = modifySummaryValues(summaryDf)
    return summaryDf
  }

  /**
   * Removes spaces, commas, semicolons, braces, parentheses, newlines, tabs and "=" from each
   * name, e.g. "unit price (usd)" becomes "unitpriceusd".
   */
  override def handleColNames(x: Array[String])(df: DataFrame): DataFrame = {

    val regex = """[ ,;{}()\n\t=]""".r

    val cols = x.map(colName => regex replaceAllIn(colName, "")) zip x
    val finalColumns = cols.map(c => col(c._2) as c._1)
    df.select(finalColumns: _*)
  }

  def generateBriefTableSummary(table: DataFrame): DataFrame = {

    val tableSummary = getBriefSummary(table)
    val initialColumns = tableSummary.columns

    // Names are cleaned before sorting; the helper order column is dropped after use, and
    // "summary" is capitalised last.
    tableSummary
      .transform(handleColNames(initialColumns))
      .withColumn("order", getIndex(col("summary")))
      .sort(col("order")).drop("order")
      .withColumnRenamed("summary", "Summary")

  }

}

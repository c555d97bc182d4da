package ai.couture.obelisk.commons.maths.statistics.descriptive.exploratorydataanalysis.univariate

import org.apache.spark.sql.functions.{col, _}
import org.apache.spark.sql.types.{DoubleType, FloatType}
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.collection.mutable

class ContinuousVarDistribution(private var binCountMethod: String) extends Serializable {

  def this() = {
    this("sturge")
  }

  def setBinCountMethod(binCountMethod: String): this.type = {
    this.binCountMethod = binCountMethod
    this
  }

  def getBinCountMethod: String = {
    binCountMethod
  }

  val spark = SparkSession.builder().getOrCreate()

  /**
   * get numerical features
   *@param summary(Map[String, Array[Float]]) = statistical summary of the dataframe
   *@param features(Array[String]) = list of features
   *@return Array[String]
   */
  def getNumericalFeatures(summary: mutable.Map[String, Array[Float]], features: Array[String]):
  Array[String] = {
    summary("IsNumerical").zip(features).filter(x => (x._1 != 0.0d)).map(x =>
      x._2)
  }

  def handleColNames(x: Array[String])(df: DataFrame): DataFrame = {
    val regex = "[ ,;{}()\\n\\t=]".r
    // "a b" becomes "ab". Two names that differ only by these characters end up with the same
    // alias.
    val cols = x.map(c => regex.replaceAllIn(c, "")) zip x
    val finalColumns = cols.map(c => col(c._2).as(c._1))
    df.select(finalColumns: _*)
  }

  /**
   * compute frequency distribution of continuous features
   *@param df(DataFrame) = input data
   *@param dataSummary(DataFrame) = statistical summary of the dataframe
   *@param impNumFeatureDF(DataFrame) = significant continuous features
   *@return DataFrame
   */
  def contVarFreqDistDf(df: DataFrame, dataSummary: DataFrame, impNumFeatureDF: DataFrame): DataFrame = {

    import spark.implicits._

    val initFeatures = df.columns
    val data = df.transform(handleColNames(initFeatures))
    val numericalFeatures = impNumFeatureDF.select("significantContinuousVariable").rdd.map(r =>
      r(0).toString).collect()

   if ( numericalFeatures.length > 0 ) {
    val colNames = Array("summary") ++ numericalFeatures
    val numericalDataSummary = dataSummary.select(colNames.head, colNames.tail: _*)

    val dataSummaryMap = summaryMap(numericalDataSummary, numericalFeatures)
    var hist = evalFreqDistribution(dataSummaryMap, binCountMethod, numericalFeatures, data)
    var numericalFeatureCol = hist._1.map(x => x._1)

    var numericalFeatureValues = hist._1.map(x => x._2._1)
    var numericalFeatureFreq = hist._1.map(x => x._2._2)

    Seq((numericalFeatureCol, numericalFeatureValues, numericalFeatureFreq)).toDF("features",
      "values",
      "frequencies")
   }
   else {
    // A single row of empty arrays keeps the same three-column output when no feature is
    // significant.
    Seq((Array.empty[String], Array.empty[Array[String]], Array.empty[Array[Double]])).toDF(
      "features",
      "values",
      "frequencies")
    }
  }
  /**
   * construct a map of summary
   *@param data(DataFrame)
   *@param features(Array[String])
   *@return mutable.Map[String, Array[Float]]
   */
  def summaryMap(data: DataFrame, features: Array[String]): mutable.Map[String, Array[Float]] = {
    var statsFloat = data
    features.foreach(
      c => {
        // A single Float type lets array() combine all features. features must be non-empty
        // because head is called.
        statsFloat = statsFloat.withColumn(c, col(c).cast(FloatType))
      }
    )

    val featMap: Map[String, Array[Float]] = statsFloat.select(col("summary"),
      array(features.head, features.tail: _*))
      .collect()
      .map(r => r.getString(0) -> r.getAs[mutable.WrappedArray[Float]](1).toArray)
      .toMap

    // mutable Map
    mutable.Map[String, Array[Float]]() ++ featMap

  }
  /**
   * filter numerical features  and convert to Array
   *@param summary(DataFrame) = Statistical Summary
   *@return Array[String]
   */
  private[this] def getNumericalFeatures(summary: DataFrame): Array[String] = {
    summary.filter(col("summary") === "IsNumerical").rdd.map(row => row.toSeq)
      .collect()(0).map(_.toString).toArray
  }

  /**
   * compute frequency distribution of numerical features
   *@param summaryNumericalFeatures(Map[String,Array[Float]) = Summary ontaining numerical features
   *@param binCountMethod(String) = method to find number of bins in histogram
   *@param numericalFeatures(Array[String])
   *@param data(DataFrame) = Input Data
   *@return Tuple2[Array[(String,(Array[String],Array[Double]))],Array[(String,Float)]]
   */
  def evalFreqDistribution(summaryNumericalFeatures: mutable.Map[String, Array[Float]],
                           binCountMethod: String = binCountMethod,
                           numericalFeatures: Array[String],
                           data: DataFrame):
  Tuple2[Array[(String, (Array[String], Array[Double]))], Array[(String, Float)]]
  = {

    val dataSize = data.count()
    val numBins = evalNumBins(binCountMethod, summaryNumericalFeatures)

    val count = summaryNumericalFeatures("Count")
    val preMaxValues = summaryNumericalFeatures("Maximum")
    var maxValues = Array.empty[Float]
    val featureValuesUpperBound = summaryNumericalFeatures("IntervalBasedOnNormalDistUB")

    val numericalData = data.select(numericalFeatures.head, numericalFeatures.tail: _*)
    var groupedFrequencyDist = Seq[(String, (Array[String], Array[Double]))]()

    // i indexes the summary arrays by position, so they must follow the order of
    // numericalFeatures.
    var i = 0
    numericalFeatures.foreach { feature =>
      try {
        import data.sparkSession.implicits._
        // Rows not covered by the Count statistic are reported as the null bucket.
        val nullCount: Float = dataSize - count(i)

        val ub = featureValuesUpperBound(i)
        var tf = numericalData.filter(col(feature).isNotNull)
          .filter(!col(feature).isin("Nan", "NAN", "NaN"))
        tf = tf.withColumn(feature, col(feature).cast(DoubleType))
        // "others" counts the rows that Count includes but that were removed as null or as a NaN
        // string.
        val others: Float = count(i) - tf.count()

        // With no value left the maximum is null; it is read as NaN, and the histogram below then fails.
        val maxVal = tf.agg(max(feature)).rdd.map(r => if (r.isNullAt(0)) Double.NaN else r.getDouble(0)).max()
        //   eliminatiing the outliers
        val tf1 = tf.filter(col(feature) < ub)

        val x = tf1.select(col(feature)).map(r => r.getDouble(0))

        // Spark's histogram throws UnsupportedOperationException on an empty RDD or one holding
        // NaN or infinity. The catch below then records the summary maximum and no histogram for
        // this feature.
        val hist = x.rdd.histogram(numBins(i))
        // Appending the overall maximum makes the last range run from the top histogram edge to
        // maxVal, which labels the outlier bucket. With numBins edges n+1, there are n+1 ranges
        // plus "null" and "others", matching the n+3 counts.
        var allClassBds: Array[Double] = hist._1 ++ Array(maxVal)
        // Flooring only affects the labels, so nearby edges can print the same, e.g. 1.2 and 1.7
        // both give "1.0".
        allClassBds = allClassBds.map(x => scala.math.floor(x)) // floor the array elements

        val outlierFreq = tf.filter(col(feature) >= ub).count()
        var allFreq: Array[Long] = hist._2 ++ Array(outlierFreq, nullCount.toLong, others.toLong)

        // building the string to represent the range for ploting the values in x-axis in UI
        var allBarsInStr = Array.empty[String]

        for (j <- 0 until allClassBds.length - 1) {
          var b = allClassBds(j).toString + "-" + allClassBds(j + 1).toString
          allBarsInStr = allBarsInStr ++ Array(b)
        }

        allBarsInStr = allBarsInStr ++ Array("null", "others")

        var newHist = (allBarsInStr, allFreq)
        // eliminating the entry if no values lie in outlier bin
        if (newHist._2(newHist._2.length - 3) == 0) {
          val l = allBarsInStr.length
          allBarsInStr = allBarsInStr.slice(0, l - 3) ++ allBarsInStr.slice(l - 3 + 1, l)
          allFreq = allFreq.slice(0, l - 3) ++ allFreq.slice(l - 3 + 1, l)
          newHist = (allBarsInStr, allFreq)
        }
        // eliminating the last bin if it is empty
        if (newHist._2(newHist._2.length - 1) == 0) {
          val l = allBarsInStr.length
          allBarsInStr = allBarsInStr.slice(0, l - 1)
          allFreq = allFreq.slice(0, l - 1)
          newHist = (allBarsInStr, allFreq)
        }

        // scale the percentage
        var newModifiedHist = (newHist._1, newHist._2.map(x => (x.toDouble * 100) / dataSize.toDouble))
        val histFeature = (feature, newModifiedHist)
        maxValues = maxValues ++ Array(maxVal.toFloat)
        groupedFrequencyDist = groupedFrequencyDist :+ histFeature

      } catch {
        // Only this exception is caught; any other failure aborts every feature. maxValues still
        // gains one entry per feature, so the final zip with numericalFeatures stays aligned even
        // when histograms are missing.
        case _: UnsupportedOperationException => {
          println("UnsupportedOperationException")
          // fall back to the summary maximum when the histogram fails
          maxValues = maxValues ++ Array(preMaxValues(i))
        }
      }
      i = i + 1
    }
    // Sample  output Array((state,( Array("0-2345","234-456","null"), Array(45,23,4) ) ),
    //               (city, ( Array("A","B","C","D","null,others"), Array(17.08,25.0,14.58,43.75,2e-0,2e-4) ) )
    // Array((fD,23.0),(fN,45.9))

    (groupedFrequencyDist.toArray, numericalFeatures.zip(maxValues))
  }

  /**
   * select a method to calculate number of bins
   *@param binCountMethod(String)
   *@param summary( Map[String,Array[Float]])
   *@return Array[Int]
   */
  def evalNumBins(binCountMethod: String, summary: mutable.Map[String, Array[Float]]):
  Array[Int] = {

    // Each statistic is cut to the columns whose IsNumerical flag is nonzero. The result has one
    // bin count per numerical column.
    var summaryNumericalFeatures = summary.map(x => x._1 -> x._2.zip(summary("IsNumerical"))
      .filter(_._2 != 0).map(_._1))

    val interQuartileRange = summaryNumericalFeatures("InterQuartileRange")
    val count = summaryNumericalFeatures("Count")
    val range = summaryNumericalFeatures("Range")
    val std = summaryNumericalFeatures("StandardDeviation")

    binCountMethod match {
      case "fd" => freedmanDiaconisBinCount(interQuartileRange, count, range)
      case "sturge" => sturgeBinCount(count)
      case "scott" => scottBinCount(count, std, range)
      case _ => sturgeBinCount(count)
    }

  }

  /**
   * calculate number of bins by Freedman Diaconis Method
   *@param interQuartileRange(Array[Float])
   *@param count(Array[Float])
   *@param range(Array[Float])
   *@return Array[Int]
   */
  def freedmanDiaconisBinCount(interQuartileRange: Array[Float], count: Array[Float],
                               range: Array[Float]): Array[Int] = {

    // bin width is the interval between bins
    val binWidths = interQuartileRange.zip(count).map { case (x, y) => (2 * x) * (math.pow(y,
      -0.33))}

    // With IQR 10, count 1000 and range 100, the width is about 2.05 and the result is 48 bins. An
    // IQR of 0 gives a width of 0, and then one bin.
    binWidths.zip(range).map { case (x, y) => if (x == 0) 1.0 else y / x }.map(x => x.toInt)

  }

  /**
   * calculate number of bins by sturge Method
   *@param count(Array[Float])
   *@return Array[Int]
   */
  def sturgeBinCount(count: Array[Float]): Array[Int] = {

    println("fault here with count", count)
    // A count of 1000 gives 1 + 3.322 * 3 = 10.97, truncated to 10 bins.
    count.map(x => 1 + 3.322 * math.log10(x)).map(x => x.toInt)
  }

  /**
   *calculate number of bins by Scott Method
   *@param count(Array[Float])
   *@param std(Array[Float])
   *@param range(Array[Float])
   *@return Array[Int]
   */

  def scottBinCount(count: Array[Float], std: Array[Float], range: Array[Float]): Array[Int] = {
    // bin width is 3.49 * std * count^(-1/3); the number of bins is range / width
    count.zip(std).map { case (x, y) => 3.49 * y * (math.pow(x, -0.33))}.zip(range).map { case (w, r) => r / w }
      .map(x => x.toInt)
  }
}

package ai.couture.obelisk.commons.maths.statistics.descriptive.exploratorydataanalysis.univariate

import ai.couture.obelisk.commons.maths.statistics.descriptive.exploratorydataanalysis.columnTypeIdentification
import ai.couture.obelisk.commons.maths.statistics.sampling.samplingtechniques.RandomSampling
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

import scala.collection.mutable.{Map, WrappedArray}
import org.apache.spark.sql.types._

import scala.util.Try
import scala.math.{abs, floor}

    /**
      * The 'UnivariateAnalysis' class defines over the 'ContinuousVarDistribution' class and can access properties,
      * assign new properties and methods in the parent class as well as in this class.
      * The class contains functions to compute summary statistics of the variables / features of the dataframe.
      * Further, it also identifies the type of features present in the data.
      *
      *
      */
class UnivariateAnalysis extends ContinuousVarDistribution {

  /**
    * Array of string having redundant (garbage) values that are found in the data
    */
  val REDUNDANT_VALUES = Array("null", "nan", "Nan", "Nan","na", "Na", "NA", "", " ", "NAN", "NULL", "Null");

  /**
    * Seq of string having the actual name of the business metrics which are needed to be rounded of to two(2) places of decimal
    */
  val NUMERICAL_MEASURES = Array("max","min", "mean", "stddev", "75%", "25%","iqr","variance", "Range",
    "50%", "BowleySkewness", "PearsonCoefficientOfSkewness(Mode)", "PearsonCoefficientOfSkewness(Median)",
    "IntervalBasedOnNormalDistLB", "IntervalBasedOnNormalDistUB", "IntervalBasedOnPosLB", "IntervalBasedOnPosUB");

  /**
    * Array of string having the actual name of the business metrics which are needed to be represented as integer
    */
  val ALL_MEASURES_INT = Array("count", "distinctCount");

  /**
    * Array of string having the actual name of the business metrics which are needed to be represented as float
    */
  val ALL_MEASURES_FLOAT = Array("featureNotNullPct");

  /**
    * String specifying the default algorithm/method to be used for calculating the number of bins in the histogram (to be used in the numerical features analysis section) (default: sturge)
    */
  val BIN_COUNT_METHOD = "sturge";

  /**
    * Integer value defining the number of sample data-points to be extracted from the dataframe (to be used in the column type identification section)
    */
  val SAMPLE_SIZE = 160;

  /**
    * Sequence of characters (strings) defining the actual name of the business metrics whose values are replaced by NaN for non-numerical features in the summary
    */
  private val measuresForModification = Array("mean", "25%", "50%", "75%", "Range", "max", "min", "stddev", "variance", "IntervalBasedOnPosUB", "IntervalBasedOnPosLB", "IntervalBasedOnNormalDistLB", "IntervalBasedOnNormalDistUB", "PearsonCoefficientOfSkewness(Mode)", "PearsonCoefficientOfSkewness(Median)", "BowleySkewness", "iqr");

  /**
    * This function computes the summary statistics for all variables / features of a dataframe such as count, mean, standard deviation, minimum, maximum, etc. for all attributes of the dataframe
    * @param data Dataframe representing the data
    * @return summary The summary has all basic statistics by calling the summary function
    */

  def getDataSummary(data: DataFrame): DataFrame = {
    data.summary()
  }

//Function to get the Schema of the Data

  def getDataSchema(data: DataFrame): StructType ={
    data.schema
  }

  /**
    * This function identifies the type of the features/columns i.e. numerical/categorical
    * @param data Dataframe representing the data
    * @param summary Summary having statistics of the columns of dataframe
    * @return summary The function returns the summary with an appended entry about the type of the column
    */

  def colType(data: DataFrame, summary: Map[String,Array[String]]) = {

    val featureType=data.schema.fields.map(_.dataType).map(_.toString())

    val featureTypeMap = Map("type"->featureType)

    val updatedSummary = summary ++ featureTypeMap

    println("colType Function Finished")

    updatedSummary
  }

  /**
   * Uses the detected types as given, not the Spark schema types.
   */
  def colType(data: DataFrame, summary: Map[String,Array[String]], featureType: Array[String]) = {

    val featureTypeMap = Map("type"->featureType)

    summary ++ featureTypeMap

  }

  /**
    * This function computes the number of distinct values that each feature contains
    * @param data Dataframe representing the data
    * @param features Array of column names of data
    * @param summary Summary having statistics of the columns of dataframe
    * @return summary The function returns the summary with an appended entry of distinct count
    */

  def getDistinctCount(data: DataFrame, features: Array[String], summary: Map[String,Array[Float]]) = {

    data.persist() // Caching the data to memory for improving the performance

    // countDistinct ignores nulls and is exact, unlike approx_count_distinct.
    val distinctCountData = data.select(data.columns.map(c => countDistinct(col(c)).alias(c)): _*)
    val distinctCountSeq = distinctCountData.select(features.head, features.tail: _*).collect().map(_.toSeq)
    // The aggregate yields a single row, holding one count per feature in features order.
    val distinctCountArray = distinctCountSeq(0).toArray.map(_.toString().toFloat)

    val fMap = Map("distinctCount"->distinctCountArray)

    summary ++ fMap

  }

  // Distinct count of each feature using approximate counting
  def getApproxDistinctCount(data: DataFrame, features: Array[String], summary: Map[String,Array[Float]]) = {

    data.persist() // Caching the data to memory for improving the performance

    val distinctCountData = data.select(data.columns.map(c => approx_count_distinct(col(c)).alias(c)): _*)
    val distinctCountSeq = distinctCountData.select(features.head, features.tail: _*).collect().map(_.toSeq)
    val distinctCountArray = distinctCountSeq(0).toArray.map(_.toString().toFloat)

    val fMap = Map("distinctCount"->distinctCountArray)

    summary ++ fMap

  }

  def summaryMapStr(data: DataFrame, features: Array[String]): Map[String,Array[String]] = {

    // Values from summary() are strings. Nulls become "Nan" before the cast.
    val featSummaryKeyMap = data.select(col("summary"), array(features.head, features.tail: _*)).collect().map(r=>r.getString(0) -> r.getAs[WrappedArray[Any]](1).toArray.map(x => Option(x).getOrElse("Nan")).map(_.asInstanceOf[String])).toMap

    Map[String, Array[String]]() ++ featSummaryKeyMap

  }

  def getApproxDistinctCountVal(data: DataFrame, features: Array[String], summary: Map[String,Array[String]]) = {

    data.persist() // Caching the data to memory for improving the performance

    val distinctCountData = data.select(data.columns.map(c => approx_count_distinct(col(c)).alias(c)): _*)
    val distinctCountSeq = distinctCountData.select(features.head, features.tail: _*).collect().map(_.toSeq)
    val distinctCountArray = distinctCountSeq(0).toArray.map(_.toString.toInt.toString)

    val fMap = Map("distinctCount"->distinctCountArray)

    summary ++ fMap

  }

  /**
    * This function computes the percentage of filled values for all attributes of the dataframe
    * @param summary Summary having statistics of the columns of dataframe
    * @param numDataPoints The total number of records in the data
    * @return summary The summary has percentage of filled values by using the count function
    */

  def dataCompleteness(summary: Map[String,Array[Float]], numDataPoints: Long) = {

    // Share of non-null values as a percentage: 750 of 1000 rows gives 75.0.
    val featureNotNullPct = summary("count").map(_*100/numDataPoints)

    val featureNotNullPctMap = Map("featureNotNullPct"->featureNotNullPct)

    summary ++ featureNotNullPctMap

  }

  def dataCompletenessVal(summary: Map[String,Array[String]], numDataPoints: Long) = {

    // Floors the percentage to two decimals, so 2 of 3 rows gives 66.66.
    val featureNotNullPct = summary("count").map(_.toFloat*100/numDataPoints).map(x => floor(x*100)/100).map(_.toString)

    val featureNotNullPctMap = Map("featureNotNullPct"->featureNotNullPct)

    summary ++ featureNotNullPctMap

  }

  /**
    * Function to calculate the total sum of the values of a numerical feature
    * @param summary Summary having statistics of the columns of dataframe
    * @return summary Summary appended with an entry for sum of values for numerical features
    */

  def sum(summary: Map[String,Array[Float]]) = {

    // Total reconstructed as count × mean: 4 values with mean 2.5 give 10.0.
    val sum = (summary("count") zip summary("mean")).map(x => (x._1 * x._2))

    val sumMap = Map("sum"->sum)

    summary ++ sumMap

  }

  def sumVal(summary: Map[String,Array[String]]) = {

    val sum = (summary("count") zip summary("mean")).map(x => { if (x._2 == "Nan") "Nan" else floor(x._1.toFloat * x._2.toFloat*100/100)}).map(_.toString)

    val sumMap = Map("sum"->sum)

    summary ++ sumMap

  }

  def emptyVal(summary: Map[String,Array[String]]) = {

    val emptyPct = summary("featureNotNullPct").map(x => floor((100 - x.toFloat)*100/100)).map(_.toString)

    val emptyMap = Map("EmptyPct" -> emptyPct)

    summary ++ emptyMap

  }


  def featureValRange(summary: Map[String,Array[Float]]) = {

    val range = (summary("max") zip summary("min")).map(x => abs(x._1 - x._2))

    val rangeMap = Map("Range"->range)

    summary ++ rangeMap

  }

  /**
    * This function computes the inter-quartile range of numerical attributes of the dataframe
    * @param summary Summary having statistics of the columns of dataframe
    * @return summary The function returns the summary with an appended entry of inter-quartile range
    */

  def interQuartileRange(summary: Map[String,Array[Float]]) = {

    val iqr = (summary("75%") zip summary("25%")).map(x => x._1 - x._2)

    val iqrMap = Map("iqr" -> iqr)

    summary ++ iqrMap

  }

  /**
    * This function computes the variance of numerical variables / features
    * @param summary Summary having statistics of the columns of dataframe
    * @return summary Summary appended with an entry for variance of values for numerical features
    */

  def variance(summary: Map[String,Array[Float]]) = {

    // Squares the stddev from summary(), which is the sample standard deviation.
    val variance = summary("stddev").map(x => x*x)

    val varianceMap = Map("variance"->variance)

    summary ++ varianceMap

  }

  /**
    * This function computes the coefficient of variation for each of the numerical features
    * @param summary Summary having statistics of the columns of dataframe
    * @return summary Summary appended with an entry for coefficient of variation for numerical features
    */

  def coeffOfVariation(summary: Map[String,Array[Float]]) = {

    // Expressed as a percentage: stddev 5 over mean 20 gives 25.0. A zero mean gives a non-finite
    // value.
    val coefficientOfVar = (summary("stddev") zip summary("mean")).map(x => x._1 * 100 / x._2)

    summary ++ Map("coefficientOfVariation" -> coefficientOfVar)

  }

  /**
    * This function identifies the mode of categorical variables / features
    * @param array Array of string
    * @return The most frequent values, sorted
    */

  def modeCategorical(array: Array[String]): Array[String] = {

    val m = Map[String,Int]() ++ array.groupBy(identity).mapValues(_.size)

    val maxFreq = (m.maxBy(_._2))._2

    // extract the key with max frequency

    (m retain ((k,v) => v == maxFreq)).toSeq.sortBy(_._1).map(_._1).toArray

  }

  /**
    * This function identifies the mode of numerical variables / features
    * @param array Array of numerical values
    * @return The most frequent values, sorted
    */

  def modeNumerical(array: Array[Float]): Array[Float] = {

    val m = Map[Float,Int]() ++ array.groupBy(identity).mapValues(_.size)

    val maxFreq = (m.maxBy(_._2))._2

    // extract the key with max frequency

    (m retain ((k,v) => v == maxFreq)).toSeq.sortBy(_._1).map(_._1).toArray

  }

  /**
    * This function rename the entry of some business metrics for more readability
    * @param data Dataframe that needs to be modified
    * @return summaryDf Dataframe with the modified summary
    */

  def modifySummaryCol(data: DataFrame): DataFrame = {

    // The new labels are the names modifySummaryValues matches against, so the two must stay in
    // step.
    data.withColumn("summary", when(col("summary") === "count","Count")
      .otherwise(when(col("summary") === "mean","Average")
        .otherwise(when(col("summary") === "type","Type")
          .otherwise(when(col("summary") === "max","Maximum")
            .otherwise(when(col("summary") === "min","Minimum")
              .when(col("summary") === "featureNotNullPct", "AvailableValuePct")
              .otherwise(when(col("summary") === "stddev","StandardDeviation")
                .otherwise(when(col("summary") === "sum","Sum")
                  .otherwise(when(col("summary") === "distinctCount","DistinctCount")
                    .otherwise(when(col("summary") === "25%","FirstQuartile")
                      .otherwise(when(col("summary") === "50%","Median")
                        .otherwise(when(col("summary") === "75%","ThirdQuartile")
                          .otherwise(when(col("summary") === "variance","Variance")
                            .otherwise(when(col("summary") === "iqr","InterQuartileRange")
                              .otherwise(col("summary")))))))))))))))

  }


  def groupedFrequencyDistribution(summary: Map[String, Array[Float]],
                                   binCountMethod: String = "sturge", numericalFeatures: Array[String], data: DataFrame): Array[(Array[Double], Array[Long])] = {

    // Computing group frequency distribution only when numerical features are present

    if (!numericalFeatures.isEmpty)
    {

      // Filters every summary entry by IsNumerical. Each array then lines up with
      // numericalFeatures, which is built from the same flag in the same column order.
      val summaryNumericalFeatures = summary.map(map => (map._1, (map._2 zip summary("IsNumerical")).filter(_._2 != 0).map(_._1)))

      var interQuartileRange = summaryNumericalFeatures("iqr")

      var count = summaryNumericalFeatures("count")

      var range = summaryNumericalFeatures("Range")

      var std = summaryNumericalFeatures("stddev")

      // numBins(i) belongs to numericalFeatures(i). The loop below relies on that shared order.
      val numBins: Array[Int] =
        binCountMethod match {

          case "fd" => freedmanDiaconisBinCount(interQuartileRange, count, range)
          case "sturge" => sturgeBinCount(count)
          case "scott" => scottBinCount(count, std, range)
          case _ => sturgeBinCount(count)

        }

      import data.sparkSession.implicits._

      val numericalData = data.select(numericalFeatures.head, numericalFeatures.tail: _*)

      var groupedFrequencyDist: Seq[(Array[Double], Array[Long])] = Nil
      var i = 0

      for (feature <- numericalFeatures) {

        // Drops placeholder strings, NaN and nulls before the cast, so the histogram sees only
        // real numbers.
        var tf1 = numericalData.filter(!col(feature).isin(REDUNDANT_VALUES: _*)).filter(!col(feature).isNaN).filter(col(feature).isNotNull)
        val x = tf1.select(col(feature).cast(DoubleType)).map(r => r.getDouble(0))

        // Returns n + 1 evenly spaced boundaries between the column's min and max, plus n counts.
        val hist = x.rdd.histogram(numBins(i))
        groupedFrequencyDist = groupedFrequencyDist ++ List(hist)

        i = i + 1

      }

      groupedFrequencyDist.toArray

    }
    else
      Array()
  }

  /**
   * Estimates the mode inside the tallest histogram bin as l + (f1 - f0) * w / (2*f1 - f0 - f2).
   * For boundaries [0, 10, 20, 30] and counts [2, 8, 4], the tallest bin is [10, 20], so the mode
   * is 10 + 6*10/(16 - 2 - 4) = 16.0.
   */
  def modeCalculation(groupFreqDist: (Array[Double], Array[Long])): Float = {

    var f0 = 0L
    var f2 = 0L

    val g = groupFreqDist

    // On tied counts, indexWhere picks the first tallest bin.
    var maxFreqIndex = g._2.indexWhere(_ == g._2.max)

    var l = g._1(maxFreqIndex)

    // Boundaries from RDD.histogram hold one more element than the counts, so index + 1 is always
    // in range.
    var u = g._1(maxFreqIndex + 1)

    var f1 = g._2(maxFreqIndex)

    // A missing neighbour bin at either end counts as frequency 0.
    f0 = if (maxFreqIndex > 0) g._2(maxFreqIndex - 1) else 0
    f2 = if (maxFreqIndex < g._2.length - 1) g._2(maxFreqIndex + 1) else 0
    var w = u - l

    (l + (f1 - f0)*w/(2*f1 - f0 - f2)).toFloat

  }

  def modeNumericalGroupedFeature(data: DataFrame,summary: Map[String,Array[Float]], features: Array[String]): Array[Float] = {

    // Computed group frequency distribution

    val groupedFrequencyDist = groupedFrequencyDistribution(summary,"sturge", features, data)

    var modes = Seq[Float]()

    // With no numerical features the distribution is empty, so no modes are produced.
    if(groupedFrequencyDist.length>0){

      for (i <- features.indices) {

        var m = modeCalculation(groupedFrequencyDist(i))
        modes = modes ++ Seq(m)

      }

    }
    modes.toArray
  }

  /**
   * Finds one most frequent value per categorical feature. Results are sorted by feature name, so
   * callers must pass the features already sorted for a positional zip to line up.
   */
  def modeCategoricalDistributed(categoricalData:DataFrame, categoricalFeatures:Array[String]): Array[String] ={

    val features = categoricalFeatures

    // posexplode numbers the array elements in the order of `features`. This UDF maps each
    // position back to its column name, so both must come from the same array.
    val pos2FeatUDF = udf{(pos:Int) => categoricalFeatures(pos)}

    val catTempDf = categoricalData.withColumn("id", monotonically_increasing_id())
      .withColumn("features",array(features.head,features.tail: _*))
      .select(col("id"), posexplode_outer(col("features")).as(List("pos", "value")))
      .withColumn("feature",pos2FeatUDF(col("pos")))
      .select("id", "feature", "value")
      .groupBy("feature", "value").count()

    // row_number keeps exactly one value per feature. When counts tie, which value wins is not
    // fixed by the ordering.
    val modeDf = catTempDf.withColumn("rm", row_number()
      .over(Window.partitionBy("feature")
        .orderBy(col("count").desc)))
      .filter(col("rm") === 1)

    // Each row becomes [feature, value]. The tail.head step keeps only the value, after the rows
    // are sorted by feature.
    modeDf.select(col("feature"),array("feature","value"))
      .collect()
      .map(r => r.getString(0) -> r.getAs[WrappedArray[String]](1).toArray)
      .sortBy(_._1)
      .map(_._2)
      .map(_.tail)
      .map(_.head)

  }

  def combineModes(data: DataFrame,summary: Map[String,Array[Float]], features: Array[String]): (Array[Any], Array[Float]) = {

    // Calculating the mode separately for numerical and categorical features

    var numericalFeatures = (summary("IsNumerical") zip features).filter(_._1 != 0.0).map(_._2)

    var modeOfNumericalFeatures = modeNumericalGroupedFeature(data,summary, numericalFeatures)

    // Sorting matches the name-sorted output of modeCategoricalDistributed, which is zipped with
    // this array below.
    var categoricalFeatures = (summary("IsCategorical") zip features).filter(_._1 != 0.0).map(_._2).sorted

    // Without categorical features there is nothing to select, so no categorical modes are computed.
    val modeOfCategoricalFeatures = if (categoricalFeatures.isEmpty) Array[String]()
      else modeCategoricalDistributed(data.select(categoricalFeatures.head, categoricalFeatures.tail: _*), categoricalFeatures)

    val catFModeMap = (categoricalFeatures zip modeOfCategoricalFeatures).toMap

    val numFModeMap = (numericalFeatures zip modeOfNumericalFeatures).toMap

    // Categorical modes are strings, so skewness gets a Float array with 0 in their place. Those
    // skewness values are later replaced with NaN by modifySummary.
    val dummyCatFModeMap = (categoricalFeatures zip Array.fill(categoricalFeatures.length)(0.toFloat)).toMap

    // Combining the modes of categorical and numerical features

    val modeAllFeatures = features.map(f => catFModeMap.getOrElse(f, numFModeMap(f)))

    val modeDummy = features.map(f => dummyCatFModeMap.getOrElse(f, numFModeMap(f)))

    (modeAllFeatures, modeDummy)

  }

  def skewness(summary: Map[String,Array[Float]]) = {

    val q1 = summary("25%")

    val q3 = summary("75%")

    val median = summary("50%")

    val iqr = summary("iqr")

    val std = summary("stddev")

    val mode = summary("dummyMode")

    // Bowley skewness (Q1 + Q3 - 2*median)/IQR. For Q1 = 10, median = 15 and Q3 = 30, this gives
    // (40 - 30)/20 = 0.5.
    val bowleySkewness = ((q1 zip q3).map(x => x._1 + x._2) zip median).map(x => x._1 - 2 * x._2) zip iqr map(x => x._1/x._2 )

    // (mean - mode)/stddev, using the dummy mode.
    val pearsonCoefficientOfSkewness1 = ((summary("mean") zip mode).map(x => x._1 - x._2)) zip std map(x => x._1/x._2)

    // 3*(mean - median)/stddev. For mean 12, median 10 and stddev 4, this gives 1.5.
    val pearsonCoefficientOfSkewness2 = ((summary("mean") zip median).map(x => 3*(x._1 - x._2))) zip std map(x => x._1/x._2)

    var updatedSummary = summary ++ Map("BowleySkewness"-> bowleySkewness)
    updatedSummary = updatedSummary ++ Map("PearsonCoefficientOfSkewness(Mode)"-> pearsonCoefficientOfSkewness1)
    updatedSummary = updatedSummary ++ Map("PearsonCoefficientOfSkewness(Median)"-> pearsonCoefficientOfSkewness2)

    updatedSummary

  }

  def kurtosis(data: DataFrame,summary: Map[String,Array[Float]], features: Array[String]) = {

    // A constant key puts all rows in one group, so each kurtosis is computed over the whole
    // column.
    val df = data.withColumn("key",lit(1))
    val exprs = df.columns.map((_ -> "kurtosis")).toMap
    val dd = df.groupBy(col("key")).agg(exprs).drop("kurtosis(key)").drop("key")
    val ddFeatures = dd.columns
    // Spark names the aggregates "kurtosis(col)". Stripping the wrapper restores the original
    // names so they can be selected by feature.
    val ddFeatures2 = ddFeatures.map(_.replace("kurtosis(",""))
    val ddFeatures3 = ddFeatures2.map(_.replace(")",""))
    val ddR = dd.toDF(ddFeatures3: _*)

    val kurtosisSeq = ddR.select(features.head,features.tail: _*).collect().map(_.toSeq)
    // A null kurtosis becomes 0.0 before the Float conversion.
    val kurtosisArray = kurtosisSeq(0).toArray.map(str => Option(str).getOrElse(0.0)).map(_.toString().toFloat)

    val fMap = Map("kurtosis"->kurtosisArray)

    summary ++ fMap

  }

  def outlierInspectionIntervalBds(summary: Map[String,Array[Float]]) = {

    val mean = summary("mean")

    val std  = summary("stddev")

    val q1 = summary("25%")

    val q3 = summary("75%")

    val iqr = summary("iqr")

    // Mean ± 3 standard deviations. For mean 50 and stddev 5, the bounds are 35 and 65.
    var intervalBasedOnNormalDistL = (mean zip std).map(x => x._1 -  3*x._2)
    var intervalBasedOnNormalDistU = (mean zip std).map(x => x._1 +  3*x._2)
    // Tukey fences Q1 - 1.5*IQR and Q3 + 1.5*IQR. The 1.5 is a Double, so the results are
    // converted back to Float.
    var intervalBasedOnPosL = (q1 zip iqr).map(x => x._1 - 1.5 * x._2).map(_.toFloat)
    var intervalBasedOnPosU = (q3 zip iqr).map(x => x._1 + 1.5 * x._2).map(_.toFloat)

    var updatedSummary = summary ++ Map("IntervalBasedOnNormalDistLB" -> intervalBasedOnNormalDistL)
    updatedSummary = updatedSummary ++ Map("IntervalBasedOnNormalDistUB" -> intervalBasedOnNormalDistU)
    updatedSummary = updatedSummary ++ Map("IntervalBasedOnPosLB" -> intervalBasedOnPosL)
    updatedSummary = updatedSummary ++ Map("IntervalBasedOnPosUB" -> intervalBasedOnPosU)

    updatedSummary

  }

  def expectedFrequencyOfFeatureVal(summary: Map[String,Array[Float]], numRows: Long) = {

    val count = summary("count")

    val distinctCount = summary("distinctCount")

    // Average occurrences per distinct value: 1000 non-null values over 4 distinct values gives
    // 250.
    val expectedFeatureValFreq = (count zip distinctCount).map(x => x._1/x._2)

    // Flags a feature only when the ratio equals the full row count. That requires a single
    // distinct value and no nulls, for example 1000/1 with 1000 rows.
    val redundantFeatures = expectedFeatureValFreq.map(x => if(x == numRows) 1f else 0f)

    var updatedSummary = summary ++ Map("ExpectedFeatureValFreq" -> expectedFeatureValFreq)
    updatedSummary = updatedSummary ++ Map("redundantFeatures" -> redundantFeatures)

    updatedSummary

  }

  // Vectorization of Entropy Calculation
  def calShannonEntropy(frequencies: Array[Long]): Float = {

    val delta = 1e-8
    val distinctCount = frequencies.length
    // delta keeps the division finite when all frequencies are 0. An empty bin adds 0, and a single
    // bin gives entropy 0.
    val totalCount  = frequencies.sum + delta

    frequencies.map(f => f.toFloat/totalCount).map(p => if (p == 0 || distinctCount < 2) 0.0 else -p * math.log10(p)/math.log10(distinctCount)).sum.toFloat

  }

  // Vectorization of Deviation From Mode Calculation
  def calDeviationFromMode(frequencies: Array[Long]): Float = {

    val delta = 1e-8.toFloat
    val distinctCount = frequencies.length
    val totalCount  = frequencies.sum.toFloat + delta
    val maxFreq = frequencies.max.toFloat

    1 - ((frequencies.map(f => maxFreq - f.toFloat).sum)/(totalCount*(distinctCount - 1)))

  }

  // Vectorization of Range Variation Around Mode Calculation
  def calRangeVariationAroundMode(frequencies: Array[Long]): Float = {

    // Ratio of the rarest to the commonest frequency, for example [2, 8] gives 0.25. The small
    // constant avoids dividing by zero when all counts are 0.
    frequencies.min/(frequencies.max + 0.00001.toFloat)

  }

  // Vectorization of FeatureEntropy
  def shannonEntropy(allFeaturesFreqMap: Array[(String, Array[Long])]) = {

    Map("shannonEntropy" -> allFeaturesFreqMap.map(x => calShannonEntropy(x._2)))

  }

  // Vectorization of DeviationFromMode
  def deviationFromMode(allFeaturesFreqMap: Array[(String, Array[Long])]) = {

    Map("deviationFromMode" -> allFeaturesFreqMap.map(x => calDeviationFromMode(x._2)))

  }

  // Vectorization of RangeVariationAroundMode
  def rangeVariationAroundMode(allFeaturesFreqMap: Array[(String, Array[Long])]) = {

    Map("rangeVariationAroundMode" -> allFeaturesFreqMap.map(x => calRangeVariationAroundMode(x._2)))

  }

  /**
   * Modifies the schema of the original dataframe based on the data-type of each attribute
   *
   * @param  data the original dataframe
   * @param  featureTypes Array containing attribute names along with their respective data-types
   * @return df the modified dataframe with updated schema
   */

  def modifyDataSchema(data: DataFrame, featureTypes: Array[(String, String)]): DataFrame = {

    // Int and Float columns get NaN and null swapped for 111111 before the cast, then 111111 is
    // turned back into null. A genuine 111111 in the data also ends up null.
    var df = data
    for (feature <- featureTypes) {
      val feat = feature._1
      val Type = feature._2


      if (Type == "Int") {
        df = df.withColumn(feat,when(col(feat).isNaN || col(feat).isNull, 111111)
          .otherwise(col(feat)))
        df = df.withColumn(feat, col(feat).cast(IntegerType))
        df = df.withColumn(feat,when(col(feat) === 111111, null)
          .otherwise(col(feat)))
      }

      if (Type == "Float") {
        df = df.withColumn(feat,when(col(feat).isNaN || col(feat).isNull, 111111)
          .otherwise(col(feat)))
        df = df.withColumn(feat, col(feat).cast(FloatType))
        df = df.withColumn(feat, when(col(feat) === 111111, null)
          .otherwise(col(feat)))
      }

    }
    df
  }

  def randomSample(data: DataFrame , sampleSize: Int): DataFrame = {

    val sampleObj = new RandomSampling

    // If sampling throws, the first sampleSize rows are used instead.
    Try(sampleObj.generateSample(data, sampleSize))
      .getOrElse(data.limit(sampleSize))

  }

  /**
   * Types each column from a sample of up to SAMPLE_SIZE distinct, non-null values that are not in
   * REDUNDANT_VALUES. Each column runs its own Spark jobs.
   */
  def getColumnTypes(data: DataFrame): Array[(String, String)] = {

    import spark.implicits._

    val features = data.columns
    var colTypes = Array.ofDim[(String, String)](features.length)
    val identificationObj = new columnTypeIdentification

    for(i <- features.indices) {

      val feature = features(i)

      // If building the filtered frame throws, the sample falls back to the unfiltered distinct
      // values.
      var sampleData = Try(data.select(feature)
        .filter(col(feature).isNotNull)
        .na.drop()
        .filter(!col(feature).isin(REDUNDANT_VALUES: _*))
        .dropDuplicates())
        .getOrElse(data.select(feature)
        .dropDuplicates())

      // Extracting the random sample
      sampleData = randomSample(sampleData, SAMPLE_SIZE)

      // Any failure while collecting yields an empty array rather than an exception.
      val featureValues = Try (
        sampleData.select(feature).map(x => x(0).toString).collect())
        .getOrElse(Array[String]())

      val featureWithDataType: (String, String) = (feature, identificationObj.valArray(featureValues, 150))
      colTypes(i) = featureWithDataType

    }

    colTypes
  }

  /**
   * numericalStatus and categoricalStatus always return opposite flags, so every type counts as
   * exactly one of the two.
   */
  def numericalStatus(x: String): Float ={

    if(x == "Int" || x == "Float"){
      1
    }
    else
      0

  }

  def categoricalStatus(x: String): Float ={

    if(x == "Int" || x == "Float"){
      0
    }
    else
      1

  }

  /**
   * Mutates and returns the same map.
   */
  def modifySummaryFeatureType(summaryUpdatedWithColType:Map[String,Array[String]]): Map[String, Array[String]] ={

    val colType = summaryUpdatedWithColType("type")
    summaryUpdatedWithColType.update("IsCategorical",colType.map(x => categoricalStatus(x).toString))
    summaryUpdatedWithColType.update("IsNumerical",colType.map(x => numericalStatus(x).toString))
    summaryUpdatedWithColType

  }

  /**
    * This function replaces the values of measures that do not apply to a feature's data-type with "-"
    * @param data Dataframe that needs to be modified
    * @return df Dataframe with the modified summary values
    */

  def modifySummaryValues(data: DataFrame): DataFrame = {

    // Relies on "summary" being the first column, which mapToDf guarantees.
    val features = data.columns.tail //Ignoring the 'summary' column

    var df = data

    for(feature <- features){

      // Reads the "Type" row, so modifySummaryCol must already have renamed "type". This costs one
      // Spark job per feature.
      val Type = data.filter(col("summary") === "Type").select(feature).rdd.map(r => r(0)).collect.head

      if (Type == "Undefined" || Type == "null" || Type == "String") {

        df = df.withColumn(feature, when(col("summary").isin("Average", "Maximum", "StandardDeviation", "Sum", "Minimum"), "-").otherwise(col(feature)))

      }
      if (Type == "Date") {

        df = df.withColumn(feature, when(col("summary").isin("Average", "StandardDeviation", "Sum"), "-").otherwise(col(feature)))

      }
    }
    df
  }

  /**
   * Column names are cleaned first so that every later select and withColumn can use them
   * unquoted. Types are then detected and cast before summary(), so Int and Float columns receive
   * numeric statistics.
   */
  def generateDataSummary(sourceData: DataFrame): DataFrame = {

    val initialColumns = sourceData.columns

    val df = sourceData
      .transform(handleColNames(initialColumns))

    val colTypes = getColumnTypes(df)

    val data = modifyDataSchema(df,colTypes)

    // Step 1: Basic Summary
    val basicSummary = data.summary()

    val basicSummaryMap = summaryMap(basicSummary, data.columns )

    // Step 2: Modified Extended Summary
    val extendedSummaryWithFeatureInfo = extendSummary(basicSummaryMap, data, colTypes)

    val extendedSummary = extendedSummaryWithFeatureInfo._1

    val features = extendedSummaryWithFeatureInfo._2

    // Runs while values are still Floats, so non-numerical features get NaN, which becomes the
    // string "NaN" below.
    val modifiedSummary = modifySummary(extendedSummary,measuresForModification)

    println(modifiedSummary("count").toSeq,721)

    // Step 3:  Converting the extendedSummary Map values from Array[Float] to Array[String]

    var summaryInStrVal = modifiedSummary.map(x => (x._1, x._2.map(x => Try(x.toString).getOrElse("NaN"))))

    var summaryUpdatedWithColType = colType(data, summaryInStrVal, colTypes.map(_._2))

    // Step 4: Rounding off the measure values to 2 places of decimal for those which are of type float/double
    for(measure <- NUMERICAL_MEASURES)
      // roundValues matches array positions to colTypes. Both follow data.columns order.
      summaryUpdatedWithColType.update(measure, roundValues(summaryUpdatedWithColType(measure), colTypes))

    // Step 5: Converting the measure values to integer for those which were of type int

    for(measure <- ALL_MEASURES_INT)
      // Turns "1000.0" into "1000". This must run before capOverDistinctCount, which calls toInt
      // on these strings.
      summaryUpdatedWithColType.update(measure, roundValuesToInt(summaryUpdatedWithColType(measure), colTypes))

    for(measure <- ALL_MEASURES_FLOAT)
      summaryUpdatedWithColType.update(measure, roundValuesToFloat(summaryUpdatedWithColType(measure), colTypes))

    // Step 6: Capping the maximum value of distinctCount to the actual count (Done for approxDistinctCount)

    summaryUpdatedWithColType = capOverDistinctCount(summaryUpdatedWithColType)

    // Step 7: Converting the map to a dataframe for better viewing experience for the business users

    val statisticalSummary = mapToDf(summaryUpdatedWithColType, features)

    // Step 8: Modifying the summary column by renaming some of the business metrics (for example: mean as average, etc.)
    var summaryDf = modifySummaryCol(statisticalSummary)

    // Step 9: Modifying the value of summary matrices as per data-type
    summaryDf = modifySummaryValues(summaryDf)

    summaryDf
  }

  /**
   * Removes spaces, commas, semicolons, braces, parentheses, newlines, tabs and '=' from column
   * names, so "Order Qty (kg)" becomes "OrderQtykg". Names that differ only in these characters
   * collide.
   */
  override def handleColNames(x: Array[String])(df: DataFrame): DataFrame = {

    val regex = "[ ,;{}()\\n\\t=]".r // Regular Expression

    val cols = x.map(c => regex replaceAllIn(c, "")) zip x

    println("Columns: " + cols)

    println("Columns 2: " + cols.mkString("; "))

    val finalColumns = cols.map(c => col(c._2).as(c._1))

    println("Final Columns: " + finalColumns.mkString("; "))

    df.select(finalColumns: _*)

  }

  /**
   * approx_count_distinct can exceed the non-null count. For example, 1003 is capped to 1000.
   */
  def capOverDistinctCount(extendedSummary:Map[String,Array[String]]): Map[String, Array[String]] = {

    extendedSummary.update("distinctCount",(extendedSummary("distinctCount") zip extendedSummary("count"))
      .map(x=>(math.min(x._1.toInt,x._2.toInt)).toString))
    extendedSummary

  }

  // Exponent notation ("1.0E7") written out in full ("10000000"); other text is returned unchanged.
  def plainNumber(el: String): String =
    if (el.contains("E")) Try(new java.math.BigDecimal(el).toPlainString).getOrElse(el) else el

  /**
   * Values in exponent notation ("1.0E7") are written out in full ("10000000"), then letters are
   * stripped. Float values are truncated, not rounded, to two decimals
   * ("3.14159" becomes "3.14"), and Int values keep only the integer part ("12.7" becomes "12").
   * String, null and Undefined types show "-", and Date and other values pass through unchanged.
   */
  def roundValues(x: Array[String], colTypes: Array[(String, String)]): Array[String] = {

    val regex = "[a-zA-Z]".r
    var y = x.map(el => regex.replaceAllIn(plainNumber(el), ""))

    var a = Array[String]()
    for (i <- y.indices) {

      val e = y(i)
      val featureType = colTypes(i)._2
      println(e,featureType)
      if (featureType == "String" || featureType == "null" || featureType == "Undefined") {

        a = a ++ Array("-")

      }

      else if (featureType == "Date"){
        a = a ++ Array(e)
      }

      else if (featureType == "Float") {

        if (e.contains(".")) {
          val s = e.split("\\.")
          a = a ++ Array(s(0) + "." + s(1).slice(0, 2))
        }
        else
        {
          a = a ++ Array(e)
        }
      }

      else if (featureType == "Int") {

        val s = e.split("\\.")
        a = a ++ Array(s(0))

      }

      else {
        a = a ++ Array(e)
      }
    }
    a
  }

  /**
   * Values that do not parse as a number are kept unchanged.
   */
  def roundValuesToInt(x: Array[String], colTypes: Array[(String, String)]): Array[String] = {

    val regex = "[a-zA-Z]".r
    var y = x.map(el => regex.replaceAllIn(el, ""))

    var a = Array[String]()
    for (i <- y.indices) {

      val s = Try(x(i).toFloat.toInt.toString).getOrElse(x(i))

      a = a ++ Array(s)
    }
    a
  }

  /**
   * Truncates to two decimals regardless of type, so "66.666" becomes "66.66". Exponent notation
   * ("5.0E-4") is written out in full first, as in roundValues.
   */
  def roundValuesToFloat(x: Array[String], colTypes: Array[(String, String)]): Array[String] = {

    val regex = "[a-zA-Z]".r
    var y = x.map(el => regex.replaceAllIn(plainNumber(el), ""))

    var a = Array[String]()
    for (i <- y.indices) {

      val e = y(i)
      if (e.contains(".")) {

        val s = e.split("\\.")
        a = a ++ Array(s(0) + "." + s(1).slice(0, 2))

      } else {
        a = a ++ Array(e)
      }

    }
    a
  }

  def modifySummary(summaryUpdatedWithRangeVariationAroundMode:Map[String,Array[_>:Float]], measuresForModification: Array[String]):Map[String,Array[_>:Float]] = {

    for(measure <- measuresForModification)
      // Overwrites the listed measures with NaN wherever IsNumerical is not 1.0. The map is
      // mutated in place, and every listed key must already be present.
      summaryUpdatedWithRangeVariationAroundMode.update(measure,(summaryUpdatedWithRangeVariationAroundMode(measure) zip summaryUpdatedWithRangeVariationAroundMode("IsNumerical")).map(x=>if(x._2 == 1.0)
        x._1
      else
        Float.NaN))

    summaryUpdatedWithRangeVariationAroundMode

  }

  /**
   * The order of these steps matters. distinctCount must exist before
   * expectedFrequencyOfFeatureVal, and Range, iqr and IsNumerical before the histogram and mode
   * steps. The mode must exist before skewness.
   */
  def extendSummary(summary: Map[String,Array[Float]], data: DataFrame, colTypes: Array[(String, String)]):
  (Map[String,Array[_>:Float]], Array[String], Array[String], Map[String,Array[Float]]) = {

    val features = data.columns

    // Counts every row, nulls included. The "count" entry from summary() counts only non-null
    // values.
    val numRows = data.count()

    val summaryUpdatedWithDVCount = getApproxDistinctCount(data, features, summary)

    val summaryUpdatedWithDataComp = dataCompleteness(summaryUpdatedWithDVCount, numRows)

    val summaryUpdatedWithRange = featureValRange(summaryUpdatedWithDataComp)

    val summaryUpdatedWithIQR = interQuartileRange(summaryUpdatedWithRange)

    val summaryUpdatedWithVariance = variance(summaryUpdatedWithIQR)

    val summaryUpdatedWithSum = sum(summaryUpdatedWithVariance)

    val summaryUpdatedWithFreq = expectedFrequencyOfFeatureVal(summaryUpdatedWithSum, numRows)

    val summaryUpdatedWithFType = featureType(summaryUpdatedWithFreq, features, colTypes)

    val modeAllFeature = combineModes(data, summaryUpdatedWithFType, features)

    val updatedSummaryWithDummyModes = summaryUpdatedWithFType ++ Map("dummyMode" -> modeAllFeature._2)

    val summaryUpdatedWithSkewness = skewness(updatedSummaryWithDummyModes)

    val summaryUpdatedWithOutlierBdPts = outlierInspectionIntervalBds(summaryUpdatedWithSkewness)

    // Uses the map that already holds IsNumerical, IsCategorical, iqr and Range, which
    // groupedFrequencyDistribution and discreteVarFreqDist read.
    val allFeaturesFreqMap = combineAllFeatureFreq(data, summaryUpdatedWithFType, features)

    val summaryUpdatedWithEntropy = summaryUpdatedWithOutlierBdPts ++ shannonEntropy(allFeaturesFreqMap)

    val summaryUpdatedWithDeviationFromMode = summaryUpdatedWithEntropy ++ deviationFromMode(allFeaturesFreqMap)

    val summaryUpdatedWithRangeVariationAroundMode = summaryUpdatedWithDeviationFromMode ++ rangeVariationAroundMode(allFeaturesFreqMap)

    var summaryUpdatedWithTrueMode = summaryUpdatedWithRangeVariationAroundMode ++ Map("mode" -> modeAllFeature._1)

    // dummyMode exists only to feed skewness. It is dropped here so that it never reaches the
    // output table.
    summaryUpdatedWithTrueMode = Map[String, Array[_>:Float]]() ++ summaryUpdatedWithTrueMode.filterKeys(_ != "dummyMode")

    var numericalFeatures = (summaryUpdatedWithFType("IsNumerical") zip features).filter(_._1 != 0.0).map(_._2)

    (summaryUpdatedWithTrueMode, features, numericalFeatures, summaryUpdatedWithOutlierBdPts)

  }

  def featureType(summary:Map[String,Array[Float]], features: Array[String], colTypes: Array[(String, String)]) = {

    val featureType = colTypes.map(x => x._2)
    val numericalFlag = featureType.map(x => numericalStatus(x))
    val categoricalFlag = featureType.map(x => categoricalStatus(x))

    val featureTypeFlagMap = Map("IsNumerical"->numericalFlag)
    val categoricalFlagMap = Map("IsCategorical"->categoricalFlag)

    var updatedSummary = summary ++ featureTypeFlagMap
    updatedSummary = updatedSummary ++ categoricalFlagMap

    updatedSummary

  }

  def combineAllFeatureFreq(data:DataFrame,summary:Map[String,Array[Float]],features:Array[String]): Array[(String, Array[Long])] = {

    //Calculate FrequencyMaps (Categorical Features are taken care of)
    val categoricalFeatureFrequenciesMap =
      discreteVarFreqDist(data,summary,features)
        .toArray.map(x => (x._1,x._2._2)).toMap

    //Grouped Frequency for Numerical FreqMaps
    var numericalFeatures =
      (summary("IsNumerical") zip features)
        .filter(x => x._1 != 0.0)
        .map(x => x._2)

    // Counts come back in numericalFeatures order, which the zip below relies on.
    val numericalFeatureFrequencies =
      groupedFrequencyDistribution(
        summary,
        "sturge",
        numericalFeatures,
        data
      ).map(x => x._2)

    val numericalFeatureFrequenciesMap = (numericalFeatures zip numericalFeatureFrequencies).toMap

    // combine catFreqMap and numFreqMap
    val allFeaturesFreq =
      // Every feature is either categorical or numerical, so one of the two maps always holds it.
      features
        .map(f =>
          categoricalFeatureFrequenciesMap
            .getOrElse(
              f,numericalFeatureFrequenciesMap(f)
            )
        )

    var allFeaturesFreqMap = Map[String, Array[Long]]() ++ features.zip(allFeaturesFreq).toMap

    features.zip(features.map(f => allFeaturesFreqMap(f)))

  }

  /**
   * Returns, for each categorical feature, its distinct values and their counts in matching order.
   */
  def discreteVarFreqDist(data:DataFrame,summary:Map[String,Array[Float]],features: Array[String]) = {

    // This function calculates the frequencies of all categorical variables

    val categoricalFeatures = (summary("IsCategorical") zip features).filter(_._1 != 0.0).map(_._2).toSeq

    // Maps each array position back to its column name. This relies on categoricalFeatures having
    // the same order as the array built below.
    var pos2FeatUDF = udf{(pos:Int) => categoricalFeatures(pos)}

    // Without categorical features there is nothing to select, so the result is empty.
    if (categoricalFeatures.isEmpty) Array[(String, (Array[String], Array[Long]))]().toMap
      else data.select(categoricalFeatures.head, categoricalFeatures.tail:_*)
      .withColumn("id", monotonically_increasing_id())
      .withColumn("features",
        array(categoricalFeatures.head,
          categoricalFeatures.tail:_*))
      .select(col("id"), posexplode_outer(col("features")).as(List("pos", "value")))
      .withColumn("feature",pos2FeatUDF(col("pos")))
      .select("id", "feature", "value")
      .groupBy("feature","value")
      .count()
      .groupBy("feature")
      .agg(collect_list(struct(col("value"), col("count"))))
      .as("counts")
      .collect().map(r => r.getString(0) -> r.getAs[WrappedArray[Row]](1).toArray.map(rw => rw.getString(0) -> rw.getLong(1))).map(x => x._1 -> (x._2.map(_._1),x._2.map(_._2))).toMap

  }

  /**
   * Each map entry becomes one row. Element i of its array goes to column features(i). Row order
   * follows the map's iteration, which is not fixed.
   */
  def mapToDf(summaryInStrVal: Map[String,Array[String]], features: Array[String]): DataFrame ={

    import spark.implicits._

    var statisticalSummary = summaryInStrVal.toSeq.toDF("summary", "measureArray")

    for(i <- features.indices){
      statisticalSummary = statisticalSummary.withColumn(features(i), col("measureArray")(i))
    }

    val colNames = Array("summary") ++ features

    statisticalSummary = statisticalSummary.select(colNames.head, colNames.tail:_*)

    statisticalSummary
  }

}

/*
 * Turns a table's discrete columns into per-value percentage distributions, folding every value
 * whose share is at or below MIN_CONTRA into an "others" entry. catFeatureValueDistData normalises
 * column names with handleColNames, then picks a path by mode. The "par" path keeps the counts in
 * Spark Datasets and returns one row per feature. Any other mode collects the counts to the driver
 * and returns one row holding parallel arrays. Both paths count values the same way, by melting
 * the chosen columns into (position, value) pairs and grouping by feature and value.
 */
package ai.couture.obelisk.commons.maths.statistics.descriptive.exploratorydataanalysis.univariate

import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.functions.{col, collect_list, monotonically_increasing_id, posexplode_outer, struct}

class DiscreteVarDistribution extends UnivariateAnalysis {

  /**
   * Threshold in percent. A value is kept on its own only when its share is strictly greater than
   * this.
   */
  val MIN_CONTRA = 1.0

  /**
   * Pairs each IsCategorical flag with the feature at the same index and keeps the names whose
   * flag is nonzero. For example, flags [1,0,1] with features [a,b,c] give [a,c]. The zip stops at
   * the shorter array, and the Map apply throws if the key is absent.
   */
  def getCategoricalFeatures(summary : scala.collection.mutable.Map[String, Array[Float]], features : Array[String]) :  Array[String] = {
    summary("IsCategorical").zip(features).filter(x => x._1 != 0.0).map(_._2)
  }

  def catFeatureValueDistData(mode: String, df : DataFrame, dataSummary : DataFrame, impCatFeatureDF : DataFrame) : DataFrame = {
    val inFeatures = df.columns
    val data = df.transform(handleColNames(inFeatures))

    // Only the exact string "par" selects the Dataset path; anything else, including null, falls
    // to the sequential path.
    mode match {
      case "par" => catFeatureValueDistDataParr(data,dataSummary,impCatFeatureDF)
      case _ => catFeatureValueDistDataSeq(data,dataSummary,impCatFeatureDF)
    }

  }

  def catFeatureValueDistDataSeq(data : DataFrame, dataSummary : DataFrame, impCatFeatureDF : DataFrame) : DataFrame = {

    val features = data.columns

    // Each row's first column is turned into a string to get the names of the significant discrete
    // variables on the driver.
    val catFeatures = impCatFeatureDF.select("significantDiscreteVariable")
      .rdd.map(r => r(0).toString).collect()

    // With no features, a single row of empty arrays is returned. This also avoids
    // featureValFreqMapSeq calling head on an empty list.
    if (catFeatures.length > 0)
    {
      val summary = summaryMap(dataSummary, features)

      val distributionInfo = evalFreqDistributionSeq(data, summary, catFeatures).toArray

      formatDistributionInfo(distributionInfo)
    }
    else {
      import spark.implicits._
      Seq(
        (Array.empty[String], Array.empty[Array[String]],
          Array.empty[Array[Double]]))
        .toDF("features", "values", "frequencies")
    }
  }

  def evalFreqDistributionSeq(data : DataFrame, summary : scala.collection.mutable.Map[String, Array[Float]],
                              categoricalFeatures : Array[String]) = {
    val catFeatureValueDistData = featureValFreqMapSeq(categoricalFeatures, data)

    // To calculate the % frequency of each value of a discrete feature
    var values = catFeatureValueDistData.map(a => a._2._1)
    // Shares are floored to two decimals. For example, counts [2,1] give 66.66 and 33.33.
    var pctFreq = catFeatureValueDistData.map(a => a._2._2).map(y => y.map(v => math.floor(((v.toFloat * 100 / y.sum) * 100)) / 100))
    // Values at or below MIN_CONTRA percent are dropped here. Their share only reappears through
    // the "others" entry.
    var filteredValues = values.zip(pctFreq).map(p => p._1.zip(p._2).filter(e => e._2 > MIN_CONTRA))

    // Add 'Others' group which holds sum of % frequency of the values which have % frequency lower than MIN_CONTRA
    filteredValues = filteredValues.map(
      x =>  if(x.map(_._2).sum <= 99 ) x ++ Array(("others", math.floor((100 - x.map(_._2).sum) * 100) / 100))
      else x
    )

    // Feature order comes from catFeatureValueDistData, the same source as filteredValues, so the
    // zip below stays aligned.
    val catFeatures = catFeatureValueDistData.map(_._1)
    values = filteredValues.map(f => f.map(_._1))
    pctFreq = filteredValues.map(f => f.map(_._2))

    // Feature names come from a groupBy, so they are distinct and toMap loses no entry.
    catFeatures.zip(values.zip(pctFreq)).toMap
  }

  def featureValFreqMapSeq(categoricalFeatures : Seq[String], data : DataFrame) : Array[(String, (Array[String], Array[Long]))] = {
    import org.apache.spark.sql.functions.udf

    // Turns an array index back into a feature name. This relies on the array column being built
    // in the same order as categoricalFeatures.
    def pos2Feat = udf((pos: Int) => categoricalFeatures(pos))

    val categoricalData = data.select(categoricalFeatures.head, categoricalFeatures.tail: _*)

    // posexplode_outer emits one row per feature per input row. Counting by (feature, value) and
    // then collecting (value, count) structs per feature gives each feature's value frequencies.
    val catFeatureValueDistData = categoricalData
      .withColumn("id",monotonically_increasing_id)
      .withColumn("features",array(categoricalFeatures.head,categoricalFeatures.tail: _*))
      .select(col("id"), posexplode_outer(col("features")).as(Seq("pos","value")))
      .withColumn("feature", pos2Feat(col("pos")))
      .select("id","feature","value")
      .groupBy("feature","value").count()
      .groupBy("feature")
      .agg(collect_list(struct(col("value"),col("count"))))
      .as("counts")
      .collect()
      .map(r => (r.getString(0),r.getAs[Seq[Row]](1).toArray
        .map(rw => (rw.getString(0), rw.getLong(1)))))

    // Splits the pairs into two parallel arrays, values and counts, in the same order.
    catFeatureValueDistData.map(x => (x._1,(x._2.map(_._1),x._2.map(_._2))))
  }

  /**
   * Packs every feature into one row, so index i of each of the three array columns refers to the
   * same feature.
   */
  def formatDistributionInfo(distributionInfo : Array[(String, (Array[String], Array[Double]))]) : DataFrame =
  {
    val categoricalFeatureCol: Array[String] = distributionInfo.map(_._1)
    val categoricalFeatureValues: Array[Array[String]] = distributionInfo.map(_._2._1)
    val categoricalFeatureFreq: Array[Array[Double]] = distributionInfo.map(_._2._2)

    import spark.implicits._
    Seq((categoricalFeatureCol, categoricalFeatureValues, categoricalFeatureFreq))
      .toDF("features", "values", "frequencies")

  }

  def catFeatureValueDistDataParr(data : DataFrame, dataSummary : DataFrame, impCatFeatureDF : DataFrame) : DataFrame = {

    val features = data.columns

    val catFeatures = impCatFeatureDF.select("significantDiscreteVariable")
                        .rdd.map(r => r(0).toString).collect()

    if (catFeatures.length > 0)
    {
      val summary = summaryMap(dataSummary, features)

      evalFreqDistribution(data, summary, catFeatures)
    }
    else {
      import spark.implicits._
      Seq(
        (Array.empty[String], Array.empty[Array[String]],
          Array.empty[Array[Double]]))
        .toDF("features", "values", "frequencies")
    }
  }

  /**
   * Unlike the sequential path, the percentages here are not floored; only the "others" share is
   * floored to two decimals.
   */
  def evalFreqDistribution(data : DataFrame, summary : scala.collection.mutable.Map[String, Array[Float]],
                           categoricalFeatures : Array[String]) : DataFrame = {
    // Group values for each discrete var

    val varValFreq = featureValFreqMap(categoricalFeatures, data)

    import spark.implicits._

    //To calculate the % frequency of each value of a discrete feature
    val varValProb = varValFreq.map(x => (x._1,(x._2._1, x._2._2.map(e => e * 100.0/x._2._2.sum))))

    //To filter % frequency values less than MIN_CONTRA
    val filterValues = varValProb.map(x => (x._1, x._2._1.zip(x._2._2).filter(e => e._2 > MIN_CONTRA)))

    // Add 'Others' group which holds sum of % frequency of the values which have % frequency lower than MIN_CONTRA
    val filterValues2 = filterValues.map(
      x => if(x._2.map(_._2).sum <= 99 )(x._1, x._2 ++ Array(("others", math.floor((100 - x._2.map(_._2).sum) * 100) / 100)))
      else x
    )

    // Splits each feature's kept pairs into parallel value and percentage arrays.
    val reformatDist = filterValues2.map(a => (a._1, a._2.map(_._1), a._2.map(_._2)))

    // Yields one row per feature rather than the single packed row built by
    // formatDistributionInfo.
    reformatDist.rdd.toDF("features", "values", "frequencies")

  }

  /**
   * Same counting as featureValFreqMapSeq, but the result stays a Dataset of (feature, (values,
   * counts)) built through spark.implicits encoders, with no collect.
   */
  def featureValFreqMap(categoricalFeatures : Seq[String], data : DataFrame) = {

    import org.apache.spark.sql.functions.udf

    def pos2Feat = udf((pos: Int) => categoricalFeatures(pos))

    val categoricalData = data.select(categoricalFeatures.head, categoricalFeatures.tail: _*)

    val catFeatureValueDistData = categoricalData
      .withColumn("id",monotonically_increasing_id)
      .withColumn("features",array(categoricalFeatures.head,categoricalFeatures.tail: _*))
      .select(col("id"), posexplode_outer(col("features")).as(Seq("pos","value")))
      .withColumn("feature", pos2Feat(col("pos")))
      .select("id","feature","value")
      .groupBy("feature","value").count()
      .groupBy("feature")
      .agg(collect_list(struct(col("value"),col("count"))))
      .as("counts")

    import spark.implicits._

    catFeatureValueDistData
      .map(r => (r.getString(0),r.getAs[Seq[Row]](1).toArray
        .map(rw => (rw.getString(0), rw.getLong(1)))))
      .map(x => (x._1,(x._2.map(_._1),x._2.map(_._2))))
  }

  def getCategoricalFeatures(summary: DataFrame) = {

    // The summary frame's first column holds statistic names, and each further column is one
    // feature.
    val cols = summary.columns
    val features = cols.slice(1, cols.length)
    // Takes the first IsCategorical row as strings and drops its leading label with slice.
    // collect()(0) throws if that row is missing.
    val catFeaturesFlag = summary.filter(col("summary") === "IsCategorical").rdd
      .map(row => row.toSeq).collect()(0).map(a => a.toString)
      .toArray.slice(1, cols.length)
    val featureType = summary.filter(col("summary") === "Type").rdd.map(row => row.toSeq).collect()(0).map(a => a.toString)
      .toArray.slice(1, cols.length)

    // Keeps features whose flag string is not "0.0" and whose Type is neither "Int" nor "Float".
    // For example, flags ["1.0","0.0","1.0"] with types ["String","String","Int"] keep only the
    // first feature.
    features.zip(catFeaturesFlag).zip(featureType).filter(a => !a._1._2.equals("0.0")).filter(x => !x._2.equals("Int"))
      .filter(x => !x._2.equals("Float")).map(a => a._1._1)

  }

}

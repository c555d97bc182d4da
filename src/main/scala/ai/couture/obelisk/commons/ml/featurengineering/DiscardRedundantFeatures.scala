package ai.couture.obelisk.commons.ml.featurengineering

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

import scala.collection.mutable

/**
  * The technique removes features with low variation. Features with values that do not change much (Near-Zero-Variance(NZV) predictors )
  * within them have little to no effect on model performance and thus removal of them helps to increase performance as well as reduces
  * computational cost.This transformer is basically used to find the near-zero-variance predictors that need to be removed.
  * In this case,those features that have variations less than threshold along with that feature will be eliminated.So it checks for
  * stddev less than a threshold but along with that that column should also be removed.
  *
  * @param standardDeviationThreshold :The Threshold for the standard deviation that is used to eliminate near zero variance features.
  * @param outputCol                  :The name of the output column.
  * @param groupColumn                :The name of the group column upon which the underlying groups will be formed.
  * @param groupColumns               :The sequence of group consisting of different column names upon which the underlying groups will be formed.
  */
class DiscardRedundantFeatures(private val standardDeviationThreshold: Double,
                               private val outputCol: String,
                               private val groupColumn: String,
                               private val groupColumns: String*) extends Serializable {
  /**
   * Always holds at least one column, which the head/tail split in the groupBy relies on.
   */
  private val groupCol = groupColumn +: groupColumns

  def getValidFeatureVectorPerGroup(trainingData: DataFrame, testData: DataFrame, featureCol: String): (DataFrame, DataFrame) = {
    // Width comes from training data only. The longest array, say 3, yields f0..f2.
    val maxSize = trainingData.select(featureCol).withColumn("size", size(col(featureCol))).agg(max("size")).head.getInt(0)
    val features = (0 until maxSize).map(x => s"f$x").toArray
    // Items past an array's end come out null. They are filled with 0.0, so a length-2 row gets f2
    // = 0.0.
    val df1 = trainingData.select(col("*") +: (0 until maxSize).map(i => col(featureCol).getItem(i).as(s"f$i")): _*).na.fill(0.0, features)
    val df2 = testData.select(col("*") +: (0 until maxSize).map(i => col(featureCol).getItem(i).as(s"f$i")): _*).na.fill(0.0, features)
    // The group key is the group column values joined with a control-character separator. It must
    // be built the same way for both frames below.
    val groupMap = getValidFeaturesPerGroup(df1, features)
      .withColumn("groupconcatanated", concat_ws("\u0001", groupCol.map(c => col(c)): _*))
      .select("groupconcatanated", outputCol)
      .collect().map(row => (row.getString(0), row.getAs[mutable.WrappedArray[String]](1).toArray)).toMap
    (df1
      .withColumn("groupconcatanated", concat_ws("\u0001", groupCol.map(c => col(c)): _*))
      .withColumn(featureCol, validFeatureVector(groupMap, features)(col(featureCol), col("groupconcatanated")))
      .drop(features: _*).drop("groupconcatanated"),
      df2
        .withColumn("groupconcatanated", concat_ws("\u0001", groupCol.map(c => col(c)): _*))
        .withColumn(featureCol, validFeatureVector(groupMap, features)(col(featureCol), col("groupconcatanated")))
        .drop(features: _*).drop("groupconcatanated"))
  }

  def getValidFeaturesPerGroup(df: DataFrame, featureCols: Array[String]): DataFrame = {
    val stddevFeatures = featureCols.map(x => x -> "stddev").toMap
    // A map-style agg names its outputs "stddev(f0)" and so on, so these names must match.
    val stdDevColNames = featureCols.map(x => s"stddev($x)")
    df.groupBy(groupCol.head, groupCol.tail: _*)
      .agg(stddevFeatures)
      .withColumn("stdDevValues", array(stdDevColNames.head, stdDevColNames.tail: _*))
      .select((groupCol ++ Seq("stdDevValues")).map(c => col(c)): _*)
      .withColumn(outputCol, validColumns(featureCols)(col("stdDevValues")))
      .select((groupCol ++ Seq(outputCol)).map(c => col(c)): _*)
      .withColumn("size", size(col(outputCol))).filter(col("size").=!=(0)).drop("size")
  }

  private def validColumns(featureCols: Array[String]) = udf((stdDevArr: Seq[Double]) => {
    // A NaN stddev counts as 0, so that feature fails any positive threshold.
    val stddevValidValues = stdDevArr.map(x => if (x.isNaN) 0 else x)
    // Keeps features whose stddev is at least the threshold. With a threshold of 0.1 and stddevs
    // [0.0, 0.5], the result is ["f1"].
    stddevValidValues.zipWithIndex.filter(_._1 >= standardDeviationThreshold).map(x => featureCols(x._2))
  })

  private def validFeatureVector(groupMap: Map[String, Array[String]], featureArray: Array[String]) = udf((allfeatures: Seq[Double], groups: String) => {
    // check whether the group has valid features or not
    if (!groupMap.isDefinedAt(groups)) {
      // Rows whose group is absent from the map get an empty feature array.
      Nil
    } else {
      val featureIndices = groupMap(groups).map(x => featureArray.indexOf(x))
      val x = featureIndices.collect(allfeatures)
      x.toSeq
    }
  })
}

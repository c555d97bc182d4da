package ai.couture.obelisk.commons.functions

import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.functions._

import scala.collection.mutable
import scala.math.{pow, sqrt}
import scala.math.Numeric.Implicits._
import scala.reflect.runtime.universe._

object SimilarityScores {

  type doubles = mutable.WrappedArray[Double]
  type strings = mutable.WrappedArray[String]

  val scoreOrdinalUDF = udf((f1: strings, f2: strings, weightages: doubles) => scoreOrdinal(f1, f2, weightages))
  val scoreCategoricalUDF = udf((f1: strings, f2: strings, weightages: doubles) => scoreCategorical(f1, f2, weightages))

  /**
    * score estimation for ordinal variable
    *
    * @param feature1    wrapped array of string contains feature1
    * @param feature2    wrapped array of string contains feature2
    * @param weightages  array of weightage
    * @return one minus the weighted euclidean distance
    */

  def scoreOrdinal(feature1: strings, feature2: strings, weightages: doubles): Double = {
    val vec1 = feature1.map(x => if(x!=null) x.toDouble else 0D)
    val vec2 = feature2.map(x => if(x!=null) x.toDouble else 0D)
    val ordinalDistanceSum = vec1.zip(vec2).zip(weightages).map { case ((x, y), w) =>
      // A zero, whether from null or a literal "0", counts as missing and adds half its weight
      // instead of a squared difference. Example: weights [1,1], vec1 [2,0], vec2 [3,5] give 1 +
      // 0.5 = 1.5, then sqrt(1.5/2) ≈ 0.866, so the score is ≈ 0.134.
      if(x!=0 && y!=0) w * pow(y - x, 2)
      else w * 0.5
    }.sum
    // Zip stops at the shortest array, but the divisor sums every weight. The score turns negative
    // once the weighted mean squared difference exceeds 1.
    val distance = sqrt(ordinalDistanceSum / weightages.sum)
    1 - distance
  }

  /**
    * score estimation for categorical variable
    *
    * @param feature1    wrapped array of string contains feature1
    * @param feature2    wrapped array of string contains feature2
    * @param weightages  array of weightage
    * @return weighted share of matching non-empty attributes
    */

  def scoreCategorical(feature1: strings, feature2: strings, weightages: doubles): Double = {
    val vec1 = feature1.map(x=> if (x!=null) x else "")
    val vec2 = feature2.map(x=> if (x!=null) x else "")
    val countSameCateAttrs = vec1.zip(vec2).zip(weightages).map { case ((x, y), w) =>
      // Empty or null values never match, so two missing values add nothing.
      if (x.nonEmpty && y.nonEmpty && x == y) w else 0D
    }.sum
    countSameCateAttrs / weightages.sum
  }

  /**
    * Cosine similarity
    *
    * @param feature1  wrapped array of numbers contains feature1
    * @param feature2  wrapped array of numbers contains feature2
    * @tparam T        numeric type
    * @return cosine similarity
    */

  def scoreCosine[T: Numeric : TypeTag](feature1: mutable.WrappedArray[T], feature2: mutable.WrappedArray[T]): Double = {
    val feature1L2Norm = sqrt(feature1.map(a => a * a).sum.toDouble())
    val feature2L2Norm = sqrt(feature2.map(a => a * a).sum.toDouble())
    // Zip truncates the dot product, while both norms use the full arrays.
    val cosine = feature1.zip(feature2).map(x => x._1 * x._2).sum.toDouble()

    // An all-zero vector yields 0/0, which is NaN.
    cosine / (feature1L2Norm * feature2L2Norm)
  }

  /**
    * Calculate score ordinal price
    *
    * @param f1            column f1
    * @param f2            column f2
    * @param maxPriceDiff  maximum price diff
    * @param outputColName output column name
    * @param df            dataframe
    * @return DataFrame  input dataframe with the output column added
    */

  def getScoreOrdinalPrice(f1: Column,
                           f2: Column,
                           maxPriceDiff: Double,
                           outputColName: String)(df: DataFrame): DataFrame = {
    // A null price on either side gives the neutral 0.5. Example: prices 100 and 150 with
    // maxPriceDiff 200 give 1 - 0.25 = 0.75. Differences above maxPriceDiff go below zero.
    df.withColumn(outputColName, when(f1.isNotNull && f2.isNotNull, round(abs(f1 - f2) / maxPriceDiff * -1 + 1, 2)).otherwise(0.5))
  }

  /**
    * Calculate Score Ordinal Color from the euclidean distance of the color vectors.
    *
    * @param f1            column f1
    * @param f2            column f2
    * @param outputColName output column name
    * @param df            dataframe
    * @return DataFrame    input dataframe with the output column added
    */

  def getScoreOrdinalColor (f1: Column,
                            f2: Column,
                            outputColName: String)(df: DataFrame): DataFrame = {
    val scoreColorUDF = udf((f1color: doubles, f2color: doubles) => {
      val maxColorDist = 235.47
      val distance = sqrt(f1color.zip(f2color).map { case (x, y) => pow(y - x, 2)}.sum) / maxColorDist
      1 - distance
    })

    df.withColumn(outputColName, when(f1.isNotNull && f2.isNotNull,
      round(scoreColorUDF(f1, f2), 2)).otherwise(0.5))
  }

}

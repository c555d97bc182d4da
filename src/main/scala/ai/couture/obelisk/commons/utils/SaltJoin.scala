package ai.couture.obelisk.commons.utils

import org.apache.spark.sql.{Column, DataFrame, functions}
import org.apache.spark.sql.functions._
import ai.couture.obelisk.commons.io.DFToParquet
import ai.couture.obelisk.commons.io.ParquetToDF
import org.apache.spark.storage.StorageLevel

object SaltJoin {

  /**
   * join a streamDf and a buildDf table using a joinExpression and joinType with a salting factor.
   * Salting can be useful when trying to avoid data skew.
   *
   * @return DataFrame joined dataframe
   */
  def saltedJoin(df: DataFrame, buildDf: DataFrame, joinExpression: Column, joinType: String, salt: Int, tempDir: String): DataFrame = {

      // Each build row is copied salt times, tagged 0 to salt-1.
      val tmpDf = buildDf.withColumn("slt_range",array((0 until salt).toList.map(lit(_)): _*))
      var tableDf = tmpDf.withColumn("slt_ratio_s", explode(tmpDf("slt_range"))).drop("slt_range")
      // The exploded table is written to tempDir. The join keeps the frame itself: a frame read back
      // has new column ids, so a join expression on buildDf's columns would no longer resolve.
      DFToParquet.putDF(s"${tempDir}tableDf", tableDf)

    // monotonically_increasing_id is non-negative, so slt_ratio lies in [0, salt). It matches
    // exactly one copy of each build row.
    var streamDf = df.withColumn("slt_ratio", functions.monotonically_increasing_id() % salt)
    val saltedExpr = (streamDf("slt_ratio") === tableDf("slt_ratio_s")) && joinExpression
    streamDf.join(tableDf,saltedExpr ,joinType).drop("slt_ratio_s", "slt_ratio")

  }

  def saltedJoinV2(df: DataFrame, buildDf: DataFrame, joinExpression: Column, joinType: String, salt: Int, tempDir: String,keyDf: String,keyBuildDf:String,skewPartitionFactor:Int =5,maxSkewedKeyCount:Int = 10000): DataFrame = {

    val keyDist = df.groupBy(keyDf).count.persist(StorageLevel.DISK_ONLY)
    val medianKeyCount = keyDist.stat.approxQuantile("count", Array(0.5), 0.001)(0).toInt
    // A key counts as skewed above skewPartitionFactor times the median count. With a median of 40
    // and factor 5, that means over 200 rows. At most maxSkewedKeyCount keys are kept, largest
    // first.
    var keysToAddSaltTo  = keyDist.filter(col("count") > skewPartitionFactor*medianKeyCount).sort(desc("count")).select(keyDf).limit(maxSkewedKeyCount).collect.map(x => x(0))
    keyDist.unpersist()
    var nullConditionDf:Column = lit(false)
    var nullConditionBuildDf:Column = lit(false)
    // isin never matches null, so a skewed null key is matched with isNull instead.
    if (keysToAddSaltTo.contains(null)){
      keysToAddSaltTo = keysToAddSaltTo.filter(_!=null)
      nullConditionDf = col(keyDf).isNull
      nullConditionBuildDf = col(keyBuildDf).isNull
      println("In null condition")
    }
    val keyDfExpr = col(keyDf).isin(keysToAddSaltTo.map(_.toString):_*) || nullConditionDf
    val keyBuildDfExpr = col(keyBuildDf).isin(keysToAddSaltTo.map(_.toString):_*) || nullConditionBuildDf
    // Non-skewed rows get the single tag -1 on both sides, so they join unsalted.
    var tableDf = buildDf.withColumn("slt_range",when(keyBuildDfExpr,array((0 until salt).toList.map(lit(_)): _*)).otherwise(array(lit(-1)))).withColumn("slt_ratio_s", explode(col("slt_range"))).drop("slt_range")
    DFToParquet.putDF(s"${tempDir}tableDf", tableDf)

    var streamDf = df.withColumn("slt_ratio", when(keyDfExpr,functions.monotonically_increasing_id() % salt).otherwise(lit(-1)))
    val saltedExpr = (col("slt_ratio") === col("slt_ratio_s")) && joinExpression
    streamDf.join(tableDf,saltedExpr ,joinType).drop("slt_ratio_s", "slt_ratio")

  }

}

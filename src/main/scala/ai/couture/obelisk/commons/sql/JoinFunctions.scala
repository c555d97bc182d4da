/*
 * Fills nulls in a column from values looked up by key, and runs salted joins that spread a join
 * across more partitions. The curried helpers take the frame to change last, so they fit
 * DataFrame.transform. The salted joins copy build rows once per salt value and give each stream
 * row one salt value, so matching on salt plus the given expression keeps each pair once. Both
 * write the copied build side as Parquet under tempDir.
 */
package ai.couture.obelisk.commons.sql

import ai.couture.obelisk.commons.io.{DFToParquet, ParquetToDF}
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.functions._
import org.apache.spark.storage.StorageLevel

object JoinFunctions {

  def dfCrossLeftJoin(DF2: DataFrame, df1Col1: String, df1ColKey: String,
                      df2Col1: String, df2ColKey: String)(DF1: DataFrame): DataFrame = {
    val df2Col1_t = df2Col1 + "_t"
    val df2ColKey_t = df2ColKey + "_t"
    // Pairs are deduplicated but not reduced to one per key, so a key with two distinct values
    // yields two output rows for each matching null row.
    val df2 = DF2.select(df2ColKey, df2Col1)
      .filter(col(df2Col1).isNotNull)
      .withColumnRenamed(existingName = df2Col1, newName = df2Col1_t)
      .withColumnRenamed(existingName = df2ColKey, newName = df2ColKey_t)
      .dropDuplicates()
    // The null test sits in the join condition, so rows that already hold a value match nothing
    // and pass through unchanged.
    val temp = DF1.join(df2, DF1(df1ColKey) === df2(df2ColKey_t)
      && DF1(df1Col1).isNull, "left")
    temp.withColumn(df1Col1, when(col(df1Col1)
      .isNull, col(df2Col1_t))
      .otherwise(col(df1Col1)))
      .drop(df2ColKey_t, df2Col1_t)
  }

  def dfSelfLeftJoin(col1: String, colKey: String)(DF: DataFrame): DataFrame = {
    val col1_t = col1 + "_t"
    // first after groupBy gives one value per key, so DF keeps its row count; rows with a null key
    // never match and stay null.
    val fillDF = DF.select(col1, colKey)
      .filter(col(col1).isNotNull && col(colKey).isNotNull)
      .groupBy(colKey)
      .agg(first(col1).as(col1))
      .withColumnRenamed(existingName = col1, newName = col1_t)
    val df = DF.join(fillDF, Seq(colKey), "left")
    df.withColumn(col1, when(col(col1)
      .isNull, col(col1_t))
      .otherwise(col(col1)))
      .drop(col1_t)
  }

  def saltedJoin(df: DataFrame, buildDf: DataFrame, joinExpression: Column,
                 joinType: String, salt: Int, tempDir: String): DataFrame = {
    val tmpDf = buildDf.withColumn("slt_range",
      array((Range(0, salt).toList.map(lit(_))): _*))
    var tableDf = tmpDf.withColumn("slt_ratio_s", explode(tmpDf("slt_range")))
      .drop("slt_range")
    // The exploded table is written to tempDir. The join keeps the frame itself: a frame read back
    // has new column ids, so a join expression on buildDf's columns would no longer resolve.
    DFToParquet.putDF(tempDir + "tableDf", tableDf)
    // monotonically_increasing_id is non-negative, so with salt 3 a row with id 7 gets 1 and meets
    // exactly one of its build row's copies 0, 1 and 2.
    val streamDf = df.withColumn("slt_ratio", monotonically_increasing_id() % salt)
    val saltedExpr = (streamDf("slt_ratio") === tableDf("slt_ratio_s")) && joinExpression
    streamDf.join(tableDf, saltedExpr, joinType).drop("slt_ratio_s", "slt_ratio")
  }

  def saltedJoinV2(df: DataFrame, buildDf: DataFrame, joinExpression: Column,
                   joinType: String, salt: Int, tempDir: String, keyDf: String,
                   keyBuildDf: String, skewPartitionFactor: Int = 5,
                   maxSkewedKeyCount: Int = 10000): DataFrame = {
    val keyDist = df.groupBy(keyDf).count().persist(StorageLevel.DISK_ONLY)
    val medianKeyCount = keyDist.stat.approxQuantile("count", Array(0.5), 0.001)(0).toInt
    // With a median of 100 and factor 5, keys with more than 500 rows are salted, most frequent
    // first, up to maxSkewedKeyCount keys.
    var keysToAddSaltTo = keyDist.filter(col("count") > skewPartitionFactor*medianKeyCount)
      .sort(desc("count")).select(keyDf).limit(maxSkewedKeyCount).collect().map(_ (0))
    keyDist.unpersist()

    var nullConditionDf: Column = lit(false)
    var nullConditionBuildDf: Column = lit(false)
    // isin cannot match null, so a skewed null key is salted through an isNull test instead.
    if (keysToAddSaltTo.contains(null)) {
      keysToAddSaltTo  = keysToAddSaltTo.filter(_ !=null)
      nullConditionDf  = col(keyDf).isNull
      nullConditionBuildDf  = col(keyBuildDf).isNull
      println("In null condition")
    }

    val keyDfExpr = col(keyDf).isin(keysToAddSaltTo.map(_.toString): _*) || nullConditionDf
    val keyBuildDfExpr = col(keyBuildDf).isin(keysToAddSaltTo.map(_.toString): _*) || nullConditionBuildDf

    // Unsalted build rows keep a single copy tagged -1, which meets the -1 that unsalted stream
    // rows get.
    var tableDf = buildDf.withColumn("slt_range",
      when(keyBuildDfExpr, array((Range(0, salt).toList.map(lit(_))): _*)).otherwise(array(lit(-1))))
      .withColumn("slt_ratio_s", explode(col("slt_range")))
      .drop("slt_range")
    DFToParquet.putDF(tempDir + "tableDf", tableDf)

    val streamDf = df.withColumn("slt_ratio",
      when(keyDfExpr, monotonically_increasing_id() % salt).otherwise(lit(-1)))
    val saltedExpr = (col("slt_ratio") === col("slt_ratio_s")) && joinExpression
    streamDf.join(tableDf, saltedExpr, joinType).drop("slt_ratio_s", "slt_ratio")
  }

}

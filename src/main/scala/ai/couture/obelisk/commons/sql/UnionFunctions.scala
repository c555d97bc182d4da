/*
 * Combines Spark DataFrames by column name rather than by position, since Dataset.union pairs
 * columns positionally. The two-frame union is the core: it probes each side with head(1), which
 * runs a Spark job, and aligns the right frame to the left frame's column order. The variadic
 * union folds frames left to right through it. customUnion appends only new rows whose keys are
 * absent from the old frame, while updateDataframe lets new rows replace old rows that share a
 * key.
 */
package ai.couture.obelisk.commons.sql

import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object UnionFunctions {
  def unifyDifferentColumnTables(first: DataFrame, second: DataFrame, defaultValue: Any = null): DataFrame = {
    val firstColumns = first.columns
    val secondColumns = second.columns
    // Columns present only in the other frame; e.g. first (a, b) and second (b, c) give first an
    // added c and second an added a.
    val firstAdditionalColumns = (secondColumns.toSet -- firstColumns.toSet).toSeq
    val secondAdditionalColumns = (firstColumns.toSet -- secondColumns.toSet).toSeq

    var firstOut = first
    var secondOut = second
    firstOut = firstAdditionalColumns.foldLeft(firstOut)((memoDF, colName) => {
      memoDF.withColumn(colName, lit(defaultValue))
    })

    secondOut = secondAdditionalColumns.foldLeft(secondOut)((memoDF, colName) => {
      memoDF.withColumn(colName, lit(defaultValue))
    })

    // Missing columns get defaultValue, and second is reordered to first's order because union is
    // positional.
    firstOut.union(secondOut.select(firstOut.columns.head, firstOut.columns.tail: _*))

  }

  def union(head: DataFrame, tail: DataFrame*): DataFrame = {
    val dfs = head :: tail.toList
    dfs.reduceLeft((left, right) => union(left, right))
  }

  // Empty frames are skipped; otherwise right is aligned to left's column order
  def union(left: DataFrame, right: DataFrame): DataFrame = {
    // When exactly one side is empty the other frame is returned unchanged, so no column
    // reordering happens in that case.
    val isLeftEmpty = left.head(1).isEmpty
    val isRightEmpty = right.head(1).isEmpty

    if(isLeftEmpty && isRightEmpty) {
      left
    }
    else if(!isLeftEmpty && isRightEmpty) {
      left
    } else if(isLeftEmpty && !isRightEmpty) {
      right
    }
    else {
      import left.sparkSession.implicits._
      val cols = left.columns
      left.union(right.select(cols.head,cols.tail:_*))
    }

  }

  def customUnion(oldDF: DataFrame, newDF: DataFrame, uniqueCols: Seq[String], otherCol: String): DataFrame = {
    // The old otherCol is copied under a trailing-underscore name so that, after the left join, a
    // null in that copy marks newDF rows whose keys have no match in oldDF.
    val all_cols = uniqueCols :+ (otherCol + "_")
    val oldDF1 = oldDF.withColumn(otherCol + "_", col(otherCol)).select(all_cols.head, all_cols.tail: _*)
    val extraDF = broadcast(newDF).join(oldDF1, uniqueCols, "left").filter(col(otherCol + "_").isNull).drop(otherCol + "_")
    union(oldDF, extraDF)
  }

  def customUnion(oldDF: DataFrame, newDF: DataFrame, uniqueCol: String, otherCol: String): DataFrame = {
    customUnion(oldDF, newDF, Seq(uniqueCol), otherCol)
  }

  def updateDataframe(oldDF: DataFrame, newDF: DataFrame, uniqueCols: Seq[String]): DataFrame = {
    val oldDF1 = oldDF.withColumn("tag", lit(0))
    val newDF1 = newDF.withColumn("tag", lit(1))
    // New rows carry tag 1 and sort first under desc("tag"), so for each key the newDF row is
    // kept. With several rows of equal tag per key, which one survives is not fixed by this
    // ordering.
    UnionFunctions.union(oldDF1, newDF1)
      .withColumn("rn", row_number().over(Window.partitionBy(uniqueCols.head, uniqueCols.tail: _*).orderBy(desc("tag"))))
      .filter(col("rn") === 1)
      .drop("rn", "tag")
  }

  def updateDataframe(oldDF: DataFrame, newDF: DataFrame, uniqueCol: String, otherCol: String): DataFrame = {
    updateDataframe(oldDF, newDF, Seq(uniqueCol))
  }

  def unionOnCommonColumns(df2: DataFrame, df1: DataFrame): DataFrame = {
    // Columns outside the intersection are dropped; the order follows df1, and df1's rows come
    // first even though df2 is the first parameter.
    val commonColumns = df1.columns.intersect(df2.columns)
    df1.select(commonColumns.map(col): _*).union(df2.select(commonColumns.map(col): _*))
  }
}

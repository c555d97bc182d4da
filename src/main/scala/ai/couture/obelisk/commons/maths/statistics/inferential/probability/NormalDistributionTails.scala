/*
 * Adds a column with a one-sided normal confidence boundary: the average moved by the z-score
 * times the standard error.
 */
package ai.couture.obelisk.commons.maths.statistics.inferential.probability

import org.apache.spark.sql.functions.sqrt
import org.apache.spark.sql.{Column, DataFrame}

object NormalDistributionTails {

  //From avg and std err, extract a confidence boundary
  def confidenceThreshold(outputCol:String,
                          avgValue:Column,
                          stddevValue:Column,
                          numDataPoints:Column,
                          cutoff_ZScore:Double)
                         (df:DataFrame):DataFrame = {

    // The standard error is stddev/sqrt(n). For example, avg 10, stddev 4, n 16 and z 1.96 give
    // 11.96, and a negative z gives the lower bound.
    df.withColumn(outputCol, avgValue + ( stddevValue/sqrt(numDataPoints) ) * cutoff_ZScore)

  }


}

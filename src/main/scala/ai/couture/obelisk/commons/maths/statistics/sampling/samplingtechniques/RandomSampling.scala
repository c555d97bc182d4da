package ai.couture.obelisk.commons.maths.statistics.sampling.samplingtechniques

import org.apache.spark.sql.DataFrame

/**
 * Simple random sampling without replacement.
 */
class RandomSampling extends Serializable {

  /**
   * @param df data to sample from
   * @param n  wanted number of rows
   * @return a random sample of about n rows (all rows when df holds no more than n)
   */
  def generateSample(df: DataFrame, n: Int): DataFrame = {
    val rows = df.count()
    if (rows <= n) df
    else df.sample(withReplacement = false, fraction = n.toDouble / rows)
  }
}

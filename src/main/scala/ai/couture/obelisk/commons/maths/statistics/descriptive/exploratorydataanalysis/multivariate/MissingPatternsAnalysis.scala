package ai.couture.obelisk.commons.maths.statistics.descriptive.exploratorydataanalysis.multivariate

import org.apache.spark.sql.{DataFrame, SparkSession}

/**
  * This class identifies attributes in the dataset accompanied with missing values. The missing patterns are analysed to determine what affects
  * the missing data has on other attributes in the dataset.
  *
  */
class MissingPatternsAnalysis extends MultivariateAnalysis {

  /**
   * getOrCreate reuses a SparkSession already active in this JVM, so this class shares its
   * configuration rather than building its own.
   */
  val sparkSession: SparkSession = SparkSession
    .builder()
    .getOrCreate()

  /**
    * Helps to understands the data distribution in a more comprehensible format as a dataframe
    *
    * @param df a dataframe
    * @return the count of occurrences of different patterns
    */
  def missingPatterns(df: DataFrame): DataFrame = {
    // Grouping on every column counts each distinct row of binaryData once. The column names come
    // from df, so binaryData must keep df's column names. A DataFrame with no columns makes head
    // throw NoSuchElementException.
    binaryData(df)
      .groupBy(df.columns.head, df.columns.tail: _*)
      .count()
  }


  /**
    * Describes important correlations between variables. Generates the missing value correlation matrix to help understand missing value interdependencies.
    *
    * @param df a dataframe
    * @return the missing values pairwise correlation between attributes
    */
  def missingCorrelation(df: DataFrame): DataFrame = {
    dataPresenceScore(df)._2
  }

}

package ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{avg, col, covar_pop, lit, var_pop}

/**
  * Simple linear regression of a label column on one feature column, optionally one line per
  * group. fit gives a DataFrame of the lines; predict(df) joins them onto df and adds the
  * prediction column, as in `ols.fit(train).transform(ols.predict(df))`.
  */
class OrdinaryLeastSquareLinearRegression() extends Serializable {

  private var labelCol: String = "label"
  private var featureCol: String = "feature"
  private var predictionCol: String = "prediction"
  private var groupedData: Boolean = false
  private var groupCols: Seq[String] = Seq()

  private val slopeCol = "__ols_slope"
  private val interceptCol = "__ols_intercept"

  def setLabelCol(labelCol: String): this.type = {
    this.labelCol = labelCol
    this
  }

  def setFeatureCol(featureCol: String): this.type = {
    this.featureCol = featureCol
    this
  }

  def setPredictionCol(predictionCol: String): this.type = {
    this.predictionCol = predictionCol
    this
  }

  def isGroupedData(groupedData: Boolean): this.type = {
    this.groupedData = groupedData
    this
  }

  def setGroupCols(groupCols: Seq[String]): this.type = {
    this.groupCols = groupCols
    this
  }

  private def keys: Seq[String] = if (groupedData) groupCols else Seq()

  /**
    * @return one row per group (one row in all when not grouped) with the slope and intercept
    */
  def fit(df: DataFrame): DataFrame = {
    val x = col(featureCol).cast("double")
    val y = col(labelCol).cast("double")
    df.groupBy(keys.map(col): _*)
      .agg(
        (covar_pop(x, y) / var_pop(x)).as(slopeCol),
        avg(x).as("__ols_mean_x"),
        avg(y).as("__ols_mean_y")
      )
      .withColumn(interceptCol, col("__ols_mean_y") - col(slopeCol) * col("__ols_mean_x"))
      .drop("__ols_mean_x", "__ols_mean_y")
  }

  /**
    * @param df rows to predict
    * @param model lines given by fit
    * @return df with the prediction column; rows of a group with no line get null
    */
  def predict(df: DataFrame)(model: DataFrame): DataFrame = {
    val joined = if (keys.isEmpty) df.crossJoin(model) else df.join(model, keys, "left")
    joined
      .withColumn(predictionCol, col(interceptCol) + col(slopeCol) * col(featureCol).cast("double"))
      .drop(slopeCol, interceptCol)
  }
}

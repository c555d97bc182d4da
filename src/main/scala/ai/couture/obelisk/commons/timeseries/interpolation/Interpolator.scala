package ai.couture.obelisk.commons.timeseries.interpolation

import java.time.Period

import ai.couture.obelisk.commons.maths.kernelfunctions.RBF.{Gaussian, InverseMultiQuadric, InverseQuadratic}
import ai.couture.obelisk.commons.ml.algorithms.regression.Utils.generatePolynomialFeatures
import ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel.{MultipleLinearRegression, OrdinaryLeastSquareLinearRegression}
import ai.couture.obelisk.commons.timeseries.Utils.{formatDate, getExhaustiveGroupDatePairs}
import ai.couture.obelisk.commons.timeseries.TimeSeries
import org.apache.commons.lang.NotImplementedException
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.{UserDefinedFunction, Window, WindowSpec}
import org.apache.spark.sql.functions.{col, collect_list, last, lag, row_number, to_date, udf, first, when}
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.storage.StorageLevel

/**
  * Utility to interpolate missing values in a time series {@see TimeSeries} using a combination of interpolation methods
  */
object Interpolator extends Serializable {

  /**
   * Set by setArgs at the start of every fill call and read by each fill method, so the helpers
   * only work after setArgs has run for the current series.
   */
  private var args: Map[String, Any] = _
  private val defaultMethod: String = "none"

  /**
    * Fill missing values in a column of a DataFrame with 0s
    *
    * @param column column to fill
    * @param df DataFrame
    * @return modified DataFrame with no missing values in $column
    */
  private def fillZeros(column: String)(df: DataFrame): DataFrame = {
    // This fills nulls of this column with 0.0. Spark applies a numeric fill value to numeric
    // columns only.
    df.na.fill(0.0, Seq(column))
  }

  /**
    * Fill missing values in a column of a DataFrame using last-observation-carried-forward (LOCF) method
    *
    * @param column column to fill
    * @param df DataFrame
    * @return modified DataFrame with no missing values in $column
    */
  private def fillLOCF(column: String)(df: DataFrame): DataFrame = {
    // The frame ends one row before the current row, so this is the last non-null value strictly
    // earlier in the window order. Rows with no earlier observation stay null.
    df.withColumn("interpolatedValue", last(column, ignoreNulls = true).over(args("windowSpec").asInstanceOf[WindowSpec].rowsBetween(Long.MinValue, -1)))
      .transform(finalizeInterpolation(column))
  }

  /**
    * Fill missing values in a column of a DataFrame using next-observation-carried-backward (NOCB) method
    *
    * @param column column to fill
    * @param df DataFrame
    * @return modified DataFrame with no missing values in $column
    */
  private def fillNOCB(column: String)(df: DataFrame): DataFrame = {
    // This mirrors the LOCF frame on the other side: the first non-null value strictly after the
    // current row. Trailing gaps stay null.
    df.withColumn("interpolatedValue", first(column, ignoreNulls = true).over(args("windowSpec").asInstanceOf[WindowSpec].rowsBetween(1, Long.MaxValue)))
      .transform(finalizeInterpolation(column))
  }

  /**
    * Fill missing values in a column of a DataFrame by fitting an OLS regression line
    *
    * @param column column to fill
    * @param df DataFrame
    * @return modified DataFrame with no missing values in $column
    */
  private def fillLinear(column: String)(df: DataFrame): DataFrame = {

    val groupColumns = args("groupColumns").asInstanceOf[Array[String]].toSeq
    val ols = new OrdinaryLeastSquareLinearRegression()
      .setLabelCol(column)
      .setFeatureCol("index")
      .isGroupedData(true)
      .setGroupCols(groupColumns)
      .setPredictionCol("interpolatedValue")

    // The fit uses only observed rows, while prediction covers every row. finalizeInterpolation
    // then keeps the observed values.
    ols.fit(df.na.drop(Seq(column)))
      .transform(ols.predict(df))
      .transform(finalizeInterpolation(column))
  }

  /**
    * Fill missing values in a column of a DataFrame using previous seasonal values
    *
    * @param column column to fill
    * @param df DataFrame
    * @return modified DataFrame with no missing values in $column
    */
  private def fillSeasonal(column: String)(df: DataFrame): DataFrame = {

    val numSeasons = args("numSeasons").asInstanceOf[Int]
    // Lags by whole seasons. For example, principalPeriod 7 with numSeasons 2 takes the value 14
    // rows back. It reads the unfilled column, so a gap whose lagged row is also null or absent
    // stays null.
    df.withColumn("interpolatedValue", lag(column, args("principalPeriod").asInstanceOf[Int] * numSeasons).over(args("windowSpec").asInstanceOf[WindowSpec]))
      .transform(finalizeInterpolation(column))
  }

  /**
    * Fill missing values in a column of a DataFrame by fitting a polynomial of n order
    *
    * @param column column to fill
    * @param df DataFrame
    * @return modified DataFrame with no missing values in $column
    */
  private def fillPoly(column: String)(df: DataFrame): DataFrame = {

    val degree = args("degree").asInstanceOf[Int]
    val groupColumns = args("groupColumns").asInstanceOf[Array[String]]
    val finalColumns = groupColumns ++ Array("parameters")
    val regressor = new MultipleLinearRegression(fitIntercept = false)

    val featureDF = df.withColumn("features", generatePolynomialFeatures(degree)(col("index")))

    // Parameters are fitted per group from observed rows only.
    val paramsDF = featureDF
      .na.drop(Seq(column))
      .groupBy(groupColumns.map(col): _*)
      .agg(
        collect_list("features").as("x"),
        collect_list(col(column).cast(DoubleType)).as("y")
      )
      .withColumn("parameters", regressor.fit(col("x"), col("y")))
      .select(finalColumns.head, finalColumns.tail: _*)

    // A group with no observed values has no parameters row; the left join keeps its rows and
    // leaves this column null there.
    featureDF.join(paramsDF, groupColumns, "left")
      .withColumn("interpolatedValue", when(col("parameters").isNotNull, regressor.predict(col("features"), col("parameters"))))
      .drop("parameters", "features")
      .transform(finalizeInterpolation(column))

  }

  /**
    * Generate features to interpolate based on a smoothing kernel
    *
    * @param kernel type of kernel
    * @param bandwidth bandwidth or scale of the kernel function
    * @return An array of values obtained by applying the kernel on $indices
    */
  private def generateKernelInterpolationFeatures(kernel: String, bandwidth: Double): UserDefinedFunction = {
    // Each observed index in the group yields one feature, the kernel of the distance to the
    // current row. With n observed rows, x is n by n.
    udf((currIndex: Int, indices: Seq[Int]) => {
      indices.map(i =>
        kernel match {
          // non-parametric kernels
          case "gaussian" =>
            ai.couture.obelisk.commons.maths.kernelfunctions.Gaussian(currIndex - i, bandwidth)

          // kernels from radial basis functions
          case "rbf.gaussian" =>
            Gaussian(currIndex - i, bandwidth)
          case "rbf.inverse-quadratic" =>
            InverseQuadratic(currIndex - i, bandwidth)
          case "rbf.inverse-multi-quadric" =>
            InverseMultiQuadric(currIndex - i, bandwidth)

          // This is thrown inside the UDF, so an unknown kernel fails only when Spark evaluates
          // the column, not when fill is called.
          case _ =>
            throw new Exception(s"kernel: `$kernel` not supported")
        }
      )
    })
  }

  /**
    * Fill missing values in a column of a DataFrame by local regression using kernel weights
    *
    * @param column column to fill
    * @param df DataFrame
    * @return modified DataFrame with no missing values in $column
    */
  private def fillKernel(column: String)(df: DataFrame): DataFrame = {

    val kernel = args("kernel").asInstanceOf[String]
    val bandwidth = args("bandwidth").asInstanceOf[Double]

    val windowSpec = args("windowSpec").asInstanceOf[WindowSpec]
    val groupColumns = args("groupColumns").asInstanceOf[Array[String]]
    val regressor = new MultipleLinearRegression(fitIntercept = false)

    val featureDF = df
      .withColumn("index", row_number().over(windowSpec))
      .withColumn(
        "indices",
        collect_list(
          when(col(column).isNotNull, col("index"))
        ).over(Window.partitionBy(groupColumns.map(col): _*))
      )
      .withColumn(
        "interpolation_features",
        generateKernelInterpolationFeatures(kernel, bandwidth)(col("index"), col("indices"))
      )
      .drop("indices")

    val model = featureDF
      .na.drop(Seq(column))
      .groupBy(groupColumns.map(col): _*)
      .agg(
        collect_list("interpolation_features").as("x"),
        collect_list(col(column).cast(DoubleType)).as("y")
      )
      .withColumn("weights", regressor.fit(col("x"), col("y")))
      .select("weights", groupColumns: _*)

    // As in fillPoly, a group with no observed values keeps its rows and this column stays null.
    featureDF.join(model, groupColumns, "left")
      .withColumn("interpolatedValue", when(col("weights").isNotNull, regressor.predict(col("interpolation_features"), col("weights"))))
      .drop("weights", "interpolation_features")
      .transform(finalizeInterpolation(column))

  }

  /**
    * Combines the actual and interpolated values of a time series
    *
    * @param column column to fill
    * @param df DataFrame
    * @return modified DataFrame with no missing values in $column
    */
  private def finalizeInterpolation(column: String)(df: DataFrame): DataFrame = {

    // Only nulls are replaced, so observed values are never overwritten by a fitted one.
    df.withColumn(column, when(col(column).isNull, col("interpolatedValue")).otherwise(col(column)))
      .drop("interpolatedValue")

  }

  /**
    * Selects the column with missing values to be interpolated
    */
  private def getValueColumns(df: DataFrame): Array[String] = {
    // Everything except the group, time step and index columns is treated as a value column.
    df.columns
      .filterNot(args("groupColumns").asInstanceOf[Array[String]].toSet)
      .filterNot(Set(args("timeStepColumn").asInstanceOf[String], "index"))
  }

  /**
    * Applies an interpolation method to a DataFrame
    *
    * @param column column to fill
    * @param df DataFrame
    * @return modified DataFrame with no missing values in $column
    */
  private def applyMethod(column: String)(df: DataFrame): DataFrame = {

    val fillMethods = args("fillMethods").asInstanceOf[Map[String, String]]
    val availableMethods: Map[String, DataFrame => DataFrame] = Map(
      "none" -> { df: DataFrame => df },
      "zeros" -> fillZeros(column) _,
      "locf" -> fillLOCF(column) _,
      "nocb" -> fillNOCB(column) _,
      "linear" -> fillLinear(column) _,
      "seasonal" -> fillSeasonal(column) _,
      "poly" -> fillPoly(column) _,
      "kernel" -> fillKernel(column) _
    )
    // Columns missing from fillMethods use "none" and keep their nulls.
    val method = fillMethods.getOrElse(column, defaultMethod)
    df.transform(
      availableMethods.getOrElse(
        method,
        throw new NotImplementedException(s"$method is not implemented. Available implementations are ${availableMethods.keySet.mkString(", ")}")
      )
    )
  }

  private def setArgs(timeSeriesObj: TimeSeries,
                      fillMethods: Map[String, String],
                      numSeasons: Int,
                      degree: Int,
                      kernel: String,
                      bandwidth: Double): Unit = {

    args = Map(
      "timeStepColumn" -> timeSeriesObj.getConfig.timeStepColumn,
      "groupColumns" -> timeSeriesObj.getConfig.groupColumns,
      "startDate" -> timeSeriesObj.getConfig.startDate,
      "endDate" -> timeSeriesObj.getConfig.endDate,
      "interval" -> timeSeriesObj.getConfig.interval,
      "fillMethods" -> fillMethods,
      "principalPeriod" -> timeSeriesObj.getConfig.principalPeriod,
      "numSeasons" -> numSeasons,
      "degree" -> degree,
      "kernel" -> kernel,
      "bandwidth" -> bandwidth,
      "windowSpec" -> timeSeriesObj.getWindowSpec
    )

  }

  private def getExhaustiveSeries(timeSeriesObj: TimeSeries)(df: DataFrame): DataFrame = {

    // For "yyyy-MM-dd" the configured interval is used directly. Other formats generate daily
    // dates and then reformat them. distinct removes the duplicate rows left when several days map
    // to the same formatted time step.
    timeSeriesObj.getConfig.format match {
      case "yyyy-MM-dd" =>

        df.transform(
          getExhaustiveGroupDatePairs(
            timeSeriesObj.getConfig.timeStepColumn,
            timeSeriesObj.getConfig.groupColumns,
            timeSeriesObj.getConfig.startDate,
            timeSeriesObj.getConfig.endDate,
            timeSeriesObj.getConfig.interval
          )
        )

      case _ =>

        df.transform(
          getExhaustiveGroupDatePairs(
            timeSeriesObj.getConfig.timeStepColumn,
            timeSeriesObj.getConfig.groupColumns,
            timeSeriesObj.getConfig.startDate,
            timeSeriesObj.getConfig.endDate,
            Period.ofDays(1)
          )
        ).withColumn(timeSeriesObj.getConfig.timeStepColumn, to_date(col(timeSeriesObj.getConfig.timeStepColumn)))
          .transform(
            formatDate(
              timeSeriesObj.getConfig.timeStepColumn,
              timeSeriesObj.getConfig.format
            )
          )
          .distinct()

    }

  }

  /**
    * Fill the missing values in a regularized time series
    *
    * @param timeSeriesObj time series
    * @param fillMethods map with name of column to be filled (as key) and interpolation method (as value)
    * @param numSeasons number of seasonal lags used for seasonal fill ({@see fillSeasonal})
    * @param degree degree of the polynomial used for polynomial fill ({@see fillPoly})
    * @param kernel name of the kernel used for kernel fill ({@see fillKernel})
    * @param bandwidth bandwidth of the kernel used for kernel fill ({@see fillKernel})
    * @param df incomplete time series data
    * @return time series data with no missing values
    */
  def fill(timeSeriesObj: TimeSeries,
           fillMethods: Map[String, String] = Map(),
           numSeasons: Int = 1,
           degree: Integer = 2,
           kernel: String = "rbf.gaussian",
           bandwidth: Double = 0.5)
          (df: DataFrame): DataFrame = {

    require(degree >= 1, "degree of a polynomial must be a positive integer")

    setArgs(
      timeSeriesObj,
      fillMethods,
      numSeasons,
      degree,
      kernel,
      bandwidth
    )

    val valueColumns = getValueColumns(df)

    // The outer join adds a row with null values for every missing group/time-step pair and keeps
    // rows outside the generated range.
    val exhaustiveDF = df
      .join(
        df.transform(getExhaustiveSeries(timeSeriesObj)),
        timeSeriesObj.getConfig.groupColumns :+ timeSeriesObj.getConfig.timeStepColumn,
        "outer"
      )
      .withColumn("index", row_number().over(timeSeriesObj.getWindowSpec))
      .persist(StorageLevel.DISK_ONLY_2)

    // Columns are filled one after another, so a later column's method sees earlier columns
    // already filled. Each method drops its own interpolatedValue, so the name can be reused.
    valueColumns.foldLeft(exhaustiveDF) {
      (modifiedDF, column) =>
        modifiedDF.transform(applyMethod(column))
    }.drop("index")

  }

}

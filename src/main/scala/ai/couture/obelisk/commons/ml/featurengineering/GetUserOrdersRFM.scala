package ai.couture.obelisk.commons.ml.featurengineering

import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.TimestampType
import org.apache.spark.sql.DataFrame
/**
  * This class is a feature engineering class which aggregates user order data and returns user x feature matrix.
  * This class contains methods to specifically create Recency Frequency Monetary features.
  * The objective of this class is to take in order data as a dataframe and provide RFM features
  * which can be used for further analysis
  */
class GetUserOrdersRFM {

  /**
   * Stays null until setUserOrderData is called, so every setter must run before getRFM.
   */
  var userOrderData: DataFrame = _
  var userIDColumn: String = ""
  var orderDataColumn: String = ""
  var unitPriceColumn: String = ""
  var quantityColumn: String = ""
  var dateFormat: String = ""
  var observationEndDate: String = ""
  var holdOutEndDate: String = ""
  var hasReturnedColumn: String = "has_returned"
  var noReturnsColumn: String = "cnt_returns"
  var recencyColumnName: String = "recency"
  var sumMonetaryValueColumn: String = "monetary_dnn"
  var averageMonetaryValueColumn: String = "monetary_btyd"
  var ordersFrequencyColumn: String = "frequency_dnn"
  var nonFirstOrdersFrequencyColumn: String = "frequency_btyd"
  var tColumn: String = "T"
  var totalNoOrdersColumn: String = "cnt_orders"
  var totalNoOrdersClippedColumn: String = "frequency_btyd_clipped"
  var averageBasketValueColumn: String = "avg_basket_value"
  var averageBasketSizeColumn: String = "avg_basket_size"
  var targetMonetaryColumn: String = "target_monetary"
  var targetMonetaryClippedColumn: String = "target_monetary_clipped"
  var timeBetweenOrdersColumn: String = "time_between"
  /**
   * Caps applied in getRFM to the order count, average non-first order value and hold-out spend.
   */
  var totalNoOrdersClipped = 600
  var averageMonetaryValueClipped = 100000
  var targetMonetaryValueClipped = 100000
  var observationStartDate: String = ""

  /**
    * Sets the end date of the observation period
    * @param observationEndDate the observation end date as string
    * @return Instance of this class
    */
  def setObservationEndDate(observationEndDate : String): this.type = {
    this.observationEndDate = observationEndDate
    this
  }

  /**
    * Sets the date splitting training orders from the hold-out (target) orders
    * @param holdOutEndDate the split date as string
    * @return Instance of this class
    */
  def setHoldOutEndDate(holdOutEndDate: String): this.type = {
    this.holdOutEndDate = holdOutEndDate
    this
  }

  /**
    * Sets the date before which orders are ignored
    * @param observationStartDate the start date as string
    * @return Instance of this class
    */
  def setObservationStartDate(observationStartDate: String): this.type = {
    this.observationStartDate = observationStartDate
    this
  }

  /**
    * Sets the dataframe on which the RFM needs to be used
    * @param userOrderData dataframe that contains user order data
    * @return Instance of this class
    */
  def setUserOrderData(userOrderData: DataFrame): this.type = {
    this.userOrderData = userOrderData
    this
  }

  /**
    * Sets the column name which specifies the user / customer
    * @param userIDColumn The column name as string
    * @return Instance of this class
    */
  def setUserIDColumn(userIDColumn: String): this.type = {
    this.userIDColumn = userIDColumn
    this
  }

  /**
    * Sets the column name which specifies the order date
    * @param orderDataColumn The column name as string
    * @return Instance of this class
    */
  def setOrderDataColumn(orderDataColumn: String): this.type = {
    this.orderDataColumn = orderDataColumn
    this
  }

  /**
    * Sets the column name which specifies the price of goods
    * @param unitPriceColumn The column name as string
    * @return Instance of this class
    */
  def setUnitPriceColumn(unitPriceColumn: String): this.type = {
    this.unitPriceColumn = unitPriceColumn
    this
  }

  /**
    * Sets the column name which specifies the quantity of goods
    * @param quantityColumn The column name as string
    * @return Instance of this class
    */
  def setQuantityColumn(quantityColumn: String): this.type = {
    this.quantityColumn = quantityColumn
    this
  }

  /**
    * Sets the format of date in the user order dataframe
    * @param dateFormat The date format pattern as string
    * @return Instance of this class
    */
  def setDateFormat(dateFormat: String): this.type = {
    this.dateFormat = dateFormat
    this
  }

  /**
    * This method provides Recency Frequency Monetary features using Order data of users/customers
    * @return dataframe object
    */
  def getRFM(): DataFrame = {
    // With no ordering, aggregates over this window span all of a user's rows.
    val w1 = Window.partitionBy(userIDColumn)

    // Every date is parsed with dateFormat, and a value that fails to parse becomes null.
    var addDateColumns = userOrderData.withColumn("holdOutEndDate",
                        to_date(unix_timestamp(lit(holdOutEndDate), dateFormat).cast(TimestampType)))
                  .withColumn("observationStartDate",
                        to_date(unix_timestamp(lit(observationStartDate), dateFormat).cast(TimestampType)))
                  .withColumn(orderDataColumn, to_date(unix_timestamp(col(orderDataColumn), dateFormat).cast(TimestampType)))
                  .withColumn("observationEndDate",
                    to_date(unix_timestamp(lit(observationEndDate), dateFormat).cast(TimestampType)))

    // Nulls in any column drop the row, so a boundary date that does not parse removes every row.
    // Rows whose price times quantity is zero are also dropped; returns (negative) stay.
    addDateColumns = addDateColumns.na.drop()
                          .where((col(unitPriceColumn) * col(quantityColumn)) =!= 0)
                          .where(col(orderDataColumn) >= col("observationStartDate")).drop("observationStartDate")
                          .where(col(orderDataColumn) <= col("observationEndDate"))

    // Orders on holdOutEndDate itself stay in training, and later orders form the target.
    val trainData = addDateColumns.where(col(orderDataColumn) <= col("holdOutEndDate"))

    // Hold-out spend per user is rounded to 2 decimals and capped at targetMonetaryValueClipped.
    val targetData = addDateColumns.where(col(orderDataColumn) > col("holdOutEndDate"))
      .groupBy(userIDColumn).agg(round(sum(col(unitPriceColumn) * col(quantityColumn)),2).as(targetMonetaryColumn))
      .withColumn(targetMonetaryClippedColumn,
        when(col(targetMonetaryColumn) > targetMonetaryValueClipped, lit(targetMonetaryValueClipped))
          .otherwise(col(targetMonetaryColumn)))

    // Rows of one user on the same date merge into one order, so frequencies count order days.
    val filterTrainData = trainData.groupBy(userIDColumn, orderDataColumn)
      .agg(sum(col(unitPriceColumn) * col(quantityColumn)).as("orderValue"),
        sum(col(quantityColumn)).as("orderQtyArticles"))
      .withColumn("latestOrder", first(col(orderDataColumn)).over(w1))
      .withColumn("numOrders", count(col(userIDColumn)).over(w1))
      .withColumn("firstOrderDate", min(col(orderDataColumn)).over(w1))
      .withColumn("maxOrderDate", max(col(orderDataColumn)).over(w1))
      .withColumn("recency", datediff(max(col(orderDataColumn)).over(w1), min(col(orderDataColumn)).over(w1)))
      .where(col("numOrders") > 1)

    // Order days other than firstOrderDate are averaged. With non-first orders of 50 and 70,
    // monetary_btyd is (50 + 70) / 2 = 60.
    val processData = filterTrainData
      .withColumn("orderValueNonFirst", when(col("firstOrderDate") === col(orderDataColumn), 0)
        .otherwise(col("orderValue")))
      .groupBy(userIDColumn)
      .agg(first("recency").as(recencyColumnName),
        sum("orderValue").as(sumMonetaryValueColumn),
        (sum("orderValueNonFirst") / (countDistinct(orderDataColumn) - 1)).as(averageMonetaryValueColumn),
        countDistinct(orderDataColumn).as(ordersFrequencyColumn),
        (countDistinct(orderDataColumn) - lit(1)).as(nonFirstOrdersFrequencyColumn),
        sum(when(col("orderValue") < 0, 1).otherwise(0)).as(noReturnsColumn))

    val processData2 = filterTrainData
      .withColumn("orderValueNonFirst", when(col("firstOrderDate") === col(orderDataColumn), 0)
        .otherwise(col("orderValue")))
      .groupBy(userIDColumn)
      .agg(datediff(to_date(unix_timestamp(lit(holdOutEndDate), dateFormat).cast(TimestampType)), min(col(orderDataColumn))).as(tColumn),
        first("numOrders").as(totalNoOrdersColumn),
        round(mean("orderValue"), 2).as(averageBasketValueColumn),
        round(mean("orderQtyArticles"), 2).as(averageBasketSizeColumn))

    var trainRFMData = processData.join(processData2, Seq(userIDColumn))
          .withColumn(timeBetweenOrdersColumn,
            round(col(recencyColumnName) / col(totalNoOrdersColumn), 2))
          .withColumn(totalNoOrdersClippedColumn,
            when(col(totalNoOrdersColumn) - 1 > totalNoOrdersClipped, lit(totalNoOrdersClipped))
              .otherwise(col(totalNoOrdersColumn) - 1))
          .withColumn(averageMonetaryValueColumn,
            when(col(averageMonetaryValueColumn) > averageMonetaryValueClipped, lit(averageMonetaryValueClipped))
              .otherwise(col(averageMonetaryValueColumn)))
          .withColumn(hasReturnedColumn, when(col(noReturnsColumn) > 0, 1).otherwise(0))

    // The inner join keeps only users with orders on both sides of holdOutEndDate. Null numeric
    // fields then become 0, and target_monetary becomes training spend plus hold-out spend. For
    // 300 and 120, it is 420.
    trainRFMData = trainRFMData.join(targetData, Seq(userIDColumn), "inner")
                .na.fill(0L).withColumn("target_monetary", col("monetary_dnn") + col("target_monetary"))
    trainRFMData
  }
}

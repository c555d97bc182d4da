package ai.couture.obelisk.commons.ml.algorithms.clustering.lowlevel

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.functions._
import ai.couture.obelisk.commons.maths.OrderingStyle
import ai.couture.obelisk.commons.maths.distancemetrics.{DistanceMetrics => DM}
import org.apache.spark.ml.feature.MinMaxScaler
import org.apache.spark.ml.linalg.{DenseVector, Vector}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
/**
 *This uses Density Peak Clusters (DPC) algorithm to find subregions in fashion data. Input required is a dataframe with
 *product IDs, brick IDs and their corresponding embedding vectors.
 *
 *Caveats: Data needs to be normalized.
 */
class DensityBasedRegionSegmentationVersion2(private var normalization: Boolean,
                                             private var distanceMetric: (DenseVector, DenseVector) => Double,
                                             private var inputCol: String,
                                             private var itemCol: String = "pid") extends Serializable {

  def this() = this(
    false,
    (point1 : Vector, point2 : Vector) => DM.euclideanDistancex(point1, point2),
    Constants.STANDARD_COL_NAMES.FEATURES
  )

  def setInputCol(inputCol : String): this.type = {
    this.inputCol = inputCol
    this
  }

  def setNormalization(normalization: Boolean) : this.type = {
    this.normalization = normalization
    this
  }

  def getNormalization : Boolean = this.normalization

  def setDistanceMetric(distanceMetric: (DenseVector, DenseVector) => Double): this.type  = {
    this.distanceMetric = distanceMetric
    this
  }

  def getDistanceMetric : ((DenseVector, DenseVector) => Double) = this.distanceMetric

  /**
    * This function returns a dataframe containing subregions within sites.
    * @param df DataFrame which contains the embedding vectors. The dataframe
    *           should have at least three columns: product ids, brick ids, and a column containing the embedding vectors
    *           of the products.
    * @return A dataframe containing the number of subregions in each site.
    * */
    def subRegionCount(df : DataFrame) : DataFrame = {
      val data = if(normalization) {
        dataNormalization(df)
      }
      else{
        df
      }

      val productWindow=Window.orderBy(STANDARD_COL_NAMES.PRODUCTID)
      // Because duplicates are dropped before numbering, pid identifies a (brick, product) pair,
      // so the same product in two bricks gets two pids.
      val prodIDMapper=data.select(STANDARD_COL_NAMES.BRICKID,STANDARD_COL_NAMES.PRODUCTID).dropDuplicates().withColumn("pid",row_number().over(productWindow))
      val data2=data.join(broadcast(prodIDMapper),Seq(STANDARD_COL_NAMES.BRICKID,STANDARD_COL_NAMES.PRODUCTID),"inner")

      val kNNGenerator = new CrossJoinEvaluator[Vector]()
        .setBrickColumn(ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.BRICKID)
        .setFeaturesColumn(inputCol)
        .setIDColumn("pid")
        .setOrder(OrderingStyle.ASC)

      // The 0.0001 added to every distance keeps the summed score above zero, so the density
      // division on duplicates cannot divide by zero. For example, 13 neighbours all at distance 0
      // sum to 0.0013, giving a density near 10000. The two joins map the integer ids back to
      // product ids.
      val knnData=kNNGenerator.topN2(neighbourhoodSize(data.count()),data2,(x,y)=>distanceMetric(x.toDense,y.toDense).toFloat).join(broadcast(prodIDMapper),Seq("pid"),"left").drop("pid").join(broadcast(prodIDMapper.select(STANDARD_COL_NAMES.PRODUCTID,"pid").toDF(STANDARD_COL_NAMES.SIMILARPRODUCTID,"simpid")),Seq("simpid"),"left").drop("simpid").select(col(STANDARD_COL_NAMES.BRICKID),col(STANDARD_COL_NAMES.PRODUCTID),col(STANDARD_COL_NAMES.SIMILARPRODUCTID),(col("score")+0.0001).as(STANDARD_COL_NAMES.SCORE_COLLAB))
      val rknnData = getReverseKNearestNeighbours(knnData)
      val localDensityData = calculateLocalDensity(knnData, rknnData).persist()
      // The struct's field order, density then features, matches deltaDistanceType, which the
      // delta distance metric receives.
      val data3=data2.join(localDensityData,Seq(STANDARD_COL_NAMES.BRICKID,STANDARD_COL_NAMES.PRODUCTID),"inner").withColumn(inputCol,struct(col("density"),col(inputCol).as(STANDARD_COL_NAMES.FEATURES))).persist()
      val deltaDistanceData = deltaDistance(data3).join(broadcast(prodIDMapper),Seq("pid"),"left").drop("pid").join(broadcast(prodIDMapper.select(STANDARD_COL_NAMES.PRODUCTID,"pid").toDF(STANDARD_COL_NAMES.SIMILARPRODUCTID,"simpid")),Seq("simpid"),"left").drop("simpid").select(STANDARD_COL_NAMES.BRICKID,STANDARD_COL_NAMES.PRODUCTID,"deltadistance")
      val subRegionData = determineSubRegionCentres(localDensityData,deltaDistanceData,knnData)
      // Bricks where no product qualifies as a centre produce no row.
      subRegionData.groupBy(STANDARD_COL_NAMES.BRICKID).agg(countDistinct(STANDARD_COL_NAMES.PRODUCTID).as("count"))

  }


  /**
   * This function scales the input features to the range [-1, 1] and stores them in place of the input column.
   * @param data the input dataframe which contains product ids, brick ids and embedding vectors.
   * @return A Dataframe with the scaled features column.
   * */
  def dataNormalization(data : DataFrame) : DataFrame = {
    // The scaler maps each vector dimension separately onto [-1, 1], using that dimension's
    // minimum and maximum.
    val scaler = new MinMaxScaler()
      .setMax(1)
      .setMin(-1)
    scaler
      .setInputCol(inputCol)
      .setOutputCol("scaledFeatures")
      .fit(data)
      .transform(data)
      .drop(inputCol)
      .withColumnRenamed("scaledFeatures", inputCol)
  }

  /**
   * The neighbourhood size grows with the size of the dataset.
   *
   *  @param dataSize size of the dataset on which the model is applied.
   *  @return K size of neighbourhood.
   * */
  def neighbourhoodSize(dataSize : Long) : Int = {
     // k is derived from the count over all bricks, not one brick. For example, 1000 rows give
     // 0.003 * 1000 + 13 = 16, and 201 rows give 13, the same as the 13 used for 200. Below 13
     // rows, k equals the row count.
     if (dataSize > 200)
     {
       (0.003 * dataSize + 13).toInt
     }
     else
     {
       Math.min(dataSize,13).toInt
     }
  }

  /**
   * This function returns the reverse k nearest neighbours of all the points based on the knn set provided in the input.
   * @param data the k nearest neighbour set of the products for which the reverse nearest neighbours have
   *             to be calculated.
   * @return returns the reverse k nearest neighbours, with the product and similar product columns swapped.
   * */
  def getReverseKNearestNeighbours(data : DataFrame) : DataFrame = {
    data.select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.SIMILARPRODUCTID, STANDARD_COL_NAMES.SCORE_COLLAB, STANDARD_COL_NAMES.BRICKID).toDF("sim" + STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.SCORE_COLLAB, STANDARD_COL_NAMES.BRICKID)
  }

   /**
    * This function computes the local density of each products.
    * @param knnData The k nearest neighbour set of each products.
    * @param rKnnData the reverse k nearest neighbour set of each products
    * @return a dataframe containing brick ids and product ids along with their local densities.
    *  */
  def calculateLocalDensity(knnData : DataFrame, rKnnData : DataFrame) : DataFrame = {

    // knndensity is k divided by the summed neighbour distances, the inverse of the mean distance.
    // For example, neighbours at 0.5, 1.0 and 1.5 give 3 / 3.0 = 1.0.
    val knnDensity = knnData.groupBy(STANDARD_COL_NAMES.BRICKID,STANDARD_COL_NAMES.PRODUCTID).agg(count(STANDARD_COL_NAMES.SIMILARPRODUCTID).as("countsimproducts"),sum(STANDARD_COL_NAMES.SCORE_COLLAB).as("totalscore")).withColumn("knndensity",col("countsimproducts")/col("totalscore")).drop("countsimproducts","totalscore").withColumnRenamed(STANDARD_COL_NAMES.PRODUCTID,"knndensityproductid").withColumnRenamed(STANDARD_COL_NAMES.BRICKID,"knndensitybrickid")
    // In the reverse set, the sim column holds the product whose list contains this product.
    // Summing their knndensity scores each product by the density of the points that name it as a
    // neighbour.
    val rKnnDensity = rKnnData.join(knnDensity,rKnnData("sim"+STANDARD_COL_NAMES.PRODUCTID) === knnDensity("knndensityproductid") && rKnnData(STANDARD_COL_NAMES.BRICKID) === knnDensity("knndensitybrickid"),"left").groupBy(STANDARD_COL_NAMES.BRICKID,STANDARD_COL_NAMES.PRODUCTID).agg(sum("knndensity").as("rknndensity"))

    // A product that appears in no other product's neighbour list has no reverse sum, so it falls
    // back to its own knndensity. The cast to Float matches deltaDistanceType.density.
    knnDensity.join(rKnnDensity,knnDensity("knndensityproductid") === rKnnDensity(STANDARD_COL_NAMES.PRODUCTID) && knnDensity("knndensitybrickid") === rKnnDensity(STANDARD_COL_NAMES.BRICKID),"left").withColumn("density",coalesce(col("rknndensity"),col("knndensity")).cast(FloatType)).select("knndensitybrickid","knndensityproductid","density").toDF(STANDARD_COL_NAMES.BRICKID,STANDARD_COL_NAMES.PRODUCTID,"density")
  }

  /**
   *  This function calculates the delta distance of each point: the minimum distance between the point and any
   *  other point with higher density.
   *  @param data dataframe consisting of product ids, brick ids, embedding vectors and density values obtained from calculateLocalDensity.
   *  @return Returns the delta distance in the column deltadistance.
   * */
  def deltaDistance(data : DataFrame) : DataFrame = {
    val deltaDistanceGenerator = new CrossJoinEvaluator[deltaDistanceType]()
      .setBrickColumn(ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.BRICKID)
      .setFeaturesColumn(inputCol)
      .setIDColumn("pid")
      .setOrder(OrderingStyle.ASC)
    deltaDistanceGenerator.topN2(1, data, (x,y) => deltaDistanceMetric(x,y)).withColumnRenamed("score","deltadistance")
  }

  /**
   * Custom distance metric function for delta distance calculation: the distance metric if the second point
   * is denser, else the largest float.
   * <b>Note: This is an internal API.<b>
   */
  def deltaDistanceMetric(x : deltaDistanceType, y : deltaDistanceType) : Float = {
    if(x.density < y.density)
      distanceMetric(x.features.toDense, y.features.toDense).toFloat
    else
      // Under ascending order, points that are not denser rank last, so the top 1 is the nearest
      // denser point. Equal densities also score Float.MaxValue, as does every point in a brick
      // when none is denser.
      Float.MaxValue
  }

  /**
   *
   * @param productDensity Density of the products.
   * @param productDeltaDistance Delta Distance of the products.
   * @param knn k nearest neighbours of each product.
   * @return products which can act as subregion centres.
   * */
  def determineSubRegionCentres(productDensity : DataFrame, productDeltaDistance : DataFrame, knn : DataFrame) : DataFrame = {
    // The left joins repeat the product's own values on every neighbour row, and the groupBy
    // collapses them back to one row per product.
    val neighbourMaxima = knn.join(broadcast(productDensity.toDF(STANDARD_COL_NAMES.BRICKID,STANDARD_COL_NAMES.PRODUCTID,"productdensity")),Seq(STANDARD_COL_NAMES.BRICKID,STANDARD_COL_NAMES.PRODUCTID),"left").join(broadcast(productDensity.toDF(STANDARD_COL_NAMES.BRICKID,STANDARD_COL_NAMES.SIMILARPRODUCTID,"simproductdensity")),Seq(STANDARD_COL_NAMES.BRICKID,STANDARD_COL_NAMES.SIMILARPRODUCTID),"left").join(broadcast(productDeltaDistance.toDF(STANDARD_COL_NAMES.BRICKID,STANDARD_COL_NAMES.PRODUCTID,"productdeltadistance")),Seq(STANDARD_COL_NAMES.BRICKID,STANDARD_COL_NAMES.PRODUCTID),"left").join(broadcast(productDeltaDistance.toDF(STANDARD_COL_NAMES.BRICKID,STANDARD_COL_NAMES.SIMILARPRODUCTID,"simproductdeltadistance")),Seq(STANDARD_COL_NAMES.BRICKID,STANDARD_COL_NAMES.SIMILARPRODUCTID),"left").groupBy(STANDARD_COL_NAMES.BRICKID,STANDARD_COL_NAMES.PRODUCTID).agg(max("productdensity").as("productdensity"),max("simproductdensity").as("simproductdensity"),max("productdeltadistance").as("productdeltadistance"),max("simproductdeltadistance").as("simproductdeltadistance"))
    // Each max is taken over all k neighbours, so a product must beat the densest neighbour and
    // the largest neighbour delta distance. A null on either side of a comparison drops the row.
    neighbourMaxima.filter(col("productdensity") > col("simproductdensity") && col("productdeltadistance") > col("simproductdeltadistance"))
  }

}

/** Density and features of a product, compared by the delta distance metric. */
case class deltaDistanceType(density: Float, features: Vector)

package ai.couture.obelisk.commons.ml.algorithms.clustering.lowlevel
import ai.couture.obelisk.commons.maths.distancemetrics.DistanceMetrics
import breeze.linalg.{DenseMatrix, sum}
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.functions.{col, count, lit}
import org.apache.spark.sql.{DataFrame, SparkSession}

/**
  *This algorithm defines K as the number of clusters that
  * maximizes the difference between global dynamic diversity and local
  * dynamic diversity to select the optimal cluster number for clustering
  * datasets that evolve over time
  *
  */

class DiversityBasedOptimalClusterCount {

  /**
   * getOrCreate returns the session already running in this JVM, if any, so several instances
   * share one local session.
   */
  val spark = SparkSession
              .builder()
              .config("spark.master", "local")
              .config("spark.driver.host", "localhost")
              .appName("timeSeries")
              .getOrCreate()
  val sc = spark.sparkContext

  // Turns off INFO and WARN output from every logger under "org", Spark's included.
  Logger.getLogger("org").setLevel(Level.ERROR)

  /**
    * Returns diversity index for a given clustering output
    * @param data dataset that contains the different clusters and cluster number
    *             in a "clusterid" column
    */
  def diversity(data: DataFrame, featureList: Seq[String]):Double =
  {
    print(data.count())
    // Centroid spread minus the spread within clusters, so the largest value marks the best K.
    globalDiversity(data, featureList) - localDiversity(data)
  }

  /**
    * Derives the intra-cluster diversity of a clustered dataset
    * @param data : the clustered dataset
    * @return a double representing intra-cluster diversity
    */
  private def localDiversity(data: DataFrame):Double =
  {
    var totalLocalDiversity = 0.0
    // One row per distinct clusterid; i(0) below is that id.
    val clusterIds = data.select("clusterid").dropDuplicates().collect()

    var d = 0.0
      clusterIds.foreach{i =>
      d = intraClusterDiversityMatrix(data.filter(col("clusterid") === i(0)))
        totalLocalDiversity += d // here i take the row, 0 is the clusterid
      }
      println(totalLocalDiversity)

    totalLocalDiversity
  }

  /**
    * calculates the pairwise distance between all points of a single cluster
    *
    * @param data : dataframe corresponding to a single cluster data
    * @return : the sum of the symmetric matrix of distances
    */
  private def intraClusterDiversityMatrix(data: DataFrame): Double=
  {
    val numVec = data.count().toInt

    // in calculating intracluster diversity we need to drop the clusterid column before proceeding
    val arrayData = data.drop("clusterid").collect().map(s=>s.toSeq.map(_.asInstanceOf[Number].doubleValue).toArray)
    // After clusterid is dropped, every column must be a numeric feature; the matrix is n by n, so
    // memory grows with the square of the cluster size.
    val matrix = DenseMatrix.zeros[Double](numVec, numVec)

    // Every distance is divided by n squared; 4 points divide each distance by 16.
    val numPoints = data.count()
      for (i <- 0 until numVec)
      {
        // j starts at i, so each pair is computed once and mirrored.
        for (j <- i until numVec)
          {
            matrix(i,j) = DistanceMetrics.calculateDistance(DistanceMetrics.euclideanDistance,arrayData(i),arrayData(j))/(math.pow( numPoints, 2))
            matrix(j,i) = matrix(i,j)
          }
      }
    // Summing both halves counts each pair twice.
    sum(matrix)
  }

  /**
    * calculates the global diversity of all clusters and weights them with the probability of the points inside
    * each cluster. All centroids are calculated first
    * @param data: the complete dataset with clusterid column
    * @return the global diversity
    */
  private def globalDiversity(data: DataFrame, featureList: Seq[String]) : Double = {
    // selects only relevant column that is clusterid and the
    // calculates count per cluster for all clusters

    // w will select only the clusterid column and performs a count aggregation over it
    // w will then proceed to join with data on clusterid in order to bring back the features
    // after the features are brought back (so a fat table) we will perform aggregation on the columns
    // compare this step to the use of a window function
    var df = data.groupBy("clusterid").agg(count(lit(1)).alias("ct")).join(data, "clusterid")
    val avgCols = featureList.toArray
    // Builds feature -> "avg", so each centroid coordinate is avg(feature).
    val colAggr = avgCols.map(x => (x, "avg")).toMap
    // calculates all the centroids for all clusters
    df = df.groupBy("clusterid").agg(colAggr).orderBy("clusterid")

    // probability row that will be used further in calculations, in the centroids' clusterid order
    val prob = data.groupBy("clusterid").agg(count(lit(1)).alias("ct")).orderBy("clusterid").select("ct").
      collect().map(_.getLong(0).toDouble).map(_/data.count().toDouble)

    // distance matrix between centroids.
    val matrix = distanceMatrix(df)

    // total diversity time
    // Halved because the symmetric matrix holds each pair twice.
    sum(InterClusterDiversityMatrix(df, matrix,prob)) / 2

  }

  /**
    * calculates the distance matrix
    * @param data : the dataframe of points, one per row
    * @return : returns a DenseMatrix of doubles that represent the distances
    */
  private def distanceMatrix(data: org.apache.spark.sql.DataFrame) : DenseMatrix[Double] =
  {
    val numVec = data.count().toInt

    // each row holds one centroid, one averaged feature per column
    val arrayData = data.drop("clusterid").collect().map(s=>s.toSeq.map(_.asInstanceOf[Number].doubleValue).toArray)

    val matrix = DenseMatrix.zeros[Double](numVec, numVec)

    for (i <- 0 until numVec)
    {
      for (j <- i until numVec)
      {
        // Computed once per pair and mirrored into the lower half.
        matrix(i,j) = DistanceMetrics.calculateDistance(DistanceMetrics.euclideanDistance,arrayData(i),arrayData(j))
        matrix(j,i) = matrix(i,j)
      }
    }
    matrix
  }

  /**
    * applies the probability row on the distance matrix
    *
    * @param data : the dataframe whose row count gives the matrix size
    * @param distMatrix : the distance matrix, symmetric
    * @param probRow : an array of doubles containing the probabilities per row
    * @return : a weighted InterClusterDiversity matrix
    */
  private def InterClusterDiversityMatrix(data: org.apache.spark.sql.DataFrame,distMatrix: DenseMatrix[Double],probRow: Array[Double]) : DenseMatrix[Double] =
  {
    // probRow(i) is paired with row i of distMatrix, so both must list clusters in the same order
    // and hold at least numVec entries.
    val numVec = data.count().toInt

    val matrix = DenseMatrix.zeros[Double](numVec, numVec)

    for (i <- 0 until numVec)
    {
      for (j <- i until numVec)
      {
        // Weights each distance by both clusters' shares; distance 3 with shares 0.25 and 0.5
        // gives 0.375.
        matrix(i,j) = distMatrix(i,j) * (probRow(i) * probRow(j))
        matrix(j,i) = matrix(i,j)
      }
    }

    matrix
  }

}

package ai.couture.obelisk.commons.ml.algorithms.clustering.lowlevel

import ai.couture.obelisk.commons.maths.distancemetrics.DistanceMetrics._
import breeze.linalg.{Vector, euclideanDistance => _, _}
import org.apache.spark.ml.feature.MinMaxScaler
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.udf
import org.apache.spark.sql.DataFrame

import scala.collection.mutable

/**
 * Every row is collected to the driver and held in an n x n matrix. For example, 10000 rows take
 * 1e8 doubles, about 800 MB.
 */
class DensityBasedRegionSegmentation(
                                      private var normalization: Boolean,
                                      private var distanceMetric: (Vector[Double], Vector[Double]) => Double,
                                      private var inputCol: String,
                                      private var itemCol: String,
                                      private var outputCol: String
                                    ) extends Serializable {

  val mergeThreshold = 0.75
  var blockRegions = scala.collection.immutable.Vector[Int]()

  def this() = {
    this(
      false,
      euclideanDistance(_, _),
      "features",
      "productid",
      "clusterid"
    )
  }

  /**
    * Sets the column that the algorithm should use as input
    *
    * @param inputCol
    * @return this type
    */
  def setInputCol(inputCol: String): this.type = {
    this.inputCol = inputCol
    this
  }

  /**
    * Sets the column that the algorithm should use to output the cluster ids
    *
    * @param outputCol
    * @return this type
    */
  def setOutputCol(outputCol: String): this.type = {
    this.outputCol = outputCol
    this
  }

  /**
    * Sets the column that the algorithm should use to retrieve the artefact ids.
    *
    * @param itemCol
    * @return this type
    */
  def setItemCol(itemCol: String): this.type = {
    this.itemCol = itemCol
    this
  }

  /**
    * Sets the normalize flag state
    *
    * @param normalization
    * @return this type
    */
  def setNormalization(normalization: Boolean): this.type = {
    this.normalization = normalization
    this
  }

  /**
    * Gets the normalize flag state
    *
    */
  def getNormalization: Boolean = {
    this.normalization
  }

  /**
    * Sets the distance metric to be used.
    *
    * This function can accept a lambda expression function.
    * By default, the Euclidean distance is used.
    *
    * @param distanceMetric
    * @return this type
    */
  def setDistanceMetric(distanceMetric: (Vector[Double], Vector[Double]) => Double): this.type = {
    this.distanceMetric = distanceMetric
    this
  }

  /**
    * Gets the distance metric function
    *
    */
  def getDistanceMetric: (Vector[Double], Vector[Double]) => Double = {
    this.distanceMetric
  }

  /**
    * Run complex regional segmentation algorithm
    *
    * @param data Input dataset
    * @return number of sub-region centres found
    */

  def runCRS(data: DataFrame): Int = {
    val spark = data.sparkSession

    /** Setting k parameter value */
    val numRows = data.count()
    // For example, 1000 rows give k = 16 and 201 rows give 13. At or below 200 rows k is capped at
    // 13 and at the row count, so for small inputs k exceeds the n - 1 neighbours that actually
    // exist.
    val k: Int = {
      if (numRows > 200L) {
        (0.003 * numRows + 13).toInt
      }
      else {
        math.min(numRows, 13L).toInt
      }
    }
    val products = data.select(itemCol).collect().map(_.getString(0)).sorted
    val distMat = distanceMatrix(distanceMetric, data, normalization)
    val knnData = knn(distMat, k)
    val rknnData = rknn(distMat, k)
    val localDensity = localDensityEstimation(distMat, knnData, rknnData, k)
    val delDistance = deltaDistance(distMat, localDensity)
    // Each step consumes the previous one's output, so the order is fixed. Only the number of
    // centres is returned.
    val subRegionCentre = subRegionCentres(knnData, localDensity, delDistance)
    subRegionCentre.length
  }

  /**
    * Get product type from a column of product indices.
    *
    * @param products list of product types
    * @return an user defined function
    */
  def getProductFromIndex(products: Array[String]): UserDefinedFunction = {
    // Indices refer to positions in the sorted products array, and an index outside it throws.
    udf { indices: mutable.WrappedArray[Int] => indices.map(x => products(x)) }
  }

  /**
    * Calculates the distance matrix and ensures the order of the items
    * during the calculation.
    *
    * @param distanceMetric any distance metric, e.g. one defined in DistanceMetrics
    * @return A distance matrix
    */
  private[clustering] def distanceMatrix(
                                          distanceMetric: (Vector[Double], Vector[Double]) => Double,
                                          data: DataFrame,
                                          normalization: Boolean
                                        ): DenseMatrix[Double] = {
    val numVec = data.count().toInt
    // Rows are sorted by itemCol, so matrix row i corresponds to the i-th item in sorted id order.
    // This is the same order as products in runCRS.
    val arrayData = {
      if (normalization) {
        this.dataNormalization(data)
      } else {
        data.select(inputCol, itemCol).collect()
          .map(x => (x.getAs[org.apache.spark.ml.linalg.Vector](0).toArray, x.getString(1)))
          .sortBy(x => x._2).map(x => x._1)
      }
    }

    val matrix = DenseMatrix.zeros[Double](numVec, numVec)
    for (i <- 0 until numVec) {
      for (j <- i until numVec) {
        // Only the upper triangle including the diagonal is computed and then mirrored. This
        // relies on the metric being symmetric.
        matrix(i, j) = calculateDistance(
          distanceMetric,
          arrayData(i),
          arrayData(j)
        )
        matrix(j, i) = matrix(i, j)
      }
    }
    matrix
  }

  /**
    * Normalizing the data to improve the quality of cluster
    *
    * @param data Input dataset
    * @return normalized dataset
    */
  def dataNormalization(data: DataFrame): Array[Array[Double]] = {
    // Spark's MinMaxScaler maps each feature column to [-1, 1]. A column whose values are all
    // equal maps to 0.
    val scaler = new MinMaxScaler()
      .setMax(1)
      .setMin(-1)
    val scaledData = scaler
      .setInputCol(inputCol)
      .setOutputCol("scaledFeatures")
      .fit(data)
      .transform(data)

    scaledData.select("scaledFeatures", itemCol).collect()
      .map(x => (x.getAs[org.apache.spark.ml.linalg.DenseVector](0).toArray, x.getString(1)))
      .sortBy(x => x._2).map(x => x._1)
  }

  /**
    * Calculates the k-nearest neighbours for all the items
    *
    * @param data A distance matrix
    * @param k    The number of neighbours
    * @return An array of array of (distance, index) tuples,
    *         with the outer array being the source item,
    *         and the inner array being neighbours.
    */
  private def knn(
                   data: DenseMatrix[Double],
                   k: Int
                 ): Array[Array[(Double, Int)]] = {
    (0 until data.rows).map(i => {
      // Adding 0.0001 to every distance keeps k divided by the neighbour distance sum finite when
      // the neighbours are exact duplicates. For example, with k = 13 and all distances 0, the sum
      // is 0.0013 and the density is 10000.
      data(i, ::)
        .t
        .toArray
        .map(_ + 0.0001)
        .zipWithIndex
        .sorted
        .slice(1, k + 1)
    }).toArray
  }

  /**
    * Calculates the reverse k-nearest neighbours for all the items
    *
    * @param data     A distance matrix
    * @param k        The number of neighbours
    * @return An array of array of (item index, reverse neighbour index) tuples,
    *         with the outer array being the source item,
    *         and the inner array being its reverse neighbours.
    */
  private def rknn(
                    data: DenseMatrix[Double],
                    k: Int
                  ):Array[Array[(Int, Int)]] = {

    val minDistPoint = (0 until data.rows).map(i => {
      data(i, ::)
        .t
        .toArray.zipWithIndex
        .sorted
        .slice(1, k + 1)
        .map(_._2)
    })
    // For each item, this collects the items whose k-neighbour list contains it, which costs O(n^2
    // k).
    val rknnArray = (0 until data.rows).map(i => {
      minDistPoint
        .zipWithIndex
        .filter(x => x._1.contains(i))
        .map(_._2).toArray
    })
    rknnArray
      .zipWithIndex
      .map(x => List.fill(x._1.length)(x._2).toArray.zip(x._1))
      .toArray
  }

  /**
    * Calculates the local density of each index of the data
    *
    * @param distMatrix  A distance matrix
    * @param knnArray    A list of k-neighbours for all the items
    * @param rknnArray   A list of reverse k-neighbours
    * @param k           Number of neighbours
    * @return A local density for each index
    */
  private def localDensityEstimation(
                                      distMatrix: DenseMatrix[Double],
                                      knnArray: Array[Array[(Double, Int)]],
                                      rknnArray: Array[Array[(Int, Int)]],
                                      k: Int
                                    ): Array[Double] = {
    // For example, with k = 3 and neighbour distances 1, 2, 3, the sum with offsets is 3.0003 and
    // density1 is about 0.9999.
    val density1 = for (i <- knnArray.indices) yield k / knnArray(i).map(x => x._1).sum
    val density2 = for (i <- rknnArray.indices) yield {
      if (rknnArray(i).length != 0) {
        // Density is the sum of density1 over the items that list i as a neighbour. An item listed
        // by nobody keeps its own density1.
        rknnArray(i).map(x => x._2).map(density1).sum
      } else {
        density1(i)
      }
    }
    density2.toArray
  }

  /**
    * Calculates the minimum distance between a points
    * and its nearest neighbours with higher density
    *
    * @param distMatrix   A distance matrix
    * @param localDensity A list of local densities for each index
    * @return The minimum distance between the item and
    *         it's nearest neighbour with higher density
    */
  private def deltaDistance(
                             distMatrix: DenseMatrix[Double],
                             localDensity: Array[Double]
                           ): Array[Double] = {

    // Only the first index holding the maximum density is treated as the peak. Other items tying
    // it fall through to the sentinel.
    val maxDensityIndex = localDensity.indexWhere(_ == localDensity.max)

    val deltaArray = for (i <- localDensity.indices) yield {
      deltaDistanceValidity(
        i,
        maxDensityIndex,
        distMatrix(i, ::).t.toArray,
        localDensity
      )
    }
    deltaArray.toArray
  }

  /**
    * Minimum distance from item i to any item with higher density,
    * or Float.MaxValue for the point of maximum density or when no such item exists
    */
  private def deltaDistanceValidity(
                                     i: Int,
                                     m: Int,
                                     distanceArray: Array[Double],
                                     localDensity: Array[Double]
                                   ): Double = {
    var minDelta = Float.MaxValue.toDouble
    //condition to check if point is not point of maximum density
    if (i != m) {
      try {
        // The pairs are ordered by distance first, so min picks the nearest strictly denser item.
        minDelta = distanceArray
          .zip(localDensity)
          .filter(x => x._2 > localDensity(i))
          .min._1
      }
      catch {
        // Calling min on an empty collection throws UnsupportedOperationException. This happens
        // when no item is strictly denser, for example when another item ties the maximum density,
        // and the Float.MaxValue sentinel is then kept.
        case e: UnsupportedOperationException => {}
      }
    }
    minDelta
  }

  /**
    * Calculates the centres of the subregion
    *
    * @param knnData      An array of array of (distance, index) tuples,
    *                     with the outer array being the source item,
    *                     and the inner array being neighbours.
    * @param localDensity An array of density for each index
    * @param delDistance  An array of minimum distance to neighbour with higher density
    * @return An array of indices of the data
    *         which are the centre of their sub-region
    */
  private def subRegionCentres(
                                knnData: Array[Array[(Double, Int)]],
                                localDensity: Array[Double],
                                delDistance: Array[Double]
                              ): Array[Int] = {
    val sc = for (i <- knnData.indices) yield {
      subRegionCentreValidity(i, knnData(i), localDensity, delDistance)
    }
    sc.toArray.filter(_ != -1)
  }

  /**
    * Returns i if both its density and delta distance exceed those of
    * all its k-neighbours, otherwise -1
    */
  private[this] def subRegionCentreValidity(
                                             i: Int,
                                             knnToPoint: Array[(Double, Int)],
                                             localDensity: Array[Double],
                                             delDistance: Array[Double]
                                           ): Int = {
    // Self entries are filtered out because, with ties, an item can appear in its own neighbour
    // list. If nothing is left, as with a single-row input, max throws
    // UnsupportedOperationException.
    val densities = knnToPoint.map(_._2)
      .filter(_ != i).map(localDensity)
    val deltas = knnToPoint.map(_._2)
      .filter(_ != i).map(delDistance)
    // Both comparisons are strict, so ties with any neighbour disqualify the item as a centre.
    if (densities.max < localDensity(i) &&
      deltas.max < delDistance(i)) {
      i
    }
    else {
      -1
    }
  }

  /**
    * Assigns a cluster label to individual items of the dataset
    *
    * @param subRgnCentre Array of subregion centres
    * @param localDensity Array of local densities
    * @param distMatrix   An n x n  array of distances.
    * @return An array of subclusters and their individual elements
    */
  private[this] def subRegions(
                                subRgnCentre: Array[Int],
                                localDensity: Array[Double],
                                distMatrix: DenseMatrix[Double]
                              ): Array[(Array[Int], Int)] = {
    val labelSeq = for (i <- localDensity.indices) yield {
      if (!subRgnCentre.contains(i)) {
        // This builds (distance, centre) pairs restricted to centres denser than i, so min picks
        // the nearest such centre with ties going to the lowest index.
        val denserCentreDistances = subRgnCentre.map(localDensity).zip(subRgnCentre)
          .filter(x => x._1 > localDensity(i)).map(x => x._2)
          .map(distMatrix(i, ::).t.toArray)
          .zip(subRgnCentre.map(localDensity).zip(subRgnCentre)
            .filter(x => x._1 > localDensity(i)).map(x => x._2))
        if (denserCentreDistances.isEmpty) {
          // When no centre is denser, the nearest centre overall is used. This throws if there are
          // no centres.
          subRgnCentre.map(distMatrix(i, ::).t.toArray).zip(subRgnCentre).min._2
        } else {
          denserCentreDistances.min._2
        }
      } else {
        i
      }
    }
    val label = labelSeq.toArray
    println(label.length)
    // Cluster index equals label, so each non-empty group is keyed by its centre's row index.
    val cluster = for (i <- label.indices) yield {
      label.zipWithIndex.filter(x => x._1 == i)
        .map(x => x._2)
    }

    cluster.toArray.zipWithIndex.filter(_._1.length != 0)
  }

  /**
    * Finds, for each item, those of its k-neighbours that also
    * have the item among their own k-neighbours
    *
    * @param knnData An array of array of (distance, index) tuples,
    *                with the outer array being the source item,
    *                and the inner array being neighbours.
    * @return An array of array of integers,
    *         representing the neighbour indices
    *         for the intersecting subregions
    */
  private[this] def intersectingNeighbours(
                                            knnData: Array[Array[(Double, Int)]]
                                          ): Array[Array[Int]] = {
    val kn = (for (i <- knnData.indices) yield {
      knnData(i).map { x => x._2 }
    }).toArray

    (for (i <- kn.indices) yield {
      intersectingNeighboursValidity(i, kn)
    }).toArray

  }

  /**
    * Neighbours of item i that contain i among their own neighbours
    */
  private[this] def intersectingNeighboursValidity(
                                                    i: Int,
                                                    kn: Array[Array[Int]]
                                                  ): Array[Int] = {
    // This keeps only mutual k-neighbours, meaning neighbours j whose own list contains i.
    val nbdKnn = kn(i).map(kn).zip(kn(i))
    (for (j <- nbdKnn.indices
          if nbdKnn.slice(j, j + 1)(0)._1.contains(i)
    ) yield {
      nbdKnn.slice(j, j + 1)(0)._2
    }).toArray
  }

  /**
    * Calculates the neighbour intersecting space between subregions
    *
    * @param subRegion   An array of array of subclusters
    *                    and their individual elements
    * @param intersectingNbds   An array of array of integers,
    *                    representing the neighbour indices
    *                    for the intersecting subregions
    * @return An Array of intersecting subspaces and the
    *         indices of the subregion for which neighbour
    *         subspace is calculated
    */
  private[this] def intersectingSpace(
                                       subRegion: Array[(Array[Int], Int)],
                                       intersectingNbds: Array[Array[Int]]
                                     ): Array[(Array[Int], (Int, Int))] = {

    val intSpace = for {
      i <- subRegion.indices
      // Starting j at i includes self pairs. mergedRegionCondition returns those unchanged, which
      // keeps unmerged regions in the output.
      j <- i until subRegion.length
    } yield {
      intersectingSpaceValidity(
        subRegion(i)._1,
        subRegion(j)._1,
        intersectingNbds
      )
    }
    // The pair ids are generated in the same loop order as intSpace, so the zip aligns each space
    // with its pair.
    val subRegionIds = for (i <- subRegion.indices;
                            j <- i until subRegion.length
    ) yield {
      (subRegion(i)._2, subRegion(j)._2)
    }
    intSpace.zip(subRegionIds).toArray
  }

  /**
    * Finds the intersecting neighbours between two regions
    *
    * @param subRegion1 array of indexes denoting a subregion
    * @param subRegion2 array of indexes denoting a subregion
    * @param intNbd     array of intersecting subspace between regions
    * @return Array of intersecting subspace for a pair of subregion
    */
  private[this] def intersectingSpaceValidity(
                                               subRegion1: Array[Int],
                                               subRegion2: Array[Int],
                                               intNbd: Array[Array[Int]]
                                             ): Array[Int] = {

    // An item with no mutual neighbours has an empty set, which is a subset of any region, so such
    // an item always counts as part of the intersecting space.
    val space1: IndexedSeq[Int] = for (i <- subRegion1
                                       if intNbd(i).toSet.subsetOf(subRegion2.toSet)) yield i
    val space2: IndexedSeq[Int] = for (i <- subRegion2
                                       if intNbd(i).toSet.subsetOf(subRegion1.toSet)) yield i
    val space = space1 ++ space2
    space.toArray.distinct
  }

  /**
    * Merges the neighbouring subregions and their indices
    * based on the maximum exponent sum of the distances
    * in neighbouring
    *
    * @param subRegion           An array of subclusters
    *                            and their individual elements
    * @param intersectingRegions An Array of intersecting subspaces
    *                            and the indices of the subregion
    *                            for which neighbour subspace is calculated
    * @param distMatrix          An n x n  array of distances.
    * @return A List of final clusters without their cluster indices
    */
  private[this] def mergeSubRegions(
                                     subRegion: Array[(Array[Int], Int)],
                                     intersectingRegions: Array[(Array[Int], (Int, Int))],
                                     distMatrix: DenseMatrix[Double]
                                   ): Array[(Array[Int], (Int, Int))] ={
    val mergedRegions = for {
      intS <- intersectingRegions
    } yield {
      mergedRegionCondition(intS, intersectingRegions, distMatrix, subRegion)
    }
    // Non-merged pairs carry empty arrays and are dropped here. Self pairs are kept because
    // subregions always have members.
    mergedRegions.filter(x => x._1.length > 0)
  }

  /**
    * Decides whether a pair of subregions is merged; returns the merged
    * elements, an empty array when not merged, or the region itself for a self pair
    */
  private[this] def mergedRegionCondition(
                                           intRegion: (Array[Int], (Int, Int)),
                                           intersectingRegions: Array[(Array[Int], (Int, Int))],
                                           distMatrix: DenseMatrix[Double],
                                           subRegion: Array[(Array[Int], Int)]
                                         ): (Array[Int], (Int, Int)) = {
    // A self pair returns the region's own members so that it survives the length filter in
    // mergeSubRegions.
    if (intRegion._2._1 != intRegion._2._2) {
      val inSMaxPeak = if (intRegion._1.length > 0) {
        matrixElementExpSum(intRegion._1, distMatrix, intRegion._1.length)
      } else {
        //zero density for empty intersecting space
        0
      }
      // When the intersecting space is empty, cardinality is 0, so rho1 and rho2 become 0/0 = NaN.
      // The comparison on the next condition is then false, so that pair is never merged.
      val rho1 = matrixElementExpSum(
        subRegion.filter(_._2 == intRegion._2._1)(0)._1,
        distMatrix,
        intRegion._1.length
      )
      val rho2 = matrixElementExpSum(
        subRegion.filter(_._2 == intRegion._2._2)(0)._1,
        distMatrix,
        intRegion._1.length
      )
      val cond = inSMaxPeak > math.min(rho1, rho2)
      val densityRatio1 = rho1 / rho2
      val densityRatio2 = rho1 / rho2
      // blockRegions lives on the instance and is only appended to. A region that has merged once
      // can never merge again, including in later calls, and the order of the pairs decides which
      // merge wins.
      if(cond & (!blockRegions.contains(intRegion._2._1) && !blockRegions.contains(intRegion._2._2))){
        // For example, rho1 = 0.6 and rho2 = 0.8 give a ratio of exactly 0.75, which merges.
        if(densityRatio1 >= mergeThreshold || densityRatio2 >= mergeThreshold){
          blockRegions = blockRegions :+ intRegion._2._1
          blockRegions = blockRegions :+ intRegion._2._2
          (subRegion.filter(_._2 == intRegion._2._1)(0)._1 ++
            subRegion.filter(_._2 == intRegion._2._2)(0)._1,
            intRegion._2
          )
        } else{
          (Array(), intRegion._2)
        }
      }else{
        (Array(), intRegion._2)
      }

    } else {
      (subRegion.filter(_._2 == intRegion._2._1)(0)._1, intRegion._2)
    }
  }

  /**
    * Selects minimum of the summation of matrix elements exponents
    *
    * @param singleSubRegion The array of element belonging to a
    *                        single Sub Region
    * @param distMatrix  An n x n  array of distances.
    * @param cardinality     Number of elements over which summation
    *                        should be done
    * @return minimum value of summation of exponent
    *         of matrix elements
    */
  private[this] def matrixElementExpSum(
                                         singleSubRegion: Array[Int],
                                         distMatrix: DenseMatrix[Double],
                                         cardinality: Int
                                       ): Double = {

    var sums = scala.collection.immutable.Vector[Double]()
    for (i <- singleSubRegion) {
      // For each member, this sums exp(-d) over its cardinality nearest members in the region and
      // takes the minimum over members divided by cardinality. For example, a row with distances 0
      // and 1 and cardinality 2 gives (1 + 0.368) / 2 ≈ 0.684.
      val s = singleSubRegion.map(distMatrix(i, ::).t.toArray)
        .sorted.slice(0, cardinality)
        .map(x => math.exp(-1 * x)).sum
      sums = sums :+ s
    }
    sums.toArray.min / cardinality

  }

  /**
    * Generates the final clusters after merging
    *
    * @param rawFinalClusters List of individual elements
    *                         and the merged subcluster ids
    * @return List of elements and their final cluster id
    */
  private[this] def finalClusters(
                                   rawFinalClusters: Array[(Array[Int], (Int, Int))]
                                 ): Array[(Int, Array[Int])] = {
    val properMerged = (for (i <- rawFinalClusters.indices) yield {
      // This keeps only the (a, b) pairs that were actually merged. Self pairs are handled
      // separately below.
      if (rawFinalClusters.map(_._2).map(_._1).toSeq(i) != rawFinalClusters.map(_._2).map(_._2).toSeq(i)) {
        Array(rawFinalClusters.map(_._2).map(_._1).toSeq(i), rawFinalClusters.map(_._2).map(_._2).toSeq(i))
      }
      else {
        Array()
      }
    }).toArray

    val e1 = properMerged.filter(_.length > 0)
    val e2 = e1.map(x => (x(0), x(1)))

    /** Adding cluster ids for properly merged clusters */
    val clusterIds2 = for (i <- e1.indices) yield {
      (i + 1) * 10000
    }

    /** Fetching self merged clusters without merged clusters */
    val selfMerged = (for (i <- rawFinalClusters.indices) yield {
      if (rawFinalClusters.map(_._2).map(_._1).toSeq(i) == rawFinalClusters.map(_._2).map(_._2).toSeq(i)) {
        Array(rawFinalClusters.map(_._2).map(_._1).toSeq(i), rawFinalClusters.map(_._2).map(_._2).toSeq(i))
      }
      else {
        Array()
      }
    }).toArray

    val s1 = selfMerged.filter(_.length > 0)
    var s3 = s1.map(x => (x(0), x(1)))
    // Self pairs whose region took part in any merge are removed, so no item is reported twice.
    for (el <- e2) {
      s3 = s3.filter(_._1 != el._1)
      s3 = s3.filter(_._1 != el._2)
    }

    /** Final cluster ids */
    val clusterIds1 = s3.map(_._1)

    /** Fetching elements of clusters */
    val cluster1 = s3.map(el => rawFinalClusters(rawFinalClusters.map(_._2).indexOf(el))._1)
    // indexOf finds the pair's entry, and each (i, j) pair occurs only once in the input.
    val cluster2 = e2.map(el => rawFinalClusters(rawFinalClusters.map(_._2).indexOf(el))._1)
    val cluster = cluster1 ++ cluster2
    val clusterIds = clusterIds1 ++ clusterIds2
    // Ids and member arrays are both concatenated with self-merged first and merged second, so the
    // zip pairs them correctly. Merged clusters are numbered 10000, 20000 and so on, while the
    // others keep their centre's row index.
    clusterIds.zip(cluster)
  }
}

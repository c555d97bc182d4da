/*
 * Builds Spark UDFs over array columns: string substitution, n-grams, counting, set operations,
 * overlap scoring, zipping, slicing and subset generation. Most generic members take a TypeTag so
 * that udf can derive the Spark type of the input and output columns. The set helpers
 * intersectArray, unionArray and diffArray hold the shared logic. The paired Cols and WithCol UDFs
 * call them, either with both arrays taken from columns or with one array fixed when the UDF is
 * built. Results are rebuilt as typed arrays through a ClassTag made from the TypeTag.
 */
package ai.couture.obelisk.commons.utils.arrayutil

import ai.couture.obelisk.commons.Constants.REGEX_PATTERN
import ai.couture.obelisk.commons.functions.SimilarityScores
import org.apache.spark.sql.functions.udf

import scala.collection.mutable.WrappedArray
import scala.reflect.ClassTag
import scala.reflect.runtime.universe._

object Array1D {

  /**
    * Replace words in array of strings
    * @param substitutions Array of (regular expression,substitutions) tuples
    */
  def strReplaceInArray(substitutions: Seq[(String, String)])
    = udf((arr: Seq[String]) => {
      // A null input array yields this empty Seq; null and empty strings are dropped before any
      // substitution.
      var substitutedArray:Seq[String] = Seq()

      if(arr!=null) {
        substitutedArray = arr.filter(x => x!=null && x.nonEmpty)

        // Substitutions are applied in order, each to the previous output, so ("a","b") then
        // ("b","c") turns "a" into "c".
        substitutions.foreach{s=>{
          substitutedArray = substitutedArray.map(x => x.replaceAll(s._1, s._2))
        }}
      }
      substitutedArray
    })

  def scoreCosine[T: Numeric: TypeTag] = udf( (feature1 : WrappedArray[T], feature2:WrappedArray[T]) => {SimilarityScores.scoreCosine(feature1, feature2)})

  def generateNGrams[T: TypeTag](n: Int) = udf((array: Seq[T]) => {
    var ngrams: Seq[Seq[T]] = Seq()

    // For [x,y,z] and n=2 this gives [x],[y],[z],[x,y],[y,z]: all grams of length 1 first, then
    // length 2, each by start position; n above the array size is capped.
    for (i <- 1 to math.min(n, array.size)) {   // to include last element
      for (j <- 0 to array.size - i) { // to include first element
        ngrams = ngrams :+ array.slice(j, i + j)
      }
    }
    ngrams
  })

  def flattenArrayUsingOr
  = udf((isCategories: Seq[Boolean]) => {
    isCategories.reduce(_ | _)
  })

  def arrayDistinct[T: TypeTag]
  = udf((arr: WrappedArray[T]) => {
    arr.distinct
  })

  def arrayDistinctWithCounts[T: TypeTag]
  = udf((arr: WrappedArray[T]) => {
    // Equal elements are grouped and counted, each pair becomes (count, element), and pairs are
    // sorted by descending count.
    arr.groupBy(identity).
      map{case (category, occurrences)=> (category, occurrences.length)}.toList.
      map{case (key,value) => (value,key)}.
      sortBy(-_._1)
  })

  // The ClassTag for the result array is built from the TypeTag's runtime class
  def intersectArray[T: TypeTag](a: WrappedArray[T], b: WrappedArray[T])
  = (a.toSet intersect b.toSet).toArray(ClassTag[T](typeTag[T].mirror.runtimeClass(typeTag[T].tpe)))

  def intersectArrayCols[T](implicit tag: TypeTag[T])
  = udf((a: WrappedArray[T], b: WrappedArray[T]) => intersectArray[T](a, b))

  /**
   * The fixed array a is captured when the UDF is built, so only b varies per row.
   */
  def intersectArrayWithCol[T: TypeTag](a: WrappedArray[T])
  = udf((b: WrappedArray[T]) => intersectArray[T](a, b))

  def unionArray[T: TypeTag](a: WrappedArray[T], b: WrappedArray[T])
  = (a.toSet union b.toSet).toArray(ClassTag[T](typeTag[T].mirror.runtimeClass(typeTag[T].tpe)))

  def unionArrayCols[T](implicit tag: TypeTag[T])
  = udf((a: WrappedArray[T], b: WrappedArray[T]) => unionArray[T](a, b))

  def unionArrayWithCol[T: TypeTag](a: WrappedArray[T])
  = udf((b: WrappedArray[T]) => unionArray[T](a, b))

  val calculateIoU = udf((arr1:Seq[String], arr2:Seq[String])=>{
    var res = 0

    // A null array on either side gives 0, as does one empty array; two empty arrays give 100.
    if(arr2 != null && arr1 != null) {
      if(arr1.isEmpty && arr2.isEmpty)
        res = 100
      else
        // Scores are integer percentages that truncate, so {a,b} against {b,c} gives 1*100/3 = 33.
        res = (arr1.toSet intersect arr2.toSet).size * 100 / (arr1.toSet union arr2.toSet).size
    }else{
      res = 0
    }
    res
  })

  def concatArrayCols[T](implicit tag: TypeTag[T])
  = udf((a: WrappedArray[T], b: WrappedArray[T]) => a ++ b)

  def concatArrayWithCol[T : TypeTag](a: WrappedArray[T])
  = udf((b: WrappedArray[T]) => a ++ b)

  /**
   * A null on either side gives null; otherwise the set difference, so duplicates in a collapse.
   */
  def diffArray[T: TypeTag](a: WrappedArray[T], b: WrappedArray[T])
  = if(a!=null){
    if(b!=null)
      (a.toSet diff b.toSet).toArray(ClassTag[T](typeTag[T].mirror.runtimeClass(typeTag[T].tpe)))
    else
      null
  }else{
    null
  }

  def diffArrayCols[T](implicit tag: TypeTag[T])
  = udf((a: WrappedArray[T], b: WrappedArray[T]) => {
    if(a!=null){
      if(b!=null)
        diffArray[T](a, b)
      else
        null
    }else{
      null
    }
  })

  def diffArrayWithCol[T: TypeTag](a: WrappedArray[T])
  = udf((b: WrappedArray[T]) => {
    diffArray[T](a, b)
  })

  def diffColWithArray[T: TypeTag](b: WrappedArray[T])
  = udf((a: WrappedArray[T]) => diffArray[T](a, b))

  def zipArrayCols[T](implicit tag: TypeTag[T])
  = udf((xs:WrappedArray[T], ys:WrappedArray[T]) => xs.zip(ys))

  /**
   * This overload lets the two arrays hold different types; zip stops at the shorter array.
   */
  def zipArrayCols[T, T1](implicit tag: TypeTag[T], tag1: TypeTag[T1])
  = udf((xs:WrappedArray[T], ys:WrappedArray[T1]) => xs.zip(ys))

  def zipWithIndex[T](implicit tag: TypeTag[T])
  = udf((arr : WrappedArray[T]) => arr.zipWithIndex)

  def arrayContainsAnotherCol[T](implicit tag: TypeTag[T]) = udf((array: Seq[T], element:T) => array.contains(element))

  val allStringsNumeric = udf((words : Seq[String]) => words.map(_.matches(REGEX_PATTERN.IS_FLOAT)).reduce(_ & _))

  /**
   * reverse.tail drops the last element, so only the elements before it are checked.
   */
  val headStringsNumeric = udf((words : Seq[String]) => words.reverse.tail.map(_.matches(REGEX_PATTERN.IS_FLOAT)).reduce(_ & _))

  def lastElement[T](implicit tag: TypeTag[T]) = udf((words : Seq[T]) => words.last)

  def slice[T](implicit tag: TypeTag[T]) = udf((array : Seq[T], from:Int, to:Int) => array.slice(from, to))

  /**
   * A K larger than the array returns the whole array.
   */
  def sliceTopK[T](implicit tag: TypeTag[T]) = udf((arr: WrappedArray[T], K: Int) => arr.take(K))

  def findAllSubsets[T : TypeTag: ClassTag] = udf((arr: Seq[T]) => {
    assert(arr.length<32, "Array length must be less than 32 for subset generation using bit manipulation.") //because binary and Int has only 32 bits
    val n = arr.length
    // Calculate the total number of subsets, which is 2^n
    val totalSubsets = 1 << n

    // Generate all subsets using bit manipulation
    val subsets = for {
      i <- 1 until totalSubsets // Start from 1 to exclude the empty subset
    } yield {
      var subset = Array[T]()
      for (j <- 0 until n) {
        // Bit j of i selects arr(j), so for [p,q,r] the mask i=5 (binary 101) gives [p,r].
        if ((i & (1 << j)) != 0) {
          subset :+= arr(j)
        }
      }
      subset.toSeq
    }

    // Converting to a Set merges equal subsets that arise from repeated elements, so [p,p] yields
    // [p] once and [p,p].
    subsets.toSet.toSeq
  })

}

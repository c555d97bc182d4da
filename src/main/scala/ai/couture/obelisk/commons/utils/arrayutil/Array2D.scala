package ai.couture.obelisk.commons.utils.arrayutil

import org.apache.spark.sql.Row
import org.apache.spark.sql.functions._

import scala.reflect.runtime.universe._

object Array2D {

  /**
   * Flattens an array of arrays into a single array of distinct elements.
   */
  def flattenArray[T](implicit tag: TypeTag[T]) = udf {
    // distinct keeps each element's first occurrence.
    arr: Seq[Seq[T]] => arr.flatten.distinct
  }

  /**
   * Given an array of array, this function returns the intersection of all the sub-arrays.
   *
   * | grp_id | arr                              |     | grp_id | arr       |
   * |--------|----------------------------------|     |--------|-----------|
   * | grp_1  | [[a, b, c, d, 5], [a, b], [b, z]]| --> | grp_1  | [b]       |
   * | grp_2  | [[10, 11, 12], [10], [10, 13]]   |     | grp_2  | [10]      |
   */
  def flattenArrayUsingIntersect[T](implicit tag: TypeTag[T]) = udf {
    // Reducing an empty outer array throws an UnsupportedOperationException. Elements stay in the
    // first sub-array's order, and repeats survive only as often as every sub-array holds them.
    arr: Seq[Seq[T]] => arr.reduce((x, y) => x.intersect(y))
  }

  /**
   * Given an array of (value:T, name:String) pairs, it aggregates the values having the same name.
   *
   * @param valueIndex the position index of the value element
   * @param nameIndex the position index of the name element
   * @tparam T value type
   */
  def aggregateValuesByName[T](valueIndex: Int = 0, nameIndex: Int = 1)(implicit tag: TypeTag[T], num: Numeric[T], ordering: Ordering[T]) = udf {
    // Yields (sum, name) pairs with the largest sum first. Names with equal sums come out in no
    // fixed order, since groupBy's order is unspecified.
    categories: Seq[Seq[Row]] => {
      categories.flatten.map(row => {
        val value = row.getAs[T](valueIndex)
        val name = row.getString(nameIndex)
        (value, name)
      }).groupBy(_._2).mapValues(_.map(_._1).sum(num)).toSeq.map(_.swap).sortBy(_._1)(ordering.reverse)
    }
  }
}

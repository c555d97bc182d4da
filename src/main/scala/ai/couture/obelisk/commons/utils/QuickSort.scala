/*
 * Sorts the products array in place with quicksort, placing a before b when nodeMap holds "a_b".
 * Set toSort first; sort returns that same array.
 */
package ai.couture.obelisk.commons.utils

import scala.collection.immutable.HashSet

class QuickSort(val nodeMap: HashSet[String]) extends Serializable{
  var products:Array[String] = Array()

  def toSort = products

  def toSort_=(input:Array[String]){
    this.products = input
  }

  def swap(i:Int,j:Int) {
    val temp = products(i)
    products(i) = products(j)
    products(j) = temp
  }

  def sort: Array[String] = {
    sortUtil(0, products.length)
    products
  }

  /**
   * high is exclusive, so sort passes products.length.
   */
  def sortUtil(low:Int,high:Int) {
    if(low < high){
      val inter = partition(low,high)
      sortUtil(low,inter)
      sortUtil(inter+1,high)
    }
  }

  /**
   * Moves elements that go before the pivot products(low) to its left, then returns the pivot's
   * final index.
   */
  def partition(low:Int ,high:Int):Int = {
    val pivot = products(low)
    var i = low
    var j = low
    while (j < high){
      if(nodeMap.contains( products(j) +"_" +pivot)) {
        i = i+1
        swap(i,j)
      }
      j = j+1
    }
    swap(low,i)
    i
  }

}

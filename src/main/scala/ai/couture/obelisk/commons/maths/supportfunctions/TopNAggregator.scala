/*
 * Every reduce and merge step rebuilds a BoundedPQ from the buffer plus the new pairs. The buffer
 * therefore holds at most count pairs, kept greatest first, and finish returns it as is.
 */
package ai.couture.obelisk.commons.maths.supportfunctions

import org.apache.spark.sql.Encoder
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder
import org.apache.spark.sql.expressions.Aggregator

/** Aggregates (id, otherID, score) rows into the count greatest (otherID, score) pairs by the ordering, greatest first. */
class TopNAggregator(count: Int, ord: Ordering[(Long, Float)])
  extends Aggregator[(Long, Long, Float), Seq[(Long, Float)], Seq[(Long, Float)]] {

  private def top(pairs: Seq[(Long, Float)]): Seq[(Long, Float)] = {
    val pq = new BoundedPQ(count, ord)
    pairs.foreach(pq += _)
    // The queue iterates in heap order, so the reversed ordering is what puts the greatest pair
    // first.
    pq.toSeq.sorted(ord.reverse)
  }

  override def zero: Seq[(Long, Float)] = Seq.empty

  /**
   * Only the row's (otherID, score) enters the buffer; a._1 is dropped.
   */
  override def reduce(b: Seq[(Long, Float)], a: (Long, Long, Float)): Seq[(Long, Float)] = top(b :+ (a._2 -> a._3))

  override def merge(b1: Seq[(Long, Float)], b2: Seq[(Long, Float)]): Seq[(Long, Float)] = top(b1 ++ b2)

  override def finish(reduction: Seq[(Long, Float)]): Seq[(Long, Float)] = reduction

  override def bufferEncoder: Encoder[Seq[(Long, Float)]] = ExpressionEncoder[Seq[(Long, Float)]]()

  override def outputEncoder: Encoder[Seq[(Long, Float)]] = ExpressionEncoder[Seq[(Long, Float)]]()
}

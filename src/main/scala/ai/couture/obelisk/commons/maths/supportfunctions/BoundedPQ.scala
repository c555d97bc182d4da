package ai.couture.obelisk.commons.maths.supportfunctions

import scala.collection.JavaConverters._

/** Priority queue that keeps the maxSize greatest entries by the given ordering. */
class BoundedPQ(maxSize: Int, ord: Ordering[(Long, Float)]) extends Iterable[(Long, Float)] with Serializable {
  // the head of the underlying queue is the least entry kept, the first to be replaced
  private val underlying = new java.util.PriorityQueue[(Long, Float)](math.max(maxSize, 1), ord)

  def +=(elem: (Long, Float)): this.type = {
    if (underlying.size < maxSize) underlying.offer(elem)
    else if (maxSize > 0 && ord.gt(elem, underlying.peek)) {
      underlying.poll()
      underlying.offer(elem)
    }
    this
  }

  override def iterator: Iterator[(Long, Float)] = underlying.iterator.asScala

  def clear(): Unit = underlying.clear()
}

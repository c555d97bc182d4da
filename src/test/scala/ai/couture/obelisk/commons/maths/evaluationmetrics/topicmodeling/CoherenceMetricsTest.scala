/*
 * Runs CoherenceMetrics.coherenceMetrics in "intrinsic" and "Extrinsic" mode on a four-document
 * corpus and two two-word topics. It checks the averaged score against log2 formulas built from
 * the document counts.
 */
package ai.couture.obelisk.commons.maths.evaluationmetrics.topicmodeling

import ai.couture.TestSpark
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CoherenceMetricsTest {
  import TestSpark.spark.implicits._

  // Document frequencies: a 3, b 3, c 2; pairs (a,b) 2, (a,c) 2, (b,c) 1; 4 documents.
  private val corpus = Seq(Seq("a", "b", "c"), Seq("a", "b"), Seq("a", "c"), Seq("b")).toDF("topicDescription")
  private val topics = List(Seq(Seq("a", "b"), Seq("c", "b")).toDF("topicWords"))

  @Test def intrinsicAndExtrinsic(): Unit = {
    // Base-2 log, to match the closed forms in the expected values.
    val log2 = (x: Double) => math.log(x) / math.log(2)
    val intrinsic = CoherenceMetrics.coherenceMetrics(corpus, topicWordsWeight = topics, evaluationMetric = "intrinsic").head
    // Column 0 holds 2, the number of topics scored.
    assertEquals(2L, intrinsic.getLong(0))
    // (log2((2+1)/3) + log2((1+1)/3)) / 2 topics
    assertEquals((log2(1.0) + log2(2.0 / 3)) / 2, intrinsic.getDouble(1), 1e-9)
    val extrinsic = CoherenceMetrics.coherenceMetrics(corpus, topicWordsWeight = topics, evaluationMetric = "Extrinsic").head
    // (log2((2*4+1)/(3*3)) + log2((1*4+1)/(3*2))) / 2
    assertEquals((log2(1.0) + log2(5.0 / 6)) / 2, extrinsic.getDouble(1), 1e-9)
  }
}

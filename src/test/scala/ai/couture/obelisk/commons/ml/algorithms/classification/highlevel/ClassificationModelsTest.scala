package ai.couture.obelisk.commons.ml.algorithms.classification.highlevel

import ai.couture.TestSpark
import org.apache.spark.ml.Estimator
import org.apache.spark.ml.linalg.Vectors
import org.apache.spark.sql.DataFrame
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ClassificationModelsTest {
  import TestSpark.spark.implicits._

  // Label 1 for x above 5, three rows per x (LightGBM bins hold at least 3 rows):
  // every model should reproduce the labels it was trained on.
  private val data = (for (x <- 1 to 10; _ <- 1 to 3) yield x).map(x => (Vectors.dense(x.toDouble), if (x > 5) 1.0 else 0.0))
    .toDF("features", "label")

  private def predictions(estimator: Estimator[_]): Seq[Double] = {
    val model = estimator.fit(data).asInstanceOf[org.apache.spark.ml.Model[_]]
    model.transform(data).orderBy("features").select("prediction").as[Double].collect().toSeq
  }

  @Test def everyFactoryFitsAndPredicts(): Unit = {
    val models = new ClassificationModels()
    val labels = data.orderBy("features").select("label").as[Double].collect().toSeq
    assertEquals(labels, predictions(models.logisticClassification()))
    assertEquals(labels, predictions(models.randomForestClassification()))
    assertEquals(labels, predictions(models.SVMClassification()))
    assertEquals(labels, predictions(models.XGBosstClassification()))
    // LightGBM's default leaf size (20 rows) is larger than the data
    assertEquals(labels, predictions(models.lightGBMClassification().setMinDataInLeaf(1).setMinSumHessianInLeaf(0)))
  }
}

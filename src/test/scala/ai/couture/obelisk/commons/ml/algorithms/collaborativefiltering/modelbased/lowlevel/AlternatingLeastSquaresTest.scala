/*
 * Fits AlternatingLeastSquares through its chained setters on seven ratings. It then checks the
 * saved model, the user and item factor frames, top-k recommendations in both directions, and the
 * top-k items a user has not rated.
 */
package ai.couture.obelisk.commons.ml.algorithms.collaborativefiltering.modelbased.lowlevel

import ai.couture.TestSpark
import org.apache.spark.ml.recommendation.ALSModel
import org.apache.spark.sql.Row
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class AlternatingLeastSquaresTest {
  import TestSpark.spark.implicits._

  @Test def fitFactorsAndTopK(): Unit = {
    val dir = TestSpark.tempDir()
    // user 0 rated items 0, 1, 2; user 1 items 1, 2; user 2 items 0, 3
    val ratings = Seq((0, 0, 5f), (0, 1, 4f), (0, 2, 1f), (1, 1, 5f), (1, 2, 2f), (2, 0, 3f), (2, 3, 5f)).toDF("user", "item", "rating")
    // Rank 2 with 2 user blocks and 2 item blocks keeps the job small. Checkpoints every 2
    // iterations go under the temp folder, and the fitted model is saved to dir/model.
    val als = new AlternatingLeastSquares().setUserColumn("user").setItemColName("item").setRatingsColName("rating")
      .setUserItemInteractionMatrix(ratings).setRankLatentFactors(2).setMaxIterations(4).setCheckPointInterval(2)
      .setNumUserBlocks(2).setNumItemBlocks(2).setCheckPointDirPath(dir + "/checkpoints").setModelSavePath(dir + "/model")
    // fitALS reports success as a Boolean, and the model it saved can then be reloaded on its own.
    assertTrue(als.fitALS())
    assertEquals(3, ALSModel.load(dir + "/model").userFactors.count())

    // Each of the 3 users has a factor vector whose length equals the rank, 2.
    assertEquals(Seq(2, 2, 2), als.getUserLatentFeatures().select("features").as[Seq[Float]].collect().map(_.length).toSeq)
    assertEquals(4, als.getItemLatentFeatures().count())
    assertTrue(als.getTopKUsersForItems(2).select("recommendations").as[Seq[(Int, Float)]].collect().forall(_.length == 2))
    assertTrue(als.getTopKItemsForUsers(3).select("recommendations").as[Seq[(Int, Float)]].collect().forall(_.length == 3))
    // k = 1 keeps only the best-ranked unrated item of each user
    val seen = Map(0 -> Set(0, 1, 2), 1 -> Set(1, 2), 2 -> Set(0, 3))
    // The reference asks for all 4 items per user and drops the rated ones. For example, user 0
    // rated items 0, 1 and 2, so only item 3 can remain.
    val best = als.getTopKItemsForUsers(4).as[(Int, Seq[(Int, Float)])].collect()
      .map { case (u, recs) => u -> recs.map(_._1).filterNot(seen(u)).take(1) }.toMap
    val unseen = als.getTopKUnInteractedItemsForUsers(1).collect().map(r => r.getInt(0) -> r.getSeq[Row](1).map(_.getInt(0))).toMap
    assertEquals(best, unseen)
  }
}

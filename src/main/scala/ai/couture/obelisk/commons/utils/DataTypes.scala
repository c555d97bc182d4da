/*
 * Alias for a mutable map from string-array keys to Spark ML models.
 */
package ai.couture.obelisk.commons.utils

import org.apache.spark.ml.Model

import scala.collection.mutable.Map

object DataTypes {

  type GroupModel = Map[Array[String], Model[_]]
}

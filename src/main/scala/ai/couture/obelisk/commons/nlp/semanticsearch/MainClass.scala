/*
 * Entry point whose main binds a local string and then returns.
 */
package ai.couture.obelisk.commons.nlp.semanticsearch

object MainClass {
  def main(args: Array[String]): Unit = {
    val token = "shirts"
  }
}

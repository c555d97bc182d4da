/*
 * Reads the task arguments from the first command-line argument and runs the execute method of the
 * user-feature task named by their methodID. Each task gets the same parsed arguments object. Only
 * args(0) is read, and any further arguments are ignored.
 */
package ai.couture.discovery

import ai.couture.discovery.legos.UserFeatureExtraction._
import ai.couture.obelisk.commons.io.ArgumentParserUtils
import org.apache.log4j.Logger

object MainClass  {

  /*
  Description:
  This is the main class which picks the object based on the input passed.
   */
  def main(args: Array[String]): Unit = {
    val logManager: Logger = org.apache.log4j.LogManager.getRootLogger
    val parser = new ArgumentParserUtils
    // args(0) must be present: with no arguments this throws ArrayIndexOutOfBoundsException before
    // any task is chosen.
    val taskArgs = parser.getArgs(args(0))
    val objPicker = taskArgs.methodID
    val objAttr = taskArgs

    // Calling tasks
    objPicker match {
      case "LifeTimeOrderValue" => LifeTimeOrderValue.execute(objAttr)
      case "TotalNoOfReturns" => TotalNoOfReturns.execute(objAttr)
      case "AverageBagValue" => AverageBagValue.execute(objAttr)
      case "TotalValueOfReturn" => TotalValueOfReturn.execute(objAttr)
      case "AveragePercentageDiscount" => AveragePercentageDiscount.execute(objAttr)
      case "AverageCartToCheckoutTime" => AverageCartToCheckoutTime.execute(objAttr)
      case "TotalNoOfCategories" => TotalNoOfCategories.execute(objAttr)
      case "AverageIntervalOrders" => AverageIntervalOrders.execute(objAttr)
      case "AttributeAffinity" => AttributeAffinity.execute(objAttr)
      case "OrderFrequencyPerWeek" => OrderFrequencyPerWeek.execute(objAttr)
      case "UnionAllFeatures" => UnionAllFeatures.execute(objAttr)
      case "AttributeRecommendation" => AttributeRecommendation.execute(objAttr)
      // An unknown methodID only logs an error, so main returns normally without running any task.
      case _ => logManager.error("CTR102:" + " " + "No valid process selected")
    }
  }
}

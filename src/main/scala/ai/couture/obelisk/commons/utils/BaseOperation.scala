/*
 * Declares an operation contract with abstract load, transformation and save steps, plus empty
 * hooks that can be overridden.
 */
package ai.couture.obelisk.commons.utils
import ai.couture.obelisk.commons.io.{ApplicationArgs, ArgumentsSetterUtils}

trait BaseOperation extends ArgumentsSetterUtils {

  /**
   * Abstract var, so each concrete operation must define it as mutable.
   */
  var taskConfigs: ApplicationArgs

  /**
   * setArguments and test default to no-ops.
   */
  def execute(taskConfigsP: ApplicationArgs): Unit

  def setArguments(): Unit = {}

  def load(): Unit

  def doTransformations(): Unit

  def test(): Unit = {}

  def save(): Unit

}

/*
 * Runs a task as a fixed pipeline: execute stores the configs, calls setArguments, reads the test
 * flag, then runs load, doTransformations, an optional test and save, rechecking _skipTask before
 * each stage so a stage can stop the ones after it. runTestCases gathers pass/fail results and
 * fails the task when any case fails.
 */
package ai.couture.obelisk.commons.utils
import ai.couture.obelisk.commons.io.{ApplicationArgs, ArgumentsSetterUtils}

trait BaseBlocks extends ArgumentsSetterUtils with BaseOperation {

  var currDate = DateTimeUtil.getCurrentDate()

  var turnOnTesting: Boolean = false

  val runType = "dev"

  var _skipTask: Boolean = false

  implicit var taskConfigs: ApplicationArgs = _

  override def execute(taskConfigs: ApplicationArgs): Unit = {

    this.taskConfigs = taskConfigs

    setArguments()

    try {
      // Only the exact string "true" turns testing on; a missing key or any exception leaves it
      // false.
      turnOnTesting = if (taskConfigs.methodArgsDict.getOrElse("test", "false") == "true")
        true
      else false
    }
    catch {
      case unknown: Exception => {
        turnOnTesting = false
      }
    }

    if (!_skipTask) {
      load()

      // Rechecked because load() may have set _skipTask.
      if (!_skipTask) {
        doTransformations()
        if (!_skipTask) {
          // test() runs before save(), so a failing test assertion stops the save.
          if (turnOnTesting)
            test()
          save()
        }else{
          println("Skipping task: save()")
        }
      }
      else{
        println("Skipping task: doTransformations()")
      }
    }
    else{
      println("Skipping task: load()")
    }
  }

  /**
   * Run all required test cases and fail this task with an assertion error if test cases fail
   * @param testCases Array of (Boolean, String) -> (TestCasePass?, ErrorMsg)
   */
  def runTestCases(testCases: Array[(Boolean, String)]): Unit = {
    val success = "Success: "
    val failure = "Failure: "
    var testCaseSummary = Array[String]()
    var failedCount = 0

    for (testCase <- testCases) {
      if(testCase._1)
        testCaseSummary :+= success + testCase._2
      else {
        testCaseSummary :+= failure + testCase._2
        failedCount += 1
      }
    }

    // With three cases and two failing, the message starts "2 Testcases failed!" and then lists
    // all three with their prefixes.
    assert(failedCount == 0, s"$failedCount Testcases failed!\n" + testCaseSummary.mkString("\n"))
  }

}

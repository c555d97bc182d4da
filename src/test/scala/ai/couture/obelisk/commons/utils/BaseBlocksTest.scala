/*
 * Checks the staged task runner. execute calls setArguments, load, doTransformations, test and
 * save in that order. The test stage runs for the argument "true" but not for "True", and the run
 * stops after any stage that sets _skipTask. runTestCases returns quietly when all cases hold and
 * otherwise throws an AssertionError naming the failure count and each failing case.
 */
package ai.couture.obelisk.commons.utils

import ai.couture.obelisk.commons.io.{ApplicationArgs, ArgumentsSetterUtils}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.mutable.ArrayBuffer

class BaseBlocksTest {

  /** A task that records the stages it runs; `skipIn` names the stage that sets _skipTask. */
  class Recorder(skipIn: String) extends ArgumentsSetterUtils with BaseBlocks {
    val stages = ArrayBuffer[String]()
    /**
     * The stage is recorded before the flag is set, so the stage that skips still shows up in
     * stages.
     */
    private def stage(name: String): Unit = { stages += name; if (name == skipIn) _skipTask = true }
    override def setArguments(): Unit = stage("setArguments")
    override def load(): Unit = stage("load")
    override def doTransformations(): Unit = stage("doTransformations")
    override def test(): Unit = stage("test")
    override def save(): Unit = stage("save")
  }

  /**
   * Only the arguments map carries data here, its test entry deciding whether the test stage runs;
   * the other fields are null.
   */
  private def args(test: String) = ApplicationArgs("T", null, Map("test" -> test), null, null, null, null)

  @Test def executeRunsStagesInOrderAndStopsOnSkip(): Unit = {
    val all = new Recorder("")
    all.execute(args("true"))
    assertEquals(Seq("setArguments", "load", "doTransformations", "test", "save"), all.stages)

    val noTest = new Recorder("")
    noTest.execute(args("True"))
    // "True" differs in case from "true", so test is left out while save still runs.
    assertEquals(Seq("setArguments", "load", "doTransformations", "save"), noTest.stages)

    val skipped = new Recorder("load")
    skipped.execute(args("true"))
    // Skipping inside load ends the run before doTransformations.
    assertEquals(Seq("setArguments", "load"), skipped.stages)
  }

  @Test def runTestCasesFailsWithTheFailedCount(): Unit = {
    val task = new Recorder("")
    task.runTestCases(Array((true, "a"), (true, "b")))
    val e = assertThrows(classOf[AssertionError], () => task.runTestCases(Array((true, "a"), (false, "b"))))
    assertTrue(e.getMessage.contains("1 Testcases failed!"))
    assertTrue(e.getMessage.contains("Failure: b"))
  }
}

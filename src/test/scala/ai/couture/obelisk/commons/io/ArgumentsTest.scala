/*
 * Parses one JSON config into ApplicationArgs and checks how ArgumentParserUtils joins base
 * directories onto file names. It also checks how ArgumentsSetterUtils reads typed method
 * arguments and paths, taking the parsed config implicitly.
 */
package ai.couture.obelisk.commons.io

import ai.couture.obelisk.commons.ObeliskException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ArgumentsTest {

  private val parser = new ArgumentParserUtils
  private val setter = new ArgumentsSetterUtils

  /**
   * Base paths are trimmed and joined to each file name without a trailing slash, so " /data/ "
   * and "/x/y/" give "/data/x/y".
   */
  private implicit val configs: ApplicationArgs = parser.getArgs(
    """{"method_id": "T", "method_args_dict": {"n": "5", "bad": "x", "names": "a, b", "empty": "", "holes": "a,,b"},
      |"input_base_dir_path": " /data/ ", "output_base_dir_path": "/out/",
      |"input_filenames_dict": {"i": "/x/y/"}, "output_filenames_dict": {"o": "/out/given"}}""".stripMargin)

  @Test def getArgsJoinsBasePathsAndLeavesMissingKeysNull(): Unit = {
    assertEquals(Map("i" -> "/data/x/y"), configs.inputFileNamesDict)
    assertEquals(Map("o" -> "/out/out/given"), configs.outputFileNamesDict)
    // Input paths come first, then output paths.
    assertArrayEquals(Array[AnyRef]("/data/x/y", "/out/out/given"), parser.makeBackwardCompatible(configs).asInstanceOf[Array[AnyRef]])
    val bare = parser.getArgs("""{"method_id": "T"}""")
    assertNull(bare.methodArgsDict)
    // With no method arguments the dictionary is null, and setArgument still returns the default
    // when given these args explicitly.
    assertEquals(7, setter.setArgument[Int]("n", 7)(implicitly, bare))
    assertNull(bare.inputFileNamesDict)
    // An empty input base with a relative file name is rejected.
    assertThrows(classOf[ObeliskException], () => parser.getArgs(
      """{"method_id": "T", "input_base_dir_path": "", "input_filenames_dict": {"i": "a"}}"""))
  }

  @Test def setArgumentParsesFallsBackAndFails(): Unit = {
    assertEquals(5, setter.setArgument[Int]("n", 1))
    assertEquals(7, setter.setArgument[Int]("missing", 7))
    // The stored 5 fails this check and also the v > 5 check below, so the outcome hinges on the
    // default. The default 2 passes v < 5 and is returned, whereas the default 1 fails v > 5 and
    // that call throws.
    assertEquals(2, setter.setArgument[Int]("n", 2, (v: Int) => v < 5))
    // A comma list is split and each item trimmed. An empty value gives an empty array, while an
    // empty item between commas throws.
    assertArrayEquals(Array[AnyRef]("a", "b"), setter.setArgument[Array[String]]("names", Array("z")).asInstanceOf[Array[AnyRef]])
    assertEquals(0, setter.setArgument[Array[String]]("empty", Array("z")).length)
    assertThrows(classOf[ObeliskException], () => setter.setArgument[Int]("bad", 1))
    assertThrows(classOf[ObeliskException], () => setter.setArgument[Array[String]]("holes", Array("z")))
    assertThrows(classOf[ObeliskException], () => setter.setArgument[Int]("n", 1, (v: Int) => v > 5))
    // Char has no parser here, so the call throws.
    assertThrows(classOf[ObeliskException], () => setter.setArgument[Char]("n", 'c'))
  }

  @Test def inputAndOutputPaths(): Unit = {
    assertEquals("/data/x/y", setter.setInputPath("i"))
    val e = assertThrows(classOf[ObeliskException], () => setter.setInputPath("nope"))
    // The error message lists the known keys.
    assertTrue(e.getMessage.contains("possible keys are i"))
    assertEquals("/out/out/given", setter.setOutputPath("o", "default"))
    // A missing output key falls back to the trimmed default joined to the output base.
    assertEquals("/out/part.csv", setter.setOutputPath("missing", " /part.csv/ "))
  }
}

/*
 * Parses a JSON task configuration into a case class of optional fields, then copies it into a
 * plain form where each absent field becomes null. When both a base directory and a file-name map
 * are present, each file name is joined onto its base directory with one slash. Only the input
 * side checks that its base directory is non-empty, and that check runs before joining.
 * makeBackwardCompatible reads the maps that getArgs has already rewritten, reducing them to at
 * most one input and one output path.
 */
package ai.couture.obelisk.commons.io

import ai.couture.obelisk.commons.ObeliskException
import org.json4s.DefaultFormats
import org.json4s.jackson.JsonMethods.parse

import scala.collection.mutable

/**
 * Field names are snake_case because json4s extract matches them to JSON keys by name; a missing
 * key becomes None.
 */
case  class ApplicationArgsOpt(method_id: Option[String],
                               dag_id: Option[String],
                               method_args_dict: Option[Map[String, String]],
                               input_base_dir_path: Option[String],
                               output_base_dir_path: Option[String],
                               input_filenames_dict: Option[Map[String, String]],
                               output_filenames_dict: Option[Map[String, String]]) extends Serializable

/**
 * The two maps are vars so getArgs can replace them with joined paths after construction; null
 * marks a field absent from the JSON.
 */
case class ApplicationArgs(methodID: String,
                      dagID: String,
                      methodArgsDict: Map[String, String],
                      inputBaseDirPath: String,
                      outputBaseDirPath: String,
                      var inputFileNamesDict: Map[String, String],
                      var outputFileNamesDict: Map[String, String]) extends Serializable

class ArgumentParserUtils {

  private val pathSeparator = "/"

  def getArgs(args: String): ApplicationArgs = {
    implicit val formats = DefaultFormats
    // parse throws on malformed JSON, and extract throws when a value has the wrong shape, such as
    // a non-string in a map.
    val taskConfigsOpt = parse(args).extract[ApplicationArgsOpt]
    val taskConfigs = ApplicationArgs(taskConfigsOpt.method_id.orNull,
      taskConfigsOpt.dag_id.orNull,
      taskConfigsOpt.method_args_dict.orNull,
      taskConfigsOpt.input_base_dir_path.orNull,
      taskConfigsOpt.output_base_dir_path.orNull,
      taskConfigsOpt.input_filenames_dict.orNull,
      taskConfigsOpt.output_filenames_dict.orNull)

    // check if arguments contain valid file directory path
    if (taskConfigs.inputBaseDirPath != null && taskConfigs.inputFileNamesDict != null) {
      // The config is passed explicitly to the implicit list only so the error message can name
      // the method ID; without this check an empty base would join to paths starting at "/".
      validateDirectoryPaths(taskConfigs.inputBaseDirPath, taskConfigs.inputFileNamesDict)(taskConfigs)
      taskConfigs.inputFileNamesDict = appendBasePaths(taskConfigs.inputBaseDirPath, taskConfigs.inputFileNamesDict)
    }

    if (taskConfigs.outputBaseDirPath != null && taskConfigs.outputFileNamesDict != null) {
      // The output side has no emptiness check, so an empty output base yields paths rooted at
      // "/".
      taskConfigs.outputFileNamesDict = appendBasePaths(taskConfigs.outputBaseDirPath, taskConfigs.outputFileNamesDict)
    }

    taskConfigs
  }

  def validateDirectoryPaths(basePath: String, fileNames: Map[String, String])(implicit taskConfigs: ApplicationArgs): Unit = {
    if (basePath.isEmpty) {
      throw new ObeliskException(s"For task ${taskConfigs.methodID} baseDirectory path is empty", null)
    }
    // TODO :: fileNames should contain atleast one fileName
  }

  def appendBasePaths(basePath: String, fileNames: Map[String, String]): Map[String, String] = {
    val appendedFileNames: mutable.Map[String, String] = mutable.Map.empty
    fileNames.foreach({ case (key, value) =>
      // Example: base " /data/ " with value "/in/x.csv/" gives "/data/in/x.csv"; keys are kept
      // unchanged, and only one slash is stripped from each end.
      val appendedFilePath = basePath.trim.stripSuffix(pathSeparator) + pathSeparator + value.trim.stripSuffix(pathSeparator).stripPrefix(pathSeparator)
      appendedFileNames.put(key, appendedFilePath)
    })
    appendedFileNames.toMap
  }

  /** Gives one input and one output path: the first of its file names (getArgs has joined it to the base directory), else the base directory. */
  def makeBackwardCompatible(objAttrJson: ApplicationArgs): Array[String] = {
    var inputFilePath = ""
    if (objAttrJson.inputBaseDirPath != null)
      inputFilePath = objAttrJson.inputBaseDirPath.stripSuffix("/")
    if (objAttrJson.inputFileNamesDict != null)
      // head throws on an empty map. With several entries, which name comes first follows the
      // map's iteration order.
      inputFilePath = objAttrJson.inputFileNamesDict.values.toSeq.head

    var outputFilePath = ""
    if (objAttrJson.outputBaseDirPath != null)
      outputFilePath = objAttrJson.outputBaseDirPath.stripSuffix("/")
    if (objAttrJson.outputFileNamesDict != null)
      outputFilePath = objAttrJson.outputFileNamesDict.values.toSeq.head

    // Empty strings are skipped, so the array holds zero, one or two paths, and a lone element
    // doesn't show which side it came from.
    var objAttr = Array[String]()
    if (inputFilePath != "")
      objAttr = objAttr :+ inputFilePath
    if (outputFilePath != "")
      objAttr = objAttr :+ outputFilePath

    objAttr
  }
}

package ai.couture.obelisk.commons.io

import javax.activation.UnsupportedDataTypeException
import javax.naming.InvalidNameException

import ai.couture.obelisk.commons.ObeliskException
import ai.couture.obelisk.commons.utils.ParamValidators

import scala.reflect.runtime.{universe => ru}

/**
  * Class for extracting parameter values from the arguments.
  *
  * It can be used for extracting the input/output file path or parameters required for the task transformation,
  * it performs type-safe parsing of the value and validation for the extracted value for eg range check.
  *
  * If the user only wants to use the extracted input/output file path and their paths are provided in the config, then
  * the simplest way is to use [[setInputPath(String)]] and [[setOutputPath(String, String)]].Each of these methods
  * takes a File Key string which will be used retrieving a path string from inputFileNamesDict or outputFileNamesDict,
  * which is passed in ApplicationArgs instance.
  *
  * For cases where user requires to use parameters required for task transformation for e.g an int parameter or
  * float(or perform some check on the parameter value) then the simplest method to use is [[setArgument]]. This
  * method supports extraction for only those types for which there exists a programatic
  * way of getting it from a string instance.For e.g it can get Int from string but not java.io.File,hence
  * parameters having types such as Int,Array[Int],String,Array[String],Boolean,Array[Boolean],Float,Array[Float] etc can
  * be extracted.
  **/

class ArgumentsSetterUtils extends ParamValidators {

  private val pathSeparator="/"

  /**
    * Method for setting up the input file path.
    * @param keyValue key to be used for fetching the required file name String from the
    *                 inputFileNamesDict
    * @param taskConfigs instance of ApplicationArgs
    * @return value corresponding to a key in inputFileNamesDict
    * @see [[ApplicationArgs]]
    */
  final def setInputPath(keyValue: String)
                        (implicit taskConfigs: ApplicationArgs): String = {
    try{
      // Map.apply throws NoSuchElementException for a missing key. It is rewrapped with the list
      // of valid keys so the config error is readable.
      taskConfigs.inputFileNamesDict.apply(keyValue)
    }catch{
      case e: Throwable =>
        throw new ObeliskException(s"invalid fileKey($keyValue)" +
          s" provided,possible keys are "+
          s"${taskConfigs.inputFileNamesDict.keys.mkString(",")}",e)
    }
  }

  /**
    * Method for setting up the output file path.
    *
    * If the method finds key in outputFileNamesDict, then the corresponding value
    * is returned. If no value is found for the key, then the default file name
    * is appended to outputBaseDirPath instead.
    * @param keyValue [[String]] key to be used for fetching the required file name String from the
    *                 outputFileNamesDict
    * @param defaultFileName file name used when the key is missing
    * @param taskConfigs instance of ApplicationArgs
    * @return value corresponding to a key in outputFileNamesDict
    * @see [[ApplicationArgs]]
    */
  final def setOutputPath(keyValue: String, defaultFileName: String)
                         (implicit taskConfigs: ApplicationArgs): String = {
    import scala.util.Try
    // A missing key is not an error here: the path falls back to outputBaseDirPath joined with
    // defaultFileName.
    if(Try(taskConfigs.outputFileNamesDict.apply(keyValue)).isSuccess)
      taskConfigs.outputFileNamesDict.apply(keyValue)
    else{
      logManager.warn(s""" value for the key $keyValue is missing
                          |so output filename  is set to default($defaultFileName)""".stripMargin)
        // At most one separator is stripped on each side of the join. For example, base
        // "/data/out/" and default " part.csv/ " give "/data/out/part.csv". Only the file name is
        // trimmed.
        taskConfigs.outputBaseDirPath.stripSuffix(pathSeparator)+
          pathSeparator+defaultFileName.trim.stripSuffix(pathSeparator)
          .stripPrefix(pathSeparator)
    }
  }

  /**
    * Method for the setting up the argument for the task.
    *
    * If the method finds key in methodDict(extracted from args), then the corresponding value
    * is parsed,and validated using the validator.If no value is found for the
    * key in methodDict, or the validation of the
    * parsed value fails then default value is used,but it is validated first before using it.
    * So, make sure that default value passes the validation,If it fails then an exception
    * is thrown.
    * Supported types for the parameter value are:-
    * <ul>
    * <li>Int/Array[Int]</li>
    * <li>Long/Array[Long]</li>
    * <li>Double/Array[Double]</li>
    * <li>Float/Array[Float]</li>
    * <li>Boolean/Array[Boolean]</li>
    * <li>String/Array[String]</li>
    * <li>Short/Array[Short]</li>
    * </ul>
    *
    * <p>
    *   In case of array types provide the value as a comma separated string
    *   for eg
    * </p>
    * {{{
    *  key1,"1, 3, 4, 5, 6"  // for array of int
    *  key2,"1.0, 2.4 ,3.5" // for array of float
    *  key3,"a, b,c,d" //for array of strings
    * }}}
    * @param key [[String]] key to be used for fetching the required value [[String]] from the
    *                 methodDict
    * @param defaultValue default value to be used when no corresponding value for the key is
    *                     found in methodDict
    * @param validator validator for the parameter must be of type T=> Boolean,they can be pre-defined
    *                  or custom defined,user also can combine one or more validators to form a new one.
    *                  Also default value is that if none provided then by default value assumes
    *                  to be passing the test
    * @param taskConfigs instance of [[ApplicationArgs]]
    * @tparam T type of the argument.
    * @return value corresponding to a key in methodDict,that is of type T
    * @see [[ApplicationArgs]] [[ParamValidators]]
    */
  final def setArgument[T:ru.TypeTag](key : String, defaultValue : T,
                                      validator : T => Boolean = alwaysTrue[T])
                                 (implicit taskConfigs : ApplicationArgs): T = {

    // A key missing from methodArgsDict (or no methodArgsDict at all) falls back to the default, but
    // a value that is present and fails to parse is not replaced. parameter then throws an
    // ObeliskException, and only a failed validation leads to the default.
    val argValueOpt: Option[String] = Option(taskConfigs.methodArgsDict).flatMap(_.get(key))

    val parsedValue: T = argValueOpt match {
      case None => defaultValue
      case Some(argValue) =>
        parameter(argValue,key)
    }
    // The warning is logged after parsing, so it appears even if the default later fails
    // validation.
    if(argValueOpt.isEmpty){
      logManager.warn(s""" value for the key $key is missing
                          |so value is provided to default($defaultValue)""".stripMargin)
    }
    // The default is validated here too when the key was missing. A default that fails its own
    // validator reaches the else branch and ends in an ObeliskException.
    if(validator(parsedValue)){
      parsedValue
    }
    else{
      try{
        // This exception is caught by the handler below and wrapped in an ObeliskException, so
        // callers only ever see ObeliskException from this branch.
        if(!validator(defaultValue)) throw new Exception("Invalid default provided ".stripMargin)
        logManager.warn((s"""for the key $key in ${taskConfigs.methodID}."""+
          s"""So default value $defaultValue is set""").stripMargin)
        defaultValue
      }catch{
        case e: Throwable =>
          throw new ObeliskException(s"""for the key $key in ${taskConfigs.methodID}, default value
             |$defaultValue """.stripMargin,e)
      }
    }
  }

  //parses the String instance to a value whose type is defined by type parameter P
  private def parameter[P : ru.TypeTag](argValue: String, key :String):P = {

    val tag: ru.Type = ru.typeOf[P]

    try{

      val value: Any =
        // Each check uses =:=, which needs an exact type match, so only the listed types are
        // parsed and any other type reaches the UnsupportedDataTypeException. Scalar values are
        // not trimmed, so " 5" for Int fails, while array elements are trimmed one by one.
        if (tag =:= ru.typeOf[Double]) argValue.toDouble
        else if (tag =:= ru.typeOf[Float]) argValue.toFloat
        else if (tag =:= ru.typeOf[Long]) argValue.toLong
        else if (tag =:= ru.typeOf[Int]) argValue.toInt
        else if (tag =:= ru.typeOf[Short]) argValue.toShort
        else if (tag =:= ru.typeOf[Boolean]) argValue.toLowerCase.toBoolean
        else if (tag =:= ru.typeOf[String]) {
          if(argValue.isEmpty){
            throw new InvalidNameException()
          }else{
            argValue
          }
        }
        else if(tag =:= ru.typeOf[Array[Double]])
          // An empty string gives Array(""), and the element conversion then throws
          // NumberFormatException, so an empty numeric array cannot be given this way.
          argValue.split(",").map(_.trim.toDouble)
        else if(tag =:= ru.typeOf[Array[Float]])
          argValue.split(",").map(_.trim.toFloat)
        else if(tag =:= ru.typeOf[Array[Long]])
          argValue.split(",").map(_.trim.toLong)
        else if(tag =:= ru.typeOf[Array[Int]]) argValue.split(",").map(_.trim.toInt)
        else if(tag =:= ru.typeOf[Array[Short]]) argValue.split(",").map(_.trim.toShort)
        else if(tag =:= ru.typeOf[Array[Boolean]]) argValue.split(",").map(_.trim.toLowerCase.toBoolean)
        else if(tag =:= ru.typeOf[Array[String]]){
          // split(",") drops trailing empty pieces. "" and " " both give Array(""), which is
          // returned as an empty array. "a,,b" keeps its middle "" and is rejected, and "a,b,"
          // gives Array("a","b").
          val t: Array[String] = argValue.split(",").map(_.trim)
          if(t.sameElements(Array(""))){ //if the value provided as "" then we return empty array
            Array.empty[String]
          }else if(t.contains("")){
            throw new InvalidNameException()
          }else{
            t
          }}
        else
          throw new UnsupportedDataTypeException(s"Doesn't support $tag data type")
      // The cast is unchecked at runtime because P is erased. It holds because each branch builds
      // a value of exactly the type matched by the tag.
      value.asInstanceOf[P]
  }catch{
      // Only parse and empty-string failures get a type-specific message. errorMessage is reached
      // only for tags that passed the checks above, so its match covers every case that can get
      // there.
      case e @ (_:NumberFormatException| _:InvalidNameException| _:IllegalArgumentException) =>
        throw new ObeliskException(errorMessage(tag,key,argValue),e)
      case e: UnsupportedDataTypeException =>
        throw new ObeliskException("invalid input provided",e)
      case e: Throwable =>
        throw new ObeliskException("invalid input provided",e)
    }
  }

  private def errorMessage(tag: ru.Type, key: String, value: String): String = tag match {

    case t if t =:= ru.typeOf[Double] || t =:= ru.typeOf[Float] =>
      s""" value for the key $key should have decimal
          |value provided as string, but found ${printValue(value)}. for eg. "1.5" """.stripMargin
    case t if t =:= ru.typeOf[Long] || t =:= ru.typeOf[Int] || t =:= ru.typeOf[Short] =>
      s""" value for the key $key
          |should have integer value provided as string, but found ${printValue(value)}. for eg. "1" """.stripMargin
    case t if t =:= ru.typeOf[Boolean] =>
      s""" value for the key $key
          |should have case-insensitive boolean value provided as string, but found ${printValue(value)}.
          |Supported values are "true","false","True","False". """.stripMargin
    case t if t =:= ru.typeOf[String] =>
      s""" value for the key $key should have non-empty string,
          |but found ${printValue(value)})""".stripMargin
    case t if t =:= ru.typeOf[Array[Double]] || t =:= ru.typeOf[Array[Float]] =>
      s""" value for the key $key
          |should have decimal values separated by comma and provided as string,
          |but found ${printValue(value)}. for eg. "1.5, 2.0, 5.7" """.stripMargin
    case t if t =:= ru.typeOf[Array[Boolean]] =>
      s"""value for the key $key"should have boolean values separated by
          |comma and provided as string, but found ${printValue(value)}. for eg. "true, False, True,false" """.stripMargin
    case t if t =:= ru.typeOf[Array[String]] =>
      s""" value for the key $key should have non-empty string values
          |separated by comma and provided as string, but found ${printValue(value)}. for eg. "abc, pqr, lmn,t" """.stripMargin
    case t if t =:= ru.typeOf[Array[Long]] || t =:= ru.typeOf[Array[Int]] || t =:= ru.typeOf[Array[Short]] =>
      s""" value for the key $key should have integer values separated by comma
          |and provided as string, but found ${printValue(value)}. for eg. "1, 2, 5" """.stripMargin

  }
  /**
   * The value is wrapped in quotes so that whitespace-only input stays visible, and an empty value
   * is spelled out because an empty pair of quotes is easy to misread.
   */
  private def printValue(value: String):String = if(value.isEmpty) "empty string" else s""""${value}""""

}

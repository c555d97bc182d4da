package ai.couture.obelisk.commons.utils

import ai.couture.obelisk.commons.io.ApplicationArgs
import org.apache.log4j.{Level, LogManager}

class ParamValidators {

    /**
     * Sets the process-wide root logger to WARN each time an instance is created, which changes
     * output for every logger that inherits its level.
     */
    val logManager = LogManager.getRootLogger
    logManager.setLevel(Level.WARN)

    /**
      * No-op check that always returns true.
      */
    def alwaysTrue[T]: T => Boolean = (_: T) => true

    /**
      * Check for no invalid characters.
      */
    def checkInvalidCharacters[T](character: Char, characters: Char*): T => Boolean =
        (value: T) => {
            // The set is rebuilt on every call, and the value is checked through toString, so
            // non-string values are tested on their printed form.
            val chars = (character +: characters).toSet
            val result = !value.toString.exists(chars.contains)
            if (!result)
                logManager.warn(s"The $value contains invalid characters among ${(character +: characters).mkString(",")}")
            result
        }

    /**
      * Check for value > lowerBound
      */
    def gt[T](lowerBound: Double): T => Boolean = (value: T) => {
        // A NaN value fails this and every other bound check, since any comparison with NaN is
        // false.
        val result = getDouble(value) > lowerBound
        if (!result)
            logManager.warn(
                s""" The $value should be greater than  $lowerBound""".stripMargin)
        result
    }

    /**
     * Only Int, Long, Float and Double are accepted, and other numeric types such as Short, Byte
     * or BigDecimal throw instead of returning false. Long values above 2^53 lose precision, e.g.
     * 9007199254740993L becomes 9007199254740992.0.
     */
    private def getDouble[T](value: T): Double = {
        value match {
            case x: Int => x.toDouble
            case x: Long => x.toDouble
            case x: Float => x.toDouble
            case x: Double => x
            case _ =>
                throw new IllegalArgumentException(
                    s"Numerical Param validation failed because of unexpected input type: " +
                      s"${ value.getClass }")
        }
    }

    /**
      * Check for value >= lowerBound
      */
    def gtEq[T](lowerBound: Double)
               (implicit taskConfigs: ApplicationArgs): T => Boolean =
        (value: T) => {
            val result = getDouble(value) >= lowerBound
            if (!result)
                logManager.warn(
                    s""" The $value should be greater than equal to  $lowerBound""".stripMargin)
            result
        }

    /**
      * Check for value < upperBound
      */
    def lt[T](upperBound: Double): T => Boolean = (value: T) => {
        val result = getDouble(value) < upperBound
        if (!result)
            logManager.warn(
                s""" The $value should be less than  $upperBound""".stripMargin)
        result
    }

    /**
      * Check for value <= upperBound
      */
    def ltEq[T](upperBound: Double): T => Boolean =
        (value: T) => {
            val result = getDouble(value) <= upperBound
            if (!result)
                logManager.warn(
                    s""" The $value should be less than equal to $upperBound""".stripMargin)
            result
        }

    /**
      * Check for lowerBound <= value <= upperBound
      */
    def inRange[T](lowerBound: Double, upperBound: Double): T => Boolean =
        inRange[T](lowerBound, upperBound, lowerInclusive = true, upperInclusive = true)

    /**
      * Check for value in range lowerBound to upperBound
      *
      * @param lowerBound     The lower bound of the range
      * @param upperBound     The upper bound of the range
      * @param lowerInclusive Whether the lower bound is inclusive.
      *                       True means check for value >= lowerBound while false means value > lowerBound
      * @param upperInclusive Whether the upper bound is inclusive.
      *                       True means check for value <= upperBound while false means value < upperBound
      */
    def inRange[T](lowerBound: Double, upperBound: Double,
                   lowerInclusive: Boolean, upperInclusive: Boolean): T => Boolean =
        (value: T) => {

            val x = getDouble(value)

            // The inclusive flags pick between >= and >. With bounds 0 and 1 both exclusive, 0 and
            // 1 are rejected while 0.5 passes.
            val lowerValid = if (lowerInclusive) x >= lowerBound else x > lowerBound
            val upperValid = if (upperInclusive) x <= upperBound else x < upperBound

            val result = lowerValid && upperValid
            if (!result) {
                if (lowerInclusive && upperInclusive) {
                    logManager.warn(
                        s""" The $value should be greater than equal to $lowerBound and less than equal to
                           | $upperBound""".stripMargin)
                } else if (lowerInclusive) {
                    logManager.warn(
                        s""" The $value should be greater than equal to $lowerBound """.stripMargin)
                } else if (upperInclusive) {
                    logManager.warn(
                        s""" The $value should be less than equal to $upperBound """.stripMargin)
                }
            }
            result
        }

    /**
      * Check for value in allowed array of values.
      */
    def inArray[T](allowed: Array[T]): T => Boolean =
        (value: T) => {
            val result = allowed.contains(value)
            if (!result)
                logManager.warn(
                    s""" The $value should present in ${allowed.mkString(",")}""".stripMargin)
            result
        }

    /**
      * Specialized version of `inArray` for Java.
      */
    def inArray[T](allowed: java.util.List[T]): T => Boolean =
        (value: T) => {
            // java.util.List.contains uses equals, so a boxed Integer 1 does not match a Long 1
            // held in the list.
            val result = allowed.contains(value)
            if (!result)
                logManager.warn(
                    s""" The $value should present in ${allowed.toArray.mkString(",")}""".stripMargin)
            result
        }

    /**
      * Check that the array length is greater than lowerBound.
      */
    def arrayLengthGt[T](lowerBound: Double): Array[T] => Boolean =
        (value: Array[T]) => {
            // The length is compared as a Double, so a fractional bound such as 2.5 requires at
            // least 3 elements.
            val result = value.length > lowerBound
            if (!result)
                logManager.warn(
                    s""" The ${value.mkString(",")} should contain more than $lowerBound elements""".stripMargin)
            result
        }

}

package ai.couture.obelisk.commons.maths.statistics.descriptive.exploratorydataanalysis

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import scala.util.Try

/**
 * Judges the type of a column from a sample of its values, given as strings.
 * The names returned are the ones the summaries match on: "Int", "Float", "Boolean", "Date",
 * "String", and "Undefined" when the sample holds no value.
 */
class columnTypeIdentification extends Serializable {

  private val DATE_FORMATS = Array("yyyy-MM-dd", "yyyy/MM/dd", "dd-MM-yyyy", "dd/MM/yyyy", "MM/dd/yyyy")
    .map(DateTimeFormatter.ofPattern)

  private def isInt(v: String): Boolean = Try(v.trim.toLong).isSuccess

  private def isFloat(v: String): Boolean = Try(v.trim.toDouble).toOption.exists(d => !d.isNaN && !d.isInfinite)

  private def isBoolean(v: String): Boolean = Array("true", "false").contains(v.trim.toLowerCase)

  // A timestamp keeps only its date part ("2024-01-02 10:00:00" or "2024-01-02T10:00:00").
  private def isDate(v: String): Boolean = {
    val d = v.trim.split("[ T]")(0)
    DATE_FORMATS.exists(f => Try(LocalDate.parse(d, f)).isSuccess)
  }

  /**
   * @param values sample of the column's values
   * @param n      number of values of the sample that are looked at
   * @return the type that all the values looked at fit
   */
  def valArray(values: Array[String], n: Int): String = {
    val sample = values.filter(_ != null).take(n)
    if (sample.isEmpty) "Undefined"
    else if (sample.forall(isInt)) "Int"
    else if (sample.forall(isFloat)) "Float"
    else if (sample.forall(isBoolean)) "Boolean"
    else if (sample.forall(isDate)) "Date"
    else "String"
  }
}

/*
 * Writes Spark DataFrames to CSV directories, optionally partitioned by one or several columns.
 * putDF retries a failed write up to maxTry times. Before each retry it turns array and struct
 * columns into strings, by casting or by JSON through valueString. It counts attempts in currTry,
 * a mutable counter on the object that every caller shares. putDFSingleFile writes a single part
 * file and then renames it through HdfsUtils.
 */
package ai.couture.obelisk.commons.io

import org.apache.spark.sql._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType
import ai.couture.obelisk.commons.io.HdfsUtils._

object DFToCSV {

  // Unwraps the value from a JSON object of the form {"data":...}; an empty object becomes "null"
  private val valueString = udf((x: String) => {
    var res = ""
    if (x == "{}") {
      res = "null"
    } else {
      // to_json of a struct with one field named data gives {"data":...}, so dropping the
      // 8-character prefix and the closing brace leaves the value, e.g. {"data":[1,2]} becomes
      // [1,2].
      res = x.substring(8, x.length - 1)
    }
    res
  })

  var currTry: Integer = 0

  def putDF(filepath: String, DF: DataFrame, saveMode: SaveMode = SaveMode.Overwrite, delimiter: String = ",",
            hasHeader: Boolean = true, partitionedColumn: String = "", maxTry: Int = 3, escapeChar: String = """\""",
            compatibility: String = "string", quote: String = "\"", ignoreWhiteSpaces: Boolean = true): Unit = {
    try {
      // An empty string means no partitioning.
      if (partitionedColumn != "") {
        // Repartitioning by the same column groups each value's rows into one task before
        // partitionBy splits them into directories.
        DF.repartition(col(partitionedColumn)).write.option("header", hasHeader)
          .option("delimiter", delimiter)
          .option("escape", escapeChar)
          .option("quote", quote)
          .option("ignoreLeadingWhiteSpace", ignoreWhiteSpaces)
          .option("ignoreTrailingWhiteSpace", ignoreWhiteSpaces)
          .mode(saveMode).partitionBy(partitionedColumn).csv(filepath)
      }
      else {
        DF.write.option("header", hasHeader)
          .option("delimiter", delimiter)
          .option("escape", escapeChar)
          .option("ignoreLeadingWhiteSpace", ignoreWhiteSpaces)
          .option("ignoreTrailingWhiteSpace", ignoreWhiteSpaces)
          .option("quote", quote)
          .mode(saveMode).csv(filepath)
      }
      // Reset after success so the next call starts counting from zero.
      currTry = 0
    } catch {
      case e: Exception =>
        // Flatten array and struct columns, which CSV cannot hold, then retry
        var df = DF
        if (compatibility == "string") {
          DF.columns.foreach(c =>
            if (DF.schema(c).dataType.typeName.equals("array") || DF.schema(c).dataType.typeName.equals("struct")) {
              df = df.withColumn(c, col(c).cast(StringType))
            })
        } else {
          DF.columns.foreach(c => {
            if (DF.schema(c).dataType.typeName.equals("array") || DF.schema(c).dataType.typeName.equals("struct")) {
              df = df.withColumn(c, valueString(to_json(struct(col(c).as("data"))))
              )
            }
          })
        }
        // This counter lives on the object; it is reset when a write succeeds or the retries give up.
        currTry += 1
        // With maxTry 3, the first two failures retry and the third resets the counter and
        // rethrows the latest exception.
        if (currTry < maxTry) {
          if (compatibility == "string") {
            // Retries pass only some arguments, so quote and whitespace options fall back to their
            // defaults and the delimiter becomes a comma.
            putDF(filepath, df, delimiter = ",", partitionedColumn = partitionedColumn, hasHeader = hasHeader,
              saveMode = saveMode, maxTry = maxTry,
              escapeChar = "\"")
          } else {
            // compatibility is not passed here, so a further failure takes the cast branch.
            putDF(filepath, df, delimiter = "\t", partitionedColumn = partitionedColumn, hasHeader = hasHeader,
              saveMode = saveMode, maxTry = maxTry)
          }
        } else {
          currTry = 0
          throw e
        }
    }
  }

  def putDFMultiColumnPartition(filepath: String, df: DataFrame, partitionedColumns: Seq[String]): Unit = {
    // Header, delimiter and escape are fixed here, and existing output is always overwritten.
    df.repartition(partitionedColumns.map(colName => col(colName)): _*)
      .write.option("header", "true").option("delimiter", ",")
      .option("escape","\\").mode(SaveMode.Overwrite).partitionBy(partitionedColumns: _*).csv(filepath)
  }

  def putDFSingleFile(df: DataFrame, dirPath: String, filename: String, saveMode: SaveMode = SaveMode.Overwrite,
                      delimiter: String = ",", hasHeader: Boolean = true, escapeChar: String = """\""") = {
    // Coalescing to one partition makes Spark write a single part file.
    df.coalesce(1).write.option("header", hasHeader)
      .option("delimiter", delimiter)
      .option("escape", escapeChar)
      .mode(saveMode).csv(dirPath)

    // head throws if nothing but _SUCCESS is listed.
    val partFileName = getListOfFiles(dirPath)
      .filter(_.getName != "_SUCCESS")
      .map(_.toString.split("/").last)
      .toSeq
      .head

    val sourceFile = s"$dirPath/$partFileName"
    val destFile = s"$dirPath/$filename"
    rename(sourceFile, destFile)
  }
}

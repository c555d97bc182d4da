package ai.couture.obelisk.commons.metrics

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{CSVToDF, DFToCSV, SparkConfig}
import org.apache.hadoop.fs.{FileSystem, Path}

/**
  * Copies the latest hdfs-metrics file as a single csv into the directory of files to be sent.
  */

object GenerateHDFSMetricsFile {
  def main(args: Array[String]): Unit ={
    val hdfs:FileSystem = FileSystem.get(SparkConfig.getSparkSession.sparkContext.hadoopConfiguration)
    val filePath:String= GetLatestFile(hdfs)
    ReadAndCoalesce(filePath,hdfs)
  }

  //Pick the latest file from the directory.
  def GetLatestFile(hdfs:FileSystem):String={
    val status = hdfs.listStatus(new Path(Constants.METRICS_FILE_PATH))
    //Define a pathName of the file to be returned.
    status.map(x=> x.getPath.toString).max
  }

  //Reading the File, Writing it as a single csv.
  def ReadAndCoalesce(filePath:String,hdfs:FileSystem) ={
    // coalesce(1) leaves a single partition, so the output is written as one csv part file.
    val tempDF = CSVToDF.getDF(filePath).coalesce(1)
    //Writing the files separately in a new directory.
    DFToCSV.putDF(Constants.METRICS_FILE_TO_BE_SENT_PATH,tempDF)
  }

}

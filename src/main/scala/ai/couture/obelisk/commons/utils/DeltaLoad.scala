package ai.couture.obelisk.commons.utils

import ai.couture.obelisk.commons.io.{ParquetToDF, HdfsUtils, SparkConfig}
import org.apache.spark.sql.{DataFrame, Row}

/**
  * Approach
  * get latest added file/subdirectory
  * overwrite the history with latest added file/subdirectory
  *
  * check any modified subdirectory
  * delta will be only new files in subdirectories
  *
  * Case 1:
  * directory

  * Case 2:
  * parent directory
  *    subdirectory 1
  *    subdirectory 2
  *    ....
  *    subdirectory n
  *
  * Doesn't support directory which contains both files and subdirectories OR subdirectories at multiple levels
  *
  * @param directoryPath      Specify path of parent directory. It should either contain files or sub-directories, not both (For now).
  *
  * @param metadataPath   It can be either history directory or history file path
  */
class DeltaLoad(private var directoryPath: String,
                private val metadataPath: String) extends Serializable {

  private val sparkGeneratedSuccessFile = "_SUCCESS"

  private var newHistorySubDirectory: Map[String, Long] = _
  private var newHistoryFile: Long = Long.MinValue

  private var anyDirectoryUpdated = true
  private var anyNewFileAdded = true

  private var directoryStructure: Int = Int.MinValue

  require(HdfsUtils.existPath(directoryPath), s"$directoryPath doesn't exist")
  checkDirectoryStructure()    //sets directoryStructure
  directoryPath = directoryPath.stripSuffix("/")

  /**
    * get the latest delta
    *
    * @return a dataframe which content delta data
    */
  def load(): DataFrame = {
    if(!HdfsUtils.existPath(metadataPath)) {
      firstLoad()
    } else {
      nextLoad()
    }
  }

  private def firstLoad(): DataFrame = {

    if(directoryStructure == FileStructure.directoryWithFiles) {

      newHistoryFile = HdfsUtils.getListOfFiles(directoryPath).map{
        p => HdfsUtils.getModificationTime(p.toString)
      }.max
      ParquetToDF.getDF(directoryPath)

    } else {
      newHistorySubDirectory = listDirectoriesWithModifiedTime(directoryPath).toMap
      val readTheseFiles = directoryPath + "/*"
      ParquetToDF.getDF(readTheseFiles, basePath = directoryPath)
    }

  }

  private def listDirectoriesWithModifiedTime(directoryPath: String): Array[(String, Long)] = {
    val allSubDirectories = HdfsUtils.getListOfFiles(directoryPath).filter(_.getName != sparkGeneratedSuccessFile).map(_.toString)
    allSubDirectories.map { path =>
      (path, HdfsUtils.getModificationTime(path))
    }
  }

  /**
    * save the status of the history for the next run
    */
  def saveHistory(): Unit = {
    if(directoryStructure == FileStructure.directoryWithFiles && anyNewFileAdded) {
      HdfsUtils.writeObject(newHistoryFile, metadataPath)
    }
    if(directoryStructure == FileStructure.directoryWithSubDirectories && anyDirectoryUpdated) {
      HdfsUtils.writeObject(newHistorySubDirectory, metadataPath)
    }
  }

  /**
   * The whole directory is read only to take its schema, so an empty result keeps the same columns
   * as a full load.
   */
  private def returnEmptyDataFrame(): DataFrame = {
    val readTheseFiles = directoryPath + "/*"
    val defaultSchema = ParquetToDF.getDF(readTheseFiles, basePath = directoryPath).schema
    val spark = SparkConfig.getSparkSession
    spark.createDataFrame(spark.sparkContext.emptyRDD[Row], defaultSchema)
  }

  private def nextLoad(): DataFrame = {

    if (directoryStructure == FileStructure.directoryWithFiles) {
      // The metadata holds a single Long for the file layout and a Map for the subdirectory
      // layout, so a history written under the other layout fails this cast.
      val lastLoad = HdfsUtils.getObject(metadataPath).asInstanceOf[Long]
      val newFilesWithTime = HdfsUtils.getListOfFiles(directoryPath).map(_.toString).map{
        path => (path, HdfsUtils.getModificationTime(path))
      }.filter(_._2 > lastLoad)
      if(newFilesWithTime.isEmpty) {
        anyNewFileAdded = false //no new data to process
        returnEmptyDataFrame()
      } else {
        newHistoryFile = newFilesWithTime.map(_._2).max
        ParquetToDF.getDF(newFilesWithTime.map(_._1))
      }

    } else {

      val previousRunInfo = HdfsUtils.getObject(metadataPath).asInstanceOf[Map[String, Long]]
      val currentRunInfo: Array[(String, Long)] = listDirectoriesWithModifiedTime(directoryPath)

      //New directory struct or modified sub-directory
      val newAddedOrModifiedDirectories = currentRunInfo.filter { el =>
        // Directories missing from the history default to -1, which never equals a real
        // modification time, so every new directory is selected.
        previousRunInfo.getOrElse(el._1, -1L) != el._2
      }.map(_._1)

      if (newAddedOrModifiedDirectories.isEmpty) {
        // The flag stops saveHistory from rewriting metadata when nothing changed; saveHistory
        // must run after load(), which sets these fields.
        anyDirectoryUpdated = false    //No new data to process
        returnEmptyDataFrame()
      } else {

        //Get list of new added files
        val newFiles = newAddedOrModifiedDirectories.flatMap { path =>
          if(previousRunInfo.isDefinedAt(path)) {
            val lastRun = previousRunInfo(path)
            // Only files in this directory newer than its recorded time are read; a file modified
            // at exactly that time is skipped.
            listDirectoriesWithModifiedTime(path).filter(_._2 > lastRun).map(_._1)
          } else {
            HdfsUtils.getListOfFiles(path).map(_.toString)
          }
        }
        // History is replaced with the full current listing, so directories that were removed drop
        // out of it.
        newHistorySubDirectory = currentRunInfo.toMap
        ParquetToDF.getDF(newFiles)
      }
    }

  }

  private def checkDirectoryStructure(): Unit = {
    import FileStructure._
    val directoryContent = HdfsUtils.getListOfFiles(directoryPath)
      .filter(_.getName != sparkGeneratedSuccessFile)
      .map(_.toString)

    require(directoryContent.nonEmpty, "Directory can't be empty")

    val checkDirectories = directoryContent.map(path => HdfsUtils.isDirectory(path))
    val directoryOrFileCheckSet = checkDirectories.toSet
    // A single distinct value means every entry is of the same kind, either all files or all
    // directories.
    require(directoryOrFileCheckSet.size == 1, "Directory path has both sub-directories and files. Currently, not supported")

    if(!directoryOrFileCheckSet.head)    // All elements in the directory are files
      directoryStructure = directoryWithFiles
    else {  //All elements are directories
      // Every entry inside each subdirectory must be a file, so nesting deeper than one level is
      // rejected.
      val directoryOrFileCheckSet = directoryContent.par.flatMap(HdfsUtils.getListOfFiles).map(p => HdfsUtils.isFile(p.toString)).toSet
      require(directoryOrFileCheckSet.size == 1, "All sub directories should have only files, doesn't support sub directories")
      if(directoryOrFileCheckSet.head)                  //Yes, all of them are directories which has files in the end
        directoryStructure = directoryWithSubDirectories
    }
  }

  private[DeltaLoad] object FileStructure extends Enumeration {
    val directoryWithFiles: Int = 0
    val directoryWithSubDirectories: Int = 1
  }
}

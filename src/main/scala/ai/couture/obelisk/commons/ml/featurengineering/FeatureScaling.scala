package ai.couture.obelisk.commons.ml.featurengineering

import org.apache.spark.ml.feature.MinMaxScaler
import org.apache.spark.sql.DataFrame

/*
* Class to min-max scale the features for training and test data
* To optimize the model to the best performance feeding the normalized features helps the model understand unbalanced features
 */
class FeatureScaling(inputFeatureCol: String, outputFeatureCol: String) extends Serializable {

  /*
  * Method using the min-max scaler to transform the dense vector for training and test data.
  * The scaler is fitted on the features of training and test data together
  * @param trainingData is the training data that needs to be scaled
  * @param testData is the test data that needs to be scaled
  * returns scaled training and test data
   */
  def standardScaler(trainingData: DataFrame, testData: DataFrame): (DataFrame, DataFrame) = {
    println("Created a new  Min MAx scaler instance")
    val mmscaler = new MinMaxScaler()
      .setInputCol(inputFeatureCol)
      .setOutputCol(outputFeatureCol)

    println(mmscaler)

    // Only the input column is taken from each set, so the union needs no other columns to match,
    // and one min and max per dimension covers training and test rows alike.
    val data = trainingData.select(inputFeatureCol).union(testData.select(inputFeatureCol))

    println("fitting the standard scaler model on features of training data")
    val scalerModel = mmscaler.fit(data)

    (scalerModel.transform(trainingData), scalerModel.transform(testData))
  }

}

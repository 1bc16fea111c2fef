package scalismo.ui_plugins.modelselection

import scalismo.statisticalmodel.StatisticalMeshModel

/**
 * Added name field to the StatisticalMeshModel.
 * Used for displaying the model name in the plugin.
 */
case class NamedShapeModel(model: StatisticalMeshModel, name: String) {
  /**
   * The combo box shows each item through toString, so the name becomes its label.
   */
  override def toString: String = name
}

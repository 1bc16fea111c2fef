/*
 * Shows a combo box of named shape models plus an initially unchecked "Auto select" checkbox, and
 * passes each combo selection to the callback wrapped in a ModelChanged.
 */
package scalismo.ui_plugins.modelselection

import scalismo.ui_plugins.modelselection.ModelSelectionToolbar.ModelChanged

import scala.swing.{CheckBox, ComboBox, FlowPanel}
import scala.swing.event.{Event, SelectionChanged}

case class ModelSelectionToolbar[M](models: Seq[NamedShapeModel], modelChangedCB: ModelChanged => Unit)
    extends FlowPanel {
  val autoSelectModelCheckBox: CheckBox = new CheckBox("Auto select") {
    selected = false
  }

  val modelSelectionCombo = new ComboBox(models)

  listenTo(modelSelectionCombo.selection)
  reactions += {
    case SelectionChanged(`modelSelectionCombo`) =>
      // The combo is built from the same models sequence, so the selection index picks that model.
      val selectedModel = models(modelSelectionCombo.selection.index)
      modelChangedCB(ModelChanged(selectedModel))
  }

  contents += (modelSelectionCombo, autoSelectModelCheckBox)
}

object ModelSelectionToolbar {

  /**
   * Carries the newly selected model to the callback.
   */
  case class ModelChanged(model: NamedShapeModel)         extends Event

}

/*
 * Swing toolbar for landmark fitting with an update-posterior button that starts disabled, an
 * auto-update checkbox that starts checked, and two mutually exclusive radio choices.
 */
package scalismo.ui_plugins.landmarkfitting

import scala.swing.{Button, ButtonGroup, CheckBox, FlowPanel, RadioButton}

case class LandmarkFittingToolbar() extends FlowPanel {

  val autoUpdatePosteriorCheckBox = new CheckBox("Auto update") {
    selected = true
  }
  val updatePosteriorButton = new Button("Update posterior") {
    enabled = false
  }

  val updateToMAPButton = new RadioButton("Update to MAP")
  val keepLastShapeButton = new RadioButton("Keep last shape")

  contents += updatePosteriorButton
  contents += autoUpdatePosteriorCheckBox
  contents += updateToMAPButton
  contents += keepLastShapeButton

  /**
   * Grouping lets only one radio button be selected at a time, and MAP is preselected so one
   * choice is set from the start.
   */
  private val mutex = new ButtonGroup(updateToMAPButton, keepLastShapeButton)
  mutex.select(updateToMAPButton)
}

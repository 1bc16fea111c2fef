/*
 * Builds the mesh-painting control panel: a paint toggle, a target mesh chooser, a brush radius
 * slider, fields for the drawn and default values, undo, a scalar-type chooser and a save button,
 * laid out in one horizontal row under a titled border. Components are public members that other
 * code reads and wires up. The panel keeps only two things in sync itself: the target list through
 * updateTargetList, and the toggle's icon and tooltip with its selection.
 */
package scalismo.ui_plugins.meshPainting

import java.awt.{Color, Dimension}

import javax.swing.BorderFactory
import jiconfont.icons.FontAwesome
import scalismo.ui.api.TriangleMeshView
import scalismo.ui.resources.icons.FontIcon
import scalismo.ui.view.util.FloatSlider
import scalismo.ui_plugins.rigid.MutableComboBox

import scala.swing.event.ButtonClicked
import scala.swing.{Alignment, BorderPanel, BoxPanel, Button, Label, Orientation, TextField, ToggleButton}

class MeshPaintingToolbar extends BorderPanel {

  sealed trait Stage

  case object PoseStage extends Stage

  case object PoseAndShapeStage extends Stage

  case object PoseAndStageAndIntensity extends Stage

  var stage: Stage = PoseStage

  val targetCombo = new MutableComboBox[String]()
  var meshMap = Map[String, TriangleMeshView]()
  def updateTargetList(targets: Seq[TriangleMeshView]): Unit = {

    // Meshes in hidden groups are dropped, and meshes with the same name collapse to one entry,
    // the later one winning, so the combo lists each name once, in map order rather than input
    // order.
    meshMap = targets.filter(!_.inGroup.hidden).map(g => g.name -> g).toMap
    targetCombo.items = meshMap.keys.toSeq
  }

  val targetLabel = new Label("Draw on: ")
  val radiusLabel = new Label("  Brush radius (mm) ")

  val brushRadiusSlider: FloatSlider = new FloatSlider(0.5f, 10f, 0.25f)
  brushRadiusSlider.preferredSize = new Dimension(300, 30)

  val toDrawLabel = new Label("  Value to draw:  ")
  val toDrawText = new TextField("1")
  toDrawText.preferredSize = new Dimension(35, 10)
  toDrawText.horizontalAlignment = Alignment.Right

  val defaultLabel = new Label("  Default value:  ")
  val defaultText = new TextField("0")
  defaultText.preferredSize = new Dimension(35, 10)
  defaultText.horizontalAlignment = Alignment.Right

  val cancelButton: Button = new Button("Undo")
  cancelButton.icon = FontIcon.load(FontAwesome.UNDO)

  trait MyToggleButton extends ToggleButton {
    def updateUi()
  }

  val drawButton = new ToggleButton() with MyToggleButton {
    val myIcon = FontIcon.load(FontAwesome.PAINT_BRUSH)

    override def updateUi(): Unit = {
      val onOff = if (this.selected) "ON" else "OFF"
      tooltip = s"Toggle painting (currently $onOff)"
      val iconColor = if (selected) Color.GREEN.darker() else Color.DARK_GRAY
      icon = myIcon.colored(iconColor).standardSized
    }
    reactions += {
      case ButtonClicked(e) =>
        updateUi()
    }
    selected = true
    updateUi()
  }
  // Assigning selected in code raises no ButtonClicked, so updateUi is called by hand to show the
  // OFF icon and tooltip.
  drawButton.selected = false
  drawButton.updateUi()

  val scalarCombo = new MutableComboBox[String]()
  val scalarLabel = new Label("  Scalar type:  ")
  scalarCombo.items = Seq("Short", "Int", "Float", "Double")

  val saveButton: Button = new Button("Save to vtk file")

  // West placement keeps the row at its preferred width on the left instead of stretching it
  // across the panel.
  layout += new BoxPanel(Orientation.Horizontal) {
    contents += drawButton
    contents += targetLabel
    contents += targetCombo
    contents += radiusLabel
    contents += brushRadiusSlider
    contents += toDrawLabel
    contents += toDrawText
    contents += defaultLabel
    contents += defaultText
    contents += cancelButton
    contents += scalarLabel
    contents += scalarCombo
    contents += saveButton
  } -> BorderPanel.Position.West
  border = BorderFactory.createTitledBorder("Mesh painting")

}

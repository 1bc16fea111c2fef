/*
 * Wires a mesh-painting toolbar into the UI: an undo button that reverts the newest recorded paint
 * action, a save button that writes the selected scalar field in the numeric type chosen in the
 * toolbar, and listeners that refresh the toolbar's target list as meshes and groups change.
 * paintHistory is the undo stack shared with painting code; undo pops from it. Activation creates
 * a painting interactor and shows the toolbar, while deactivation removes that interactor's ghost
 * group, restores a default interactor and hides the toolbar.
 */
package scalismo.ui.api

import java.io.File

import scalismo.ui_plugins.meshPainting.MeshPaintingToolbar
import jiconfont.icons.FontAwesome
import scalismo.io.MeshIO
import scalismo.mesh.ScalarMeshField
import scalismo.ui.control.interactor.DefaultInteractor
import scalismo.ui.resources.icons.FontIcon
import scalismo.ui.util.FileIoMetadata
import scalismo.ui.view.action.SaveAction

import scala.collection.mutable

class MeshPaintingPlugin(override val ui: ScalismoUI,
                         nbPointsForICP: Int = 500) extends SimplePluginAPI with MeshPainting {

  // painting toolbar
  val tb = new MeshPaintingToolbar

  /**
   * Newest action sits on top, so repeated undos revert changes in reverse order.
   */
  val paintHistory = new mutable.Stack[PaintAction]()

  // undo the last paint action by restoring the previous values
  tb.cancelButton.action = scala.swing.Action("undo") {
    if(paintHistory.size > 0){
      val lastAction = paintHistory.pop()
      val scalarMeshFieldViewOpt: Option[ScalarMeshFieldView] = ui.find[ScalarMeshFieldView](_.name == lastAction.targetName)
      scalarMeshFieldViewOpt.map(smv => {
        val valuesArray = smv.scalarMeshField.values.toArray
        lastAction.changedIndices.zip(lastAction.previousValues).foreach{case (pointId, previousValue) => {
          valuesArray(pointId.id) = previousValue
        }}
        // The field is replaced, not edited in place: a new field is built from the patched copy
        // and shown under the same name and group before the old view is removed.
        val newScalarMesh = ScalarMeshField(smv.scalarMeshField.mesh,valuesArray)
        ui.show(smv.inGroup,newScalarMesh,lastAction.targetName)(ShowInScene.ShowScalarField[Float])
        smv.remove()
      })
    }
  }

  tb.cancelButton.icon = FontIcon.load(FontAwesome.UNDO)

  tb.saveButton.action = scala.swing.Action("Save to vtk file") {
    /**
      * helper that writes the selected scalar field with the scalar type chosen in the toolbar
     */
    def castOnSave(f : File) = {
      ui.find[ScalarMeshFieldView](_.name == tb.targetCombo.item).map{ (scalarMesh : ScalarMeshFieldView) =>
        tb.scalarCombo.item match{
          case "Short" => {
            println("writing as Short")
            // Values are truncated to Int before narrowing, so 3.7 is written as 3.
            MeshIO.writeScalarMeshField(scalarMesh.scalarMeshField.map(_.toInt.toShort), f)
          }
          case "Int" => {
            println("writing as Int")
            MeshIO.writeScalarMeshField(scalarMesh.scalarMeshField.map(_.toInt), f)
          }
          case "Float" => {
            println("writing as Float")
            MeshIO.writeScalarMeshField(scalarMesh.scalarMeshField.map(_.toFloat), f)
          }
          case "Double" => {
            println("writing as Double")
            MeshIO.writeScalarMeshField(scalarMesh.scalarMeshField.map(_.toDouble), f)
          }
        }

      }.getOrElse(scala.util.Try(()))
    }

    new SaveAction(castOnSave, FileIoMetadata.ScalarMeshField)(ui.frame).apply()
  }

  tb.saveButton.icon = FontIcon.load(FontAwesome.FLOPPY_O)

  // Covers only groups visible at construction; groups added later get their listeners below.
  ui.filter[Group](g => !g.hidden).foreach(g => {
      ui.onNodeAdded[TriangleMeshView](g, (mv: TriangleMeshView) => updateLists())
      ui.onNodeRemoved[TriangleMeshView](g, (mv: TriangleMeshView) => updateLists())
  })

  ui.onGroupAdded(g => {
    ui.onNodeAdded[TriangleMeshView](g, (mv: TriangleMeshView) => updateLists())
    ui.onNodeRemoved[TriangleMeshView](g, (mv: TriangleMeshView) => updateLists())
  })

  ui.onGroupRemoved(g => {
    updateLists()
  })

  private var interactor: Option[MeshPaintingInteractor] = None

  override def onActivated(): Unit = {
    // Each activation makes a fresh interactor.
    interactor = Some(new MeshPaintingInteractor(ui, this))
    addToToolbar(tb)
    updateLists()
  }

  override def onDeactivated(): Unit = {
    interactor.foreach(_.ghostGroup.remove())
    ui.frame.interactor = new DefaultInteractor {}
    removeFromToolbar(tb)
  }

  def updateLists(): Unit = {

    // Meshes in hidden groups are left out of the target list.
    val allMeshes = ui.filter[TriangleMeshView](v => !v.inGroup.hidden)

    tb.updateTargetList(allMeshes)
  }
}

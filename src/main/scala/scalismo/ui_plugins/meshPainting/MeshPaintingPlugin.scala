/*
 * Adds a mesh-painting mode with a toolbar whose undo button restores the values saved in the
 * latest PaintAction, and keeps the toolbar's mesh list current as triangle meshes appear in
 * visible groups or new groups. Activation creates a MeshPaintingInteractor and shows the toolbar;
 * deactivation removes the interactor's ghost group and returns to a default interactor.
 */
package scalismo.ui_plugins.meshPainting

import scala.collection.mutable.Stack
import jiconfont.icons.FontAwesome
import scalismo.ui.api._
import scalismo.mesh._
import scalismo.ui.control.interactor.DefaultInteractor

import scala.swing.Action

class MeshPaintingPlugin(override val ui : ScalismoUI, nbPointsForICP : Int = 500) extends SimplePluginAPI with MeshPainting { self =>
  val tb = new MeshPaintingToolbar
  /**
   * Undo stack, popped last in, first out.
   */
  val paintHistory = new Stack[PaintAction]

  tb.cancelButton.action = Action("undo") {
      // Empty history does nothing; if no view has the target name, the popped action is still
      // lost.
      if(paintHistory.size>0) {
        val lastAction = paintHistory.pop()
        val scalarMeshFieldViewOpt = ui.find[ScalarMeshFieldView](s => s.name == lastAction.targetName)
          
        scalarMeshFieldViewOpt.map{ smv =>

          val valuesArray = smv.scalarMeshField.values.toArray
          for( (pointId, previousValue) <- lastAction.changedIndices.zip(lastAction.previousValues) ) {
            valuesArray(pointId.id) = previousValue
          }
          val newScalarMesh = ScalarMeshField(smv.scalarMeshField.mesh, valuesArray)
          // The restored field is shown as a new view with the same name and group, then the old
          // view is removed.
          ui.show(smv.inGroup, newScalarMesh, lastAction.targetName)

          smv.remove()        
        }
      }
  }
  tb.cancelButton.icon = scalismo.ui.resources.icons.FontIcon.load(FontAwesome.UNDO)

  ui.filter[Group](g => !g.hidden).foreach { g =>
     ui.onNodeAdded[TriangleMeshView](g, (mv: TriangleMeshView) => {updateLists()})
  }

  ui.onGroupAdded { g =>
        ui.onNodeAdded[TriangleMeshView](g, (mv: TriangleMeshView) => {updateLists()})      
  }
  
  
  private var interactor: Option[MeshPaintingInteractor] = None

  override def onActivated(): Unit = {
    interactor = Some(new MeshPaintingInteractor(ui, self))
    addToToolbar(tb)
    updateLists()
  }

  override def onDeactivated(): Unit = {
    interactor.foreach(_.ghostGroup.remove())
    ui.frame.interactor = new DefaultInteractor {}
    removeFromToolbar(tb)
  }

  /**
    * Updates the target lists in the toolbar.
    */
  def updateLists(): Unit = {
    // Meshes in hidden groups are left out of the target list.
    val allMeshes = ui.filter[TriangleMeshView](v => !v.inGroup.hidden)
    tb.updateTargetList(allMeshes)
  }
}

/*
 * Lets the user paint a value onto a mesh in the 3D viewport. While the left button drags with
 * drawing on, hovered points on the selected target mesh become faint cyan landmarks in a hidden
 * group. On release those landmarks are removed, and every point of the target scalar field within
 * brush radius of a drawn point gets the toolbar value. The field is then replaced by a new one,
 * and a PaintAction with the prior values is pushed onto the plug-in's history.
 */
package scalismo.ui.api

import java.awt.Color
import java.awt.event.MouseEvent

import scalismo.common.{ PointId, UnstructuredPointsDomain }
import scalismo.geometry.Landmark
import scalismo.mesh.ScalarMeshField
import scalismo.ui.control.interactor.Interactor.Verdict
import scalismo.ui.control.interactor.Interactor.Verdict.Block
import scalismo.statisticalmodel.MultivariateNormalDistribution
import scalismo.ui.control.interactor.{ DefaultInteractor, Interactor, Recipe }
import scalismo.ui.model.TriangleMeshNode
import scalismo.ui.view.ViewportPanel3D
import scalismo.ui_plugins.meshPainting.MeshPaintingToolbar

import javax.swing.SwingUtilities
import breeze.linalg.{ DenseMatrix, DenseVector }

/**
 * What the interactor uses of a mesh painting plug-in: its toolbar and its history of strokes.
 */
trait MeshPainting {
  val tb: MeshPaintingToolbar
  val paintHistory: scala.collection.mutable.Stack[PaintAction]
}

case class MeshPaintingInteractor(ui: ScalismoUI, plugin: MeshPainting) extends DefaultInteractor {

  // Constructing the interactor installs it on the frame as a side effect.
  ui.frame.interactor = this

  val ghostGroup = ui.createGroup("ghost_Drawing")
  ghostGroup.hidden = true

  override def mousePressed(e: MouseEvent): Verdict = {
    Recipe.Block2DRotation.mousePressed(e)
  }

  override def mouseDragged(e: MouseEvent): Verdict = {
    if (SwingUtilities.isLeftMouseButton(e) && e.viewport.isInstanceOf[ViewportPanel3D]) {

      val radius: Double = plugin.tb.brushRadiusSlider.floatValue()
      // Covariance is the identity scaled by the radius, so a radius of 2 gives variance 2 along
      // each axis.
      val defaultUncertaintyDistr = new MultivariateNormalDistribution(DenseVector(0.0, 0.0, 0.0), DenseMatrix.eye[Double](3) * radius)

      if (plugin.tb.drawButton.selected) {
        val pointAndNode = e.viewport.rendererState.pointAndNodeAtPosition(e.getPoint)
        // Only hits on a triangle mesh node whose name equals the combo's selection are drawn.
        if (pointAndNode.nodeOption.isDefined && pointAndNode.nodeOption.get.isInstanceOf[TriangleMeshNode] && pointAndNode.nodeOption.get.name == plugin.tb.targetCombo.item) {
          pointAndNode.pointOption.map { point =>
            val lv = ui.show(ghostGroup, Landmark("drawn", point, uncertainty = Some(defaultUncertaintyDistr)), "drawn")
            lv.color = Color.CYAN
            lv.opacity = 0.3
          }
        }

        // Block is returned whenever drawing is on, whether or not a point was hit.
        Block
      } else Interactor.Verdict.Pass

    } else Interactor.Verdict.Pass

  }

  override def mouseReleased(e: MouseEvent): Verdict = {
    // Read only when a stroke is painted, so other releases pass whatever the fields hold.
    lazy val valueToDraw = plugin.tb.toDrawText.text.toFloat
    lazy val defaultValue = plugin.tb.defaultText.text.toFloat
    val targetName = plugin.tb.targetCombo.item
    if (SwingUtilities.isLeftMouseButton(e) && e.viewport.isInstanceOf[ViewportPanel3D] && plugin.tb.drawButton.selected) {
      // The views are gathered before removal so their points remain usable below.
      val lms = ui.filter[LandmarkView](ghostGroup, lm => true).toIndexedSeq
      lms.foreach(lm => lm.remove())

      val targetScalarMeshView = ui.find[ScalarMeshFieldView](p => p.name == targetName).getOrElse({
        // if the chosen name is the one of a triangleMesh, convert it into a scalarmesh on the fly
        val tv = ui.find[TriangleMeshView](_.name == targetName).get

        // A triangle mesh is turned into a scalar field with every point set to the default value;
        // if neither kind of view has the name, get throws.
        ui.show(tv.inGroup, ScalarMeshField[Float](tv.triangleMesh, (0 until tv.triangleMesh.pointSet.numberOfPoints).map(i => defaultValue)), targetName)
      })

      if (lms.size > 0) {
        val spIdx = UnstructuredPointsDomain(lms.map(p => p.landmark.point))

        val radius = plugin.tb.brushRadiusSlider.floatValue()
        val newPtsAndValues = targetScalarMeshView.scalarMeshField.pointsWithValues.map(ptAndVal => {
          val (p, v) = ptAndVal
          val closestDrawnPoint = spIdx.findClosestPoint(p).point
          // The test is inclusive: with radius 2, a point 1.5 or 2.0 away from its closest drawn
          // point is painted.
          if ((closestDrawnPoint - p).norm <= radius) {
            // around a drawn point
            (p, valueToDraw)
          } else {
            (p, v)
          }

        }).toSeq
        // This picks every point now equal to the painted value, including ones that already held
        // it.
        val changedIndices = newPtsAndValues.zipWithIndex.filter { case (ptAndVal, _) => ptAndVal._2 == valueToDraw }.map(_._2)
        val newScalarMesh = ScalarMeshField(targetScalarMeshView.scalarMeshField.mesh, newPtsAndValues.map(ptAndVal => ptAndVal._2).toArray)
        ui.show(targetScalarMeshView.inGroup, newScalarMesh, targetName)

        // The prior values in the PaintAction below are read from this old view's field, not from
        // the replacement.
        targetScalarMeshView.remove()

        val paintAction = PaintAction(targetName, changedIndices.map(PointId), changedIndices.map(id => targetScalarMeshView.scalarMeshField(id)), valueToDraw)
        plugin.paintHistory.push(paintAction)
        Verdict.Pass
      } else {
        Verdict.Pass
      }

    } else {
      Verdict.Pass
    }
  }

}

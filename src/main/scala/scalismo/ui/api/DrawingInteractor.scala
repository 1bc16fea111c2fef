/*
 * Turns left-button drags in 2D viewports into point clouds, depending on which toolbar mode is
 * selected. In draw mode, each drag event adds the picked point as a cyan landmark to a hidden
 * group. In erase mode, the point cloud or landmark under the cursor is removed; a removed cloud's
 * points are first copied there as yellow landmarks. On release, the collected landmarks are
 * cleared and, if there were any, shown as one point cloud in the target group.
 */
package scalismo.ui.api

import java.awt.Color
import java.awt.event.MouseEvent

import breeze.linalg.{DenseMatrix, DenseVector}
import javax.swing.SwingUtilities
import scalismo.geometry.{Landmark, Point, _3D}
import scalismo.statisticalmodel.MultivariateNormalDistribution
import scalismo.ui.control.interactor.{DefaultInteractor, Interactor, Recipe}
import scalismo.ui.control.interactor.Interactor.Verdict
import scalismo.ui.model.{LandmarkNode, PointCloudNode}
import scalismo.ui.view.{ViewportPanel2D, ViewportPanel3D}
import scalismo.ui_plugins.drawing.DrawingPlugin

case class DrawingInteractor(ui: ScalismoUI, plugin: DrawingPlugin, targetGroup: Group, defaultUncertainty: Double) extends DefaultInteractor {

  // Setting this during construction makes the instance the frame's active interactor immediately.
  ui.frame.interactor = this

  /**
   * Zero-mean isotropic covariance; for example, defaultUncertainty 2.0 gives variance 2.0 on each
   * axis.
   */
  val defaultUncertaintyDistr = MultivariateNormalDistribution(DenseVector(0.0, 0.0, 0.0), DenseMatrix.eye[Double](3) * defaultUncertainty)

  // hidden group collecting the points of the stroke in progress
  val ghostGroup = ui.createGroup("ghost_Drawing")
  ghostGroup.hidden = true

  override def mousePressed(e: MouseEvent): Interactor.Verdict = {
    // Delegating to the recipe keeps presses from starting a 2D rotation.
    Recipe.Block2DRotation.mousePressed(e)
  }

  override def mouseClicked(e: MouseEvent): Interactor.Verdict = {
    if (SwingUtilities.isLeftMouseButton(e) && plugin.toolbar.landmarkingButton.selected) {
      // Only a left click with the landmarking button selected adds a landmark.
      Recipe.AddLandmarkOnClick.mouseClicked(e)
    } else {
      Verdict.Pass
    }
  }

  override def mouseDragged(e: MouseEvent): Interactor.Verdict = {
    if (SwingUtilities.isLeftMouseButton(e)) {
      e.viewport match {
        case vp3d: ViewportPanel3D => {
          // 3d rotation: just pass down the chain
          Verdict.Pass
        }
        case _ => {
          if (plugin.toolbar.eraseButton.selected) {
            val pointAndNode = e.viewport.rendererState.pointAndNodeAtPosition(e.getPoint)
            pointAndNode.nodeOption map {
              case pcNode: PointCloudNode => {
                pcNode.source map { p =>
                  val lv = ui.show(ghostGroup, Landmark("drawn", p, uncertainty = Some(this.defaultUncertaintyDistr)), "drawn")
                  lv.color = Color.YELLOW
                }
                pcNode.remove()
              }
              case ln: LandmarkNode => {
                ln.remove()
              }
              case _ =>
            }
            // Blocks even when nothing was hit, so an erasing drag never falls through to other
            // handlers.
            Verdict.Block
          } else if (plugin.toolbar.drawButton.selected) {
            val pointAndNode = e.viewport.rendererState.pointAndNodeAtPosition(e.getPoint)
            pointAndNode.pointOption map { p =>
              val lv = ui.show(ghostGroup, Landmark("drawn", p, uncertainty = Some(this.defaultUncertaintyDistr)), "drawn")
              lv.color = Color.CYAN
            }
            Verdict.Block
          } else {
            Verdict.Pass
          }
        }
      }
    } else {
      Verdict.Pass
    }
  }

  override def mouseReleased(e: MouseEvent): Interactor.Verdict = {
    if (SwingUtilities.isLeftMouseButton(e) && e.viewport.isInstanceOf[ViewportPanel2D] && (plugin.toolbar.drawButton.selected || plugin.toolbar.eraseButton.selected)) {
      // The always-true predicate gathers every landmark of the current stroke.
      val lms = ui.filter[LandmarkView](ghostGroup, l => true).toIndexedSeq

      // Clearing the ghost group first means the next stroke starts empty.
      lms foreach { l => l.remove() }

      if (lms.size > 0) {
        val pointcloud = ui.show(targetGroup, lms.map[Point[_3D], IndexedSeq[Point[_3D]]](_.landmark.point), "drawn")
        pointcloud.color = Color.cyan
        // The display radius reuses the uncertainty value.
        pointcloud.radius = defaultUncertainty
      }

      Verdict.Block
    } else {
      Verdict.Pass
    }
  }

}

// Stand-in for the viewer's mouse interactors, written from this project's callers only.
package scalismo.ui.control.interactor

import java.awt.event.MouseEvent
import javax.swing.{JComponent, SwingUtilities}

import scalismo.geometry.Landmark
import scalismo.ui.api.LandmarkView
import scalismo.ui.control.interactor.Interactor.Verdict
import scalismo.ui.control.interactor.Interactor.Verdict.{Block, Pass}
import scalismo.ui.view.{ViewportPanel, ViewportPanel2D}

trait Interactor {
  implicit def pimpEvent(e: MouseEvent): Interactor.PimpedEvent = new Interactor.PimpedEvent(e)

  def mousePressed(e: MouseEvent): Verdict = Pass
  def mouseClicked(e: MouseEvent): Verdict = Pass
  def mouseDragged(e: MouseEvent): Verdict = Pass
  def mouseReleased(e: MouseEvent): Verdict = Pass
}

object Interactor {
  sealed trait Verdict

  object Verdict {
    case object Pass extends Verdict
    case object Block extends Verdict
  }

  implicit class PimpedEvent(e: MouseEvent) {
    def viewport: ViewportPanel = e.getComponent.asInstanceOf[JComponent].getClientProperty(classOf[ViewportPanel]).asInstanceOf[ViewportPanel]
  }
}

/** With the frame's landmarking toggle on, a click on an object adds a landmark. */
trait DefaultInteractor extends Interactor {
  override def mouseClicked(e: MouseEvent): Verdict =
    if (e.viewport.frame.landmarkingButton.selected) Recipe.AddLandmarkOnClick.mouseClicked(e) else Pass
}

object Recipe {
  import Interactor.PimpedEvent

  object Block2DRotation {
    def mousePressed(e: MouseEvent): Verdict =
      if (SwingUtilities.isLeftMouseButton(e) && e.viewport.isInstanceOf[ViewportPanel2D]) Block else Pass
  }

  /** Adds a landmark at the clicked point to the group of the object under the mouse. */
  object AddLandmarkOnClick {
    def mouseClicked(e: MouseEvent): Verdict = {
      val pointAndNode = e.viewport.rendererState.pointAndNodeAtPosition(e.getPoint)
      (pointAndNode.pointOption, pointAndNode.nodeOption) match {
        case (Some(p), Some(node)) =>
          val ui = e.viewport.frame.ui
          val id = s"L${ui.filter[LandmarkView](node.inGroup, _ => true).size}"
          ui.show(node.inGroup, Landmark(id, p), id)
          Block
        case _ => Pass
      }
    }
  }
}

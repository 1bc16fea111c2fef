package scalismo.ui_plugins.drawing

import javax.swing.BorderFactory
import scalismo.ui.api.{DrawingInteractor, Group, ScalismoUI, SimplePluginAPI}
import scalismo.ui.control.interactor.DefaultInteractor

import scala.swing.{FlowPanel, ToggleButton}

class DrawingToolbar extends FlowPanel {
  val drawButton = new ToggleButton("Draw")
  val eraseButton = new ToggleButton("Erase")
  val landmarkingButton = new ToggleButton("Landmark")

  contents += (drawButton, eraseButton, landmarkingButton)
  border = BorderFactory.createTitledBorder("Drawing")
}

/**
 * Draws point clouds into targetGroup on the 2D view, erases them and sets landmarks by click.
 */
case class DrawingPlugin(override val ui: ScalismoUI, targetGroup: Group, defaultUncertainty: Double = 1.0) extends SimplePluginAPI {

  lazy val toolbar = new DrawingToolbar

  private var interactor: Option[DrawingInteractor] = None

  override def onActivated(): Unit = {
    // the interactor installs itself on the frame
    interactor = Some(DrawingInteractor(ui, this, targetGroup, defaultUncertainty))
    addToToolbar(toolbar)
  }

  override def onDeactivated(): Unit = {
    interactor.foreach(_.ghostGroup.remove())
    ui.frame.interactor = new DefaultInteractor {}
    removeFromToolbar(toolbar)
  }
}

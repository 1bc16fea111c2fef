/*
 * Builds a Swing toolbar with an iteration slider and a start button; clicking the button wraps
 * the slider's current value in a StartFittingClicked and hands it to the onStartFitting callback.
 */
package scalismo.ui_plugins.asmfitting

import scalismo.ui.event.ScalismoPublisher
import scalismo.ui.view.util.FancySlider

import scala.swing.event.{ ButtonClicked, Event }
import scala.swing.{ Button, FlowPanel, Label }

case class ASMFittingToolbar(numberOfLevels: Int, onStartFitting: ASMFittingToolbar.StartFittingClicked => Unit) extends FlowPanel with ScalismoPublisher {

  def currentLevel: ASMFittingPlugin.ASMLevel = 0

  val startFittingButton = new Button("Start fitting")

  /**
   * The range is 0 to 100 and starts at 20, so an untouched slider yields StartFittingClicked(20).
   */
  val iterationsSlider: FancySlider = new FancySlider() {
    min = 0
    max = 100
    value = 20
  }

  contents += new Label("Number of iterations: ")
  contents += iterationsSlider
  contents += startFittingButton

  // Without this subscription, the button's ButtonClicked events would never reach the reactions
  // below.
  listenTo(startFittingButton)

  reactions += {
    // The this. prefix matches only this button instead of binding any clicked button to a new
    // name.
    case ButtonClicked(this.startFittingButton) => {
      onStartFitting(ASMFittingToolbar.StartFittingClicked(iterationsSlider.value))
    }
  }
}

object ASMFittingToolbar {

  case class StartFittingClicked(numIterations: Int) extends Event

}

/*
 * A Swing toolbar with a regularization-weight slider, an iteration-count slider and a start
 * button; on each click it reads both sliders and hands them to the callback as a
 * StartFittingClicked.
 */
package scalismo.ui_plugins.surfacefitting

import scala.swing.event.{ButtonClicked, Event}
import scala.swing.{Button, FlowPanel, Label}
import scalismo.ui.event.ScalismoPublisher
import scalismo.ui.view.util.FancySlider

case class SurfaceFittingToolbar(onStartFitting: SurfaceFittingToolbar.StartFittingClicked => Unit) extends FlowPanel with ScalismoPublisher {

  val startFittingButton = new Button("Start fitting")

  val iterationsSlider = new FancySlider {
    min = 0
    max = 100
    value = 20
  }

  private val regWeightSlider = new FancySlider {
    // logarithmic scale: slider value v maps to 10^(v / 5)
    def regularizationWeight(v: Int) = math.pow(10, v / 5.0).toFloat

    // The range -20..0 gives weights from 1e-4 up to 1; the default -4 maps to 10^(-0.8) ≈ 0.16.
    min = -20
    max = 0
    value = -4

    override def formattedValue(sliderValue: Int): String = {
      "%.2g".format(regularizationWeight(sliderValue))
    }
  }

  /**
   * This is read from the slider on every call, so it always reflects the current position.
   */
  def regularizationWeight = regWeightSlider.regularizationWeight(regWeightSlider.value)

  contents += new FlowPanel(new Label("Regularization weight: "), regWeightSlider)

  contents += new Label("Number of iterations: ")
  contents += iterationsSlider
  contents += startFittingButton

  listenTo(startFittingButton)

  reactions += {
    case ButtonClicked(`startFittingButton`) =>
      // The Float weight widens to the Double field, and an iteration count of 0 is passed through
      // unchanged.
      onStartFitting(SurfaceFittingToolbar.StartFittingClicked(iterationsSlider.value, regularizationWeight))
  }
}

object SurfaceFittingToolbar {

  case class StartFittingClicked(numIterations: Int, regWeight: Double) extends Event

}

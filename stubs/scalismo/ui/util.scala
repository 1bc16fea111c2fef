// Stand-in for the viewer's small helpers (threads, files, icons, sliders, the save action),
// written from this project's callers only.
package scalismo.ui.util {

  import java.io.File
  import javax.swing.SwingUtilities

  object EdtUtil {
    def onEdtWait[R](f: => R): R =
      if (SwingUtilities.isEventDispatchThread) f
      else { var r: Option[R] = None; SwingUtilities.invokeAndWait(() => r = Some(f)); r.get }
  }

  object FileUtil {
    /** The file's name without its last extension. */
    def basename(file: File): String = file.getName.lastIndexOf('.') match {
      case i if i > 0 => file.getName.substring(0, i)
      case _ => file.getName
    }
  }

  case class FileIoMetadata(description: String, fileExtensions: Seq[String])

  object FileIoMetadata {
    val ScalarMeshField = FileIoMetadata("Scalar mesh field", Seq("vtk"))
  }
}

package scalismo.ui.event {
  trait ScalismoPublisher extends scala.swing.Publisher
}

package scalismo.ui.resources.icons {

  import java.awt.{Color, Component, Graphics}
  import javax.swing.Icon

  import jiconfont.IconCode
  import jiconfont.icons.FontAwesome
  import jiconfont.swing.IconFontSwing

  class FontIcon(code: IconCode, color: Color, size: Float) extends Icon {
    private lazy val icon = IconFontSwing.buildIcon(code, size, color)
    def colored(c: Color): FontIcon = new FontIcon(code, c, size)
    def standardSized: FontIcon = new FontIcon(code, color, FontIcon.StandardSize)
    def getIconWidth: Int = icon.getIconWidth
    def getIconHeight: Int = icon.getIconHeight
    def paintIcon(c: Component, g: Graphics, x: Int, y: Int): Unit = icon.paintIcon(c, g, x, y)
  }

  object FontIcon {
    val StandardSize = 16f
    IconFontSwing.register(FontAwesome.getIconFont)
    def load(code: IconCode): FontIcon = new FontIcon(code, Color.DARK_GRAY, StandardSize)
  }
}

package scalismo.ui.view.util {

  import scala.swing.{Label, Slider}
  import scala.swing.event.ValueChanged

  /** A slider that shows its value, as formattedValue gives it, under the knob. */
  class FancySlider extends Slider {
    def formattedValue(sliderValue: Int): String = sliderValue.toString

    paintLabels = true
    listenTo(this)
    reactions += { case ValueChanged(_) => labels = Map(value -> new Label(formattedValue(value))) }
  }

  /** Steps of stepSize from minValue to maxValue. */
  class FloatSlider(minValue: Float, maxValue: Float, stepSize: Float) extends FancySlider {
    max = ((maxValue - minValue) / stepSize).round
    def floatValue(): Float = minValue + value * stepSize
    override def formattedValue(sliderValue: Int): String = f"${minValue + sliderValue * stepSize}%.2f"
  }
}

package scalismo.ui.view.action {

  import java.io.File
  import javax.swing.JFileChooser
  import javax.swing.filechooser.FileNameExtensionFilter

  import scalismo.ui.model.StatusMessage
  import scalismo.ui.util.FileIoMetadata
  import scalismo.ui.view.ScalismoFrame

  import scala.util.{Failure, Try}

  /** Asks for a file, then saves to it; a failure is told on the status line. */
  class SaveAction(save: File => Try[Unit], metadata: FileIoMetadata)(frame: ScalismoFrame) {
    def apply(): Unit = {
      val chooser = new JFileChooser()
      chooser.setFileFilter(new FileNameExtensionFilter(metadata.description, metadata.fileExtensions: _*))
      if (chooser.showSaveDialog(frame.peer) == JFileChooser.APPROVE_OPTION) save(chooser.getSelectedFile) match {
        case Failure(e) => frame.status(StatusMessage(s"Saving ${chooser.getSelectedFile} failed: ${e.getMessage}"))
        case _ => frame.status(StatusMessage(s"Saved ${chooser.getSelectedFile}"))
      }
    }
  }
}

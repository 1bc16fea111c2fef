/*
 * A command-line viewer that opens a set of files in a ScalismoUI window and shows one dataset at
 * a time. The plugin maps each file's basename to the file and gives the sorted names to a toolbar
 * combo box. Choosing a name, by hand or with the next button, calls loadAndShow, which clears the
 * data group and then tries to read the file as a mesh, a float image and a Statismo model. It
 * shows each read that succeeds.
 */
package scalismo.ui_plugins.tools

import java.io.File

import scalismo.io.{ ImageIO, MeshIO, StatismoIO }
import scalismo.ui.api._
import scalismo.ui.util.FileUtil

import scala.swing._
import scala.swing.event.SelectionChanged
import scala.util.{ Failure, Try }

class ScalismoViewerToolbar(dataNames: Seq[String], datasetChangedCB: (Seq[String] => Unit)) extends FlowPanel {

  // advances the selection, wrapping around to the first entry past the end
  val nextButton = new Button(Action("next") {
    Try {
      listView.selection.index = (listView.selection.index + 1)
    } match {
      // Any failure, not only stepping past the last entry, resets the selection to the first
      // entry.
      case Failure(e) =>
        listView.selection.index = 0
      case _ =>

    }
  })

  lazy val listView = new ComboBox(dataNames)

  lazy val nameListView = new FlowPanel {

    contents += listView
  }

  def init() = {
  }

  listenTo(listView.selection)
  reactions += {
    case SelectionChanged(`listView`) => {
      // The callback gets a one-element Seq, so the plugin shows a single dataset at a time.
      datasetChangedCB(Seq(listView.selection.item))
    }
  }

  contents += (nameListView, nextButton)
}

class ScalismoViewerPlugin(val ui: ScalismoUI, files: Seq[File]) extends SimplePluginAPI {
  val dataGroup = ui.createGroup("data")

  /**
   * If two files share a basename, toMap keeps only the last one.
   */
  val dataNameFileMap = files.map { file =>
    (FileUtil.basename(file), file)
  }.toMap
  lazy val dataNames = dataNameFileMap.keys.toSeq.sorted

  lazy val toolbar = new ScalismoViewerToolbar(dataNames, loadAndShow(_))

  var mainGroup = ui.createGroup("Group")

  override def onDeactivated() = {
    removeFromToolbar(toolbar)
  }

  override def onActivated() = {
    addToToolbar(toolbar)
    toolbar.init()
  }

  /**
   * All three readers run on every file, so a file that none of them can read is skipped and
   * nothing is shown for it.
   */
  def loadAndShowFile(dataName: String, file: File): Unit = {
    val meshReadResult = MeshIO.readMesh(file)
    if (meshReadResult.isSuccess) {
      ui.show(dataGroup, meshReadResult.get, dataName)
    }
    val imageReadResult = ImageIO.read3DScalarImageAsType[Float](file)
    if (imageReadResult.isSuccess) {
      ui.show(dataGroup, imageReadResult.get, dataName)
    }
    val modelReadResult = StatismoIO.readStatismoMeshModel(file)
    if (modelReadResult.isSuccess) {
      ui.show(dataGroup, modelReadResult.get, dataName)
    }
  }

  def loadAndShow(dataNames: Seq[String]): Unit = {
    // Every view in the data group is removed first, so the new dataset replaces the previous one.
    ui.filter[ObjectView](dataGroup, _ => true).foreach(_.remove())
    for (dataName <- dataNames) {
      loadAndShowFile(dataName, dataNameFileMap(dataName))

    }
  }

  // This runs in the constructor, so dataGroup and dataNameFileMap must be declared above it. With
  // no files, take(1) is empty and nothing loads.
  loadAndShow(dataNames.take(1))

}

object ScalismoViewer {

  def main(args: Array[String]) {
    scalismo.initialize()
    val ui = ScalismoUI()
    val files = {
      // A single directory argument is expanded to its direct entries, which are not filtered. Any
      // other arguments are each treated as one file.
      if (args.length == 1 && new File(args(0)).isDirectory) {
        new File(args(0)).listFiles().toSeq
      } else {
        args.toSeq.map(new File(_))
      }
    }
    val viewerPlugin = new ScalismoViewerPlugin(ui, files)
    viewerPlugin.activate()
  }
}

/*
 * Browses pairs of meshes that share a file name across two directories. The plugin lists the
 * filtered files of the registered-mesh directory, sorts their basenames and feeds them to the
 * toolbar's combo box. A selection change reaches loadFile through the callback. loadFile clears
 * the group's mesh views and shows the registered mesh in red beside its target. main builds the
 * plugin from two directory arguments and activates it.
 */
package scalismo.ui_plugins.tools

import java.awt.Color
import java.io.{FileFilter, File}

import scalismo.io.MeshIO
import scalismo.ui.api._
import scalismo.ui.util.FileUtil

import scala.swing.{Action, Button, ComboBox, FlowPanel}
import scala.swing.event.{Event, SelectionChanged}
import scala.util.Try

class RegistrationViewerToolbar(dataNames: Seq[String], datasetChangedCB: (RegistrationViewerToolbar.NewDataset) => Unit) extends FlowPanel {

  import RegistrationViewerToolbar._

  lazy val listView = new ComboBox(dataNames)

  lazy val nameListView = new FlowPanel() {
    contents += listView
  }

  // advances to the next dataset, wrapping around to the first one past the end
  val nextButton = new Button(Action("next") {
    // With three names at index 2, setting index 3 is expected to fail, so the selection goes back
    // to 0.
    if (Try(listView.selection.index = listView.selection.index + 1).isFailure) listView.selection.index = 0
  })

  def init(): Unit = {

  }

  listenTo(listView.selection)

  reactions += {
    // The backquotes match only events from this combo box, and the selected name is passed on as
    // NewDataset.
    case SelectionChanged(`listView`) => datasetChangedCB(NewDataset(listView.selection.item))
  }

  contents += nameListView
  contents += nextButton
}

object RegistrationViewerToolbar {

  case class NewDataset(dataName: String) extends Event
}

class RegistrationViewerPlugin(val ui: ScalismoUI, regMeshDir: File, targetDir: File, fileFilter: FileFilter) extends SimplePluginAPI {

  lazy val dataNames: Array[String] = regMeshDir.listFiles(fileFilter).map(f => FileUtil.basename(f)).sorted
  lazy val viewerToolbar = new RegistrationViewerToolbar(dataNames, n => loadFile(n.dataName))

  var mainGroup: Group = ui.createGroup("Group")

  override def onDeactivated(): Unit = {
    removeFromToolbar(viewerToolbar)
  }

  override def onActivated(): Unit = {
    addToToolbar(viewerToolbar)
    viewerToolbar.init()
  }

  def loadFile(name: String) = {

    // Clears every mesh view in the group so that only the newly loaded pair stays shown.
    ui.filter[TriangleMeshView](mainGroup, t => true).map(t => t.remove())

    // try the .stl file first, fall back to .vtk
    val targetMesh = (MeshIO.readMesh(new File(targetDir, name + ".stl")) recoverWith {case e =>
      MeshIO.readMesh(new File(targetDir,  name + ".vtk"))
    }).get
    val regMesh = (MeshIO.readMesh(new File(regMeshDir, name + ".stl")) recoverWith {case e =>
      MeshIO.readMesh(new File(regMeshDir,  name + ".vtk"))
    }).get

    val regMeshView = ui.show(mainGroup, regMesh, name)
    regMeshView.color = Color.RED

    ui.show(mainGroup, targetMesh, name)
  }

  // Runs during construction, so an empty directory listing makes head throw.
  loadFile(dataNames.head)
}

object RegistrationViewer {

  def main(args: Array[String]) {
    scalismo.initialize()
    val ui = ScalismoUI()
    // The first argument is the registered-mesh directory and the second is the target directory.
    val viewerPlugin = new RegistrationViewerPlugin(ui, new File(args(0)), new File(args(1)), (f: File) => f.getName.endsWith(".stl") || f.getName.endsWith(".vtk"))
    viewerPlugin.activate()
  }
}

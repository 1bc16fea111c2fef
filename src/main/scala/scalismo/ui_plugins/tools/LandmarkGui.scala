/*
 * Runs a landmarking workflow that steps through the .stl meshes of a data directory one at a
 * time. A toolbar combo box lists the mesh names, and choosing an entry, directly or with the next
 * button, sends a NewDataset callback to the plugin. The plugin then writes the landmarks in its
 * group to a JSON file named after the mesh on screen, replaces the group, and loads the chosen
 * mesh with any JSON landmarks already saved for it. The mutable mainGroup is the state that
 * saving and loading share.
 */
package scalismo.ui_plugins.tools

import java.io.{File, FileFilter}

import scalismo.geometry._3D
import scalismo.io.{LandmarkIO, MeshIO}
import scalismo.ui.api.LandmarkView.FindInSceneLandmarkView
import scalismo.ui.api.ShowInScene.{ShowInSceneLandmarks, ShowInSceneMesh}
import scalismo.ui.api.TriangleMeshView.FindInSceneTriangleMeshView
import scalismo.ui.api.{Group, ScalismoUI, SimplePluginAPI}
import scalismo.ui.util.FileUtil

import scala.swing.event.{Event, SelectionChanged}
import scala.swing.{Action, Button, ComboBox, FlowPanel}
import scala.util.{Failure, Try}

/** a simple toolbar with a dropdown and a next button - can be used to iterate over data and can inform via a callback if a new dataset is selected */
class LandmarkToolbar(dataNames: Seq[String], datasetChangedCB: LandmarkToolbar.NewDataset => Unit) extends FlowPanel {

  lazy val listView = new ComboBox(dataNames)

  lazy val nameListView = new FlowPanel() {
    contents += listView
  }

  val nextButton = new Button(
    Action("next") {
      // Stepping past the last entry makes the index setter throw, and the failure wraps the
      // selection back to the first entry; either way the change fires SelectionChanged.
      Try{listView.selection.index += 1} match {
        case Failure(t) => listView.selection.index = 0
        case _ =>
      }
    })

  def init() = {
  }

  listenTo(listView.selection)
  reactions += {
    case SelectionChanged(`listView`) => datasetChangedCB(LandmarkToolbar.NewDataset(listView.selection.item))
  }

  contents += nameListView
  contents += nextButton

}

object LandmarkToolbar{
  case class NewDataset(dataName:String) extends Event
}

class LandmarkPlugin(val ui: ScalismoUI, dataDir: File, landmarkDir:File, fileFilter: FileFilter) extends SimplePluginAPI {

  var mainGroup: Group = ui.createGroup("Group")
  lazy val dataNames = dataDir.listFiles(fileFilter).map(FileUtil.basename).sorted

  lazy val landmarkToolbar = new LandmarkToolbar(dataNames, ds => saveAndLoadNext(ds.dataName))

  override def onDeactivated() = {
    removeFromToolbar(landmarkToolbar)
  }

  override def onActivated() = {
    addToToolbar(landmarkToolbar)
    landmarkToolbar.init()
  }

  def loadFile(name:String) = {
    val mesh = MeshIO.readMesh(new File(dataDir,name+".stl")).get
    ui.show(mainGroup, mesh, name, ShowInSceneMesh)

    val lmFile = new File(landmarkDir,name + ".json")
    if(lmFile.exists()){
      val lms = LandmarkIO.readLandmarksJson[_3D](lmFile).get
      ui.show(mainGroup, lms, name,ShowInSceneLandmarks)
    }
  }

  def saveAndLoadNext(name: String) = {
    println("in saveAndLoadNext")

    val tmvOption = ui.find[scalismo.ui.api.TriangleMeshView](mainGroup,_ => true)

    tmvOption  match{
      case Some(tmv)=> {
        println("trianlgeMeshFound")
        val lms = ui.filter[scalismo.ui.api.LandmarkView](mainGroup,_ => true)
          .map(lmView => lmView.landmark)

        // Landmarks are saved under the name of the mesh being replaced, not the newly selected
        // one, so this must run before the group is removed.
        val lmFile = new File(landmarkDir,tmv.name + ".json")
        LandmarkIO.writeLandmarksJson[_3D](lms.toIndexedSeq,lmFile)

        mainGroup.remove()
        mainGroup = ui.createGroup(mainGroup.name)
        //remove all remaining landmarks
        ui.filter[scalismo.ui.api.LandmarkView](_ => true).map { lm => lm.remove() }
        ui.filter[scalismo.ui.api.TriangleMeshView](_ => true).map { tm => tm.remove() }

      }
      case None => println("nothing found")
    }
    loadFile(name)
  }

  // Construction already shows the first mesh, so dataDir must hold at least one matching file.
  loadFile(dataNames.head)
}

object LandmarkGui {

  def main(args: Array[String]) {
    scalismo.initialize()
    val ui = ScalismoUI()
    // args(0) is the mesh directory and args(1) the landmark directory.
    val landmarkPlugin = new LandmarkPlugin(ui, new File(args(0)), new File(args(1)), (f: File) => f.getName.endsWith(".stl"))
    landmarkPlugin.activate()
  }
}

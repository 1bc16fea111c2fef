/*
 * Reads four files from the directory given as the first argument and shows them in two groups,
 * one holding a statistical model and one a target mesh. It then builds three steps on those
 * groups and activates the switcher that holds them. Every read ends in get, so a missing or
 * unreadable file throws before any step exists.
 */
package scalismo.ui_plugins.example

import java.io.File

import scalismo.geometry._3D
import scalismo.io.{LandmarkIO, MeshIO, StatismoIO}
import scalismo.ui.api._
import scalismo.ui_plugins.combo.{PluginSwitchingPlugin, SwitchablePlugin}
import scalismo.ui_plugins.drawing.DrawingPlugin
import scalismo.ui_plugins.surfacefitting.{SurfaceFittingMethod, SurfaceFittingPlugin}

/**
 * Shows the model of DATADIR (model.h5, landmarks/model.json) in one group and a target mesh
 * (target.stl, landmarks/target.json) in another, and offers drawing, mesh painting and surface
 * fitting as steps.
 */
object Example {

  def main(args: Array[String]) {
    scalismo.initialize()
    // args(0) throws when the program is started without an argument.
    val dataDir = new File(args(0))
    val ui = ScalismoUI()

    val modelGroup = ui.createGroup("model")
    ui.show(modelGroup, StatismoIO.readStatismoMeshModel(new File(dataDir, "model.h5")).get, "model")
    ui.show(modelGroup, LandmarkIO.readLandmarksJson[_3D](new File(dataDir, "landmarks/model.json")).get, "landmarks")

    val targetGroup = ui.createGroup("target")
    ui.show(targetGroup, MeshIO.readMesh(new File(dataDir, "target.stl")).get, "target")
    ui.show(targetGroup, LandmarkIO.readLandmarksJson[_3D](new File(dataDir, "landmarks/target.json")).get, "landmarks")

    // The drawing step writes into the target group, and the fitting step moves the model group's
    // shape towards the target group; None adds no extra action when a step is chosen.
    val steps = new PluginSwitchingPlugin(ui, Seq(
      SwitchablePlugin("drawing", Some("Draw on the 2D view"), DrawingPlugin(ui, targetGroup), None),
      SwitchablePlugin("painting", Some("Paint on a mesh"), new MeshPaintingPlugin(ui), None),
      SwitchablePlugin("fitting", Some("Fit the model to the target"),
        SurfaceFittingPlugin(ui, modelGroup, targetGroup, SurfaceFittingMethod.DefaultSurfaceFittingMethod()), None)
    ))
    // Activating the switcher activates only its first step, drawing, as the switching test
    // records.
    steps.activate()
  }
}

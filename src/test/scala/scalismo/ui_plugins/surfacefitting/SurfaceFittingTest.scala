/*
 * Runs the surface fitting plug-in end to end. The first test fits to a target built from known
 * coefficients, expecting the model's coefficients to come within 0.05 of them and the mean
 * closest-point distance to shrink tenfold. The second test fits to an empty target group,
 * expecting a failure message and the start button enabled again.
 */
package scalismo.ui_plugins.surfacefitting

import breeze.linalg.{norm, DenseVector}
import org.junit.Assert._
import org.junit.Test
import scalismo.geometry._3D
import scalismo.io.{LandmarkIO, MeshIO, StatismoIO}
import scalismo.ui.api._
import scalismo.ui_plugins.TestSupport._

class SurfaceFittingTest {

  @Test def fitsTheShownModelToTheTarget(): Unit = {
    val ui = ScalismoUI()
    val modelGroup = ui.createGroup("model")
    val shape = ui.show(modelGroup, StatismoIO.readStatismoMeshModel(data("model.h5")).get, "model")
    ui.show(modelGroup, LandmarkIO.readLandmarksJson[_3D](data("landmarks/model.json")).get, "landmarks")
    val targetGroup = ui.createGroup("target")
    // the target is the model's instance for these coefficients
    val expected = DenseVector(1.5, -1.0, 0.8)
    val target = ui.show(targetGroup, MeshIO.readMesh(data("target.stl")).get, "target")
    ui.show(targetGroup, LandmarkIO.readLandmarksJson[_3D](data("landmarks/target.json")).get, "landmarks")
    val plugin = SurfaceFittingPlugin(ui, modelGroup, targetGroup, SurfaceFittingMethod.DefaultSurfaceFittingMethod())
    plugin.activate()

    // This is the mean distance from each fitted point to its closest target point. Being a def,
    // it is recomputed on each use, so the same expression measures before and after the fit.
    def distance = {
      val fitted = ui.find[TriangleMeshView](modelGroup, _ => true).get.transformedTriangleMesh.pointSet.points
      fitted.map(p => (target.triangleMesh.pointSet.findClosestPoint(p).point - p).norm).sum / fitted.size
    }
    val before = distance

    // The 10 here matches the "Iteration 10" status the wait below looks for.
    plugin.startFitting(10, 1e-4)
    // The fit runs off the test thread and counts as done only once the tenth iteration is
    // reported and the start button is enabled again.
    waitFor("the fit") { onEdt(ui.frame.statusLine.text.startsWith("Iteration 10 ") && plugin.tb.startFittingButton.enabled) }

    assertTrue(s"coefficients ${shape.coefficients}", norm(shape.coefficients - expected) < 0.05)
    assertTrue(s"distance $before, then $distance", distance < before / 10)
  }

  @Test def aFailedFitIsReportedAndCanBeStartedAgain(): Unit = {
    val ui = ScalismoUI()
    val modelGroup = ui.createGroup("model")
    ui.show(modelGroup, StatismoIO.readStatismoMeshModel(data("model.h5")).get, "model")
    val plugin = SurfaceFittingPlugin(ui, modelGroup, ui.createGroup("empty target"), SurfaceFittingMethod.DefaultSurfaceFittingMethod())
    plugin.activate()
    plugin.startFitting(1, 1e-4)
    waitFor("the failure") { onEdt(ui.frame.statusLine.text.startsWith("Fitting failed") && plugin.tb.startFittingButton.enabled) }
  }
}

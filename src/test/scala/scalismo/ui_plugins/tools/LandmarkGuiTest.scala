/*
 * Checks the landmark plug-in's walk through a directory of meshes. A landmark clicked on the
 * first mesh is written to a JSON file named after that mesh when moving on. The second mesh then
 * replaces it with no landmarks shown, and moving on again wraps to the first mesh with its saved
 * landmark shown again.
 */
package scalismo.ui_plugins.tools

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test
import scalismo.geometry._3D
import scalismo.io.LandmarkIO
import scalismo.ui.api._
import scalismo.ui_plugins.TestSupport._

class LandmarkGuiTest {

  @Test def switchingSavesTheLandmarksOfTheMeshLeftAndShowsThemOnReturn(): Unit = {
    // Fresh temporary directories make every run start with no saved landmarks.
    val dataDir = Files.createTempDirectory("meshes").toFile
    val landmarkDir = Files.createTempDirectory("landmarks").toFile
    Files.copy(data("mean.stl").toPath, new File(dataDir, "a.stl").toPath)
    Files.copy(data("target.stl").toPath, new File(dataDir, "b.stl").toPath)
    val ui = ScalismoUI()
    val plugin = new LandmarkPlugin(ui, dataDir, landmarkDir, (f: File) => f.getName.endsWith(".stl"))
    plugin.activate()

    val mesh = ui.find[TriangleMeshView](plugin.mainGroup, _ => true).get
    // The vertex with the largest x is used as the click target, so the picked position is a known
    // mesh point.
    val corner = mesh.triangleMesh.pointSet.points.maxBy(_.x)
    onEdt(ui.frame.landmarkingButton.selected = true)
    click(ui, ui.frame.viewport3D, screenPoint(ui.frame.viewport3D, corner))
    assertEquals(Seq(corner), ui.filter[LandmarkView](plugin.mainGroup, _ => true).map(_.landmark.point))

    onEdt(plugin.landmarkToolbar.nextButton.doClick())
    // The file takes the mesh's name with .json in place of .stl.
    assertEquals(Seq(corner), LandmarkIO.readLandmarksJson[_3D](new File(landmarkDir, "a.json")).get.map(_.point))
    assertEquals("b", ui.find[TriangleMeshView](plugin.mainGroup, _ => true).get.name)
    assertTrue(ui.filter[LandmarkView](_ => true).isEmpty)

    onEdt(plugin.landmarkToolbar.nextButton.doClick())
    assertEquals(Seq(corner), ui.filter[LandmarkView](plugin.mainGroup, _ => true).map(_.landmark.point))
  }
}

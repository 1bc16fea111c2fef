/*
 * Drives both mesh painting plug-ins through the UI. A sample mesh is shown and the brush is
 * switched on, then strokes are sent as a drag and a release at the screen position of a mesh
 * vertex. The painted values are read back from the scalar field view named mesh. The first test
 * covers painting, undo, a disabled brush and deactivation. The second test saves the field
 * through the file chooser and checks the written VTK text.
 */
package scalismo.ui.api

import java.io.File
import java.nio.file.Files
import javax.swing.JFileChooser

import org.junit.Assert._
import org.junit.Test
import scalismo.geometry.{Point, _3D}
import scalismo.io.MeshIO
import scalismo.ui_plugins.TestSupport._

import scala.collection.JavaConverters._
import scala.swing.Swing

class MeshPaintingTest {

  private val mesh = MeshIO.readMesh(data("mean.stl")).get

  /** Shows the sample mesh, starts the plug-in, switches the brush on and sets the smallest radius. */
  private def paintingOn(plugin: ScalismoUI => SimplePluginAPI with MeshPainting) = {
    val ui = ScalismoUI()
    ui.show(ui.createGroup("group"), mesh, "mesh")
    val p = plugin(ui)
    p.activate()
    // With radius 0 a stroke should reach only the vertex under the cursor, as the assertions
    // expect exactly one index per stroke.
    onEdt { p.tb.drawButton.selected = true; p.tb.brushRadiusSlider.value = 0 }
    (ui, p)
  }

  private def stroke(ui: ScalismoUI, at: Point[_3D]): Unit = {
    val s = screenPoint(ui.frame.viewport3D, at)
    drag(ui, ui.frame.viewport3D, s)
    release(ui, ui.frame.viewport3D, s)
  }

  private def values(ui: ScalismoUI) = ui.find[ScalarMeshFieldView](_.name == "mesh").get.scalarMeshField.data

  @Test def paintsWithinTheBrushAndUndoesTheLastStroke(): Unit = {
    // on the equator, no other point of the sphere is drawn where these are
    val (a, b) = (Point[_3D](10, 0, 0), Point[_3D](0, 10, 0))
    // indexOf gives -1 when the point is not a vertex of the sample mesh, and the assertions below
    // would then fail.
    val (ia, ib) = (mesh.pointSet.points.indexOf(a), mesh.pointSet.points.indexOf(b))
    // A point counts as painted when its value is 1.
    def painted(ui: ScalismoUI) = values(ui).zipWithIndex.collect { case (v, i) if v == 1f => i }.toSet

    // The same scenario runs against two plug-in classes of the same name from different packages.
    for (plugin <- Seq[ScalismoUI => SimplePluginAPI with MeshPainting](new MeshPaintingPlugin(_), new scalismo.ui_plugins.meshPainting.MeshPaintingPlugin(_))) {
      val (ui, p) = paintingOn(plugin)
      stroke(ui, a)
      assertEquals(Set(ia), painted(ui))
      assertTrue(values(ui).forall(v => v == 0f || v == 1f))
      stroke(ui, b)
      assertEquals(Set(ia, ib), painted(ui))

      // Each cancel click undoes one stroke, newest first; a third click with no history left
      // changes nothing.
      onEdt(p.tb.cancelButton.doClick())
      assertEquals(Set(ia), painted(ui))
      onEdt(p.tb.cancelButton.doClick())
      assertEquals(Set(), painted(ui))
      onEdt(p.tb.cancelButton.doClick())
      assertEquals(Set(), painted(ui))

      // with the brush off, nothing is painted and no step is recorded, whatever the value fields hold
      onEdt { p.tb.drawButton.selected = false; p.tb.toDrawText.text = "" }
      stroke(ui, a)
      assertEquals(Set(), painted(ui))
      assertTrue(p.paintHistory.isEmpty)

      // once the step is left, the mouse no longer paints
      p.deactivate()
      assertFalse(ui.frame.interactor.isInstanceOf[MeshPaintingInteractor])
    }
  }

  @Test def savesTheFieldWithTheChosenScalarType(): Unit = {
    val (ui, p) = paintingOn(new MeshPaintingPlugin(_))
    stroke(ui, Point[_3D](10, 0, 0))
    val file = new File(Files.createTempDirectory("painted").toFile, "painted.vtk")
    onEdt(p.tb.scalarCombo.item = "Short")
    // Posted without waiting, since the click opens a file chooser that only this thread closes
    // further down.
    Swing.onEDT(p.tb.saveButton.doClick())

    var chooser: Option[JFileChooser] = None
    waitFor("the file chooser") {
      // Searches every showing window's component tree, as the chooser's window is not known in
      // advance.
      chooser = java.awt.Window.getWindows.toSeq.filter(_.isShowing).flatMap(components).collectFirst { case c: JFileChooser => c }
      chooser.isDefined
    }
    onEdt { chooser.get.setSelectedFile(file); chooser.get.approveSelection() }
    waitFor("the saved file")(file.length > 0)

    val lines = Files.readAllLines(file.toPath).asScala
    assertTrue(lines.contains("SCALARS scalars short 1"))
    // The lines after the lookup table header must be the field's values cast to short, in point
    // order.
    assertEquals(values(ui).map(_.toShort.toString), lines.drop(lines.indexOf("LOOKUP_TABLE default") + 1))
    // Reading the written file back as a mesh checks that the point count survives the round trip.
    assertEquals(mesh.pointSet.numberOfPoints, MeshIO.readMesh(file).get.pointSet.numberOfPoints)
  }
}

/*
 * Checks that the registration viewer shows each registered mesh in red over the target of the
 * same name, and that next moves to the following pair. The target may carry a different file
 * extension from its registered mesh.
 */
package scalismo.ui_plugins.tools

import java.awt.Color
import java.io.File

import org.junit.Assert._
import org.junit.Test
import scalismo.ui.api._
import scalismo.ui_plugins.TestSupport._

class RegistrationViewerTest {

  @Test def showsEachRegisteredMeshInRedOverItsTarget(): Unit = {
    val ui = ScalismoUI()
    val plugin = new RegistrationViewerPlugin(ui, data("registration/registered"), data("registration/targets"),
      (f: File) => f.getName.endsWith(".stl") || f.getName.endsWith(".vtk"))
    plugin.activate()
    // Each shown mesh as its name, whether it is red, and its point count.
    def shown = ui.filter[TriangleMeshView](plugin.mainGroup, _ => true).map(m => (m.name, m.color == Color.RED, m.triangleMesh.pointSet.numberOfPoints))

    assertEquals(Seq(("a", true, 258), ("a", false, 258)), shown)
    onEdt(plugin.viewerToolbar.nextButton.doClick())
    // the target of b is only there as .vtk, and coarser
    assertEquals(Seq(("b", true, 258), ("b", false, 18)), shown)
  }
}

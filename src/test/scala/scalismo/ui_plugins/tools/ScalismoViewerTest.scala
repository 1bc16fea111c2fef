/*
 * Checks that the viewer lists its files by name, starting with image, then mean, model and
 * target, and shows one file at a time. It also checks that next and direct selection swap the
 * data group's contents and that next after the last entry wraps to the first.
 */
package scalismo.ui_plugins.tools

import org.junit.Assert._
import org.junit.Test
import scalismo.ui.api._
import scalismo.ui_plugins.TestSupport._

class ScalismoViewerTest {

  @Test def showsOneDatasetAtATimeAndNextWraps(): Unit = {
    val ui = ScalismoUI()
    // "target" is a landmark file, which no reader takes
    val plugin = new ScalismoViewerPlugin(ui, Seq("model.h5", "mean.stl", "landmarks/target.json", "image.vtk").map(data))
    plugin.activate()
    // Simple class names of the nodes in the data group.
    def shown = ui.filter[ObjectView](plugin.dataGroup, _ => true).map(_.getClass.getSimpleName)

    assertEquals(Seq("ImageNode"), shown)
    onEdt(plugin.toolbar.nextButton.doClick())
    assertEquals(Seq("TriangleMeshNode"), shown)
    onEdt(plugin.toolbar.listView.selection.index = 2)
    // The model shows as a mesh plus a transformation node.
    assertEquals(Seq("TriangleMeshNode", "ShapeModelTransformationNode"), shown)
    onEdt(plugin.toolbar.nextButton.doClick())
    // The landmark file shows nothing, yet it stays in the list and next still passes over it.
    assertEquals(Seq(), shown)
    onEdt(plugin.toolbar.nextButton.doClick())
    assertEquals("image", onEdt(plugin.toolbar.listView.selection.item))
    assertEquals(Seq("ImageNode"), shown)
  }
}

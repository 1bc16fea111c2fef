/*
 * Checks that a drag stroke on the 2D viewport becomes exactly one point cloud in the target
 * group. The cloud lies at the world positions of the dragged screen points and uses the plug-in's
 * uncertainty as its radius.
 */
package scalismo.ui_plugins.drawing

import java.awt.Point

import org.junit.Assert._
import org.junit.Test
import scalismo.ui.api._
import scalismo.ui_plugins.TestSupport._

class DrawingTest {

  @Test def aStrokeOnThe2DViewBecomesOnePointCloud(): Unit = {
    val ui = ScalismoUI()
    val target = ui.createGroup("target")
    val plugin = DrawingPlugin(ui, target, 2.0)
    plugin.activate()
    onEdt(plugin.toolbar.drawButton.selected = true)
    val view = ui.frame.viewport2D
    val stroke = Seq(new Point(100, 100), new Point(110, 104), new Point(120, 108))
    // World positions are taken before drawing, with the same projection the interactor uses.
    val expected = onEdt(stroke.map(view.projection.toWorld))

    stroke.foreach(drag(ui, view, _))
    release(ui, view, stroke.last)
    // A second release with no drag before it must not add another cloud.
    release(ui, view, stroke.last)

    val clouds = ui.filter[PointCloudView](target, _ => true)
    assertEquals(1, clouds.size)
    assertEquals(expected, clouds.head.source)
    assertEquals(2.0, clouds.head.radius, 0.0)

    plugin.deactivate()
    assertFalse(ui.frame.interactor.isInstanceOf[DrawingInteractor])
  }
}

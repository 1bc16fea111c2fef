/*
 * Test helpers that run code on the Swing event thread and wait for it, then turn screen points
 * into mouse events. Those events are passed straight to whatever interactor the frame holds at
 * that moment, so a plug-in must be activated before its mouse handling can be tested.
 */
package scalismo.ui_plugins

import java.awt.event.{InputEvent, MouseEvent}
import java.awt.{Component, Container}
import java.io.File

import scalismo.geometry.{Point, _3D}
import scalismo.ui.api.ScalismoUI
import scalismo.ui.util.EdtUtil
import scalismo.ui.view.ViewportPanel

/** What the tests share: the sample data, left mouse events on a viewport, and waiting for the EDT or a condition. */
object TestSupport {

  def data(path: String): File = new File("stubs/data", path)

  def onEdt[R](f: => R): R = EdtUtil.onEdtWait(f)

  /**
   * The projection is read on the event thread, like every other Swing access here.
   */
  def screenPoint(viewport: ViewportPanel, p: Point[_3D]): java.awt.Point = onEdt(viewport.projection.toScreen(p))

  def leftMouse(viewport: ViewportPanel, id: Int, at: java.awt.Point): MouseEvent =
    new MouseEvent(viewport.peer, id, 0L, InputEvent.BUTTON1_DOWN_MASK, at.x, at.y, 1, false, MouseEvent.BUTTON1)

  /**
   * The event bypasses the AWT queue, so its effect is complete when the helper returns.
   */
  def drag(ui: ScalismoUI, viewport: ViewportPanel, at: java.awt.Point): Unit = onEdt(ui.frame.interactor.mouseDragged(leftMouse(viewport, MouseEvent.MOUSE_DRAGGED, at)))
  def release(ui: ScalismoUI, viewport: ViewportPanel, at: java.awt.Point): Unit = onEdt(ui.frame.interactor.mouseReleased(leftMouse(viewport, MouseEvent.MOUSE_RELEASED, at)))
  def click(ui: ScalismoUI, viewport: ViewportPanel, at: java.awt.Point): Unit = onEdt(ui.frame.interactor.mouseClicked(leftMouse(viewport, MouseEvent.MOUSE_CLICKED, at)))

  /**
   * Polls every 50 ms on the calling thread, so a condition that reads Swing state wraps itself in
   * onEdt.
   */
  def waitFor(what: String, seconds: Int = 60)(condition: => Boolean): Unit = {
    val end = System.currentTimeMillis + seconds * 1000L
    while (!condition) {
      // An AssertionError makes JUnit report the timeout as a test failure.
      if (System.currentTimeMillis > end) throw new AssertionError(s"timed out waiting for $what")
      Thread.sleep(50)
    }
  }

  /** The components of a Swing tree, depth first. */
  def components(c: Component): Seq[Component] = c +: (c match {
    case container: Container => container.getComponents.toSeq.flatMap(components)
    case _ => Nil
  })
}

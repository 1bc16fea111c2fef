// Stand-in for the viewer's window and renderer, written from this project's callers only: a
// plain Swing frame with a toolbar area, a 3D and a 2D viewport that draw every object as dots
// projected on x-y and hand mouse events to the installed interactor, a landmarking toggle, a
// status line and a plain list of the scene's groups and objects.
package scalismo.ui.view

import java.awt.event.{MouseAdapter, MouseEvent}
import java.awt.{Color, Dimension, Graphics2D}

import scala.swing._

import scalismo.geometry.{Point, _3D}
import scalismo.ui.api.ScalismoUI
import scalismo.ui.control.interactor.{DefaultInteractor, Interactor}
import scalismo.ui.model.{LandmarkNode, SceneNode, StatusMessage}
import scalismo.ui.util.EdtUtil

class ScalismoFrame(val ui: ScalismoUI, titleText: String) extends MainFrame {
  title = titleText
  @volatile var interactor: Interactor = new DefaultInteractor {}

  val toolbar = new BoxPanel(Orientation.Vertical)
  val landmarkingButton = new ToggleButton("Landmarking")
  val statusLine = new Label(" ")
  val sceneList = new ListView[String]()
  val viewport3D = new ViewportPanel3D(this)
  val viewport2D = new ViewportPanel2D(this)

  contents = new BorderPanel {
    layout(toolbar) = BorderPanel.Position.North
    layout(new GridPanel(1, 2) { hGap = 4; contents += (viewport3D, viewport2D) }) = BorderPanel.Position.Center
    layout(new ScrollPane(sceneList) { preferredSize = new Dimension(220, 0) }) = BorderPanel.Position.West
    layout(new FlowPanel(FlowPanel.Alignment.Left)(landmarkingButton, statusLine)) = BorderPanel.Position.South
  }
  size = new Dimension(1400, 800)

  // Objects change from any thread, so the views are redrawn and the list refreshed on a timer.
  new javax.swing.Timer(200, _ => {
    viewport3D.repaint()
    viewport2D.repaint()
    val lines = ui.groupList.filterNot(_.hidden).flatMap(g => g.name +: g.nodes.map(n => s"    ${n.name} (${n.getClass.getSimpleName.stripSuffix("Node")})"))
    if (lines != sceneList.listData) sceneList.listData = lines
  }).start()
  visible = true

  def addToToolbar(panel: Component): Unit = EdtUtil.onEdtWait { toolbar.contents += panel; toolbar.revalidate(); toolbar.repaint() }
  def removeFromToolbar(panel: Component): Unit = EdtUtil.onEdtWait { toolbar.contents -= panel; toolbar.revalidate(); toolbar.repaint() }

  def status(m: StatusMessage): Unit = {
    if (m.log) println(m.text)
    Swing.onEDT(statusLine.text = m.text)
  }
}

case class PointAndNode(pointOption: Option[Point[_3D]], nodeOption: Option[SceneNode])

/** World x-y onto the panel, fitted to the objects of the groups that are not hidden; z is the middle plane. */
class Projection(points: Seq[Point[_3D]], width: Int, height: Int, margin: Int = 20) {
  private def range(v: Seq[Double]) = if (v.isEmpty) (-1.0, 1.0) else (v.min, math.max(v.max, v.min + 1))
  private val ((x0, x1), (y0, y1), (z0, z1)) = (range(points.map(_.x)), range(points.map(_.y)), range(points.map(_.z)))
  private val scale = math.max(1e-6, math.min((width - 2 * margin) / (x1 - x0), (height - 2 * margin) / (y1 - y0)))

  def toScreen(p: Point[_3D]): java.awt.Point = new java.awt.Point((margin + (p.x - x0) * scale).round.toInt, (height - margin - (p.y - y0) * scale).round.toInt)
  def toWorld(s: java.awt.Point): Point[_3D] = Point(x0 + (s.x - margin) / scale, y0 + (height - margin - s.y) / scale, (z0 + z1) / 2)
}

class RendererState(viewport: ViewportPanel) {
  /**
   * The nearest drawn point within a few pixels, with its node (ties go to the object shown first);
   * in 2D the point is always the one of the view's plane under the mouse.
   */
  def pointAndNodeAtPosition(s: java.awt.Point): PointAndNode = {
    val drawn = viewport.drawnPoints
    val projection = viewport.projection(drawn)
    val hits = for ((n, points) <- drawn if !n.inGroup.hidden; p <- points; d = projection.toScreen(p).distance(s) if d <= 6) yield (d, p, n)
    val nearest = if (hits.isEmpty) None else Some(hits.minBy(_._1))
    viewport match {
      case _: ViewportPanel2D => PointAndNode(Some(projection.toWorld(s)), nearest.map(_._3))
      case _ => PointAndNode(nearest.map(_._2), nearest.map(_._3))
    }
  }
}

abstract class ViewportPanel(val frame: ScalismoFrame, label: String) extends Panel {
  background = Color.BLACK
  preferredSize = new Dimension(500, 500)
  peer.putClientProperty(classOf[ViewportPanel], this)
  val rendererState = new RendererState(this)

  /** Each object with the points it is drawn as, computed once for a picture or a pick. */
  def drawnPoints: Seq[(SceneNode, IndexedSeq[Point[_3D]])] = frame.ui.nodes.map(n => (n, n.points))

  def projection: Projection = projection(drawnPoints)
  def projection(drawn: Seq[(SceneNode, IndexedSeq[Point[_3D]])]): Projection =
    new Projection(drawn.collect { case (n, points) if !n.inGroup.hidden => points }.flatten, size.width, size.height)

  private val forward = new MouseAdapter {
    override def mousePressed(e: MouseEvent): Unit = frame.interactor.mousePressed(e)
    override def mouseClicked(e: MouseEvent): Unit = frame.interactor.mouseClicked(e)
    override def mouseDragged(e: MouseEvent): Unit = frame.interactor.mouseDragged(e)
    override def mouseReleased(e: MouseEvent): Unit = frame.interactor.mouseReleased(e)
  }
  peer.addMouseListener(forward)
  peer.addMouseMotionListener(forward)

  override protected def paintComponent(g: Graphics2D): Unit = {
    super.paintComponent(g)
    g.setColor(Color.WHITE)
    g.drawString(label, 5, 15)
    val drawn = drawnPoints
    val p = projection(drawn)
    for ((node, points) <- drawn; dot = if (node.isInstanceOf[LandmarkNode]) 8 else 4; (point, c) <- points.zip(node.colors)) {
      g.setColor(new Color(c.getRed, c.getGreen, c.getBlue, (255 * node.opacity).toInt))
      val s = p.toScreen(point)
      g.fillOval(s.x - dot / 2, s.y - dot / 2, dot, dot)
    }
  }
}

class ViewportPanel3D(frame: ScalismoFrame) extends ViewportPanel(frame, "3D")

class ViewportPanel2D(frame: ScalismoFrame) extends ViewportPanel(frame, "2D")

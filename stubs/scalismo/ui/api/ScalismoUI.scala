// Stand-in for the viewer's plug-in API, written from this project's callers only: a scene of
// groups and objects shown in a plain Swing frame (see view.scala), the show / find / filter
// calls and the scene's callbacks. The views are the scene's nodes themselves.
package scalismo.ui.api

import scala.collection.mutable.ArrayBuffer
import scala.reflect.ClassTag
import scala.swing.Component

import breeze.linalg.DenseVector
import scalismo.common.{Scalar, UnstructuredPointsDomain}
import scalismo.geometry.{Landmark, Point, _3D}
import scalismo.image.DiscreteScalarImage
import scalismo.mesh.{ScalarMeshField, TriangleMesh}
import scalismo.statisticalmodel.StatisticalMeshModel
import scalismo.ui.model._
import scalismo.ui.util.EdtUtil
import scalismo.ui.view.ScalismoFrame

class ScalismoUI(title: String) {
  private val groups = ArrayBuffer[Group]()
  private val groupAdded, groupRemoved = ArrayBuffer[Group => Unit]()

  val frame: ScalismoFrame = EdtUtil.onEdtWait(new ScalismoFrame(this, title))

  def groupList: List[Group] = synchronized(groups.toList)
  def nodes: List[SceneNode] = groupList.flatMap(_.nodes)

  def createGroup(name: String): Group = {
    val group = new Group(name, this)
    synchronized(groups += group)
    groupAdded.toList.foreach(_(group))
    group
  }

  private[api] def removeGroup(group: Group): Unit = {
    synchronized(groups -= group)
    groupRemoved.toList.foreach(_(group))
  }

  def show[A](group: Group, a: A, name: String)(implicit showInScene: ShowInScene[A]): showInScene.View =
    showInScene.showInScene(a, name, group)

  def show[A](group: Group, a: A, name: String, showInScene: ShowInScene[A])(implicit erasesApart: DummyImplicit): showInScene.View =
    show(group, a, name)(showInScene)

  /** `filter[V](pred)` over all groups and objects, `filter[V](group, pred)` over a group's objects. */
  def filter[V]: ScalismoUI.Query[V, Seq[V]] = new ScalismoUI.Query(this, identity)
  def find[V]: ScalismoUI.Query[V, Option[V]] = new ScalismoUI.Query(this, _.headOption)

  def onGroupAdded(f: Group => Unit): Unit = groupAdded += f
  def onGroupRemoved(f: Group => Unit): Unit = groupRemoved += f
  def onNodeAdded[V: ClassTag](group: Group, f: V => Unit): Unit = group.nodeAdded += { case v: V => f(v); case _ => }
  def onNodeRemoved[V: ClassTag](group: Group, f: V => Unit): Unit = group.nodeRemoved += { case v: V => f(v); case _ => }
}

object ScalismoUI {
  def apply(title: String = "Scalismo Viewer"): ScalismoUI = new ScalismoUI(title)

  // The type argument is given to filter and find, so that the overloads here see the predicate's type.
  class Query[V, R](ui: ScalismoUI, result: Seq[V] => R) {
    def apply(pred: V => Boolean)(implicit tag: ClassTag[V]): R = result((ui.groupList ++ ui.nodes).collect { case v: V if pred(v) => v })
    def apply(group: Group, pred: V => Boolean)(implicit tag: ClassTag[V]): R = result(group.nodes.collect { case v: V if pred(v) => v })
  }
}

class Group(val name: String, ui: ScalismoUI) {
  /** A hidden group is drawn but neither listed nor picked. */
  @volatile var hidden = false
  private val members = ArrayBuffer[SceneNode]()
  private[api] val nodeAdded, nodeRemoved = ArrayBuffer[SceneNode => Unit]()

  def nodes: List[SceneNode] = ui.synchronized(members.toList)

  def add[N <: SceneNode](node: N): N = {
    ui.synchronized(members += node)
    nodeAdded.toList.foreach(_(node))
    node
  }

  def removeNode(node: SceneNode): Unit = {
    val removed = ui.synchronized { val had = members.contains(node); members -= node; had }
    if (removed) nodeRemoved.toList.foreach(_(node))
  }

  def remove(): Unit = ui.removeGroup(this)

  /** The group's shape model transformation, if it has one, applied to a mesh. */
  def transform(mesh: TriangleMesh[_3D]): TriangleMesh[_3D] = nodes.collectFirst { case s: ShapeModelTransformationNode => s } match {
    case Some(s) =>
      val gp = s.discreteLowRankGaussianProcess.interpolateNearestNeighbor().discretize(mesh.pointSet.points)
      // This stub deforms the mesh only by the shape coefficients and never applies a pose,
      // whereas Scalismo UI applies the group's shape and pose transformations together.
      TriangleMesh(UnstructuredPointsDomain(gp.instance(s.coefficients)), mesh.triangles)
    case None => mesh
  }
}

trait ShowInScene[A] {
  type View
  def showInScene(a: A, name: String, group: Group): View
}

object ShowInScene {
  private def node[A, N <: SceneNode](create: (A, String, Group) => N): ShowInScene[A] { type View = N } = new ShowInScene[A] {
    type View = N
    def showInScene(a: A, name: String, group: Group): N = group.add(create(a, name, group))
  }

  implicit val ShowInSceneMesh: ShowInScene[TriangleMesh[_3D]] { type View = TriangleMeshView } =
    node((m, name, g) => new TriangleMeshNode(name, g, m))
  implicit val ShowInSceneLandmark: ShowInScene[Landmark[_3D]] { type View = LandmarkView } =
    node((l, name, g) => new LandmarkNode(name, g, l))
  implicit val ShowInScenePointCloud: ShowInScene[IndexedSeq[Point[_3D]]] { type View = PointCloudView } =
    node((ps, name, g) => new PointCloudNode(name, g, ps))
  implicit val ShowInSceneImage: ShowInScene[DiscreteScalarImage[_3D, Float]] { type View = ImageView } =
    node((i, name, g) => new ImageNode(name, g, i))

  implicit def ShowScalarField[S](implicit scalar: Scalar[S]): ShowInScene[ScalarMeshField[S]] { type View = ScalarMeshFieldView } =
    node((f, name, g) => new ScalarMeshFieldNode(name, g, f.map(scalar.toFloat)))

  /** Each landmark is shown under its own id. */
  implicit val ShowInSceneLandmarks: ShowInScene[Seq[Landmark[_3D]]] { type View = Seq[LandmarkView] } = new ShowInScene[Seq[Landmark[_3D]]] {
    type View = Seq[LandmarkView]
    def showInScene(lms: Seq[Landmark[_3D]], name: String, group: Group): Seq[LandmarkView] =
      lms.map(l => ShowInSceneLandmark.showInScene(l, l.id, group))
  }

  /** The model's reference mesh, and the transformation that its coefficients apply to the group. */
  implicit val ShowInSceneStatisticalMeshModel: ShowInScene[StatisticalMeshModel] { type View = ShapeModelTransformationView } =
    // The model becomes two scene objects here, and only the transformation node is returned;
    // Scalismo UI instead returns a shape model view that holds both the reference mesh view and
    // the transformation view.
    node { (model, name, g) =>
      g.add(new TriangleMeshNode(name, g, model.referenceMesh))
      new ShapeModelTransformationNode(name, g, model.gp, DenseVector.zeros[Double](model.gp.rank))
    }
}

object TriangleMeshView {
  implicit val FindInSceneTriangleMeshView: ClassTag[TriangleMeshView] = ClassTag(classOf[TriangleMeshNode])
}

object LandmarkView {
  implicit val FindInSceneLandmarkView: ClassTag[LandmarkView] = ClassTag(classOf[LandmarkNode])
}

trait SimplePluginAPI {
  val ui: ScalismoUI

  def onActivated(): Unit
  def onDeactivated(): Unit

  def activate(): Unit = EdtUtil.onEdtWait(onActivated())
  def deactivate(): Unit = EdtUtil.onEdtWait(onDeactivated())

  def addToToolbar(panel: Component): Unit = ui.frame.addToToolbar(panel)
  def removeFromToolbar(panel: Component): Unit = ui.frame.removeFromToolbar(panel)
  def message(m: StatusMessage): Unit = ui.frame.status(m)
}

// Stand-in for the viewer's scene model, written from this project's callers only: one node
// class for each kind of object shown, each with the points it is drawn as.
package scalismo.ui.model

import java.awt.Color

import breeze.linalg.DenseVector
import scalismo.geometry.{Landmark, Point, _3D}
import scalismo.image.DiscreteScalarImage
import scalismo.mesh.{ScalarMeshField, TriangleMesh}
import scalismo.registration.{RigidTransformation, RigidTransformationSpace}
import scalismo.statisticalmodel.DiscreteLowRankGaussianProcess
import scalismo.ui.api.Group

case class StatusMessage(text: String, log: Boolean = true)

abstract class SceneNode(val name: String, val inGroup: Group) {
  @volatile var color: Color = Color.LIGHT_GRAY
  @volatile var opacity: Double = 1.0

  def points: IndexedSeq[Point[_3D]]
  def colors: IndexedSeq[Color] = points.map(_ => color)
  def remove(): Unit = inGroup.removeNode(this)
}

object SceneNode {
  /** Blue for the lowest value up to red for the highest. */
  def valueColors(values: IndexedSeq[Float]): IndexedSeq[Color] = {
    val (lo, hi) = if (values.isEmpty) (0f, 1f) else (values.min, values.max)
    values.map(v => Color.getHSBColor(if (hi > lo) 0.66f * (hi - v) / (hi - lo) else 0.66f, 1f, 1f))
  }
}

class TriangleMeshNode(name: String, group: Group, val triangleMesh: TriangleMesh[_3D]) extends SceneNode(name, group) {
  def transformedTriangleMesh: TriangleMesh[_3D] = inGroup.transform(triangleMesh)
  def points: IndexedSeq[Point[_3D]] = transformedTriangleMesh.pointSet.points
}

class ScalarMeshFieldNode(name: String, group: Group, val scalarMeshField: ScalarMeshField[Float]) extends SceneNode(name, group) {
  def points: IndexedSeq[Point[_3D]] = inGroup.transform(scalarMeshField.mesh).pointSet.points
  override def colors: IndexedSeq[Color] = SceneNode.valueColors(scalarMeshField.data)
}

class PointCloudNode(name: String, group: Group, val source: IndexedSeq[Point[_3D]]) extends SceneNode(name, group) {
  color = Color.GREEN
  @volatile var radius: Double = 1.0
  def points: IndexedSeq[Point[_3D]] = source
}

class LandmarkNode(name: String, group: Group, val landmark: Landmark[_3D]) extends SceneNode(name, group) {
  color = Color.ORANGE
  def points: IndexedSeq[Point[_3D]] = IndexedSeq(landmark.point)
}

class ImageNode(name: String, group: Group, val image: DiscreteScalarImage[_3D, Float]) extends SceneNode(name, group) {
  def points: IndexedSeq[Point[_3D]] = image.points
  override def colors: IndexedSeq[Color] = SceneNode.valueColors(image.values)
}

/** The shape (coefficients of the model's process) and the pose of a model's group. */
class ShapeModelTransformationNode(name: String, group: Group, val discreteLowRankGaussianProcess: DiscreteLowRankGaussianProcess,
                                   @volatile var coefficients: DenseVector[Double]) extends SceneNode(name, group) {
  def points: IndexedSeq[Point[_3D]] = IndexedSeq()
  /**
   * In this stub both component views are this same node and the pose is always the identity,
   * unlike Scalismo UI, where the shape and pose transformations are separate views and the pose's
   * rigid transformation can be set.
   */
  def shapeTransformationView: ShapeModelTransformationNode = this
  def poseTransformationView: ShapeModelTransformationNode = this
  def transformation: RigidTransformation[_3D] = RigidTransformationSpace[_3D]().transformForParameters(RigidTransformationSpace[_3D]().identityTransformParameters)
}

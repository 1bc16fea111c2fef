// Stand-in for the shape-modelling library, written from this project's callers only: the
// geometry, meshes, images and statistical models that the plug-ins and tools use.
package object scalismo {

  /** The library's start-up hook; this stand-in loads no native code, so there is nothing to do. */
  def initialize(): Unit = ()
}

package scalismo.geometry {

  import scalismo.statisticalmodel.MultivariateNormalDistribution

  trait _3D

  case class EuclideanVector[D](x: Double, y: Double, z: Double) {
    def norm: Double = math.sqrt(x * x + y * y + z * z)
  }

  case class Point[D](x: Double, y: Double, z: Double) {
    def -(p: Point[D]): EuclideanVector[D] = EuclideanVector(x - p.x, y - p.y, z - p.z)
    def +(v: EuclideanVector[D]): Point[D] = Point(x + v.x, y + v.y, z + v.z)
  }

  case class Landmark[D](id: String, point: Point[D], description: Option[String] = None,
                         uncertainty: Option[MultivariateNormalDistribution] = None)
}

package scalismo.common {

  import scalismo.geometry.Point

  case class PointId(id: Int)

  case class PointWithId[D](point: Point[D], id: PointId)

  case class UnstructuredPointsDomain[D](points: IndexedSeq[Point[D]]) {
    def numberOfPoints: Int = points.size

    def findClosestPoint(p: Point[D]): PointWithId[D] = {
      val i = points.indices.minBy(i => (points(i) - p).norm)
      PointWithId(points(i), PointId(i))
    }
  }

  /** The scalar types that fields and images hold, with their name in VTK files. */
  case class Scalar[S](vtkName: String, fromDouble: Double => S, toFloat: S => Float)

  object Scalar {
    implicit val ShortIsScalar: Scalar[Short] = Scalar("short", _.toShort, _.toFloat)
    implicit val IntIsScalar: Scalar[Int] = Scalar("int", _.toInt, _.toFloat)
    implicit val FloatIsScalar: Scalar[Float] = Scalar("float", _.toFloat, f => f)
    implicit val DoubleIsScalar: Scalar[Double] = Scalar("double", d => d, _.toFloat)
  }
}

package scalismo.mesh {

  import scalismo.common.UnstructuredPointsDomain
  import scalismo.geometry.{Point, _3D}

  case class TriangleMesh[D](pointSet: UnstructuredPointsDomain[D], triangles: IndexedSeq[(Int, Int, Int)]) {
    def transform(t: Point[D] => Point[D]): TriangleMesh[D] =
      TriangleMesh(UnstructuredPointsDomain(pointSet.points.map(t)), triangles)
  }

  case class ScalarMeshField[S](mesh: TriangleMesh[_3D], data: IndexedSeq[S]) {
    def values: Iterator[S] = data.iterator
    def pointsWithValues: IndexedSeq[(Point[_3D], S)] = mesh.pointSet.points.zip(data)
    def apply(i: Int): S = data(i)
    def map[T](f: S => T): ScalarMeshField[T] = ScalarMeshField(mesh, data.map(f))
  }

  object ScalarMeshField {
    def apply[S](mesh: TriangleMesh[_3D], data: Array[S]): ScalarMeshField[S] = ScalarMeshField(mesh, data.toIndexedSeq)
  }
}

package scalismo.image {

  import scalismo.geometry.Point

  /** The values of a regular grid, with the grid's points in the order of the values. */
  case class DiscreteScalarImage[D, A](points: IndexedSeq[Point[D]], values: IndexedSeq[A])
}

package scalismo.registration {

  import breeze.linalg.{DenseMatrix, DenseVector}
  import scalismo.geometry.Point

  case class RigidTransformation[D](rotation: DenseMatrix[Double], translation: DenseVector[Double]) extends (Point[D] => Point[D]) {
    def apply(p: Point[D]): Point[D] = {
      val q = rotation * DenseVector(p.x, p.y, p.z) + translation
      Point(q(0), q(1), q(2))
    }
  }

  /** Parameters: the translation along x, y and z, then the rotation angles about x, y and z. */
  case class RigidTransformationSpace[D]() {
    def identityTransformParameters: DenseVector[Double] = DenseVector.zeros[Double](6)

    def transformForParameters(p: DenseVector[Double]): RigidTransformation[D] = {
      // rotation by angle a in the plane of axes i and j
      def rotation(a: Double, i: Int, j: Int) = {
        val r = DenseMatrix.eye[Double](3)
        r(i, i) = math.cos(a); r(j, j) = math.cos(a); r(i, j) = -math.sin(a); r(j, i) = math.sin(a)
        r
      }
      RigidTransformation(rotation(p(5), 0, 1) * rotation(p(4), 2, 0) * rotation(p(3), 1, 2), p(0 to 2).copy)
    }
  }
}

package scalismo.statisticalmodel {

  import breeze.linalg.{diag, DenseMatrix, DenseVector}
  import breeze.numerics.sqrt
  import scalismo.common.UnstructuredPointsDomain
  import scalismo.geometry.{EuclideanVector, Point, _3D}
  import scalismo.mesh.TriangleMesh
  import scalismo.registration.RigidTransformation

  case class MultivariateNormalDistribution(mean: DenseVector[Double], cov: DenseMatrix[Double])

  /**
   * Deformations of the domain's points: the mean plus the basis, scaled by the standard deviations,
   * times the coefficients. Vectors hold x, y, z of each point in turn.
   */
  case class DiscreteLowRankGaussianProcess(domain: UnstructuredPointsDomain[_3D], meanVector: DenseVector[Double],
                                            variance: DenseVector[Double], basisMatrix: DenseMatrix[Double]) {
    def rank: Int = variance.length
    def scaledBasis: DenseMatrix[Double] = basisMatrix * diag(sqrt(variance))

    def instance(coefficients: DenseVector[Double]): IndexedSeq[Point[_3D]] = {
      val u = meanVector + scaledBasis * coefficients
      domain.points.indices.map(i => domain.points(i) + EuclideanVector[_3D](u(3 * i), u(3 * i + 1), u(3 * i + 2)))
    }

    def interpolateNearestNeighbor(): LowRankGaussianProcess = LowRankGaussianProcess(this)
  }

  /** A process defined everywhere, taking the deformation of the nearest point of a discrete one. */
  case class LowRankGaussianProcess(nearest: DiscreteLowRankGaussianProcess) {
    def discretize(points: IndexedSeq[Point[_3D]]): DiscreteLowRankGaussianProcess = if (points == nearest.domain.points) nearest else {
      val rows = points.flatMap { p => val i = nearest.domain.findClosestPoint(p).id.id; 3 * i to 3 * i + 2 }
      DiscreteLowRankGaussianProcess(UnstructuredPointsDomain(points), nearest.meanVector(rows).toDenseVector,
        nearest.variance, nearest.basisMatrix(rows, ::).toDenseMatrix)
    }
  }

  case class StatisticalMeshModel(referenceMesh: TriangleMesh[_3D], gp: DiscreteLowRankGaussianProcess) {
    def instance(coefficients: DenseVector[Double]): TriangleMesh[_3D] =
      TriangleMesh(UnstructuredPointsDomain(gp.instance(coefficients)), referenceMesh.triangles)

    def transform(t: RigidTransformation[_3D]): StatisticalMeshModel = {
      def rotate(v: DenseVector[Double]) = (t.rotation * new DenseMatrix(3, v.length / 3, v.toArray)).toDenseVector
      val basis = gp.basisMatrix.copy
      for (j <- 0 until gp.rank) basis(::, j) := rotate(gp.basisMatrix(::, j))
      val mesh = referenceMesh.transform(t)
      StatisticalMeshModel(mesh, gp.copy(domain = mesh.pointSet, meanVector = rotate(gp.meanVector), basisMatrix = basis))
    }
  }

  object StatisticalMeshModel {
    def apply(referenceMesh: TriangleMesh[_3D], gp: LowRankGaussianProcess): StatisticalMeshModel =
      StatisticalMeshModel(referenceMesh, gp.discretize(referenceMesh.pointSet.points))
  }
}

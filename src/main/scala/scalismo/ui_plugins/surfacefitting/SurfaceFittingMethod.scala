/*
 * Fits a statistical mesh model to a target mesh, yielding a lazy iterator with one optimizer
 * state per iteration. The implementation alternates two stages on each step. It first pairs every
 * point of the current model instance with its closest target point and adds the pairs of matching
 * landmarks. It then solves a regularized linear least-squares problem for new coefficients, which
 * seed the next step. Nothing is computed until the caller pulls a state.
 */
package scalismo.ui_plugins.surfacefitting

import breeze.linalg.{DenseMatrix, DenseVector}
import scalismo.geometry.{Landmark, _3D}
import scalismo.mesh.TriangleMesh
import scalismo.statisticalmodel.StatisticalMeshModel

trait SurfaceFittingMethod {
  def startFitting(
    model: StatisticalMeshModel,
    referenceLandmarks: Seq[Landmark[_3D]],
    targetMesh: TriangleMesh[_3D],
    targetLandmarks: Seq[Landmark[_3D]],
    initialCoefficients: DenseVector[Double],
    regWeight: Double,
    numberOfIterations: Int
  ): Iterator[SurfaceFittingMethod.FittingState]
}

object SurfaceFittingMethod {

  /**
   * value is the cost of that iteration; parameters holds one coefficient per basis column,
   * gp.rank in all.
   */
  case class OptimizerState(value: Double, parameters: DenseVector[Double])

  case class FittingState(optimizerState: OptimizerState)

  /**
   * Each iteration takes, for every model point, the closest target point, and for every reference
   * landmark, the target landmark of the same id, as correspondences; the coefficients are then the
   * regularized least squares solution. The value is the mean squared residual plus regWeight times
   * the squared norm of the coefficients.
   */
  case class DefaultSurfaceFittingMethod() extends SurfaceFittingMethod {
    override def startFitting(
      model: StatisticalMeshModel,
      referenceLandmarks: Seq[Landmark[_3D]],
      targetMesh: TriangleMesh[_3D],
      targetLandmarks: Seq[Landmark[_3D]],
      initialCoefficients: DenseVector[Double],
      regWeight: Double,
      numberOfIterations: Int
    ): Iterator[FittingState] = {
      val gp = model.gp
      val reference = gp.domain
      // Landmarks pair by equal id, and the first target landmark with that id wins. A reference
      // landmark with no match is left out. Each matched landmark is tied to the reference point
      // closest to it, so its pair is computed once, outside the iterations.
      val landmarkPairs = for {
        rl <- referenceLandmarks
        tl <- targetLandmarks.find(_.id == rl.id)
      } yield (reference.findClosestPoint(rl.point).id.id, tl.point)

      def step(coefficients: DenseVector[Double]): FittingState = {
        val current = gp.instance(coefficients)
        // With n model points and k matched landmarks this gives n + k pairs and 3(n + k) rows, so
        // landmark points are weighted once more than other points.
        val pairs = current.indices.map(i => (i, targetMesh.pointSet.findClosestPoint(current(i)).point)) ++ landmarkPairs
        // Pair i selects rows 3i, 3i+1 and 3i+2, matching the x, y, z layout of the process's
        // vectors.
        val rows = pairs.flatMap { case (i, _) => 3 * i to 3 * i + 2 }
        val a = gp.scaledBasis(rows, ::).toDenseMatrix
        // d is the displacement of each reference point to its target point minus the mean
        // deformation there, which a * parameters should reproduce.
        val d = DenseVector(pairs.flatMap { case (i, y) =>
          val u = y - reference.points(i)
          Seq(u.x - gp.meanVector(3 * i), u.y - gp.meanVector(3 * i + 1), u.z - gp.meanVector(3 * i + 2))
        }: _*)
        val n = pairs.size.toDouble
        // Solves (AᵀA/n + regWeight·I) p = Aᵀd/n. Dividing by n makes regWeight act against the
        // mean residual, so its effect does not grow with the mesh size.
        val parameters = (a.t * a / n + DenseMatrix.eye[Double](gp.rank) * regWeight) \ (a.t * d / n)
        val residual = a * parameters - d
        FittingState(OptimizerState((residual dot residual) / n + regWeight * (parameters dot parameters), parameters))
      }

      // The seed state carries NaN because no cost exists yet. drop(1) discards the seed, so every
      // returned state is computed, and take caps the count; a count of zero gives an empty
      // iterator.
      Iterator.iterate(FittingState(OptimizerState(Double.NaN, initialCoefficients)))(s => step(s.optimizerState.parameters))
        .drop(1).take(numberOfIterations)
    }
  }

}

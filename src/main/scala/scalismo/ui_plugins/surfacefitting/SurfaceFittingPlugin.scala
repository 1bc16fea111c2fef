/*
 * Fits a shape model to a target mesh from a toolbar button in the Scalismo UI. The toolbar's
 * callback runs startFitting on a background future. That future builds a statistical mesh model
 * from the model group's mesh and Gaussian process, applies the model's pose and fits it to the
 * target mesh and landmarks. Each iteration's optimizer parameters are written back into the
 * displayed coefficients. The start button stays disabled while a run is in progress.
 */
package scalismo.ui_plugins.surfacefitting

import scalismo.geometry._3D
import scalismo.registration.RigidTransformationSpace
import scalismo.statisticalmodel.StatisticalMeshModel
import scalismo.ui.api.{LandmarkView, Group, ScalismoUI, ShapeModelTransformationView, SimplePluginAPI, TriangleMeshView}
import scalismo.ui.model.StatusMessage
import scalismo.ui.util.EdtUtil

import scala.concurrent.Future
import scala.language.implicitConversions
import scala.util.Try

case class SurfaceFittingPlugin(override val ui: ScalismoUI, modelGroup: Group, targetGroup: Group, fittingMethod: SurfaceFittingMethod)
  extends SimplePluginAPI {

  import concurrent.ExecutionContext.Implicits.global

  /**
   * Lazy, so onActivated and onDeactivated add and remove the same toolbar instance.
   */
  lazy val tb = new SurfaceFittingToolbar(s => startFitting(s.numIterations, s.regWeight))

  override def onActivated(): Unit = {
    addToToolbar(tb)
  }

  override def onDeactivated(): Unit = {
    removeFromToolbar(tb) 
  }
  
  def startFitting(niterations: Int, regWeight: Double): Unit = {

    Future {

      // The future runs off the Swing event thread, so button changes are handed to it and waited
      // for.
      EdtUtil.onEdtWait {tb.startFittingButton.enabled = false}

      // If no matching view is found, get throws, which fails the future and is reported by the
      // failure handler below.
      val shapeModelTransformationView = ui.find[ShapeModelTransformationView](modelGroup, (p: ShapeModelTransformationView) => true).get
      val dgpView = shapeModelTransformationView.shapeTransformationView
      val dgp = dgpView.discreteLowRankGaussianProcess

      // fall back to the identity pose if the model has no pose transformation
      val rigidTransformation = Try {
        shapeModelTransformationView.poseTransformationView.transformation
      }.getOrElse {
        val identityPose = RigidTransformationSpace[_3D]().identityTransformParameters
        RigidTransformationSpace[_3D]().transformForParameters(identityPose)
      }

      val mesh = ui.find[TriangleMeshView](modelGroup, (p: TriangleMeshView) => true).get.triangleMesh

      val shapeModel = StatisticalMeshModel(mesh, dgp.interpolateNearestNeighbor())

      val transformedShapeModel = shapeModel.transform(rigidTransformation)
      val target = ui.find[TriangleMeshView](targetGroup, (mv: TriangleMeshView) => true).get

      // Fitting starts from the current coefficients, so a second run continues from the previous
      // result.
      val fits = fittingMethod.startFitting(transformedShapeModel,
        collectReferenceLandmarks, target.transformedTriangleMesh, collectTargetLandmarks,
        dgpView.coefficients, regWeight, niterations).zipWithIndex

      // Writing the coefficients on each step updates the shown shape as fitting progresses; the
      // index is shifted so iterations are numbered from 1.
      for ((result, index) <- fits) {
        message(StatusMessage(s"Iteration ${index + 1 } value = ${result.optimizerState.value}", log = false))
        dgpView.coefficients = result.optimizerState.parameters
      }

      EdtUtil.onEdtWait {tb.startFittingButton.enabled = true}

    }.failed.foreach { e =>
      message(StatusMessage(s"Fitting failed: $e"))
      EdtUtil.onEdtWait {tb.startFittingButton.enabled = true}
    }
  }

  def collectReferenceLandmarks = {
    ui.filter[LandmarkView](modelGroup, (lm: LandmarkView) => true).map(_.landmark)
  }

  def collectTargetLandmarks = {
    ui.filter[LandmarkView](targetGroup, (lm: LandmarkView) => true).map(_.landmark)
  }

}

object SurfaceFittingPlugin {
  final case class ASMLevel(level: Int) extends AnyVal

  object ASMLevel {
    /**
     * Lets a plain Int be passed wherever an ASMLevel is expected.
     */
    implicit def fromInt(level: Int): ASMLevel = ASMLevel(level)
  }
}

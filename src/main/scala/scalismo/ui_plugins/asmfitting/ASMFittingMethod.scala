/*
 * Fits an active shape model to a 3D image, yielding one result per iteration lazily. The default
 * method preprocesses the image with the model's preprocessor and builds a normal-direction search
 * sampler from the feature extractor's spacing. It then runs the model's preprocessed fit from the
 * given shape parameters and rigid pose.
 */
package scalismo.ui_plugins.asmfitting

import breeze.linalg.DenseVector
import scalismo.geometry._3D
import scalismo.geometry.Landmark
import scalismo.image.DiscreteScalarImage
import scalismo.registration.RigidTransformation
import scalismo.statisticalmodel.asm._
import scalismo.ui.model.PointTransformation

trait ASMFittingMethod {
  def startFitting(
    shapeModel: ActiveShapeModel,
    referenceLandmarks: Seq[Landmark[_3D]],
    target: DiscreteScalarImage[_3D, Float],
    targetLandmarks: Seq[Landmark[_3D]],
    initialParameters: DenseVector[Double],
    initialTransformation: Option[RigidTransformation[_3D]],
    numberOfIterations: Int
  ): Iterator[FittingResult]
}

object ASMFittingMethod {

  /**
   * The default search samples 29 points over a distance taken from the extractor spacing, so a
   * spacing of 1.0 gives 3.0.
   */
  case class DefaultASMFittingMethod(
    config: FittingConfiguration = new FittingConfiguration(3.0, 5.0, 3.0),
    samplerNumberOfPoints: Int = 29,
    samplerSpacing: Float => Float = spacing => spacing * 3.0f
  ) extends ASMFittingMethod {
    override def startFitting(
      asm: ActiveShapeModel,
      referenceLandmarks: Seq[Landmark[_3D]],
      img: DiscreteScalarImage[_3D, Float],
      targetLandmarks: Seq[Landmark[_3D]],
      initialParameters: DenseVector[Double],
      initialTransformation: Option[RigidTransformation[_3D]],
      numberOfIterations: Int
    ) = {
      val prepImg = asm.preprocessor(img)

      val regIt = asm.featureExtractor match {
        case featureExtractor: NormalDirectionFeatureExtractor =>
          val spacing = featureExtractor.spacing

          val spsampler = NormalDirectionSearchPointSampler(numberOfPoints = samplerNumberOfPoints, searchDistance = samplerSpacing(spacing.toFloat))
          // Each element is unwrapped with get, so a failed iteration throws when reached; with no
          // initial pose, the rigid identity is used.
          asm.fitIteratorPreprocessed(
            prepImg,
            spsampler,
            numberOfIterations = math.max(numberOfIterations, 1),
            config,
            ModelTransformations(initialParameters, initialTransformation.getOrElse(PointTransformation.RigidIdentity))
          ).map(it => it.get) // fail on Failure
        case _ => ???
      }

      // The fit always runs at least one iteration, but take trims the output to the requested
      // count, so 0 gives an empty iterator.
      regIt.take(numberOfIterations)

    }

    val emptyLmSeq = Seq[Landmark[_3D]]()

  }

}

/*
 * Records one stroke, so the painted points can be restored.
 */
package scalismo.ui.api

import scalismo.common.PointId

case class PaintAction(targetName: String, changedIndices: Seq[PointId], previousValues: Seq[Float], newValue: Float)

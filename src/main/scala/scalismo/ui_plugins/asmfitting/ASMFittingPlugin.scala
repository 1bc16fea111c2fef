/*
 * Makes the surface fitting plug-in's ASMLevel type reachable under this object.
 */
package scalismo.ui_plugins.asmfitting

import scalismo.ui_plugins.surfacefitting.SurfaceFittingPlugin

object ASMFittingPlugin {
  type ASMLevel = SurfaceFittingPlugin.ASMLevel
}

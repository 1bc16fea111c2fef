// Stand-in for the viewer's plug-in API: its views are the scene's nodes of the stand-in's model.
package scalismo.ui

package object api {
  type ObjectView = model.SceneNode
  type TriangleMeshView = model.TriangleMeshNode
  type LandmarkView = model.LandmarkNode
  type PointCloudView = model.PointCloudNode
  type ScalarMeshFieldView = model.ScalarMeshFieldNode
  type ImageView = model.ImageNode
  type ShapeModelTransformationView = model.ShapeModelTransformationNode
}

// Stand-in for the shape-modelling library's file readers and writers, written from this
// project's callers only: binary STL, legacy VTK (ASCII), landmark JSON and statistical models in HDF5.
package scalismo.io

import java.io.{File, IOException}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.nio.{ByteBuffer, ByteOrder}

import breeze.linalg.{DenseMatrix, DenseVector}
import io.jhdf.HdfFile
import scalismo.common.{Scalar, UnstructuredPointsDomain}
import scalismo.geometry.{Landmark, Point, _3D}
import scalismo.image.DiscreteScalarImage
import scalismo.mesh.{ScalarMeshField, TriangleMesh}
import scalismo.statisticalmodel.{DiscreteLowRankGaussianProcess, StatisticalMeshModel}
import spray.json._
import spray.json.DefaultJsonProtocol._

import scala.collection.mutable
import scala.io.Source
import scala.util.Try

/** The words of a legacy VTK file in ASCII, after its header, for a data set of the expected type. */
private class VtkWords(file: File, dataset: String) {
  private val lines = { val s = Source.fromFile(file, "UTF-8"); try s.getLines().toIndexedSeq finally s.close() }
  if (lines.size < 4 || !lines(0).startsWith("# vtk") || lines(2).trim != "ASCII" || lines(3).split("\\s+").toSeq != Seq("DATASET", dataset))
    throw new IOException(s"$file is no ASCII legacy VTK file of a $dataset data set")
  val words: IndexedSeq[String] = lines.drop(4).flatMap(_.trim.split("\\s+")).filter(_.nonEmpty)

  /** The n numbers that follow the keyword, skipping `skip` words after it. */
  def numbers(keyword: String, skip: Int, n: Int): IndexedSeq[Double] = {
    val at = words.indexOf(keyword)
    if (at < 0) throw new IOException(s"$file has no $keyword")
    words.slice(at + 1 + skip, at + 1 + skip + n).map(_.toDouble)
  }

  def count(keyword: String): Int = numbers(keyword, 0, 1).head.toInt
}

object MeshIO {

  def readMesh(file: File): Try[TriangleMesh[_3D]] = Try {
    val name = file.getName.toLowerCase
    if (name.endsWith(".stl")) readStl(file)
    else if (name.endsWith(".vtk")) readVtk(file)
    else throw new IOException(s"no mesh reader for $file")
  }

  /** Binary STL; corners with the same coordinates become one point. */
  private def readStl(file: File): TriangleMesh[_3D] = {
    // Only binary STL is read here, and ASCII STL fails the size check below, whereas the
    // library's reader takes both forms.
    val buf = ByteBuffer.wrap(Files.readAllBytes(file.toPath)).order(ByteOrder.LITTLE_ENDIAN)
    val n = if (buf.limit() >= 84) buf.getInt(80) else -1
    if (n < 0 || buf.limit() != 84 + 50L * n) throw new IOException(s"$file is no binary STL file")
    val ids = mutable.LinkedHashMap[(Float, Float, Float), Int]()
    def corner(t: Int, k: Int) = {
      val at = 84 + 50 * t + 12 + 12 * k
      ids.getOrElseUpdate((buf.getFloat(at), buf.getFloat(at + 4), buf.getFloat(at + 8)), ids.size)
    }
    val triangles = (0 until n).map(t => (corner(t, 0), corner(t, 1), corner(t, 2)))
    TriangleMesh(UnstructuredPointsDomain(ids.keys.toIndexedSeq.map { case (x, y, z) => Point[_3D](x, y, z) }), triangles)
  }

  private def readVtk(file: File): TriangleMesh[_3D] = {
    val vtk = new VtkWords(file, "POLYDATA")
    val nPoints = vtk.count("POINTS")
    val nPolygons = vtk.count("POLYGONS")
    val p = vtk.numbers("POINTS", 2, 3 * nPoints)
    val cells = vtk.numbers("POLYGONS", 2, 4 * nPolygons).map(_.toInt).grouped(4).toIndexedSeq
    if (p.size != 3 * nPoints || cells.size != nPolygons || cells.exists(c => c.size != 4 || c.head != 3))
      throw new IOException(s"$file holds no complete triangle mesh")
    TriangleMesh(UnstructuredPointsDomain(p.grouped(3).toIndexedSeq.map(c => Point[_3D](c(0), c(1), c(2)))),
      cells.map(c => (c(1), c(2), c(3))))
  }

  /** Legacy VTK polydata in ASCII, with the field's values as point scalars of its type. */
  def writeScalarMeshField[S](field: ScalarMeshField[S], file: File)(implicit scalar: Scalar[S]): Try[Unit] = Try {
    val points = field.mesh.pointSet.points
    val triangles = field.mesh.triangles
    val text = Seq("# vtk DataFile Version 3.0", "scalar mesh field", "ASCII", "DATASET POLYDATA",
      s"POINTS ${points.size} float") ++ points.map(p => s"${p.x} ${p.y} ${p.z}") ++
      Seq(s"POLYGONS ${triangles.size} ${4 * triangles.size}") ++ triangles.map { case (a, b, c) => s"3 $a $b $c" } ++
      Seq(s"POINT_DATA ${points.size}", s"SCALARS scalars ${scalar.vtkName} 1", "LOOKUP_TABLE default") ++ field.data.map(_.toString)
    Files.write(file.toPath, text.mkString("", "\n", "\n").getBytes(UTF_8))
  }
}

object ImageIO {

  /** Legacy VTK structured points in ASCII. */
  def read3DScalarImageAsType[S](file: File)(implicit scalar: Scalar[S]): Try[DiscreteScalarImage[_3D, S]] = Try {
    // The file name is not checked here, so every file is read as legacy VTK, whereas the library
    // picks a reader by extension and also reads NIfTI.
    val vtk = new VtkWords(file, "STRUCTURED_POINTS")
    val Seq(nx, ny, nz) = vtk.numbers("DIMENSIONS", 0, 3).map(_.toInt)
    val spacing = vtk.numbers("SPACING", 0, 3)
    val origin = vtk.numbers("ORIGIN", 0, 3)
    val values = vtk.numbers("LOOKUP_TABLE", 1, nx * ny * nz)
    if (values.size != nx * ny * nz) throw new IOException(s"$file holds fewer values than its grid")
    val points = for (k <- 0 until nz; j <- 0 until ny; i <- 0 until nx)
      yield Point[_3D](origin(0) + i * spacing(0), origin(1) + j * spacing(1), origin(2) + k * spacing(2))
    DiscreteScalarImage(points, values.map(scalar.fromDouble))
  }
}

object LandmarkIO {

  /** A JSON array of objects with an "id" and three "coordinates". */
  def readLandmarksJson[D](file: File): Try[Seq[Landmark[D]]] = Try {
    // Any description or uncertainty in the file is dropped here, unlike the library, which reads
    // both into the landmark.
    JsonParser(new String(Files.readAllBytes(file.toPath), UTF_8)).convertTo[Seq[JsObject]].map { o =>
      val Seq(x, y, z) = o.fields("coordinates").convertTo[Seq[Double]]
      Landmark[D](o.fields("id").convertTo[String], Point[D](x, y, z))
    }
  }

  def writeLandmarksJson[D](landmarks: Seq[Landmark[D]], file: File): Try[Unit] = Try {
    // Only id and coordinates are written here, while the library also writes a landmark's
    // description and uncertainty.
    val json = landmarks.map(l => JsObject("id" -> l.id.toJson, "coordinates" -> Seq(l.point.x, l.point.y, l.point.z).toJson))
    Files.write(file.toPath, json.toJson.prettyPrint.getBytes(UTF_8))
  }
}

object StatismoIO {

  /**
   * HDF5 with /representer/points (3 x n) and /representer/cells (3 x m), /model/mean (3n),
   * /model/pcaBasis (3n x rank) and /model/pcaVariance (rank).
   */
  def readStatismoMeshModel(file: File): Try[StatisticalMeshModel] = Try {
    val hdf = new HdfFile(file)
    try {
      def read(path: String): Array[Double] = {
        val data = hdf.getDatasetByPath(path).getDataFlat
        Array.tabulate(java.lang.reflect.Array.getLength(data))(i => java.lang.reflect.Array.get(data, i).asInstanceOf[Number].doubleValue)
      }
      val p = read("/representer/points")
      val c = read("/representer/cells").map(_.toInt)
      val (n, m) = (p.length / 3, c.length / 3)
      val mesh = TriangleMesh(UnstructuredPointsDomain((0 until n).map(i => Point[_3D](p(i), p(n + i), p(2 * n + i)))),
        (0 until m).map(j => (c(j), c(m + j), c(2 * m + j))))
      val variance = DenseVector(read("/model/pcaVariance"))
      val basis = new DenseMatrix(variance.length, 3 * n, read("/model/pcaBasis")).t.copy
      StatisticalMeshModel(mesh, DiscreteLowRankGaussianProcess(mesh.pointSet, DenseVector(read("/model/mean")), variance, basis))
    } finally hdf.close()
  }
}

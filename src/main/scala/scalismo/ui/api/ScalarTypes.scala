/*
 * Enumerates four scalar types: short, int, float and double.
 */
package scalismo.ui.api

object ScalarTypes extends Enumeration {
  type ScalarType = Value
  val SHORT, INT, FLOAT, DOUBLE = Value
}

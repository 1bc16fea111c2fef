package scalismo.ui_plugins.rigid

import javax.swing.DefaultComboBoxModel

import scala.swing.ComboBox

/**
 * A combo box whose items can be replaced; the selected item stays selected while it is among them.
 */
class MutableComboBox[A] extends ComboBox[A](Nil) {

  def items: Seq[A] = (0 until peer.getModel.getSize).map(peer.getModel.getElementAt)

  def items_=(newItems: Seq[A]): Unit = {
    val selected = item
    val model = new DefaultComboBoxModel[A]()
    newItems.foreach(model.addElement)
    peer.setModel(model)
    if (newItems.contains(selected)) selection.item = selected
  }

  def item: A = selection.item
}

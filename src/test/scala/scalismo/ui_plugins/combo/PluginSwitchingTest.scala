/*
 * Records every activation and deactivation in one list to check the order in which the switcher
 * moves between steps. One of those steps combines two plug-ins and has an extra callback.
 */
package scalismo.ui_plugins.combo

import javax.swing.JRadioButton

import org.junit.Assert._
import org.junit.Test
import scalismo.ui.api.{ScalismoUI, SimplePluginAPI}
import scalismo.ui_plugins.TestSupport._

import scala.collection.mutable.ArrayBuffer

class PluginSwitchingTest {

  /**
   * JUnit creates a new instance for each test, so the list starts empty.
   */
  private val calls = ArrayBuffer[String]()

  private case class Recording(ui: ScalismoUI, name: String) extends SimplePluginAPI {
    override def onActivated(): Unit = calls += s"+$name"
    override def onDeactivated(): Unit = calls += s"-$name"
  }

  @Test def choosingAStepDeactivatesTheCurrentOneAndActivatesTheChosen(): Unit = {
    val ui = ScalismoUI()
    val steps = new PluginSwitchingPlugin(ui, Seq(
      SwitchablePlugin("first", Some("First"), Recording(ui, "a"), None),
      SwitchablePlugin("second", Some("Second"), ComboPlugin(ui, Seq(Recording(ui, "b"), Recording(ui, "c"))), Some(_ => calls += "init"))))
    steps.activate()
    assertEquals(Seq("+a"), calls)

    // The radio button is found by its component name, which equals the step's first field.
    val second = onEdt(components(steps.tb.peer).collectFirst { case b: JRadioButton if b.getName == "second" => b }.get)
    onEdt(second.doClick())
    // The step's own callback runs after both inner plug-ins are activated.
    assertEquals(Seq("+a", "-a", "+b", "+c", "init"), calls)
    steps.deactivate()
    assertEquals(Seq("-b", "-c"), calls.drop(5))
  }
}

/*
 * Groups plugins so they activate together, and offers a radio-button toolbar that switches
 * between plugins one at a time. ComboPlugin passes activation and deactivation on to every child.
 * In PluginSwitchingPlugin, a toolbar click calls selectPlugin, which deactivates the current
 * plugin, activates the chosen one and runs its optional init function.
 */
package scalismo.ui_plugins.combo

import javax.swing.BorderFactory

import scalismo.ui.api._

import scala.swing.{BorderPanel, BoxPanel, ButtonGroup, Orientation, RadioButton}

case class ComboPlugin(override val ui: ScalismoUI, plugins: Seq[SimplePluginAPI]) extends SimplePluginAPI {

  override def onDeactivated() = {
    plugins.foreach(_.deactivate())
  }

  override def onActivated() = {
    plugins.foreach(_.activate())
  }
}

case class SwitchablePlugin(name: String, description: Option[String], plugin: SimplePluginAPI, initFun: Option[ScalismoUI => Unit])

class PluginSwitchingToolbar(plugins: Seq[SwitchablePlugin], onPluginChanged: SwitchablePlugin => Unit) extends BorderPanel {

  import scala.swing.event.ButtonClicked

  layout += new BoxPanel(Orientation.Horizontal) {
    val buttongroup = new ButtonGroup() {
      for {
        // Each button shows the description, and its name is the plugin name that the click
        // handler later matches on.
        SwitchablePlugin(thename, thetext, _, _) <- plugins
      } {
        buttons += new RadioButton() {
          text = thetext.getOrElse("N.A")
          name = thename
        }
      }
    }
    contents ++= buttongroup.buttons
    buttongroup.buttons.foreach(listenTo(_)
    )
    reactions += {
      case ButtonClicked(buttonSelect) => {
        // Takes the first plugin whose name equals the clicked button's name.
        onPluginChanged(plugins.find(_.name == buttonSelect.name).head)
      }
    }
    // Preselects the first button so the toolbar matches the switcher's initial activePlugin,
    // plugins.head.
    buttongroup.select(buttongroup.buttons.head)
  } -> BorderPanel.Position.West

  border = BorderFactory.createTitledBorder("Steps")
}

class PluginSwitchingPlugin(override val ui: ScalismoUI, plugins: Seq[SwitchablePlugin]) extends SimplePluginAPI {

  def selectPlugin(p: SwitchablePlugin): Unit = {
    activePlugin.plugin.deactivate()
    activePlugin = p
    activePlugin.plugin.activate()
    // The init function runs after activation.
    p.initFun.foreach(f => f(ui))
  }

  val tb = new PluginSwitchingToolbar(plugins, p => selectPlugin(p))

  var activePlugin: SwitchablePlugin = plugins.head

  override def onDeactivated() = {
    removeFromToolbar(tb)
    activePlugin.plugin.deactivate()
  }

  override def onActivated() = {
    addToToolbar(tb)
    // Only the selected plugin is activated; the others stay inactive until chosen.
    activePlugin.plugin.activate()
  }

}

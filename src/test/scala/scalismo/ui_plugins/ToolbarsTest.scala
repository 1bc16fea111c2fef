/*
 * Checks that two toolbars pass user choices to the callbacks given at construction: a model
 * chosen in the combo box, and the iteration count when an ASM fit is started.
 */
package scalismo.ui_plugins

import org.junit.Assert._
import org.junit.Test
import scalismo.io.StatismoIO
import scalismo.ui_plugins.TestSupport._
import scalismo.ui_plugins.asmfitting.ASMFittingToolbar
import scalismo.ui_plugins.modelselection.{ModelSelectionToolbar, NamedShapeModel}

class ToolbarsTest {

  @Test def choosingAModelCallsBackWithIt(): Unit = {
    val model = StatismoIO.readStatismoMeshModel(data("model.h5")).get
    var chosen: Option[NamedShapeModel] = None
    val toolbar = onEdt(ModelSelectionToolbar(Seq(NamedShapeModel(model, "a"), NamedShapeModel(model, "b")), c => chosen = Some(c.model)))
    // Setting the selection index alone, with no click, must fire the callback.
    onEdt(toolbar.modelSelectionCombo.selection.index = 1)
    assertEquals("b", chosen.get.name)
  }

  @Test def startingAnASMFitCallsBackWithTheIterationsSet(): Unit = {
    // -1 shows that the callback never ran.
    var iterations = -1
    val toolbar = onEdt(ASMFittingToolbar(1, c => iterations = c.numIterations))
    onEdt { toolbar.iterationsSlider.value = 37; toolbar.startFittingButton.doClick() }
    assertEquals(37, iterations)
  }
}

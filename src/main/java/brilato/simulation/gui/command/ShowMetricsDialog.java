/*
 * Evaluates three named metrics for the selected simulation through the script engine and shows
 * them, one per line, in an information dialog.
 */
package brilato.simulation.gui.command;

import brilato.ase.service.IASEService;
import brilato.simulation.gui.l10n.Messages;
import brilato.simulation.service.ISimulationService;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Handler of "brilato.metric.gui.command.show_metrics_dialog": shows the metrics of the selected
 * simulation, each computed by the function metric(simulation) of its module.
 */
public class ShowMetricsDialog {

	private static final String[] METRICS = { "Cost metric", "Quality metric", "Minimum cost metric" };

	@Inject
	@Translation
	private Messages messages;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, ISimulationService simulationService,
			IASEService aseService) {
		StringBuilder text = new StringBuilder();
		for (String metric : METRICS) {
			// Each fragment binds the selected simulation to the script variable "simulation". It
			// then calls metric on the global object named by the metric and asks for a Double
			// result.
			Object value = aseService.createFragmentBuilder()
					.putVariable("simulation", simulationService.getSelection())
					.addLine("this['" + metric + "'].metric(simulation)")
					.setOutputType(Double.class.getName())
					.eval()
					.getResult();
			// Formats each value with four decimals; for example, 0.123456 shows as "Cost metric:
			// 0.1235".
			text.append(String.format("%s: %.4f%n", metric, value));
		}
		// The dialog is modal, so the handler returns only after the user closes it.
		MessageDialog.openInformation(shell, messages.metrics, text.toString());
	}
}

package brilato.gdmp.gui.composite;

import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;

/**
 * A tool bar of command buttons, laid out horizontally or vertically as the style says; each
 * button executes its command.
 */
public class CommandsPanelComposite extends Composite {

	private ToolBar toolBar;

	@Inject
	private ECommandService commandService;

	@Inject
	private EHandlerService handlerService;

	public CommandsPanelComposite(Composite parent, int style) {
		// The style is read only for SWT.VERTICAL; the composite itself always gets SWT.NONE.
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		// Vertical only when the style asks for it, horizontal otherwise.
		toolBar = new ToolBar(this, SWT.FLAT | ((style & SWT.VERTICAL) != 0 ? SWT.VERTICAL : SWT.HORIZONTAL));
	}

	/**
	 * Adds a button with the plug-in's image that executes the command with the parameters (may be
	 * null).
	 */
	public void addCommand(String pluginId, String imagePath, String toolTipText, String commandId,
			Map<String, Object> parameters) {
		// Buttons appear in the order addCommand is called.
		ToolItem item = new ToolItem(toolBar, SWT.PUSH);
		item.setImage(ResourceManager.getPluginImage(pluginId, imagePath));
		item.setToolTipText(toolTipText);
		// The handler service runs the command's handler only when it can execute.
		item.addListener(SWT.Selection,
				e -> handlerService.executeHandler(commandService.createCommand(commandId, parameters)));
		// Relayout so the new button is sized and shown at once.
		layout();
	}
}

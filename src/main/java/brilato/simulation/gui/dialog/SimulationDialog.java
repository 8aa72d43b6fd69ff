/*
 * Shows the outcome of a finished consensus simulation in a modal SWT dialog, taking each result
 * value from the injected Simulation's result map keyed by EResultElements. open() builds a shell
 * holding a header with the chosen model, a two-column body with problem settings on the left and
 * results on the right, and a button bar, then runs its own event loop until the shell is
 * disposed. The injected fields must already be set when open() runs, because building the
 * contents reads messages, icons and simulation directly. The Metrics button hands off to a
 * command by id, while Close disposes the shell and so ends the loop.
 */
package brilato.simulation.gui.dialog;

import brilato.consensusmodel.definition.EResultElements;
import brilato.simulation.Simulation;
import brilato.simulation.gui.icons.Icons;
import brilato.simulation.gui.l10n.Messages;

import java.text.MessageFormat;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Plain SWT Dialog subclass that creates and drives its own Shell instead of using a JFace dialog
 * lifecycle.
 */
public class SimulationDialog extends Dialog {

    /**
     * Bundle id that ResourceManager uses to find the button images named by the icon paths.
     */
    private static final String PLUGIN_ID = "brilato.simulation.gui";
    /**
     * Id of the command run by the Metrics button, created with no parameters and executed through
     * the handler service.
     */
    private static final String SHOW_METRICS_DIALOG_ID = "brilato.metric.gui.command.show_metrics_dialog";

    // GUI parameters
    private static final int WIDTH = 800;
    private static final int HEIGHT = 600;
    private static final int FONT_SIZE = 10;
    /**
     * Pixels per table row used to size the alternatives table, e.g. 4 alternatives give a height
     * hint of 4 * 19 - 2 = 74.
     */
    private static final int ALTERNATIVE_TABLE_ROW_HEIGHT = 19;
    private static final int ALTERNATIVE_ID_COLUMN_WIDTH = 100;
    private static final int ALTERNATIVE_DESCRIPTION_COLUMN_WIDTH = 100;
    /**
     * Shared by the table rows and the solution set text so that both show the same ids, with
     * zero-based index 0 shown as "x1".
     */
    private static final String ALTERNATIVE_PREFIX = "x";

    /**
     * Set only by createShell; the event loop and the Close button both read it, so it is null
     * until open() runs.
     */
    protected Shell shell;

    /**
     * Kept as a field because the selection listener inside addAlternativesTable reads it.
     */
    private Table table;

    /**
     * Field injection happens after the constructor returns, so none of these fields may be used
     * there.
     */
    @Inject
    @Translation
    private Messages messages;
    @Inject
    @Translation
    private Icons icons;

    @Inject
    private Simulation simulation;
    @Inject
    private ECommandService commandService;
    @Inject
    private EHandlerService handlerService;
    @Inject
    private Display display;

    /**
     * The active shell becomes the parent; the style makes the dialog application modal with a
     * title bar, minimize and maximize.
     */
    @Inject
    public SimulationDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parent) {
        super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.MIN | SWT.MAX);
    }

    /**
     * Blocks until the shell is disposed and returns null in every case.
     */
    public Object open() {
        createAndDisplayDialog();
        waitUntilDialogIsClosed();
        return null;
    }

    /**
     * Contents are built before the shell opens; layout() runs after open to place the widgets at
     * the opened size.
     */
    private void createAndDisplayDialog() {
        createContents();
        shell.open();
        shell.layout();
    }

    /**
     * The shell's grid has one column, so header, body and button bar stack top to bottom in the
     * order they are created here.
     */
    private void createContents() {
        createShell();

        // Consensus model chosen canvas
        Canvas headerCanvas = createCanvas(this.shell, 1, false);
        headerCanvas.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        // The consensus model entry is cast to String, so any other type there throws a
        // ClassCastException while the dialog is built.
        addLabeledValue(
                headerCanvas,
                messages.consensus_model_chosen,
                (String) simulation.getResult().get(EResultElements.consensus_model));

        Composite bodyComposite = new Composite(shell, SWT.NONE);
        // Equal-width columns make the settings and results canvases share the body width evenly.
        bodyComposite.setLayout(new GridLayout(2, true));
        bodyComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        // Problem Configuration Canvas
        addProblemConfigurationCanvas(bodyComposite);

        // Results canvas
        addResultsCanvas(bodyComposite);

        createButtonsBar();

        // Packing resizes the shell to its preferred size, replacing the 800 by 600 set in
        // createShell.
        shell.pack();
    }

    private Shell createShell() {
        shell = new Shell(getParent(), getStyle());
        shell.setSize(WIDTH, HEIGHT);
        shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
        shell.setText(messages.results);
        shell.setLayout(new GridLayout(1, false));
        return shell;
    }

    /**
     * Canvas with a rounded frame painted on each repaint and a grid of the given column count;
     * the frame is inset 7 pixels left and right and 2 at the top, so a 300-pixel-wide area is
     * filled 286 wide and outlined 285 wide.
     */
    private Canvas createCanvas(final Composite parent, final int columns, final boolean equalsColumns) {
        Canvas result = new Canvas(parent, SWT.NONE);
        result.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                GC gc = e.gc;
                Rectangle rect = ((Canvas) e.widget).getClientArea();
                gc.setLineStyle(SWT.LINE_DOT);
                gc.setLineWidth(4);
                ((Canvas) e.widget).setBackgroundMode(SWT.INHERIT_DEFAULT);
                // The fill is drawn before the outline so the dotted border stays on top of it.
                gc.fillRoundRectangle(rect.x + 7, rect.y + 2, rect.width - 14, rect.height - 13, 35, 35);
                gc.drawRoundRectangle(rect.x + 7, rect.y + 2, rect.width - 15, rect.height - 14, 35, 35);
            }
        });

        GridLayout layout = new GridLayout(columns, equalsColumns);
        layout.marginWidth = 25;
        layout.marginHeight = 25;
        // GridLayout adds marginTop to marginHeight, so the top gap becomes 25 - 10 = 15 pixels
        // while the other sides keep 25.
        layout.marginTop = -10;
        result.setLayout(layout);
        return result;
    }

    /**
     * Adds a bold caption label and then a plain value label; in a one-column parent they stack,
     * and both are returned.
     */
    private Label[] addLabeledValue(Composite parent, String label, String value) {
        Label l = new Label(parent, SWT.NONE);
        l.setFont(SWTResourceManager.getFont(messages.font, FONT_SIZE, SWT.BOLD));
        l.setText(label);
        Label v = new Label(parent, SWT.NONE);
        v.setFont(SWTResourceManager.getFont(messages.font, FONT_SIZE, SWT.NORMAL));
        v.setText(value);
        return new Label[] { l, v };
    }

    /**
     * Fills the left body cell with the experts count, the alternatives table, the consensus
     * threshold and the maximum number of rounds.
     */
    private void addProblemConfigurationCanvas(Composite parent) {
        Canvas problemConfigurationCanvas = createCanvas(parent, 1, false);
        problemConfigurationCanvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        // Title
        addTitle(problemConfigurationCanvas, messages.problem_settings);

        // Settings
        Label entry = addEntry(problemConfigurationCanvas,
                MessageFormat.format(messages.problem_settings_number_of_experts,
                        simulation.getResult().get(EResultElements.number_of_experts)));
        ((GridData) entry.getLayoutData()).verticalIndent = 6;

        // Separates the experts count from the alternatives list below it.
        addSeparator(problemConfigurationCanvas);

        addEntry(problemConfigurationCanvas, messages.problem_settings_alternatives);
        addAlternativesTable(problemConfigurationCanvas);

        // MessageFormat formats a number with the default locale, so a threshold of 0.8567 appears
        // as "0.857" and a count of 1000 as "1,000" in an English locale.
        addEntry(problemConfigurationCanvas,
                MessageFormat.format(messages.problem_settings_consensus_threshold,
                        simulation.getResult().get(EResultElements.consensus_threshold)));
        addEntry(problemConfigurationCanvas,
                MessageFormat.format(messages.problem_settings_maxround,
                        simulation.getResult().get(EResultElements.maxround)));
    }

    private Label addTitle(Composite parent, String value) {
        Label l = new Label(parent, SWT.NONE);
        l.setFont(SWTResourceManager.getFont(messages.font, FONT_SIZE, SWT.BOLD));
        l.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
        l.setText(value);
        l.setAlignment(SWT.CENTER);
        return l;
    }

    /**
     * Entries use size 9 instead of FONT_SIZE; the label is returned so callers can adjust its
     * GridData, as the verticalIndent of 6 after each title shows.
     */
    private Label addEntry(Composite parent, String text) {
        Label l = new Label(parent, SWT.NONE);
        l.setFont(SWTResourceManager.getFont(messages.font, 9, SWT.NORMAL));
        GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        l.setLayoutData(gridData);
        l.setAlignment(SWT.LEFT);
        l.setText(text);
        return l;
    }

    /**
     * Horizontal rule that spans the full canvas width.
     */
    private static Label addSeparator(Composite parent) {
        Label l = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
        l.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        return l;
    }

    /**
     * Lists each alternative with its generated id, in a table sized to its row count.
     */
    private void addAlternativesTable(Composite parent) {

        // A null array here would throw a NullPointerException at the first use of its length.
        String[] alternatives = (String[]) simulation.getResult().get(EResultElements.alternatives);

        table = new Table(parent, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION | SWT.HIDE_SELECTION);
        table.setLinesVisible(true);
        table.setFont(SWTResourceManager.getFont(messages.font, 9, SWT.NORMAL));
        GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
        // Height follows the number of alternatives, e.g. 3 alternatives give 3 * 19 - 2 = 55
        // pixels; an empty array gives a hint of -2.
        gd.heightHint = alternatives.length * ALTERNATIVE_TABLE_ROW_HEIGHT - 2;
        table.setLayoutData(gd);
        // The table is display-only, so any selection is cleared right away
        table.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Only clears when something is selected, so deselection runs just on real
                // selections.
                if (table.getSelection().length > 0) {
                    table.deselectAll();
                }
            }
        });

        // Both columns have a fixed width of 100 pixels and no header text.
        TableColumn alternativeColumn = new TableColumn(table, SWT.NONE);
        alternativeColumn.setWidth(ALTERNATIVE_ID_COLUMN_WIDTH);

        TableColumn descriptionColumn = new TableColumn(table, SWT.NONE);
        descriptionColumn.setWidth(ALTERNATIVE_DESCRIPTION_COLUMN_WIDTH);

        // Row i gets the id "x" + (i + 1) and the description at index i, e.g. index 2 becomes
        // "x3".
        for (int i = 0; i < alternatives.length; i++) {
            TableItem ti = new TableItem(table, SWT.NONE);
            ti.setText(new String[] { ALTERNATIVE_PREFIX + (i + 1), alternatives[i] });
        }
    }

    /**
     * Fills the right body cell with the consensus degrees, the number of rounds, the ranking and
     * the solution set.
     */
    private void addResultsCanvas(Composite parent) {
        Canvas resultsCanvas = createCanvas(parent, 1, false);
        resultsCanvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        // Title
        addTitle(resultsCanvas, messages.results);

        // Attributes
        Label entry = addEntry(resultsCanvas,
                MessageFormat.format(messages.results_initial_consensus_degree,
                        simulation.getResult().get(EResultElements.initial_consensus_degree)));
        ((GridData) entry.getLayoutData()).verticalIndent = 6;

        addEntry(resultsCanvas, MessageFormat.format(messages.results_consensus_degree_achieved,
                simulation.getResult().get(EResultElements.consensus_degree_achieved)));
        addEntry(resultsCanvas, MessageFormat.format(messages.results_number_of_rounds_required,
                simulation.getResult().get(EResultElements.number_of_rounds_required)));

        addSeparator(resultsCanvas);
        addAlternativesRankingLabels(resultsCanvas);
        addSolutionSetOfAlternativesLabel(resultsCanvas);
    }

    /**
     * Adds a caption and, below it, a bordered bold label with the ranking text, which must be a
     * String in the result map.
     */
    private void addAlternativesRankingLabels(Composite parent) {
        // Alternatives ranking
        Label rankingOfAlternativesLabel = new Label(parent, SWT.NONE);
        rankingOfAlternativesLabel.setFont(SWTResourceManager.getFont(messages.font, 9, SWT.NORMAL));
        rankingOfAlternativesLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
        rankingOfAlternativesLabel.setAlignment(SWT.LEFT);
        rankingOfAlternativesLabel.setText(messages.results_ranking_of_alternatives);
        // Alternatives ranking value
        Label rankingLabel = new Label(parent, SWT.BORDER);
        rankingLabel.setFont(SWTResourceManager.getFont(messages.font, 9, SWT.BOLD));
        GridData gridData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        // Fixes the preferred width of the ranking box at 130 pixels whatever the text length.
        gridData.widthHint = 130;
        rankingLabel.setLayoutData(gridData);
        rankingLabel.setAlignment(SWT.CENTER);
        rankingLabel.setText((String) simulation.getResult().get(EResultElements.ranking_of_alternatives));
    }

    private void addSolutionSetOfAlternativesLabel(Composite parent) {
        // The solution set of alternatives
        Label solutionLabel = new Label(parent, SWT.NONE);
        solutionLabel.setFont(SWTResourceManager.getFont(messages.font, 9, SWT.NORMAL));
        solutionLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
        solutionLabel.setAlignment(SWT.LEFT);
        solutionLabel.setText(MessageFormat.format(messages.results_the_solution_set_of_alternatives,
                readableSolutionSetOfAlternatives()));
    }

    /**
     * Turns the zero-based solution indices into ids joined by ", ", e.g. {0, 2} becomes "x1, x3";
     * an empty array gives an empty string.
     */
    private String readableSolutionSetOfAlternatives() {
        Integer[] solutionSetOfAlternatives = (Integer[]) simulation.getResult().get(
                EResultElements.solution_set_of_alternatives);
        StringBuilder stringValue = new StringBuilder();
        for (int i = 0; i < solutionSetOfAlternatives.length; i++) {
            // The separator goes before every element except the first, so no trailing comma is
            // left.
            if (i > 0) {
                stringValue.append(", ");
            }
            stringValue.append(ALTERNATIVE_PREFIX + (solutionSetOfAlternatives[i] + 1));
        }
        return stringValue.toString();
    }

    /**
     * Two equal columns keep both buttons the same width, with Metrics on the left because it is
     * added first.
     */
    private Composite createButtonsBar() {
        Composite result = new Composite(this.shell, SWT.NONE);
        result.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        result.setLayout(new GridLayout(2, true));

        addMetricsButton(result);
        addCloseButton(result);

        return result;
    }

    private void addMetricsButton(Composite parent) {
        Button metricsButton = createButtonsBarButton(parent, messages.metrics, icons.metrics);
        metricsButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A null parameter map creates the command with no parameters.
                ParameterizedCommand command = commandService.createCommand(SHOW_METRICS_DIALOG_ID, null);
                // Runs the handler from the UI thread while this dialog stays open.
                handlerService.executeHandler(command);
            }
        });
    }

    /**
     * Shared builder for bar buttons, filling its grid cell horizontally and loading the image
     * from this bundle.
     */
    private Button createButtonsBarButton(Composite container, String text, String imagePath) {
        Button result = new Button(container, SWT.NONE);
        result.setImage(ResourceManager.getPluginImage(PLUGIN_ID, imagePath));
        result.setText(text);
        result.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        return result;
    }

    private void addCloseButton(Composite parent) {
        Button closeButton = createButtonsBarButton(parent, messages.close, icons.close);
        closeButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Closing disposes the shell, which makes the loop in waitUntilDialogIsClosed end
                // and open() return.
                shell.close();
            }
        });
    }

    private void waitUntilDialogIsClosed() {
        // readAndDispatch returns false when no event is queued, and sleep then waits for the next
        // event instead of spinning.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
    }
}

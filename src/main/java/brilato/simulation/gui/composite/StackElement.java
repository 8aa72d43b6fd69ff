/*
 * Abstract SWT panel that shows one selected element of a larger workbench layout: a header label,
 * a horizontally scrolling selection label, and a status bar holding a go-to tool item and a
 * status icon. Its injected fields are filled only after the constructor, so all widgets are built
 * in the @PostConstruct method, which lays out header, viewer and status bar, assigns CSS class
 * names, then fills text and icon from the abstract getters. The go-to item resolves a model part
 * or part stack by id through the model service and brings it to front when pressed.
 */
package brilato.simulation.gui.composite;

import brilato.simulation.gui.icons.Icons;
import brilato.simulation.gui.l10n.Messages;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.perspectiveswitcher.tools.E4Util;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;

/**
 * Stack element
 * 
 *
 */
abstract public class StackElement extends Composite {
	
	private static final String PLUGIN_ID = "brilato.simulation.gui";		
		
	/* CSS class names */
	private static final String STACK_ELEMENT_CLASS_COMPOSITE = "StackElementClassComposite";		
	private static final String STACK_ELEMENT_STATUS_BAR_CLASS_COMPOSITE = "StackElementStatusBarClassComposite";		

	/* Presentation constants */
	protected static final int OK_STATUS = 0;
	/**
	 * Codes a subclass returns from getStatus; getImagePath maps 0 and 1 to their own icons and
	 * every other value, 2 included, to the not-applicable icon.
	 */
	protected static final int WRONG_STATUS = 1;
	protected static final int NOT_AVAILABLE_STATUS = 2;
	private static final int PADDING = 3;
	
	/* Graphical elements */
	private Label selectionLabel;	
	private Composite statusBarComposite;
	private Label statusLabel;
	
	/* Related resources */
	private MPart mPart;
	private MPartStack mPartStack;
	
	/* L10N messages */
	@Inject
	@Translation
	protected Messages messages;

	/* Icons paths */
	@Inject
	@Translation
	protected Icons icons;	
	
	@Inject
	private IStylingEngine engine;
	@Inject
	private EPartService partService;
	@Inject
	private EModelService modelService;
	@Inject
	private MApplication application;
	@Inject
	private UISynchronize sync;
	
	/**
	 * Constructor
	 * @param parent
	 * @param style
	 */
	public StackElement(Composite parent, int style) {
		super(parent, style);
	}
	
	/**
	 * Creates composite contents
	 */
	@PostConstruct
	private void createContents() {
		
		// Zero spacing keeps the header, scrolled label and status bar flush; each child adds its
		// own margins, the header three pixels on each side.
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(this);

		// Order matters: the header, scroller and status bar become rows in this order, and
		// styling and setContent need statusBarComposite and both labels to exist already.
		createHeader();		
		createViewer();
		styleComposite();
		setContent();
	}

	/* Header */
	
	private void createHeader() {
		Composite header = new Composite(this, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(header);
		GridLayoutFactory.fillDefaults().margins(PADDING, PADDING).numColumns(1).applyTo(header);
		
		Label label = new Label(header, SWT.NONE);
		label.setText(getLabelText());
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(label);
	}
	
	/**
	 * Returns the text to include in the header label
	 * @return text {@link String }
	 */
	abstract String getLabelText();
	
	/* Viewer */
	
	private void createViewer() {
		createSelectionLabel();		
		createStatusBar();
	}
	
	/* Selection label */
	
	private void createSelectionLabel() {
		ScrolledComposite scrolledComposite = new ScrolledComposite(this, SWT.H_SCROLL);
		GridDataFactory.swtDefaults().grab(true, true).align(SWT.FILL, SWT.CENTER).applyTo(scrolledComposite);
		GridLayoutFactory.fillDefaults().applyTo(scrolledComposite);
		// Re-measures the label on each resize so the scroller's minimum size stays in step with
		// the text.
		scrolledComposite.addListener(SWT.Resize, e -> setSize());
		
		selectionLabel = new Label(scrolledComposite, SWT.CENTER);
		GridDataFactory.swtDefaults().grab(false, false).align(SWT.CENTER, SWT.CENTER).applyTo(selectionLabel);
		
		scrolledComposite.setContent(selectionLabel);
		// Expanding horizontally stretches a short label across the viewport so it centres; once
		// setSize sets a minimum width larger than the viewport, the horizontal bar appears
		// instead.
		scrolledComposite.setExpandHorizontal(true);
	}

	/**
	 * Packs the label to the width of its current text and hands that size to the scroller as its
	 * minimum, so a long selection scrolls rather than being clipped; setSelection calls this
	 * after each text change.
	 */
	private void setSize() {
		
		selectionLabel.requestLayout();
		selectionLabel.pack();
		Point size = selectionLabel.getSize();
		ScrolledComposite scrolledComposite = (ScrolledComposite) selectionLabel.getParent();
		scrolledComposite.setMinSize(selectionLabel.computeSize(size.x, size.y));
	}
	
	/* Status bar */
	
	private void createStatusBar() {		
		statusBarComposite = new Composite(this, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.BOTTOM).applyTo(statusBarComposite);
		GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(2).equalWidth(false).applyTo(statusBarComposite);
		addGoItem();
		addStatusLabel();
	}
	
	private void addGoItem() {
		ToolBar tb = new ToolBar(statusBarComposite, SWT.NONE);
		GridDataFactory.fillDefaults().grab(false, false).align(SWT.LEFT, SWT.BOTTOM).applyTo(tb);
		ToolItem goToImageItem = new ToolItem(tb, SWT.NONE);
		goToImageItem.setImage(ResourceManager.getPluginImage(PLUGIN_ID, icons.go));
		goToImageItem.setToolTipText(messages.go_to_viewer);
		// The target is resolved once, here: the part when its id is found, otherwise the part
		// stack, and null if neither is found.
		goToImageItem.setData(getMPart() != null? getMPart(): getMPartStack());
		goToImageItem.addListener(SWT.Selection, e-> {goToElement((MUIElement) e.widget.getData());});
	}

	/**
	 * Looks the part up by the id from getMPartName across the whole application model and caches
	 * it; while the name is null or nothing is found, the field stays null and the lookup runs
	 * again on the next call.
	 */
	private MPart getMPart() {
		if (mPart == null) {
			String name = getMPartName();
			if (name != null) {
				MUIElement muiElement = modelService.find(name, application);
				mPart = muiElement != null? (MPart) muiElement: null;
			}
		}
		
		return mPart;
	}
	
	/**
	 * Returns the MPart name
	 * @return mPartName {@link String}
	 */
	abstract String getMPartName();
	
	/**
	 * Same lazy, cached lookup as getMPart, for the id from getMPartStackName.
	 */
	private MPartStack getMPartStack() {
		if (mPartStack == null) {
			String name = getMPartStackName();
			if (name != null) {
				MUIElement muiElement = modelService.find(name, application);
				mPartStack = muiElement != null? (MPartStack) muiElement: null;			
			}
		}
		
		return mPartStack;
	}
	
	/**
	 * Returns the MPartStack name
	 * @return mPartStackName {@link String}
	 */
	abstract String getMPartStackName();
	
	private void goToElement(MUIElement muiElement) {
		
		// The window selection completes synchronously before activation is queued to run later on
		// the UI thread.
		sync.syncExec(() -> {E4Util.setWindowSelectedElement(muiElement);});
		sync.asyncExec(() -> {
			// For a stack, every child is cast to MPart and only those that selectedElementPart
			// accepts are activated; with the default, which returns false, no part is activated.
			if (muiElement instanceof MPart) {
				partService.activate((MPart) muiElement, true);
			}
			else if (muiElement instanceof MPartStack) {
				((MPartStack) muiElement).getChildren().stream().map(stackElement -> {return (MPart) stackElement;})
						.filter(this::selectedElementPart)
						.forEach(partService::activate);
			}
		});
	}
	
	/**
	 * Check if a MPart is selected or not
	 * @param mPart {@link MPart}
	 * @return true Is a selected part, or false otherwise
	 */
	protected boolean selectedElementPart(MPart mPart) {
		// Subclasses override this to pick which parts of the target stack goToElement activates.
		return false;
	}
	
	private void addStatusLabel() {
		statusLabel = new Label(statusBarComposite, SWT.NONE);
		GridDataFactory.fillDefaults().grab(false, false).indent(0, 3).align(SWT.LEFT, SWT.CENTER).applyTo(statusLabel);
	}
	
	private void styleComposite() {
		
		engine.setClassname(this, STACK_ELEMENT_CLASS_COMPOSITE);	
		engine.setClassname(statusBarComposite, STACK_ELEMENT_STATUS_BAR_CLASS_COMPOSITE);
	}
	
	/**
	 * Sets composite content
	 */
	protected void setContent() {

		// Skips a disposed panel, so a subclass calling setContent to refresh after the widget is
		// gone does not touch disposed labels.
		if (availableComposite()) {
			setSelection(getSelection());
			setStatus(getStatus(), getStatusMessage());
		}
	}
	
	private boolean availableComposite() {
		
		return !isDisposed();
	}

	/* Selection */
	
	/**
	 * Returns the text of the selected element
	 * @return selection {@link String}
	 */
	abstract String getSelection();
	
	private void setSelection(String selection) {
		// A null selection shows as an empty label.
		selectionLabel.setText(selection != null? selection: "");
		setSize();
	}

	/* Status */
	
	/**
	 * Returns the status of the selected element
	 * @return status {@link Integer}
	 */
	abstract int getStatus();
	
	/**
	 * Returns the status message of the selected element
	 * @return statusMessage {@link String}
	 */
	abstract String getStatusMessage();
	
	private void setStatus(int status, String statusMessage) {
		statusLabel.setImage(getImage(status));
		statusLabel.setToolTipText(statusMessage != null? statusMessage: "");
	}
	
	private Image getImage(int status) {
		return ResourceManager.getPluginImage(PLUGIN_ID, getImagePath(status));
	}	
	
	private String getImagePath(int status) {
		
		switch (status) {
		case OK_STATUS: return icons.ok_status;
		case WRONG_STATUS: return icons.wrong_status;
		default: return icons.not_applicable_status;
		}
	}
}

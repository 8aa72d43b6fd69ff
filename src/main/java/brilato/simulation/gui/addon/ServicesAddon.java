package brilato.simulation.gui.addon;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

import brilato.ase.service.ASEService;
import brilato.ase.service.IASEService;
import brilato.behavior.service.BehaviorService;
import brilato.behavior.service.IBehaviorService;
import brilato.birt.service.BIRTService;
import brilato.birt.service.IBIRTService;
import brilato.consensusmodel.service.ConsensusModelService;
import brilato.consensusmodel.service.IConsensusModelService;
import brilato.gdmp.service.GDMPService;
import brilato.gdmp.service.IGDMPService;
import brilato.simulation.service.ISimulationService;
import brilato.simulation.service.SimulationService;
import brilato.structure.gui.service.IUIStructureService;
import brilato.structure.gui.service.UIStructureService;

/**
 * Makes the program's services at start and sets each in the application context under its
 * interface. Listed first in the application model, so the other addons and the parts find them.
 */
public class ServicesAddon {

	/**
	 * Each service is set in the context before the next is made, so a later one can have an
	 * earlier one injected; moving a line can leave an injection unresolved.
	 */
	@PostConstruct
	public void createServices(IEclipseContext context) {
		// The script engine comes after the domain services, which its evaluations see.
		setService(context, IGDMPService.class, GDMPService.class);
		setService(context, IConsensusModelService.class, ConsensusModelService.class);
		setService(context, IBehaviorService.class, BehaviorService.class);
		setService(context, ISimulationService.class, SimulationService.class);
		setService(context, IASEService.class, ASEService.class);
		setService(context, IBIRTService.class, BIRTService.class);
		setService(context, IUIStructureService.class, UIStructureService.class);
	}

	private static <T> void setService(IEclipseContext context, Class<T> service, Class<? extends T> implementation) {
		// Set under the interface, so injection points must ask for the interface, not the
		// implementation.
		context.set(service, ContextInjectionFactory.make(implementation, context));
	}
}

/*
 * Keeps the "module.bindings" value of the "brilato.simulation.gui" preference node in line with
 * the module bindings the ASE service knows. The value is a semicolon-separated list of names.
 * Names the service does not have are dropped and the rest are sorted, while an empty or absent
 * value is filled from the bundle default. A check runs once on injection, then again on every
 * preference change, module binding deletion event and workspace change event. While a workspace
 * change reports status "PRE", the loadingWorkspace flag suspends all checks until a later
 * workspace change event with another status.
 */
package brilato.simulation.gui.addon;

import brilato.ase.service.IASEService;
import brilato.simulation.gui.l10n.Messages;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.eclipse.core.runtime.preferences.BundleDefaultsScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.EventTopic;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.osgi.service.prefs.BackingStoreException;

public class PreferencesAddon {
    //SERVICES
    private IASEService aseService;
    //PREFERENCES
    private IEclipsePreferences preferences;
    //LOGGER
    private Logger logger;
    //MESSAGES
    private Messages messages;
    //VARIABLES
    private boolean loadingWorkspace = false;

    @Inject
    public PreferencesAddon() {
    }

    @Inject
    @Optional
    private void set(
            final @Translation Messages m,
            final ILoggerProvider lp,
            final IASEService ase,
            @Preference(nodePath = "brilato.simulation.gui") IEclipsePreferences pref) {
        //LOGGER
        logger = lp.getClassLogger(getClass());
        //MESSAGES
        this.messages = m;
        //SERVICES
        this.aseService = ase;
        //PREFERENCES
        this.preferences = pref;
        // Must come after all four fields are set, since the check reads the preferences and the
        // service and may log.
        setModuleBindings();
    }

    private void setModuleBindings() {
        setPreferenceValidModuleBindings();
        // The first check runs before the listener exists, so its own write does not trigger the
        // listener.
        addPreferenceChangeListener();
    }

    private void setPreferenceValidModuleBindings() {
        // Does nothing while a workspace is loading; the next non-"PRE" workspace change event
        // runs the check that was deferred.
        if(!loadingWorkspace) {
            String key = "module.bindings";
            String value = getPreferencesValue(key);
            // A missing or empty value is replaced by the bundle default; without a default it is
            // left as it is, since the node takes no null value.
            if (value == null || value.isEmpty()) {
                String defaultValue = getPreferencesDefaultValue(key);
                if (defaultValue != null) {
                    putPreference(key, defaultValue);
                }
            } else {
                // Example: value "b;x;a" with service names a, b, c gives the list [b, x, a];
                // streaming a, b, c keeps a and b, so the new value is "a;b", which differs and is
                // written. The stored order is always replaced by natural string order.
                List<String> moduleBindings = Arrays.asList(value != null ? value.split(";") : new String[0]);
                String newValue = aseService.getModuleBindings().values().stream()
                        .map(mb -> mb.getName())
                        .filter(moduleBindings::contains)
                        .sorted((mb1, mb2) -> mb1.compareTo(mb2))
                        .collect(Collectors.joining(";"));
                // Writing only on a real change stops the listener loop: the re-run after this put
                // finds the value already filtered and sorted.
                if (!newValue.equals(value)) {
                    putPreference(key, newValue);
                }
            }
        }
    }

    private String getPreferencesValue(String key) {
        return preferences.get(key, null);
    }

    private String getPreferencesDefaultValue(String key) {
        // Reads the bundle defaults scope of the same node, so the user's instance value is
        // ignored; returns null when no default is declared.
        return BundleDefaultsScope.INSTANCE.getNode("brilato.simulation.gui").get(key, null);
    }

    private void putPreference(String key, String value) {
        preferences.put(key, value);
        // The put stays in memory even if flushing fails; the failure is only logged, naming the
        // node.
        try {
            preferences.flush();
        } catch (BackingStoreException e) {
            logger.error(MessageFormat.format(messages.preferences_x_flush_fail, "brilato.simulation.gui"));
        }
    }

    private void addPreferenceChangeListener() {
        // Fires for every key on the node, including the addon's own writes, and always re-checks
        // "module.bindings".
        preferences.addPreferenceChangeListener(event -> {
            setPreferenceValidModuleBindings();
        });
    }

    @Inject
    @Optional
    private void subscribeTopicWorkspaceModuleBindingDeleted(
            @EventTopic("WORKSPACE/MODULE_BINDING/DELETED") Map<String, String> event) {
        setPreferenceValidModuleBindings();
    }

    @Inject
    @Optional
    private void subscribeTopicWorkspaceChanged(
            @EventTopic("WORKSPACE/CHANGED") Map<String, String> event) {
        // A missing STATUS or any value other than "PRE" clears the flag, so the call just after
        // performs the deferred check.
        loadingWorkspace = "PRE".equals(event.get("STATUS"));
        setPreferenceValidModuleBindings();
    }
}

package com.vaadin.draiv.script;

import com.vaadin.draiv.driver.SelectorBuilder;
import com.vaadin.flow.automation.RecordedCall;
import com.vaadin.flow.automation.RecordingSession;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.shared.Registration;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

/**
 * {@link RecordingSession} that turns intercepted UI actions into {@link Step}s.
 * Only actions on components with a stable selector (id/label) are recorded.
 */
final class RecordingSessionImpl implements RecordingSession {

    private static final Logger LOG = Logger.getLogger(RecordingSessionImpl.class.getName());

    private final List<Step> steps;
    private final List<Registration> regs;
    private final Map<String, FieldMeta> fieldMeta;
    private final Runnable rewalk;

    /**
     * The collections are held by reference, so recorded steps, registrations and metadata land
     * directly in the caller's lists and map.
     */
    RecordingSessionImpl(List<Step> steps, List<Registration> regs,
            Map<String, FieldMeta> fieldMeta, Runnable rewalk) {
        this.steps = steps;
        this.regs = regs;
        this.fieldMeta = fieldMeta;
        this.rewalk = rewalk;
    }

    @Override
    public void record(RecordedCall call) {
        Component c = call.component();
        Optional<SelectorBuilder.Built> sel = SelectorBuilder.stableSelectorFor(c);
        if (sel.isPresent()) {
            SelectorBuilder.Built built = sel.get();
            Step step = SugarTable.toStep(built, call.capability(), call.operation(), call.args());
            steps.add(step);
            // Enrich a set with the field's metadata; the review uses it to
            // pre-fill the select choices.
            if (step instanceof Step.Set) {
                // A later set on the same field overwrites this entry, so the metadata reflects
                // the last recorded call for that key.
                fieldMeta.put(Recording.keyOf(built.id(), built.label()),
                        InputTypeInference.forComponent(c));
            }
        } else {
            // The call is dropped entirely, so a replay of the recording lacks this action. Rewalk
            // still runs below.
            LOG.warning(() -> "Recorder: cannot record " + call.capability() + "/"
                    + call.operation() + " on " + c.getClass().getSimpleName()
                    + " — no stable selector (set an id or aria-label). Step skipped.");
        }
        // Re-walk the components after every recorded call.
        rewalk.run();
    }

    @Override
    public void track(Registration registration) {
        regs.add(registration);
    }
}

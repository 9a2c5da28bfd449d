package com.vaadin.draiv.annotations;

import com.vaadin.draiv.driver.Driver;
import com.vaadin.draiv.driver.TreePath;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Server-side access to the shared {@code window.__draivHighlight}
 * registry on the page. {@link #highlight(UI, List)} adds resolved
 * components to it; {@link #clear(UI)} wipes the whole set.
 */
@Service
public class HighlightService {

    /**
     * Resolve {@code refs} via {@link Driver} and register each resolved
     * component's element with its semantic name and ref.
     * <p>
     * Returns the list of refs that didn't resolve.
     */
    public List<String> highlight(UI ui, List<String> refs) {
        return Driver.runIn(ui, driver -> {
            List<String> unresolved = new ArrayList<>();
            for (String ref : refs) {
                // A ref that does not resolve is collected and returned instead of failing the
                // whole batch.
                Component c = driver.findByRef(ref).orElse(null);
                if (c == null) {
                    unresolved.add(ref);
                    continue;
                }
                String label = TreePath.semanticName(c);
                // Inside executeJs, this is the component's element, and $0 and $1 are label and
                // ref. If the registry script is absent, the call does nothing, yet the ref still
                // counts as resolved.
                c.getElement().executeJs(
                        "if (window.__draivHighlight) " +
                        "window.__draivHighlight.add(this, $0, $1);",
                        label, ref);
            }
            return unresolved;
        });
    }

    /**
     * Drop every registered highlight on the page.
     */
    public void clear(UI ui) {
        Driver.runIn(ui, driver -> {
            // Runs once for the page rather than per element. The null only satisfies runIn's
            // return type.
            ui.getPage().executeJs(
                    "if (window.__draivHighlight) " +
                    "window.__draivHighlight.clear();");
            return null;
        });
    }
}

/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation.indication),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation.indication;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;

/**
 * Per-UI marking of the components automation changed, so the user sees what the agent did:
 * {@link IndicationStyle#STICKY} adds the CSS class {@code automation-changed} until the next
 * change that is not automation's, {@link IndicationStyle#FLASH} adds
 * {@code automation-changed-flash}. Off unless set; a style other than OFF loads the classes' stylesheet
 * into the UI.
 */
public final class ChangeIndication {

    public static final String STICKY_CLASS = "automation-changed";
    public static final String FLASH_CLASS = "automation-changed-flash";
    /** The look of the two classes, a static resource of this module. */
    private static final String STYLESHEET = "context://flow-automation/change-indication.css";

    private static final String WRITING = ChangeIndication.class.getName() + ".writing";
    private static final String WATCHED = ChangeIndication.class.getName() + ".watched";

    public enum IndicationStyle {
        OFF, FLASH, STICKY
    }

    private ChangeIndication() {
    }

    public static void setStyle(UI ui, IndicationStyle style) {
        ComponentUtil.setData(ui, IndicationStyle.class, style);
        if (style != IndicationStyle.OFF) {
            ui.getPage().addStyleSheet(STYLESHEET);
        }
    }

    /** The UI's style; {@link IndicationStyle#OFF} when never set. */
    public static IndicationStyle styleOf(UI ui) {
        IndicationStyle style = ComponentUtil.getData(ui, IndicationStyle.class);
        return style == null ? IndicationStyle.OFF : style;
    }

    /**
     * Runs an automation write on {@code component}, then marks it in its UI's style. Value
     * changes made during the write do not count as the user's.
     */
    public static void automatedWrite(Component component, Runnable write) {
        ComponentUtil.setData(component, WRITING, Boolean.TRUE);
        try {
            write.run();
        } finally {
            ComponentUtil.setData(component, WRITING, null);
        }
        IndicationStyle style = component.getUI().map(ChangeIndication::styleOf).orElse(IndicationStyle.OFF);
        if (style == IndicationStyle.OFF) {
            return;
        }
        component.getElement().getClassList().add(style == IndicationStyle.STICKY ? STICKY_CLASS : FLASH_CLASS);
        if (component instanceof HasValue<?, ?> field && ComponentUtil.getData(component, WATCHED) == null) {
            ComponentUtil.setData(component, WATCHED, Boolean.TRUE);
            field.addValueChangeListener(e -> {
                if (ComponentUtil.getData(component, WRITING) == null) {
                    component.getElement().getClassList().remove(STICKY_CLASS);
                    component.getElement().getClassList().remove(FLASH_CLASS);
                }
            });
        }
    }
}

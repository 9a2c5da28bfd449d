/*
 * Describes a notification for a snapshot by joining its "text" property with the text of each
 * child, in that order, separated by single spaces. Only a non-blank result is passed to the sink,
 * as a quoted message attribute.
 */
package com.vaadin.draiv.driver;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.snapshot.DescriptionContributor;

import java.util.function.Consumer;

public final class NotificationDescriptionContributor implements DescriptionContributor {

    @Override
    public boolean supports(Component component) {
        return component instanceof Notification;
    }

    @Override
    public void contribute(Component component, Consumer<String> sink) {
        StringBuilder message = new StringBuilder();
        append(message, component.getElement().getProperty("text", ""));
        ComponentUtil.getAllChildren(component).forEach(
                child -> append(message, child.getElement().getText()));
        String text = message.toString().strip();
        if (!text.isBlank()) {
            // Double quotes are swapped for single quotes so the attribute value stays delimited.
            sink.accept("message=\"" + text.replace('"', '\'') + "\"");
        }
    }

    /**
     * Null or blank fragments are skipped, and a space goes only between kept fragments, so "Hi "
     * then " there" gives "Hi there".
     */
    private static void append(StringBuilder message, String fragment) {
        if (fragment == null || fragment.isBlank()) {
            return;
        }
        if (message.length() > 0) {
            message.append(' ');
        }
        message.append(fragment.strip());
    }
}

/*
 * Unit tests for NotificationDescriptionContributor. They check that it accepts a Notification but
 * not a Span, that it passes a notification's message text to the given consumer, and that it
 * passes nothing when the notification was built without text.
 */
package com.vaadin.draiv.driver;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class NotificationDescriptionContributorTest {

    private final NotificationDescriptionContributor contributor = new NotificationDescriptionContributor();

    @Test
    void supports_only_notifications() {
        assertThat(contributor.supports(new Notification("hi"))).isTrue();
        assertThat(contributor.supports(new Span("x"))).isFalse();
    }

    @Test
    void contributes_the_notification_message() {
        Notification notification = new Notification("Arrival time not chosen");
        List<String> details = new ArrayList<>();
        // The list's add method acts as the consumer; the check only needs one entry that contains
        // the message, so any extra wording around it still passes.
        contributor.contribute(notification, details::add);
        assertThat(details).anyMatch(d -> d.contains("Arrival time not chosen"));
    }

    @Test
    void contributes_nothing_for_an_empty_notification() {
        List<String> details = new ArrayList<>();
        // The no-argument constructor gives a notification with no text, so the consumer must not
        // be called.
        contributor.contribute(new Notification(), details::add);
        assertThat(details).isEmpty();
    }
}

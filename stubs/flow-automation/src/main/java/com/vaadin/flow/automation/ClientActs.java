/*
 * Stand-in for Vaadin Flow's unpublished automation API (com.vaadin.flow.automation),
 * written from draiv's callers on top of the real Vaadin components. Not Vaadin's code.
 */
package com.vaadin.flow.automation;

import com.vaadin.flow.automation.indication.ChangeIndication;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.internal.AbstractFieldSupport;
import com.vaadin.flow.dom.DomEvent;
import com.vaadin.flow.internal.JacksonUtils;
import com.vaadin.flow.internal.nodefeature.ElementListenerMap;
import com.vaadin.flow.internal.nodefeature.ElementPropertyMap;
import com.vaadin.flow.internal.nodefeature.PropertyChangeDeniedException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import tools.jackson.databind.node.ObjectNode;

/**
 * Acts performed as if the user did them in the browser: each fires exactly one
 * client-originated event ({@code fromClient=true}) and updates what the browser shows.
 */
final class ClientActs {

    private static final Field FIELD_SUPPORT;
    private static final Method SET_VALUE;

    static {
        try {
            FIELD_SUPPORT = AbstractField.class.getDeclaredField("fieldSupport");
            FIELD_SUPPORT.setAccessible(true);
            SET_VALUE = AbstractFieldSupport.class.getDeclaredMethod("setValue", Object.class, boolean.class, boolean.class);
            SET_VALUE.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private ClientActs() {
    }

    /** Writes {@code value} as a user edit, marking the field for {@link ChangeIndication}. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void setValue(Component field, Object value) {
        ChangeIndication.automatedWrite(field, () -> {
            if (field instanceof AbstractField<?, ?> abstractField) {
                try {
                    SET_VALUE.invoke(FIELD_SUPPORT.get(abstractField), value, false, true);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException re ? re : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                ((HasValue) field).setValue(value);
            }
        });
    }

    /** A left click, as a {@link ClickEvent} from the client. */
    static void click(Component component) {
        ComponentUtil.fireEvent(component, new ClickEvent<>(component, true, 0, 0, 0, 0, 1, 0, false, false, false, false));
    }

    /** A DOM event of {@code type} arriving from the browser on {@code component}'s element. */
    static void domEvent(Component component, String type, ObjectNode data) {
        component.getElement().getNode().getFeature(ElementListenerMap.class)
                .fireEvent(new DomEvent(component.getElement(), type, data));
    }

    /** A property change arriving from the browser, as when the web component updates it itself. */
    static void clientProperty(Component component, String name, java.io.Serializable value) {
        try {
            component.getElement().getNode().getFeature(ElementPropertyMap.class).deferredUpdateFromClient(name, value).run();
        } catch (PropertyChangeDeniedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A DOM click's event data: position, button and modifier keys all zero. */
    static ObjectNode clickData() {
        ObjectNode data = JacksonUtils.createObjectNode();
        for (String key : new String[] {"screenX", "screenY", "clientX", "clientY", "button"}) {
            data.put("event." + key, 0);
        }
        data.put("event.detail", 1);
        for (String key : new String[] {"ctrlKey", "shiftKey", "altKey", "metaKey"}) {
            data.put("event." + key, false);
        }
        return data;
    }
}

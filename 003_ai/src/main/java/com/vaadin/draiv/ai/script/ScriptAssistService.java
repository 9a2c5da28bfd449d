package com.vaadin.draiv.ai.script;

import com.vaadin.draiv.ai.presenter.TextPresenterService;
import com.vaadin.draiv.driver.Driver;
import com.vaadin.draiv.script.ScriptRunner;
import com.vaadin.draiv.session.DemoPrincipal;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Runtime implementation of {@link ScriptRunner.AssistHandler} that
 * delegates the {@code assist} step op to the presenter so the AI
 * can fulfil a bounded goal.
 */
@Service
public class ScriptAssistService implements ScriptRunner.AssistHandler {

    private final TextPresenterService presenter;

    public ScriptAssistService(TextPresenterService presenter) {
        this.presenter = presenter;
    }

    /**
     * Only the goal is forwarded. The presenter is addressed by the principal resolved from the
     * driven UI, not by the driver, so the assist runs for that UI's user.
     */
    @Override
    public void assist(String goal, Map<String, Object> values, Driver driver) {
        // Resolve the demo principal for the driven UI.
        String principal = DemoPrincipal.forUi(driver.ui());
        presenter.assist(principal, goal);
    }
}

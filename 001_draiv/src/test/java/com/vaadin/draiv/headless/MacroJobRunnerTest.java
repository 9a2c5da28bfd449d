package com.vaadin.draiv.headless;

import com.vaadin.browserless.BrowserlessUIContext;
import com.vaadin.draiv.interaction.InteractionKind;
import com.vaadin.draiv.script.InMemoryScriptSource;
import com.vaadin.draiv.script.Script;
import com.vaadin.draiv.script.Step;
import com.vaadin.draiv.session.DemoPrincipal;
import com.vaadin.draiv.session.UiRegistry;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.VaadinService;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;

/** A macro runs a stored script in a headless UI of its own, and that UI is gone afterwards. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK, properties = "draiv.session.demo-identity=true")
class MacroJobRunnerTest {

    @Autowired
    BrowserlessUIContext ui;

    @Autowired
    UiRegistry registry;

    @Test
    void runs_a_stored_script_headless_and_leaves_the_users_tab_the_one_driven() throws Exception {
        ui.navigate("tasks", Component.class);
        HeadlessVaadinServiceHolder holder = new HeadlessVaadinServiceHolder();
        holder.serviceInit(new ServiceInitEvent(VaadinService.getCurrent()));
        Script addTask = new Script("add-task", null, List.of(), List.of(new Step.Navigate("tasks"),
                new Step.Set(null, "Task description", "Headless"), new Step.Click(null, "Create")));
        MacroJobRunner runner = new MacroJobRunner(new HeadlessUiFactory(holder), new IdentityScope() {
            @Override
            public <T> T runAs(RunAsPrincipal principal, Supplier<T> action) {
                return action.get();
            }
        }, new RunHistory(), InMemoryScriptSource.of(addTask));

        RunRecord record = runner.submit(new MacroJob("add-task", Map.of(), RunAsPrincipal.namedUser(DemoPrincipal.ID)),
                RunRecord.Trigger.MANUAL).get();

        assertThat(record.status()).isEqualTo(RunRecord.Status.SUCCESS);
        assertThat(record.trail()).anyMatch(i -> i.kind() == InteractionKind.SET && "Headless".equals(i.after()));
        assertThat(registry.latest(DemoPrincipal.ID)).map(UiRegistry.RegisteredUi::ui).contains(ui.getUI());
    }
}

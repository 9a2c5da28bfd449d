package com.vaadin.draiv.ai.spring;

import com.vaadin.draiv.ai.presenter.TextPresenterService;

import org.springframework.ai.chat.model.ChatModel;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Import;

/**
 * Wires the Draiv text-presenter agent — the {@code TextPresenterService} bean.
 * Requires a Spring AI {@code ChatModel} bean and a {@code chatToolCatalog}
 * bean, so it's concrete only when both are supplied.
 */
@AutoConfiguration(after = DraivAiPropertiesAutoConfiguration.class)
@ConditionalOnClass(ChatModel.class)
@ConditionalOnBean(value = ChatModel.class, name = "chatToolCatalog")
@ConditionalOnProperty(prefix = "draiv.ai.presenter", name = "enabled", matchIfMissing = true)
@Import(TextPresenterService.class)
public class DraivPresenterAutoConfiguration {
}

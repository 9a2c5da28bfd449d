package com.vaadin.draiv;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * {@code @SpringBootApplication} entry point for the test context. Sitting at
 * {@code com.vaadin.draiv}, its component scanning covers {@code com.vaadin.draiv.*}.
 */
@SpringBootApplication
public class CoreTestApplication {}

package com.vaadin.draiv.headless;

import java.util.Map;

/**
 * Everything a triggered (or manually started) run needs: which installed script, with what
 * concrete values, running as whom (see {@link com.vaadin.draiv.headless.IdentityScope}).
 *
 * @param scriptName name of the installed script to run.
 * @param args       variable name to concrete value the script fills in.
 * @param runAs      identity the run executes as.
 */
public record MacroJob(String scriptName, Map<String, Object> args, RunAsPrincipal runAs) {}

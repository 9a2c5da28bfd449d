/*
 * Walks src/main/java, relative to the test's working directory, and fails on the first .java file
 * whose text contains com.vaadin.browserless anywhere, including in comments or strings, not only
 * in import lines.
 */
package com.vaadin.draiv.driver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.assertj.core.api.Assertions.assertThat;
import org.junit.jupiter.api.Test;

/** The production sources under {@code src/main/java} must never import
 *  {@code com.vaadin.browserless}. */
class DraivMainPurityTest {

    @Test
    void main_sources_do_not_import_browserless() throws Exception {
        Path main = Path.of("src/main/java");
        try (Stream<Path> paths = Files.walk(main)) {
            for (Path p : paths.filter(x -> x.toString().endsWith(".java")).toList()) {
                String src = Files.readString(p);
                assertThat(src)
                    .as("%s must not import com.vaadin.browserless", p)
                    .doesNotContain("com.vaadin.browserless");
            }
        }
    }
}

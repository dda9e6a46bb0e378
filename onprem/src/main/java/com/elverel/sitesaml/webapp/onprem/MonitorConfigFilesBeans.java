package com.elverel.sitesaml.webapp.onprem;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PreDestroy;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.cloud.endpoint.event.RefreshEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

/**
 * Manages the watching of configuration files for changes, and the reloading
 * of the Spring beans backed by them.
 */
@Configuration
@ConditionalOnExpression("${sitesaml.monitorConfigFiles}")
public class MonitorConfigFilesBeans {

    private static class FileWatcherAdapter {
        // Spring doesn't use URIs to specify configuration file locations
        // It uses URLs with a file: protocol, but does allow spaces and special
        // characters to be escaped, ie does allow "file:/some/Path with spaces"
        // so we can't just parse with File() or URI() and need to do
        // our own parsing. Spring Boot 2.4+ names a file source "Config resource 'file [path]'
        // via location '...'"; legacy config processing names it "applicationConfig: [file:path]".
        private static final Pattern FILE_DESCRIPTION =
                Pattern.compile("(?:applicationConfig: \\[file:|Config resource 'file \\[)(.*?)\\](?:' via location '.*')?");

        private final FileWatcher m_fileWatcher;

        public FileWatcherAdapter(final ConfigurableEnvironment environment,
                                  final ApplicationEventPublisher publisher) throws IOException {
            // Each change to a watched file publishes a RefreshEvent whose description is that
            // file's path.
            m_fileWatcher = new FileWatcher(getConfigurationFiles(environment),
                    f -> publisher.publishEvent(new RefreshEvent(this, null, f.toString())));
        }

        @PreDestroy
        public void stop() throws Exception {
            m_fileWatcher.close();
        }

        private static Set<Path> getConfigurationFiles(final ConfigurableEnvironment environment) {
            final Set<Path> files = new HashSet<>();
            final MutablePropertySources propertySources = environment.getPropertySources();
            for (PropertySource<?> propertySource : propertySources) {
                // matches() requires the whole name to fit, so "applicationConfig:
                // [file:/opt/conf/app.yml]" yields "/opt/conf/app.yml". Classpath and other
                // non-file sources are not watched. The path is made absolute, since Boot gives
                // "file [app.yml]" for a file in the working directory, a name with no parent.
                final Matcher matcher = FILE_DESCRIPTION.matcher(propertySource.getName());
                if (matcher.matches()) {
                    files.add(Paths.get(matcher.group(1)).toAbsolutePath());
                }
            }
            // If no source is file-backed, the set is empty and the watcher thread runs with no
            // files.
            return files;
        }
    }

    /**
     * When adapter is wired up, listen for changes on config files used
     * in setting up the Spring bean definitions. When we detect a
     * change, raise a bean refresh event.
     *
     * @param environment Spring environment
     * @param publisher   source for refresh events
     * @return adapter which will be closed when service stopped
     * @throws IOException problem setting up the file watcher
     */
    @Bean
    public FileWatcherAdapter adapter(final ConfigurableEnvironment environment,
                                      final ApplicationEventPublisher publisher) throws IOException {
        // This bean only exists when sitesaml.monitorConfigFiles evaluates to true.
        return new FileWatcherAdapter(environment, publisher);
    }
}

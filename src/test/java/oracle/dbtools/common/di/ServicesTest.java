package oracle.dbtools.common.di;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.junit.jupiter.api.Test;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.ConfigurationSettings;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

class ServicesTest {
    interface Greeter {
        String greet();
    }

    @Provides
    @Priority(1)
    static class Plain implements Greeter {
        public String greet() {
            return "plain";
        }
    }

    @Provides
    @Priority(5)
    @ApplicationScoped
    static class Loud implements Greeter {
        public String greet() {
            return "LOUD";
        }
    }

    interface Missing {
    }

    @Provides
    abstract static class Settings {
        @Named("test.timeout")
        private static final ConfigurationSetting _TIMEOUT = ConfigurationSetting.setting(new TimeDuration(2,
                TimeUnit.MINUTES));
        @Named("test.enabled")
        private static final ConfigurationSetting _ENABLED = ConfigurationSetting.setting(false);
    }

    @Provides
    static class Client {
        final List<String> greetings = new ArrayList<>();
        final Missing missing;
        final TimeDuration timeout;
        final boolean enabled;

        @Inject
        Client(Iterable<Greeter> greeters, @Optional Missing missing, @Named("test.timeout") TimeDuration timeout,
                @Named("test.enabled") boolean enabled) {
            greeters.forEach(g -> greetings.add(g.greet()));
            this.missing = missing;
            this.timeout = timeout;
            this.enabled = enabled;
        }
    }

    private final Services services = Services.builder(TypeReflections.of(Arrays.asList(Plain.class, Loud.class,
            Settings.class, Client.class))).build();

    @Test
    void injectsProvidersByPriorityOptionalsAndTypedSettings() {
        assertEquals("LOUD", services.acquire(Greeter.class).greet());
        assertSame(services.acquire(Loud.class), services.acquire(Loud.class));

        Client client = services.acquire(Client.class);
        assertEquals(Arrays.asList("LOUD", "plain"), client.greetings);
        assertNull(client.missing);
        assertEquals(new TimeDuration(120, TimeUnit.SECONDS), client.timeout);
        assertEquals(false, client.enabled);
    }

    @Test
    void requestScopeOverridesConfigurationAndBindings() {
        Services.Builder request = services.modify();
        new ConfigurationSettings(ConfigurationMap.builder().add("test.timeout", "5m").build())
                .override(ConfigurationMap.builder().add("test.enabled", "true").build()).inject(request);
        Greeter only = () -> "request";
        Services scope = request.set(Greeter.class, only).build();

        Client client = scope.acquire(Client.class);
        assertEquals(Arrays.asList("request"), client.greetings);
        assertEquals(TimeDuration.parse("300s"), client.timeout);
        assertEquals(true, client.enabled);
        assertNull(scope.modify().ignore(Greeter.class).build().acquire(Greeter.class));
        assertEquals("LOUD", services.acquire(Greeter.class).greet());
    }
}

package oracle.dbtools.sdw;

import static oracle.dbtools.plugin.api.conf.ConfigurationSetting.setting;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The settings that turn on the {@code sdw} pages and the database API; both off unless configured.
 */
@Provides
public abstract class SDWSettings {
    public static final String FEATURE_SDW = "feature.sdw";
    public static final String DATABASE_API_ENABLED = "database.api.enabled";

    @Named(FEATURE_SDW)
    private static final ConfigurationSetting _FEATURE_SDW = setting(false);
    @Named(DATABASE_API_ENABLED)
    private static final ConfigurationSetting _DATABASE_API_ENABLED = setting(false);
}

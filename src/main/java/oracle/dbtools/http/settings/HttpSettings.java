/*
 * Declares configuration keys for HTTP error handling, security headers, debug output, TLS
 * verification and request tracing. Each key is a public string constant paired with a private
 * ConfigurationSetting descriptor. The @Named annotation on each descriptor carries the key, so
 * the key string, not the Java field name, is what links the two, and callers refer to settings
 * through the public constants. The class holds no instance state or methods, and @Provides marks
 * it for the plugin dependency-injection layer.
 */
package oracle.dbtools.http.settings;

import javax.inject.Named;

import oracle.dbtools.http.errors.ErrorResponseFormat;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public abstract class HttpSettings {
    /**
     * A private constructor on an abstract class means no code outside this class can create or
     * extend it, so it serves only as a holder for its static members.
     */
    private HttpSettings() {
    }
    
    public static final String ERROR_EXTERNAL_PATH = "error.externalPath";
    /**
     * Built with no default value. The bare setting() then build() form is used for plain
     * settings, and global(true) is added here as it is for most keys in this class.
     */
    @Named( ERROR_EXTERNAL_PATH ) private static final ConfigurationSetting _ERROR_EXTERNAL_PATH =
            ConfigurationSetting
                    .setting()
                    .global( true )
                    .build();

    public static final String ERROR_RESPONSE_FORMAT = "error.responseFormat";
    /**
     * Typed by the ErrorResponseFormat enum, with AUTO as the default. This overload takes the
     * default directly and is assigned without a build() call.
     */
    @Named( ERROR_RESPONSE_FORMAT ) private static final ConfigurationSetting _ERROR_RESPONSE_FORMAT =
            ConfigurationSetting
                    .setting( ErrorResponseFormat.class, ErrorResponseFormat.AUTO );

    public static final String EXTERNAL_ACCESS_VALIDATED_HEADER="security.externalAccessValidatedHeader";
    @Named( EXTERNAL_ACCESS_VALIDATED_HEADER ) private static final ConfigurationSetting _EXTERNAL_ACCESS_VALIDATED_HEADER =
            ConfigurationSetting
                    .setting()
                    .global( true )
                    .build();

    public static final String EXTERNAL_HOST_MAPPING_HEADER = "security.externalHostMappingHeader";
    @Named( EXTERNAL_HOST_MAPPING_HEADER ) private static final ConfigurationSetting _EXTERNAL_HOST_MAPPING_HEADER =
            ConfigurationSetting
                    .setting()
                    .global( true )
                    .build();

    public static final String EXTERNAL_ROLES_HEADER = "security.externalRolesHeader";
    @Named( EXTERNAL_ROLES_HEADER ) private static final ConfigurationSetting _EXTERNAL_ROLES_HEADER =
            ConfigurationSetting
                    .setting()
                    .global( true )
                    .build();

    public static final String EXTERNAL_SESSION_ALLOWED_ORIGINS = "security.externalSessionTrustedOrigins";
    @Named( EXTERNAL_SESSION_ALLOWED_ORIGINS ) private static final ConfigurationSetting _EXTERNAL_SESSION_ALLOWED_ORIGINS =
            ConfigurationSetting
                    .setting()
                    .global( true )
                    .build();

    public static final String EXTERNAL_UNAUTHENTICATED_USER = "security.externalUnauthenticatedUser";
    @Named( EXTERNAL_UNAUTHENTICATED_USER ) private static final ConfigurationSetting _EXTERNAL_SESSION_UNAUTHENTICATED_USER =
            ConfigurationSetting
                    .setting()
                    .global( true )
                    .build();

    public static final String EXTERNAL_USER_HEADER = "security.externalUserHeader";
    @Named( EXTERNAL_USER_HEADER ) private static final ConfigurationSetting _EXTERNAL_SESSION_USER_HEADER =
            ConfigurationSetting
                    .setting()
                    .global( true )
                    .build();

    public static final String FORCE_HTTPS = "security.forceHTTPS";
    /**
     * Defaults to false. Like the ERROR_RESPONSE_FORMAT overload, setting with a default is not
     * followed by a bare build(). modify() is called first so that global(true) can be added
     * before building.
     */
    @Named( FORCE_HTTPS ) private static final ConfigurationSetting _FORCE_HTTPS =
            ConfigurationSetting
                    .setting( false )
                    .modify()
                    .global( true )
                    .build();

    public static final String HTTPS_HEADER_CHECK = "security.httpsHeaderCheck";
    @Named( HTTPS_HEADER_CHECK ) private static final ConfigurationSetting _HTTPS_HEADER_CHECK =
            ConfigurationSetting
                    .setting()
                    .global( true )
                    .build();

    public static final String PRINT_DEBUG_TO_SCREEN = "debug.printDebugToScreen";
    @Named( PRINT_DEBUG_TO_SCREEN ) private static final ConfigurationSetting _PRINT_DEBUG =
            ConfigurationSetting
                    .setting( false )
                    .modify()
                    .global( true )
                    .build();

    public static final String VERIFY_SSL = "security.verifySSL";
    /**
     * Defaults to true, unlike the other two boolean settings here, so verification stays on
     * unless it is configured off.
     */
    @Named( VERIFY_SSL ) private static final ConfigurationSetting _VERIFY_SSL =
            ConfigurationSetting
                    .setting( true )
                    .modify()
                    .global( true )
                    .build();

    public final static String BASIC_REALM = "security.basic.realm";
    /**
     * Unlike most settings here, this one and the cookie filter list never call global(true), so
     * they keep whatever scope the builder applies by default.
     */
    @Named( BASIC_REALM ) private static final ConfigurationSetting _BASIC_REALM =
            ConfigurationSetting
                    .setting()
                    .build();

    public final static String REQUEST_TRACE_HEADER = "request.traceHeaderName";
    @Named( REQUEST_TRACE_HEADER ) private static final ConfigurationSetting _REQUEST_TRACE_HEADER =
            ConfigurationSetting
                    .setting()
                    .global( true )
                    .build();

    public final static String COOKIE_NAME_FILTER_LIST="http.cookie.filter";
    @Named( COOKIE_NAME_FILTER_LIST ) private static final ConfigurationSetting _COOKIE_NAME_FILTER_LIST =
            ConfigurationSetting
                    .setting()
                    .build();



    /**
     * A header name, not a configuration key. No ConfigurationSetting is bound to it, so it cannot
     * be changed through configuration.
     */
    public final static String ORDS_DEBUG_HEADER_NAME = "X-ORDS_DEBUG";

}

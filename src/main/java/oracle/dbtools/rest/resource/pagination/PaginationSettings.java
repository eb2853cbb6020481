/*
 * Declares the pagination row-limit setting under the MAX_ITEMS_PER_PAGE key, with a default of
 * 10000 and a localized description, for @Provides registration.
 */
package oracle.dbtools.rest.resource.pagination;

import javax.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.RestServicesMessages;

@Provides
public abstract class PaginationSettings {

	/**
	 * Private constructor, since the class only holds static setting declarations.
	 */
	private PaginationSettings() {
	}

	public static final String MAX_ITEMS_PER_PAGE = "misc.pagination.maxRows";
	@Named(MAX_ITEMS_PER_PAGE)
    @SuppressWarnings("unused")
	private static final ConfigurationSetting _MAX_ITEMS_PER_PAGE = ConfigurationSetting.setting(10000, 
            RestServicesMessages.from("DESCRIP_MAX_ITEMS_PER_PAGE"));

	
}

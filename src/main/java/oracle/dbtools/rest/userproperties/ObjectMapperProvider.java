/*
 * Adds nothing to ObjectMapper; its annotations make it the provided ObjectMapper.
 */
package oracle.dbtools.rest.userproperties;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The Jackson mapper that writes the public properties.
 */
@Provides(ObjectMapper.class)
@ApplicationScoped
public class ObjectMapperProvider extends ObjectMapper {
	/**
	 * ObjectMapper is Serializable, hence the version id.
	 */
	private static final long serialVersionUID = 1L;
}

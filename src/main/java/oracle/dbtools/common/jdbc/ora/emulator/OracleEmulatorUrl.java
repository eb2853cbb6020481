/*
 * Holds an emulator URL value: an upper-cased container name, defaulting to the non-container
 * name, plus an optional error code, where -1 means none. It renders as "jdbc:emulator:" +
 * container, with "?errorCode=" + code added when a code is set, and valueOf parses that same form
 * back. All instances come through the Builder, which normalizes the container. Equality covers
 * both fields, so a URL carrying an error differs from the plain one.
 */
package oracle.dbtools.common.jdbc.ora.emulator;

import java.sql.SQLException;
import java.util.Objects;

import oracle.dbtools.common.util.NullOrEmpty;

/**
 * The Oracle emulator URL.
 * 
 *
 */
public class OracleEmulatorUrl 
{ 
    private final String container;
    /**
     * -1 is the "no error" sentinel tested by toString and hasError.
     */
    private final int errorCode; 
    
    static final String CDB_ROOT = "CDB$ROOT";
    static final String NON_CONTAINER = "ORCL11G";
    
    private static final String EMULATOR_URL_PREFIX = "jdbc:emulator:";
    private static final String ERROR_CODE_PREFIX = "?errorCode=";
    
    private OracleEmulatorUrl(Builder builder)
    {
        container = builder.container;
        errorCode = builder.errorCode; 
    }
    
    String container()
    {
        return container;
    }
    
    
    int errorCode()
    {
        return errorCode;
    }
    
    
    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder();
        text.append(EMULATOR_URL_PREFIX);
        text.append(container);
        // The suffix is written only for a real code, so valueOf(toString()) gives back an equal
        // URL.
        if (errorCode != -1)
        {
            text.append(ERROR_CODE_PREFIX);
            text.append(errorCode);
        }
        return text.toString();
    }
    
    public static Builder builder()
    {
        return new Builder();
    }
    
    public static boolean isValid(final String url)
    {
        // Only the prefix is checked; the rest of the string is not validated.
        return url != null && url.startsWith(EMULATOR_URL_PREFIX);
    }
    
    public static OracleEmulatorUrl valueOf(final String url)
    { 
        final Builder builder = builder();
        // valueOf expects a URL that passed isValid; a shorter string makes substring throw.
        final String normalized = url.substring(EMULATOR_URL_PREFIX.length());
        final int query = normalized.indexOf('?');
        if ( query == -1 )
        {
           // The builder upper-cases the name, and an empty name such as "jdbc:emulator:" becomes
           // ORCL11G.
           builder.container(normalized);
        }
        else
        {
            final String container =  normalized.substring(0, query);
            // The key after '?' is skipped by length, not by name: for "PDB1?errorCode=1017" the
            // query index is 4, so the text starts at 15 and reads "1017". Non-numeric text makes
            // Integer.valueOf throw NumberFormatException.
            final String errorCodeText = normalized.substring(query + ERROR_CODE_PREFIX.length());
            final int errorCode = Integer.valueOf(errorCodeText);
            builder.container(container);
            builder.errorCode(errorCode);
        }
        return builder.build();
    }
    
    @Override
    public int hashCode()
    {
        return Objects.hash(container, errorCode);
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        OracleEmulatorUrl other = (OracleEmulatorUrl) obj;
        // A container connects only when its URL matches exactly, so both fields must agree.
        return Objects.equals(container, other.container) 
                && errorCode == other.errorCode;
    }
    
    /**
     * Use {@link OracleEmulatorUrl#builder()} to obtain a builder.
     *
     */
    public static class Builder
    {
        private String container = NON_CONTAINER;
        private int errorCode = -1;
        
        private Builder()
        {
           
        }
        
        public OracleEmulatorUrl build()
        {
            return new OracleEmulatorUrl(this);
        }
        
        public Builder container(final String container)
        {
            // For example, "pdb1" becomes "PDB1", and null or "" becomes ORCL11G.
            this.container = (NullOrEmpty.nullOrEmpty(container) ? NON_CONTAINER : container.toUpperCase());
            return this;
        }
        
        public Builder errorCode(final int errorCode)
        {
            this.errorCode = errorCode;
            return this;
        }       
    }

    /**
     * Tests if this URL contains error.
     * 
     * @return true if this URL contains error.
     */
    public boolean hasError()
    {
        return errorCode != -1;
    }
    
    /**
     * Returns a new exception built from this URL's error code.
     * 
     * @return The error.
     */
    public SQLException connectionError()
    {
        return new OracleEmulatorException(this);
    }
    
    /**
     * Returns a new URL that contains the specified <em>errorCode</em>.
     * Any existing error is replace/cleared.
     * 
     * @param errorCode The error code.
     * @return new URL
     */
    public OracleEmulatorUrl with(final int errorCode)
    {
        // A fresh builder drops the old code; passing -1 gives a URL with no error.
        return new OracleEmulatorUrl(builder().container(container).errorCode(errorCode));
    }
}

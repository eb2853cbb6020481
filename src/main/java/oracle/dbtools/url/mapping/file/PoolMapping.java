/*
 * One URL-to-pool mapping, bound by JAXB to a pool element whose values are all XML attributes.
 * The constructor stores the pattern in exactly one of three fields chosen by MappingType, and the
 * schema value in one of two fields chosen by SchemaType. pattern(), type(), schemaType() and
 * schemaName() recover these values by checking which field is non-null, in a fixed precedence.
 * The update time is kept as a timestamp string, with -1 standing for no attribute, and it does
 * not take part in equality.
 */
package oracle.dbtools.url.mapping.file;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Timestamps;

/**
 * Field access makes JAXB read and write the private fields directly, each under the attribute
 * name in its annotation.
 */
@XmlRootElement(name = "pool", namespace = "http://xmlns.oracle.com/apex/pool-config")
@XmlType(propOrder = {"poolName", "basePath", "baseURL", "uriPattern", "schemaName", "workspaceId", "updated"})
@XmlAccessorType(XmlAccessType.FIELD)
public class PoolMapping {
  @XmlAttribute(name = "uri-pattern")
  private String uriPattern;
  @XmlAttribute(name = "base-path")
  private String basePath;
  @XmlAttribute(name = "base-url")
  private String baseURL;
  @XmlAttribute(name = "name")
  private String poolName;
  @XmlAttribute(name = "workspace-id")
  private String workspaceId;
  @XmlAttribute(name = "schema-name")
  private String schemaName;
  @XmlAttribute(name = "service-name")
  private String serviceName;
  @XmlAttribute
  private String type;
  @XmlAttribute
  private String updated;
  
  // JAXB needs this no-argument constructor to create an instance before it fills the fields.
  PoolMapping() {
    super();
  }

  // Stamps the mapping with the current time.
  PoolMapping(MappingType type, String pattern, String poolName, SchemaType schemaType, String schemaName, String serviceName) {
    this(type, pattern, poolName, schemaType, schemaName, serviceName, System.currentTimeMillis());
  }
  
  // type and schemaType must be non-null, since a switch on a null enum throws
  // NullPointerException. BASE_PATH fills basePath, BASE_URL fills baseURL, and any other type
  // fills uriPattern. SCHEMA fills schemaName, while APEX_WORKSPACE and NONE both fill
  // workspaceId. An updated value of -1 leaves the attribute null, so JAXB omits it when writing.
  PoolMapping(MappingType type, String pattern, String poolName, SchemaType schemaType, String schemaName, String serviceName, long updated) {
    switch (type) {
      case BASE_PATH:
        basePath = pattern;
        break;
      case BASE_URL:
        baseURL = pattern;
        break;
      default:
        uriPattern = pattern;
        break;
    }
    this.poolName = poolName;
    switch (schemaType) {
      case SCHEMA:
        this.schemaName = schemaName;
        break;
      default:
        this.workspaceId = schemaName;
        break;
    }
    this.serviceName = serviceName;
    this.updated = updated == -1 ? null : Timestamps.toString(updated);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    // Patterns are compared through pattern() and types through type(), so a base-path mapping and
    // a regex mapping with the same text are not equal.
    PoolMapping other = (PoolMapping) obj;
    if (pattern() == null) {
      if (other.pattern() != null)
        return false;
    }
    else if (!pattern().equals(other.pattern()))
      return false;
    if (poolName == null) {
      if (other.poolName != null)
        return false;
    }
    else if (!poolName.equals(other.poolName))
      return false;
    if (workspaceId == null) {
      if (other.workspaceId != null)
        return false;
    }
    else if (!workspaceId.equals(other.workspaceId))
      return false;
    if (schemaName == null) {
      if (other.schemaName != null)
        return false;
    }
    else if (!schemaName.equals(other.schemaName))
      return false;
    if (serviceName == null) {
      if (other.serviceName != null)
        return false;
    }
    else if (!serviceName.equals(other.serviceName))
      return false;
    if (type() == null) {
      if (other.type() != null)
        return false;
    }
    else if (!type().equals(other.type()))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Standard 31-multiplier combination; a null field contributes 0.
    result = prime * result + ((uriPattern == null) ? 0 : uriPattern.hashCode());
    result = prime * result + ((poolName == null) ? 0 : poolName.hashCode());
    result = prime * result + ((workspaceId == null) ? 0 : workspaceId.hashCode());
    result = prime * result + ((serviceName == null) ? 0 : serviceName.hashCode());
    result = prime * result + ((type() == null) ? 0 : type().hashCode());
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("PoolMapping [type=");
    builder.append(type());
    builder.append(", pattern=");
    builder.append(pattern());
    builder.append(", poolName=");
    builder.append(poolName);
    builder.append(", schemaName=");
    builder.append(workspaceId);
    builder.append(", serviceName=");
    builder.append(serviceName);
    builder.append(", updated=");
    builder.append(updated);
    builder.append("]");
    return builder.toString();
  }

  // The precedence basePath, then baseURL, then uriPattern matches type(), so the same field
  // decides both results.
  public String pattern() {
    if (basePath != null) {
      return basePath;
    }
    
    if (baseURL != null) {
      return baseURL;
    }
    
    return uriPattern;
  }

  public String poolName() {
    return poolName;
  }
  
  // schemaName takes precedence over workspaceId; when neither is set, the result is NONE.
  SchemaType schemaType() {
    if (schemaName != null) {
      return SchemaType.SCHEMA;
    }
    
    if (workspaceId != null) {
      return SchemaType.APEX_WORKSPACE;
    }
    
    return SchemaType.NONE;
  }
  
  String schemaName() {
    if (schemaName != null) {
      return schemaName;
    }
    
    return workspaceId;
  }
  
  String workspaceName() {
    return workspaceId;
  }
  
  String serviceName() {
    return serviceName;
  }

  public MappingType type() {
    if (basePath != null) {
      return MappingType.BASE_PATH;
    }
    
    if (baseURL != null) {
      return MappingType.BASE_URL;
    }
    
    return MappingType.REGEX;
  }
  
  // Returns -1 when the attribute is absent; otherwise Timestamps parses the stored string.
  long updated() {
    if (updated == null) {
      return -1;
    }
    return Timestamps.valueOf(updated);
  }

  public enum SchemaType {
    NONE, APEX_WORKSPACE, SCHEMA
  }
  
  public enum MappingType {
    BASE_PATH("base-path"), BASE_URL("base-url"), REGEX("uri-pattern");

    private final String attributeName;
    private MappingType(String attributeName) {
      this.attributeName = attributeName;
    }
    
    public String attributeName() {
      return attributeName;
    }
    
    /**
     * This overload takes a CharSequence, so it does not override Enum.equals. It compares the
     * attribute name ignoring case, so "BASE-PATH" matches BASE_PATH.
     */
    public boolean equals(CharSequence text) {
      if (text == null) {
        return false;
      }
      return attributeName.equalsIgnoreCase(text.toString());
    }
    
    /**
     * Null or empty text gives REGEX. Otherwise the text is upper-cased and tried as a constant
     * name, so "base_url" gives BASE_URL. If that fails, it is matched exactly against the
     * attribute names, so "base-path" gives BASE_PATH. Any other text, including "Base-Path",
     * stays REGEX.
     */
    static MappingType parse(String text) {
      MappingType type = REGEX;
      if (!NullOrEmpty.nullOrEmpty(text)) {
        try {
          type = MappingType.valueOf(text.toUpperCase());
        }
        catch (IllegalArgumentException e) {
          for (MappingType candidate: values()) {
            if (candidate.attributeName().equals(text)) {
              type = candidate;
              break;
            }
          }
        }
      }
      return type;
    }
  }
}

/*
 * JAXB binding for the pool config document. Field access maps the pool elements in the given
 * namespace onto a list of mappings. The no-argument constructor serves the binder, the public one
 * copies an iterable's mappings into the list, and mappings returns that list itself rather than a
 * copy.
 */
package oracle.dbtools.url.mapping.file;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root of url-mapping.xml: a list of pool mappings.
 */
@XmlRootElement(name = "pool-config", namespace = PoolConfig.NAMESPACE)
@XmlAccessorType(XmlAccessType.FIELD)
public class PoolConfig {
    static final String NAMESPACE = "http://xmlns.oracle.com/apex/pool-config";

    @XmlElement(name = "pool", namespace = NAMESPACE)
    private List<PoolMapping> pools = new ArrayList<>();

    PoolConfig() {
    }

    public PoolConfig(Iterable<PoolMapping> mappings) {
        for (PoolMapping mapping : mappings) {
            pools.add(mapping);
        }
    }

    public List<PoolMapping> mappings() {
        return pools;
    }
}

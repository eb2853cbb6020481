package oracle.dbtools.common.immutables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ImmutablesTest {
    @Test
    void mapsKeepOrderOverwriteDuplicatesAndAllowNull() {
        ImmutableMap.Builder<String, String> first = Immutables.maps().builder();
        first.add("b", "1").add("a", null);
        // the three calling forms the code uses
        ImmutableMap<String, String> map = Immutables.maps().<String, String>builder().add("c", "x")
                .add(first).add(Map.of("c", "y")).build();
        Map<String, String> other = Immutables.<String, String>maps().builder().add("z", "1").build();

        assertEquals(Arrays.asList("c", "b", "a"), List.copyOf(map.keySet()));
        assertEquals("y", map.get("c"));
        assertTrue(map.containsKey("a"));
        assertNull(map.get("a"));
        assertEquals(1, other.size());
        assertThrows(UnsupportedOperationException.class, () -> map.put("d", "1"));
        assertThrows(UnsupportedOperationException.class, () -> map.entrySet().clear());
    }

    @Test
    void setsListsAndMultiMapsKeepInsertionOrder() {
        Set<String> set = Immutables.sets().<String>builder().add(Arrays.asList("b", "a")).add("b").add("c").build();
        assertEquals(Arrays.asList("b", "a", "c"), List.copyOf(set));

        ImmutableList<Class<?>> list = Immutables.lists().list(String.class, Integer.class);
        assertEquals(2, list.size());

        ImmutableMultiMap.Builder<Number, String> b = Immutables.<Number, String>multiMaps().builder();
        ImmutableMultiMap<Number, String> multi = b.add(1, "x").add(2, "y").add(1, "z").build();
        assertEquals(Arrays.asList("x", "z"), List.copyOf(multi.values(1)));
        assertTrue(multi.values(3).isEmpty());
    }
}

/*
 * Container of registered components that a ValueSource builds from.
 */
package components;

import java.util.Set;

public interface PaceCaicResult {
    Set getAll(Class type);
}

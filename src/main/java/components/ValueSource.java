/*
 * Builds a component from the container of registered components.
 */
package components;

public interface ValueSource {
    Object buildRegistry(PaceCaicResult container);
}

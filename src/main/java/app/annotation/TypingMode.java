/*
 * Typing choices; PropertyConfig.typing() falls back to DEFAULT_TYPING when unset.
 */
package app.annotation;

/**
 * Enumeration used with {@link PropertyConfig} annotation to indicate the typing to use.
 */
public enum TypingMode
{
    DYNAMIC,

    STATIC,
    
    DEFAULT_TYPING
}

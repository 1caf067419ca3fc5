/*
 * Abstract Serializable root that TlvTaggedObject extends; it declares nothing but a static
 * logger.
 */
package tlv;

import java.io.Serializable;
import java.util.logging.Logger;

/**
 * Base class for serializable objects.
 */
public abstract class BaseSerializable implements Serializable
{
  private static final Logger LOGGER = Logger.getLogger("org.jmrtd");
}

package org.jalrenor.mc.persistence.entity;

import java.text.MessageFormat;

public class EntityNotFoundException extends RuntimeException {

  /**
   * Error message pattern: The entity '&lt;className&gt;' with identifier '&lt;id&gt;' was not found
   * The pattern doubles its quotes because MessageFormat treats a single quote as an escape.
   */
  public static final String ENTITY_NOT_FOUND =
      "The entity ''{0}'' with identifier ''{1}'' was not found";
  private static final long serialVersionUID = 1L;

  public EntityNotFoundException(Class<?> entityType, String entityId) {
    // Uses the simple class name, so entities with the same name in different packages give the
    // same message.
    super(MessageFormat.format(ENTITY_NOT_FOUND, entityType.getSimpleName(), entityId));
  }
}

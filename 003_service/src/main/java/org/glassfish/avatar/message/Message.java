package org.glassfish.avatar.message;

/**
 * A message carried by a channel.
 */
public interface Message {
}

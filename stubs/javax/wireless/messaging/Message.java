/* Stand-in for the J2ME-to-Android bridge: a message to send. */
package javax.wireless.messaging;

public interface Message {
}

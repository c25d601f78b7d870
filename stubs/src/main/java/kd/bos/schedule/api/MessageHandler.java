// Stand-in for the host platform's handler of the messages a scheduled task's job receives.
package kd.bos.schedule.api;

/**
 * No call of a handler is made in-process; a task that overrides getMessageHandle only hands it on.
 */
public interface MessageHandler {
}

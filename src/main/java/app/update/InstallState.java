/*
 * Result of UpdateController.installUpdate, which branches on its three values.
 */
package app.update;

public enum InstallState { STARTED, NEED_PERMISSION, FAILED }

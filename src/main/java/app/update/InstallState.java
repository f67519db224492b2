/*
 * Result of UpdateController.installUpdate, which branches on ordinals 0 to 2.
 */
package app.update;

public enum InstallState { STARTED, NEED_PERMISSION, FAILED }

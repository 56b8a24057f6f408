/*
 * Lists eight operation kinds: six file actions, a command, and a custom kind.
 */
package io.soltemex.governor

/** Supported operation types. */
enum class OperationType {
    FILE_READ,
    FILE_WRITE,
    FILE_COPY,
    FILE_MOVE,
    FILE_DELETE,
    FILE_MKDIR,
    COMMAND,
    CUSTOM
}

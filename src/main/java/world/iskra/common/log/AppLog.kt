/*
 * Holds one log event's level, formatted message and stack trace text.
 */
package world.iskra.common.log

data class AppLog(
    val level: String,
    val message: String,
    val stackTrace: String
)

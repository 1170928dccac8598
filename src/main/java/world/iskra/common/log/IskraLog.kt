/*
 * Envelope pairing a payload of type T with phase, id, platform code, timestamp and type.
 */
package world.iskra.common.log

data class IskraLog<T>(
    val iskraPhase: String,
    val iskraPid: String,
    val iskraPlatformCode: String,
    val iskraCreatedTime: Long,
    val iskraType: String,
    val iskraLogDes: T
)

/*
 * Holds one Kafka URL string as an immutable value.
 */
package world.iskra.common.log

/**
 * As a data class, two instances are equal when their kafkaUrl matches.
 */
data class SpringProperties(val kafkaUrl: String)

package world.iskra.common.log.example

import org.apache.logging.log4j.LogManager

/**
 * Logs each argument at INFO and one ERROR with an exception through Log4j2, whose configuration
 * declares the IskraLogAppender, then stays up while the appender's sends go out.
 */
fun main(args: Array<String>) {
    val logger = LogManager.getLogger("world.iskra.common.log.example")
    args.forEach { logger.info(it) }
    logger.error("Example failure", IllegalStateException("example exception"))
    Thread.sleep(5000)
}
